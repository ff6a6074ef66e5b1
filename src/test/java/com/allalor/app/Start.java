/*
 * The app's start on this machine: Robolectric plays the phone and launches MainActivity as a
 * launcher (or, given -Durl=..., a site link) would, then prints the URL the WebView was told to
 * load and the start of what local() serves for it. Run with: mvn -q test -Dtest=Start
 */
package com.allalor.app;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity a = Site.launch(System.getProperty("url"));
        String url = shadowOf(a.web).getLastLoadedUrl();
        System.out.println("loaded: " + url);
        WebResourceResponse r = a.local(Site.req("GET", url));
        String body = r == null ? "(left to the network)" : new String(a.readAll(r.getData()), "UTF-8");
        System.out.println("served: " + body.substring(0, Math.min(600, body.length())));
    }
}
