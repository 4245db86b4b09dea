package com.telrorix.connect;

import com.facebook.react.ReactPackage;

/**
 * React Native package that MainApplication registers with its host.
 */
public class RNGoogleCastPackage implements ReactPackage {
}
