package com.telrorix.video;

import com.facebook.react.ReactPackage;

/**
 * React Native package that MainApplication registers with its host.
 */
public class RNVideoPackage implements ReactPackage {
}
