package com.telrorix.shield.downloads.stub;

import androidx.media3.common.C;
import androidx.media3.extractor.mp4.PsshAtomUtil;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the video platform's HTTP API and its Widevine licence server, which can't be had
 * here: a small working server on 127.0.0.1 (the JDK's HttpServer) for tests and examples. It
 * answers from its own state: access check (GRANTED only for its assets), download URL (a
 * download id each, 409 once its download limit is reached), playback info (DASH URL, subtitles,
 * and a drm block for DRM_ASSET) and tracking (recorded; DELETED frees a place). It accepts one
 * token at a time, 401 for any other. Its licence URL always refuses. Media files come from an
 * AssetServer it starts; DRM_ASSET's MPD has ContentProtection (Widevine). It records every
 * request with its headers.
 */
public class PlatformApiServer {

    public static final String CLEAR_ASSET = "vod-1";
    public static final String SECOND_ASSET = "vod-2";
    public static final String DRM_ASSET = "vod-drm";
    public static final String LICENCE_PATH = "/drm/widevine/licence";
    private static final String KEY_ID = "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0";

    /**
     * A request: method, path with query, headers.
     */
    public static final class Received {
        public final String method;
        public final String uri;
        public final Headers headers;

        Received(String method, String uri, Headers headers) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
        }

        public String header(String name) {
            return headers.getFirst(name);
        }

        public String query(String name) {
            return parseQuery(uri).get(name);
        }

        @Override
        public String toString() {
            return method + " " + uri;
        }
    }

    /**
     * A tracking call as received.
     */
    public static final class Tracking {
        public final String downloadId;
        public final String action;
        public final String sessionId;

        Tracking(String downloadId, String action, String sessionId) {
            this.downloadId = downloadId;
            this.action = action;
            this.sessionId = sessionId;
        }

        @Override
        public String toString() {
            return action + " downloadId=" + downloadId + " sessionId=" + sessionId;
        }
    }

    private final AssetServer assets = new AssetServer();
    private final List<String> assetIds = new ArrayList<>();
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final List<Tracking> tracking = new CopyOnWriteArrayList<>();
    /**
     * Download id to asset id, for downloads not tracked as DELETED.
     */
    private final Map<String, String> downloads = new LinkedHashMap<>();
    private final int downloadLimit;
    private int issued;
    private int downloadCount;
    private String token;
    private HttpServer server;
    private ExecutorService executor;

    /**
     * downloadLimit: how many downloads the account may hold at once.
     */
    public PlatformApiServer(int downloadLimit) {
        this.downloadLimit = downloadLimit;
    }

    /**
     * Starts the API and its AssetServer on free ports of 127.0.0.1.
     */
    public PlatformApiServer start() throws IOException {
        assets.start();
        assets.addAsset(CLEAR_ASSET, "");
        assets.addAsset(SECOND_ASSET, "");
        byte[] widevineData = new byte[18];
        widevineData[0] = 0x12; // key_id, 16 bytes
        widevineData[1] = 0x10;
        UUID kid = UUID.fromString(KEY_ID);
        ByteBuffer.wrap(widevineData, 2, 16)
                .putLong(kid.getMostSignificantBits()).putLong(kid.getLeastSignificantBits());
        assets.addAsset(DRM_ASSET, "\n   <ContentProtection schemeIdUri=\"urn:mpeg:dash:mp4protection:2011\""
                + " value=\"cenc\" cenc:default_KID=\"" + KEY_ID + "\"/>\n"
                + "   <ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\"><cenc:pssh>"
                + Base64.getEncoder().encodeToString(PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, widevineData))
                + "</cenc:pssh></ContentProtection>");
        assetIds.add(CLEAR_ASSET);
        assetIds.add(SECOND_ASSET);
        assetIds.add(DRM_ASSET);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, messages(String.valueOf(e)));
            }
        });
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        assets.stop();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The URL of an asset's poster, as the platform's catalogue gives it to the app.
     */
    public String posterUrl(String assetId) {
        return assets.url("/" + assetId + "/poster.png");
    }

    /**
     * The URL of an asset's DASH manifest, as its playback info gives it.
     */
    public String manifestUrl(String assetId) {
        return assets.url("/" + assetId + "/manifest.mpd");
    }

    /**
     * Signs in: a new token, which from now on is the only one accepted.
     */
    public synchronized String issueToken() {
        token = "token-" + (++issued);
        return token;
    }

    /**
     * The current token expires: every request gets 401 until the next issueToken.
     */
    public synchronized void expireToken() {
        token = null;
    }

    /**
     * Requests received so far whose path starts with pathPrefix, oldest first.
     */
    public List<Received> received(String pathPrefix) {
        List<Received> result = new ArrayList<>();
        for (Received request : received) {
            if (request.uri.startsWith(pathPrefix)) {
                result.add(request);
            }
        }
        return result;
    }

    public List<Tracking> tracking() {
        return new ArrayList<>(tracking);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(new Received(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                exchange.getRequestHeaders()));
        if (path.equals(LICENCE_PATH)) {
            send(exchange, 403, messages("No licence is granted by this stand-in"));
            return;
        }
        synchronized (this) {
            // The header must match "Bearer " exactly, so another casing of the scheme gets 401,
            // though HTTP authentication schemes are case-insensitive.
            if (token == null || !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, messages("Token expired or unknown"));
                return;
            }
            String[] parts = path.split("/");
            Map<String, String> query = parseQuery(exchange.getRequestURI().toString());
            if (path.equals("/api/v2/accesscheck")) {
                String level = assetIds.contains(query.get("vodId")) ? "GRANTED" : "DENIED";
                send(exchange, 200, new JSONObject().put("accessLevels",
                        new JSONArray().put(new JSONObject().put("accessLevel", level))));
            } else if (path.startsWith("/api/v2/download/vod/") && parts.length == 8) {
                downloadUrl(exchange, parts[5], query.get("downloadId"));
            } else if (path.startsWith("/api/v2/playback/") && downloads.containsKey(parts[4])) {
                playbackInfo(exchange, parts[4], downloads.get(parts[4]));
            } else if (path.startsWith("/api/v2/download/track/") && downloads.containsKey(parts[5])
                    && "POST".equals(exchange.getRequestMethod())) {
                JSONObject json = new JSONObject(body);
                tracking.add(new Tracking(parts[5], json.getString("action"), json.getString("sessionId")));
                if ("DELETED".equals(json.getString("action"))) {
                    downloads.remove(parts[5]);
                }
                send(exchange, 204, null);
            } else {
                send(exchange, 404, messages("Not found: " + path));
            }
        }
    }

    /**
     * A renewal names its download id and keeps it; a new download takes a place under the limit.
     */
    private void downloadUrl(HttpExchange exchange, String assetId, String downloadId) throws Exception {
        if (!assetIds.contains(assetId)) {
            send(exchange, 404, messages("No asset " + assetId));
            return;
        }
        if (downloadId == null || !assetId.equals(downloads.get(downloadId))) {
            if (downloads.size() >= downloadLimit) {
                send(exchange, 409, messages("Download limit of " + downloadLimit + " reached"));
                return;
            }
            downloadId = "dl-" + (++downloadCount);
            downloads.put(downloadId, assetId);
        }
        send(exchange, 200, new JSONObject()
                .put("playerUrlCallback", baseUrl() + "/api/v2/playback/" + downloadId)
                .put("downloadId", downloadId));
    }

    private void playbackInfo(HttpExchange exchange, String downloadId, String assetId) throws Exception {
        JSONObject dash = new JSONObject()
                .put("url", manifestUrl(assetId))
                .put("subtitles", new JSONArray().put(new JSONObject()
                        .put("format", "vtt").put("language", "en")
                        .put("url", assets.url("/" + assetId + "/en.vtt"))));
        if (DRM_ASSET.equals(assetId)) {
            dash.put("drm", new JSONObject()
                    .put("url", baseUrl() + LICENCE_PATH)
                    .put("jwtToken", "jwt." + downloadId));
        }
        send(exchange, 200, new JSONObject().put("dash", dash));
    }

    private static String messages(String message) {
        return "{\"messages\":[" + JSONObject.quote(message) + "]}";
    }

    private static void send(HttpExchange exchange, int code, Object json) throws IOException {
        byte[] body = json == null ? null : json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static Map<String, String> parseQuery(String uri) {
        Map<String, String> result = new LinkedHashMap<>();
        int start = uri.indexOf('?');
        if (start >= 0) {
            for (String pair : uri.substring(start + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    // Names are not URL-decoded, a pair without '=' or with an empty name is
                    // dropped, and a repeated name keeps its last value; standard form decoding
                    // decodes names too.
                    result.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }
}
