package com.allalor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before public void site() throws Exception { Site.start(404, "text/plain", ""); }

    @Test
    public void launchLoadsSiteLinkOrHomeAndServesBundledShellWithShim() throws Exception {
        assertEquals("https://portal.example/order",
                shadowOf(Site.launch("https://portal.example/order").web).getLastLoadedUrl());
        assertEquals(MainActivity.HOME, shadowOf(Site.launch("https://other.example/order").web).getLastLoadedUrl());
        MainActivity a = Site.launch(null);
        assertEquals(MainActivity.HOME, shadowOf(a.web).getLastLoadedUrl());
        String shell = new String(a.readAll(a.getAssets().open("shell/index.html")), "UTF-8");
        String served = new String(a.readAll(a.local(Site.req("GET", MainActivity.HOME)).getData()), "UTF-8");
        assertEquals(shell.replace("<head>", "<head>" + MainActivity.INJECT), served);
    }
}
