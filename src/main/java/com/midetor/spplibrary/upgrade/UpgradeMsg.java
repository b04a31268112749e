/*
 * Lists the upgrade events: finished, confirmation requested, step changed, error, and upload
 * progress.
 */
package com.midetor.spplibrary.upgrade;

/**
 * What BLManager.UpgradeListener is told during an upgrade.
 */
public enum UpgradeMsg {
    UPGRADE_FINISHED,
    UPGRADE_REQUEST_CONFIRMATION,
    UPGRADE_STEP_HAS_CHANGED,
    UPGRADE_ERROR,
    UPGRADE_UPLOAD_PROGRESS
}
