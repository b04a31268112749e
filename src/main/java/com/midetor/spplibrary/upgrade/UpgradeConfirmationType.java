/*
 * Integer codes, one through five, for confirmation requests during an upgrade.
 */
package com.midetor.spplibrary.upgrade;

public interface UpgradeConfirmationType {
    int COMMIT = 1;
    int IN_PROGRESS = 2;
    int TRANSFER_COMPLETE = 3;
    int BATTERY_LOW_ON_DEVICE = 4;
    int WARNING_FILE_IS_DIFFERENT = 5;
}
