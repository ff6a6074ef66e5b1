/*
 * Tests the app shell cache. local() answers GETs for the site root and a set of app paths with
 * the shell page plus INJECT, using the bundled shell unless a stored copy is large enough. It
 * also serves a no-op service worker, the bundled icon and video, and returns null for everything
 * else so the WebView uses the network. checkShell() fetches /?app_shell=1 and stores the body
 * only when it is HTML, long enough and different from the stored copy. A resume 61 seconds after
 * the last check runs a new check and reloads the WebView.
 */
package com.allalor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebResourceResponse;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    static final String SITE = "https://portal.example";

    @Before public void site() throws Exception { Site.start(404, "text/plain", ""); }

    static String page(String marker, int size) {
        // marker shows which copy was served, and size pads the body under or past the length
        // limits tested here.
        return "<html><head></head><body>" + marker + "x".repeat(size) + "</body></html>";
    }

    static String get(MainActivity a, String method, String url) throws Exception {
        WebResourceResponse r = a.local(Site.req(method, url));
        // ISO-8859-1 maps each byte to one char, so binary bodies convert without decode errors;
        // null means local() left the request to the network.
        return r == null ? null : r.getMimeType() + " " + new String(a.readAll(r.getData()), "ISO-8859-1");
    }

    @Test
    public void localServesShellWorkerAndAssetsAndLeavesTheRestToTheNetwork() throws Exception {
        MainActivity a = Site.launch(null);
        for (String p : new String[]{"", "/", "/index.html", "/account", "/order"}) {
            String shell = get(a, "GET", SITE + p);
            assertTrue(p, shell.contains("<title>AJ1</title>") && shell.contains("<head>" + MainActivity.INJECT));
        }
        try (FileOutputStream o = new FileOutputStream(a.shellFile())) { o.write(page("small", 500).getBytes()); }
        // A stored shell of 544 bytes is ignored, and the bundled one titled AJ1 is still served.
        assertTrue(get(a, "GET", SITE + "/").contains("<title>AJ1</title>"));
        try (FileOutputStream o = new FileOutputStream(a.shellFile())) { o.write(page("stored", 1000).getBytes()); }
        // At 1045 bytes the stored copy wins and gets INJECT after its <head>.
        assertTrue(get(a, "GET", SITE + "/account").startsWith("text/html <html><head>" + MainActivity.INJECT + "</head><body>stored"));
        assertEquals("application/javascript " + MainActivity.NOOP_SW, get(a, "GET", SITE + "/sw.js"));
        WebResourceResponse icon = a.local(Site.req("GET", SITE + "/favicon.ico"));
        assertEquals("image/jpeg", icon.getMimeType());
        assertArrayEquals(a.readAll(a.getAssets().open("shell/logo192.jpg")), a.readAll(icon.getData()));
        assertTrue(get(a, "GET", SITE + "/splash.mp4").startsWith("video/mp4 "));
        // A POST, another host and a path outside the shell list each get null.
        assertNull(get(a, "POST", SITE + "/"));
        assertNull(get(a, "GET", "https://other.example/"));
        assertNull(get(a, "GET", SITE + "/news/1"));
    }

    @Test
    public void checkShellStoresOnlyNewFullHtmlAndResumeReloadsShellPage() throws Exception {
        ActivityController<MainActivity> c = Site.controller(null);
        MainActivity a = c.get();
        Site.start(200, "text/html", page("short", 400));
        assertFalse(a.checkShell());
        Site.start(200, "text/plain", page("plain", 1200));
        assertFalse(a.checkShell());
        // A 444-byte HTML body and a body sent as text/plain are both refused, and no file is
        // written.
        assertFalse(a.shellFile().exists());
        Site.start(200, "text/html; charset=utf-8", page("new", 1200));
        // A charset parameter after text/html is accepted.
        assertTrue(a.checkShell());
        assertEquals(page("new", 1200), new String(a.readAll(new FileInputStream(a.shellFile())), "UTF-8"));
        // Fetching the same body again returns false because it matches the stored file.
        assertFalse(a.checkShell());
        // The check went out without a Cookie header, which Site logs as null.
        assertEquals("/?app_shell=1 null", Site.seen.get(0));

        Site.start(200, "text/html", page("newer", 1200));
        shadowOf(a.web).getWebViewClient().onPageFinished(a.web, MainActivity.HOME);
        c.pause();
        // Backdating lastCheck by 61 seconds makes the next resume run a check, which finds the
        // newer body.
        a.lastCheck = System.currentTimeMillis() - 61_000;
        c.resume();
        // The loop sleeps and drains the main looper in turns, for about five seconds at most,
        // until the reload shows up.
        for (int n = 0; n < 500 && shadowOf(a.web).getReloadInvocations() == 0; n++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, shadowOf(a.web).getReloadInvocations());
    }
}
