package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

/**
 * Stand-in for React Native's OkHttpClientProvider: React Native's networking takes each client
 * from createClient, which asks the factory once one is set.
 */
public class OkHttpClientProvider {
    private static OkHttpClientFactory factory;

    public static void setOkHttpClientFactory(OkHttpClientFactory factory) {
        OkHttpClientProvider.factory = factory;
    }

    public static OkHttpClient createClient() {
        if (factory != null) {
            return factory.createNewNetworkModuleClient();
        }
        // OkHttp defaults; React Native's default client adds zero timeouts and a cookie jar.
        return new OkHttpClient();
    }
}
