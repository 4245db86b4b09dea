/*
 * Uses addDownload without the backend, with the network off so the download stays queued. It
 * checks that extra data can be overwritten and read back with the row. It also checks that a
 * licence written straight to the database shows up in the offline action token, and that unknown
 * ids are refused.
 */
package com.telrorix.shield.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.drm.entity.ActionToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Without the backend: updateExtraData and getOfflineActionToken.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtraDataTest extends DownloadsTestBase {

    @Test
    public void extraDataHasItsOwnColumnAndTokenCarriesSchemeAndLicence() throws Exception {
        // Offline, the download stays queued, and only its row is needed here.
        network(false, false);
        run(provider.addDownload(spec("a1"))).assertComplete();

        run(provider.updateExtraData("a1", "{\"seen\":true}")).assertComplete();
        AssetData data = download("a1");
        assertEquals("{\"seen\":true}", data.getExtraData());
        // No licence is stored after an add of a clear asset.
        assertNull(data.getOfflineLicense());
        try (DownloadDatabase database = new DownloadDatabase(app)) {
            // The licence is written straight to the database; try-with-resources closes the
            // connection before the provider reads it.
            database.updateOfflineLicense("a1", "bGljZW5jZQ==");
        }
        ActionToken token = run(provider.getOfflineActionToken("a1")).values().get(0);
        // The token reports the widevine scheme even though the spec was added with no action
        // token.
        assertEquals("widevine", token.getDrmScheme());
        assertEquals("bGljZW5jZQ==", token.getOfflineLicense());

        // Both operations refuse an id that has no row with -100.
        assertCode(run(provider.updateExtraData("a9", "x")), "-100");
        assertCode(run(provider.getOfflineActionToken("a9")), "-100");
    }
}
