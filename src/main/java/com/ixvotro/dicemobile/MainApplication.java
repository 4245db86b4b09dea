/*
 * Sets up the application-wide React Native host and the startup work that must happen before any
 * activity exists. The host adds hand-registered packages to the autolinked ones, loads the
 * "index" JS module, enables Hermes and leaves the new architecture off. onCreate creates the
 * shared cast context tied to MainActivity, initialises SoLoader, fixes the orientation of every
 * activity as it is created, and installs a custom OkHttp client factory for React Native
 * networking.
 */
package com.ixvotro.dicemobile;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.telrorix.connect.RNGoogleCastContext;
import com.telrorix.connect.RNGoogleCastPackage;
import com.telrorix.connect.ui.GoogleCastPackage;
import com.telrorix.shield.RNDiceShieldPackage;
import com.telrorix.video.RNVideoPackage;
import com.facebook.react.PackageList;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.soloader.SoLoader;
import com.ixvotro.network.DCENetworkModule;
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage;
import com.reactnativenavigation.NavigationApplication;
import com.reactnativenavigation.react.NavigationReactNativeHost;

import java.util.List;

public class MainApplication extends NavigationApplication {
    /**
     * Built once per application and returned by getReactNativeHost.
     */
    private final ReactNativeHost mReactNativeHost = new NavigationReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support follows the build type, so it is on only in debug builds.
            return BuildConfig.DEBUG;
        }

        @Override
        public List<ReactPackage> getPackages() {
            // Starts from the autolinked package list; the packages added below are registered by
            // hand on top of it.
            List<ReactPackage> packageList =
                    new PackageList(this).getPackages();
            // Packages that cannot be autolinked yet can be added manually here, for example:
            packageList.add(new AsyncStoragePackage());
            packageList.add(new GoogleCastPackage());
            packageList.add(new RNGoogleCastPackage());
            packageList.add(new RNDiceShieldPackage());
            packageList.add(new RNVideoPackage());
            return packageList;
        }

        @Override
        protected String getJSMainModuleName() {
            // The name of the JS entry module the bundle is loaded from.
            return "index";
        }

        @Override
        protected boolean isNewArchEnabled() {
            // Hard-coded to match IS_NEW_ARCHITECTURE_ENABLED in BuildConfig rather than read from
            // it, so changing one means changing the other.
            return false;
        }

        @Override
        protected Boolean isHermesEnabled() {
            // Hard-coded to match IS_HERMES_ENABLED in BuildConfig in the same way.
            return true;
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialise Chromecast
        RNGoogleCastContext.getInstance(this, MainActivity.class.getName());
        // false means native libraries are not loaded through exopackage.
        SoLoader.init(this,  /* native exopackage */ false);

        // Lock every activity to landscape or portrait depending on the landscape_only resource
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // The boolean resource is read each time an activity is created, so the value for
                // the current resource configuration applies. Sensor landscape allows either
                // landscape direction, while the other branch fixes portrait.
                if (getResources().getBoolean(R.bool.landscape_only)) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        // Registered last in onCreate, so OkHttp clients that React Native later gets from
        // OkHttpClientProvider come from this factory.
        OkHttpClientProvider.setOkHttpClientFactory(new DCENetworkModule());
    }


}
