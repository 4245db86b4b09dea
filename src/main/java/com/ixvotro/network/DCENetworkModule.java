/*
 * Supplies React Native's networking with a new OkHttpClient with default settings on each call,
 * without sharing one between calls.
 */
package com.ixvotro.network;

import com.facebook.react.modules.network.OkHttpClientFactory;

import okhttp3.OkHttpClient;

/**
 * Makes the OkHttp clients that React Native's networking uses.
 */
public class DCENetworkModule implements OkHttpClientFactory {
    @Override
    public OkHttpClient createNewNetworkModuleClient() {
        return new OkHttpClient();
    }
}
