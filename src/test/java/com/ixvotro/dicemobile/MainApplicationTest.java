/*
 * Checks that the app's Application starts up correctly under Robolectric. It checks that the cast
 * context exists after onCreate, and that the React Native host lists exactly the expected
 * packages, in order, with developer support off. It also checks that activities request portrait
 * orientation and that React Native's OkHttp clients come from DCENetworkModule. Finally it checks
 * that the ids in R resolve back to the resource names they were built for.
 */
package com.ixvotro.dicemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.ixvotro.network.DCENetworkModule;
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage;
import com.telrorix.connect.RNGoogleCastContext;
import com.telrorix.connect.RNGoogleCastPackage;
import com.telrorix.connect.ui.GoogleCastPackage;
import com.telrorix.shield.RNDiceShieldPackage;
import com.telrorix.video.RNVideoPackage;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    /** The manifest's application is built and onCreate has set up the cast context. */
    @Test
    public void startBuildsHostWithAddedPackages() {
        // The application comes from the manifest, so this cast fails if the manifest names
        // another Application class.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertNotNull(RNGoogleCastContext.getInstance());

        ReactNativeHost host = app.getReactNativeHost();
        // Developer support must be off for the build under test.
        assertFalse(host.getUseDeveloperSupport());
        List<Class<?>> classes = new ArrayList<>();
        for (ReactPackage reactPackage : host.getPackages()) {
            classes.add(reactPackage.getClass());
        }
        // List equality compares order, so adding, dropping or reordering a package in the host
        // fails this check.
        assertEquals(Arrays.asList(AsyncStoragePackage.class, GoogleCastPackage.class,
                RNGoogleCastPackage.class, RNDiceShieldPackage.class, RNVideoPackage.class), classes);
    }

    /** Every activity is locked by R.bool.landscape_only, which is false here. */
    @Test
    public void everyActivityIsLockedToPortrait() {
        // Robolectric runs onCreate through create(), so the orientation set at creation is what
        // is read back.
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).create().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    /** React Native's clients come from the app's network module. */
    @Test
    public void okHttpClientsComeFromNetworkModule() throws Exception {
        // The factory is a private static field, so it is read by reflection and get(null) needs
        // no instance; renaming the field makes getDeclaredField throw NoSuchFieldException.
        Field factory = OkHttpClientProvider.class.getDeclaredField("factory");
        factory.setAccessible(true);
        assertTrue(factory.get(null) instanceof DCENetworkModule);
        // createClient goes through the installed factory, so this also checks that the module can
        // build a client.
        assertNotNull(OkHttpClientProvider.createClient());
    }

    /** The hand-written R keeps the ids that the resources are built with. */
    @Test
    public void handWrittenIdsMatchResources() {
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        // getResourceEntryName maps an id back to its name; an id that points elsewhere gives
        // another name, and one that points nowhere throws Resources.NotFoundException.
        assertEquals("landscape_only", res.getResourceEntryName(R.bool.landscape_only));
        assertEquals("color_main_accent", res.getResourceEntryName(R.color.color_main_accent));
        assertEquals("color_background", res.getResourceEntryName(R.color.color_background));
        assertEquals("large_logo", res.getResourceEntryName(R.drawable.large_logo));
        assertEquals("deep_link_prefix", res.getResourceEntryName(R.string.deep_link_prefix));
        assertEquals("dynamic_link_unity", res.getResourceEntryName(R.string.dynamic_link_unity));
    }
}
