/*
 * Single-method interface, so a lambda taking one AssetData and throwing DiceShieldError fits
 * here.
 */
package com.telrorix.shield.downloads;

import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.downloads.entity.DiceShieldError;

/**
 * An action on a stored download that may fail with a DiceShieldError.
 */
interface AssetDataAction {
    void execute(AssetData assetData) throws DiceShieldError;
}
