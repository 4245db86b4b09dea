package com.facebook.soloader;

import android.content.Context;

/**
 * Stand-in for SoLoader, React Native's native-library loader: the native libraries it would load
 * belong to the JavaScript host, which cannot run on this JVM, so init loads nothing.
 */
public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}
