package com.telrorix.shield;

import com.facebook.react.ReactPackage;

/**
 * React Native package that MainApplication registers with its host.
 */
public class RNDiceShieldPackage implements ReactPackage {
}
