package com.telrorix.shield.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telrorix.shield.downloads.entity.AssetData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 14 without the backend: updateExtraData and getOfflineActionToken.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtraDataTest extends DownloadsTestBase {

    @Test
    public void extraDataHasItsOwnColumnAndTokenCarriesScheme() throws Exception {
        network(false, false);
        run(provider.addDownload(spec("a1"))).assertComplete();

        run(provider.updateExtraData("a1", "{\"seen\":true}")).assertComplete();
        AssetData data = download("a1");
        assertEquals("{\"seen\":true}", data.getExtraData());
        assertNull(data.getOfflineLicense());
        assertEquals("widevine", run(provider.getOfflineActionToken("a1")).values().get(0).getDrmScheme());

        assertCode(run(provider.updateExtraData("a9", "x")), "-100");
        assertCode(run(provider.getOfflineActionToken("a9")), "-100");
    }
}
