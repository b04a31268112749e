/*
 * Integer codes, one through six, that report why an upgrade failed or was refused.
 */
package com.midetor.spplibrary.upgrade;

public interface UpgradeError {
    int AN_UPGRADE_IS_ALREADY_PROCESSING = 1;
    int ERROR_BOARD_NOT_READY = 2;
    int EXCEPTION =  3;
    int NO_FILE =  4;
    int RECEIVED_ERROR_FROM_BOARD =  5;
    int WRONG_DATA_PARAMETER = 6;
}
