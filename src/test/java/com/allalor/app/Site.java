/*
 * Test helper: answers https://portal.example/... (MainActivity.HOST) from an HTTP server on
 * 127.0.0.1 that it starts, so the app's own connections reach it; other hosts keep the JVM's
 * own handler. Also launches MainActivity as the system does, and builds the WebResourceRequest
 * that a WebView hands to local().
 */
package com.allalor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

final class Site {
    static int status = 200;
    static String type = "text/html", body = "";
    /** Path and query of each request, with its Cookie header after a space. */
    static final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    static HttpServer server;

    static void start(int code, String contentType, String text) throws IOException {
        status = code; type = contentType; body = text; seen.clear();
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            seen.add(x.getRequestURI() + " " + x.getRequestHeaders().getFirst("Cookie"));
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        System.setProperty("site.port", "" + server.getAddress().getPort());
        final URL base = new URL("https://localhost/");
        try {
            URL.setURLStreamHandlerFactory(p -> !p.equals("https") ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    if (!MainActivity.HOST.equals(u.getHost())) return new URL(base, u.toString()).openConnection();
                    return new URL("http", "127.0.0.1", Integer.getInteger("site.port"), u.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) { /* another sandbox set it; it reads the port at each call */ }
    }

    /**
     * Launches MainActivity with a VIEW intent for link (a launcher start when null), past the
     * start-up timer and its shell check.
     */
    static ActivityController<MainActivity> controller(String link) throws InterruptedException {
        Intent i = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (int n = 0; n < 500 && c.get().lastCheck == 0; n++) Thread.sleep(10);
        synchronized (c.get()) { return c; }
    }

    static MainActivity launch(String link) throws InterruptedException { return controller(link).get(); }

    static WebResourceRequest req(String method, String url) { return req(method, url, true); }

    static WebResourceRequest req(String method, String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
