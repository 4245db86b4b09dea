package com.reactnativecommunity.asyncstorage;

import com.facebook.react.ReactPackage;

/**
 * Stand-in for the async-storage module's React Native package.
 */
public class AsyncStoragePackage implements ReactPackage {
}
