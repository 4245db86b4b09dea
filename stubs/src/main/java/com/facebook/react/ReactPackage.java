package com.facebook.react;

/**
 * Stand-in for React Native's ReactPackage: the JavaScript host cannot run on this JVM, so a
 * package here is only a marker that the host's package list holds.
 */
public interface ReactPackage {
}
