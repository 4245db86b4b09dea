package com.telrorix.shield.downloads.stub;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the video platform's content servers (its CDN), for tests and examples: a
 * static-content HTTP server on 127.0.0.1 (the JDK's HttpServer) serving what it makes itself.
 * Per asset (addAsset) it serves a small DASH stream - an MPD with a SegmentTemplate, an init
 * segment and two 2-second media segments (bytes, not real video: downloads do not decode) -
 * a PNG poster and a WebVTT subtitle file. Unknown paths get 404. Whatever else a stand-in needs
 * to serve it adds with put.
 */
public class AssetServer {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    /**
     * Starts on a free port of 127.0.0.1.
     */
    public AssetServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Only the path is matched and any Range header is ignored, so each request gets the
            // whole body with 200, never the 206 partial content that HTTP allows.
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", contentType(exchange.getRequestURI().getPath()));
                boolean head = "HEAD".equals(exchange.getRequestMethod());
                exchange.sendResponseHeaders(200, head ? -1 : body.length);
                if (!head) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
            }
            exchange.close();
        });
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return this;
    }

    /**
     * Absolute URL of a path, for example url("/a1/manifest.mpd").
     */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Serves body at path.
     */
    public void put(String path, byte[] body) {
        files.put(path, body);
    }

    /**
     * Serves asset name under /name/: manifest.mpd, init.mp4, seg-1.m4s, seg-2.m4s, poster.png and
     * en.vtt. contentProtection is put as is into the MPD's AdaptationSet ("" for clear content),
     * for example a ContentProtection element with a cenc:default_KID.
     */
    public void addAsset(String name, String contentProtection) {
        String base = "/" + name + "/";
        put(base + "manifest.mpd", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\" type=\"static\""
                + " mediaPresentationDuration=\"PT4S\" minBufferTime=\"PT2S\""
                + " profiles=\"urn:mpeg:dash:profile:isoff-live:2011\">\n"
                + " <Period id=\"0\">\n"
                + "  <AdaptationSet mimeType=\"video/mp4\" contentType=\"video\">" + contentProtection + "\n"
                + "   <SegmentTemplate timescale=\"1\" duration=\"2\" startNumber=\"1\""
                + " initialization=\"init.mp4\" media=\"seg-$Number$.m4s\"/>\n"
                + "   <Representation id=\"v1\" bandwidth=\"200000\" codecs=\"avc1.42c01e\" width=\"320\" height=\"180\"/>\n"
                + "  </AdaptationSet>\n"
                + " </Period>\n"
                + "</MPD>\n").getBytes(StandardCharsets.UTF_8));
        put(base + "init.mp4", filled(512, name.hashCode()));
        put(base + "seg-1.m4s", filled(4096, 1));
        put(base + "seg-2.m4s", filled(4096, 2));
        put(base + "poster.png", png(new Color(0x2e7d32)));
        put(base + "en.vtt", ("WEBVTT\n\n00:00.000 --> 00:02.000\n" + name + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] filled(int size, int value) {
        byte[] bytes = new byte[size];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    /**
     * A 16x16 PNG of one colour.
     */
    private static byte[] png(Color color) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static String contentType(String path) {
        if (path.endsWith(".mpd")) {
            return "application/dash+xml";
        } else if (path.endsWith(".png")) {
            return "image/png";
        } else if (path.endsWith(".vtt")) {
            return "text/vtt";
        } else if (path.endsWith(".mp4") || path.endsWith(".m4s")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }
}
