package com.telrorix.connect.ui;

import com.facebook.react.ReactPackage;

/**
 * React Native package that MainApplication registers with its host.
 */
public class GoogleCastPackage implements ReactPackage {
}
