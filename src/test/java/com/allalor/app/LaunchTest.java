/*
 * Checks how MainActivity starts under Robolectric: which URL its WebView loads for a site link, a
 * link to another host and a launcher start, that local() serves the bundled shell page with
 * INJECT placed after <head>, and that the splash cover stays over the WebView until a page with
 * an http(s) URL finishes.
 */
package com.allalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Each test starts with the stub site answering 404 with no body, and Site.start also empties
     * the request log.
     */
    @Before public void site() throws Exception { Site.start(404, "text/plain", ""); }

    @Test
    public void launchLoadsSiteLinkOrHomeAndServesBundledShellWithShim() throws Exception {
        assertEquals("https://portal.example/order",
                shadowOf(Site.launch("https://portal.example/order").web).getLastLoadedUrl());
        // A link to another host is not loaded; the activity falls back to HOME, as it does below
        // for a launcher start with no link.
        assertEquals(MainActivity.HOME, shadowOf(Site.launch("https://other.example/order").web).getLastLoadedUrl());
        MainActivity a = Site.launch(null);
        assertEquals(MainActivity.HOME, shadowOf(a.web).getLastLoadedUrl());
        String shell = new String(a.readAll(a.getAssets().open("shell/index.html")), "UTF-8");
        // The request is the one a WebView would send for HOME, so the served bytes must equal the
        // asset with INJECT inserted after <head>.
        String served = new String(a.readAll(a.local(Site.req("GET", MainActivity.HOME)).getData()), "UTF-8");
        assertEquals(shell.replace("<head>", "<head>" + MainActivity.INJECT), served);
    }

    @Test
    public void coverShowsUntilFirstHttpPageFinishes() throws Exception {
        MainActivity a = Site.launch(null);
        ViewGroup root = (ViewGroup) a.web.getParent();
        View cover = root.getChildAt(1);
        ImageView logo = (ImageView) ((ViewGroup) cover).getChildAt(0);
        assertEquals(R.drawable.splash_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        WebViewClient client = shadowOf(a.web).getWebViewClient();
        // about:blank is not an http page, so after a second of main-looper time the cover must
        // still be attached to root.
        client.onPageFinished(a.web, "about:blank");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(root, cover.getParent());
        client.onPageFinished(a.web, MainActivity.HOME);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Finishing HOME detaches the cover, which leaves the WebView as root's only child.
        assertNull(cover.getParent());
        assertEquals(1, root.getChildCount());
    }
}
