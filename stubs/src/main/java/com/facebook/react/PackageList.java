package com.facebook.react;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for React Native's generated PackageList: nothing is autolinked here, so the list
 * starts empty and the app adds its own packages to it.
 */
public class PackageList {
    /**
     * The host is ignored here, while React Native's generated PackageList keeps it to build its
     * packages.
     */
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public List<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
