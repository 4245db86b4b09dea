/*
 * Lazily builds one process-wide set of media3 download components. A database provider is shared
 * by the cache index and the download index, a SimpleCache never evicts, and a DownloadManager
 * fetches over HTTP into that cache on two threads. Playback reads finished downloads through
 * buildDataSourceFactory, which uses the same cache instance, so downloading and playing see the
 * same data. Instances come only from getInstance, because SimpleCache allows one instance per
 * folder.
 */
package com.telrorix.shield.downloads.manager;

import android.content.Context;

import androidx.media3.common.util.Util;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.offline.DownloadManager;

import java.io.File;
import java.util.concurrent.Executors;

/**
 * Owns the process's one media3 DownloadManager, its database and its download cache (never
 * evicted, in the app's files folder), and builds data sources that read from that cache.
 */
public final class DlmWrapper {

    private static DlmWrapper instance;

    private final String userAgent;
    private final Cache cache;
    private final DownloadManager downloadManager;

    private DlmWrapper(Context context) {
        // The same user agent goes on the download requests and the playback HTTP requests.
        userAgent = Util.getUserAgent(context, "ShieldDownloads");
        StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(context);
        cache = new SimpleCache(new File(context.getFilesDir(), "shield_downloads"), new NoOpCacheEvictor(),
                databaseProvider);
        // A null listener means the manager's own download requests report no transfers.
        downloadManager = new DownloadManager(context, databaseProvider, cache, buildHttpDataSourceFactory(null),
                Executors.newFixedThreadPool(2));
        // A new DownloadManager starts paused; downloads run until pauseDownloads is called.
        downloadManager.resumeDownloads();
    }

    /**
     * The one instance, made on first use with the application context.
     */
    public static synchronized DlmWrapper getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding on to an activity.
            instance = new DlmWrapper(context.getApplicationContext());
        }
        return instance;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    /**
     * Reads downloaded data from the cache and everything else over HTTP, without writing to the
     * cache.
     */
    public DataSource.Factory buildDataSourceFactory(TransferListener listener) {
        // A null sink means data read over the network is never written to the cache, so streaming
        // cannot fill the download cache. FLAG_IGNORE_CACHE_ON_ERROR sends a read to the network
        // when reading the cache fails.
        return new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(buildHttpDataSourceFactory(listener))
                .setCacheWriteDataSinkFactory(null)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    public HttpDataSource.Factory buildHttpDataSourceFactory(TransferListener listener) {
        return new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent)
                .setTransferListener(listener);
    }
}
