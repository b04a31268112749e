/*
 * Two-digit string codes, one for each supported product model.
 */
package com.midetor.spplibrary;

public interface ProductId {
    String WAVE_SENSE_233621 = "01";
    String ZEN_233621 = "02";
    String ZEN_PRO_233621 = "03";
}
