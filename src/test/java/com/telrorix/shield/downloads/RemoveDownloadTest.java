/*
 * Adds a1, a2 and a3 from specs under network(false, false), so none is DOWNLOADED yet. It removes
 * a1 and cancels the rest, checking that getDownload gives -100, the image folders are gone and
 * updated sees NOT_DOWNLOADED. Then a1 is added again under network(true, false), waited on until
 * DOWNLOADED and removed.
 */
package com.telrorix.shield.downloads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telrorix.shield.downloads.entity.DownloadState;
import com.telrorix.shield.downloads.manager.DlmWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Without the backend: removing a download that is not DOWNLOADED yet, cancelling all, and
 * removing a DOWNLOADED one that was added from a spec.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoveDownloadTest extends DownloadsTestBase {

    @Test
    public void removeAndCancelAllDeleteRowsFilesAndMedia() throws Exception {
        network(false, false);
        for (String id : new String[]{"a1", "a2", "a3"}) {
            run(provider.addDownload(spec(id))).assertComplete();
        }
        // Only the download record gives the poster path that locates a1's image folder, so it is
        // read before removal deletes that record.
        File folder = new File(download("a1").getImagesMap().get("poster")).getParentFile();

        run(provider.removeDownload("a1")).assertComplete();
        assertCode(run(provider.getDownload("a1")), "-100");
        assertFalse(folder.exists());
        assertTrue(updated("a1", DownloadState.NOT_DOWNLOADED));

        run(provider.cancelAllDownloads()).assertComplete();
        // The first value getAllDownloads emits is a collection, and it must be empty once a2 and
        // a3 are cancelled.
        assertTrue(run(provider.getAllDownloads()).values().get(0).isEmpty());
        assertTrue(updated("a2", DownloadState.NOT_DOWNLOADED) && updated("a3", DownloadState.NOT_DOWNLOADED));
        // With no record left to read it from, a3's image folder is checked by its path under the
        // external files directory.
        assertFalse(new File(app.getExternalFilesDir(null), "downloadsImages/a3").exists());
        // Rows and folders are not enough: the wait ends only when the download manager behind
        // DlmWrapper has no current download left.
        idleUntil(() -> DlmWrapper.getInstance(app).getDownloadManager().getCurrentDownloads().isEmpty());

        // Added from a spec, a download has no backend download id: no tracking call, no token.
        network(true, false);
        run(provider.addDownload(spec("a1"))).assertComplete();
        idleUntil(() -> updated("a1", DownloadState.DOWNLOADED));
        run(provider.removeDownload("a1")).assertComplete();
        assertCode(run(provider.getDownload("a1")), "-100");
    }
}
