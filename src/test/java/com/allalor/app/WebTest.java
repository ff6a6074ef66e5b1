/*
 * Tests MainActivity's WebView wiring under Robolectric: which URLs stay in the WebView and which
 * go to other apps, and the recovery path after a main-frame load error. It covers file chooser
 * and microphone requests from pages, downloads and image saves, the JavaScript bridge registered
 * as TajApp, and back, pause, resume and recreation. Each test gets a freshly launched activity,
 * with the stub site answering 404 and notification permission already granted.
 */
package com.allalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
    /**
     * A fresh activity, launched before every test.
     */
    MainActivity a;

    @Before public void launch() throws Exception {
        Site.start(404, "text/plain", "");
        // Answered already, so the launch raises no permission dialog that would hold back others.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        a = Site.launch(null);
    }

    /**
     * Takes the next intent the activity started and removes it from the shadow's queue, so each
     * call sees the next intent and null once none are left.
     */
    Intent opened() { return shadowOf(a).getNextStartedActivity(); }

    @Test
    public void linksToTheSiteAndInternalSchemesStayOthersOpenOutside() {
        WebViewClient client = shadowOf(a.web).getWebViewClient();
        // Site URLs over https or http and in-page schemes (about, blob, data, javascript) return
        // false, so the WebView loads them itself.
        for (String u : new String[]{"https://portal.example/x", "http://portal.example/x", "about:blank",
                "blob:https://portal.example/1", "data:text/plain,a", "javascript:void(0)"})
            assertFalse(u, client.shouldOverrideUrlLoading(a.web, Site.req("GET", u)));
        // Other hosts, tel and mailto return true and are handed to another app as ACTION_VIEW
        // with the same URL.
        for (String u : new String[]{"https://other.example/x", "tel:123", "mailto:a@b.example"}) {
            assertTrue(u, client.shouldOverrideUrlLoading(a.web, Site.req("GET", u)));
            Intent i = opened();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(u, i.getDataString());
        }
        // The URLs kept in the WebView started nothing, so after the three outside intents the
        // queue is empty.
        assertNull(opened());
    }

    @Test
    public void mainFrameFailureRetriesFromCacheThenShowsOfflinePageUntilNetworkReturns() {
        WebViewClient client = shadowOf(a.web).getWebViewClient();
        String order = "https://portal.example/order";
        // An error on a subresource (not main frame) changes nothing; the cache mode stays
        // LOAD_DEFAULT.
        client.onReceivedError(a.web, Site.req("GET", order + "/pic.png", false), null);
        assertEquals(WebSettings.LOAD_DEFAULT, a.web.getSettings().getCacheMode());
        client.onReceivedError(a.web, Site.req("GET", order), null);
        // The first main-frame error switches to cache-first and shows no offline page yet.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, a.web.getSettings().getCacheMode());
        assertNull(shadowOf(a.web).getLastLoadDataWithBaseURL());
        shadowOf(Looper.getMainLooper()).idle();
        // The retry of the same URL is posted to the main looper, so it appears only after idling.
        assertEquals(order, shadowOf(a.web).getLastLoadedUrl());
        client.onReceivedError(a.web, Site.req("GET", order), null);
        // A second error on the same page loads the offline page as data with base URL
        // about:blank.
        assertEquals("about:blank", shadowOf(a.web).getLastLoadDataWithBaseURL().baseUrl);
        shadowOf(a.web).pushEntryToHistory("about:blank"); // what a WebView reports on that page

        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Firing the registered network callback's onAvailable puts the cache mode back and loads
        // HOME in place of the offline page.
        shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WebSettings.LOAD_DEFAULT, a.web.getSettings().getCacheMode());
        assertEquals(MainActivity.HOME, shadowOf(a.web).getLastLoadedUrl());
    }

    @Test
    public void fileChooserAnswersEachPickOnce() {
        WebChromeClient chrome = shadowOf(a.web).getWebChromeClient();
        List<Object> got = new ArrayList<>();
        Uri one = Uri.parse("content://x/1"), two = Uri.parse("content://x/2");
        for (int k = 0; k < 3; k++) {
            // Three requests in a row each start a picker with REQ_FILE, and each new one answers
            // the request still waiting with null; that is why got holds two nulls before any
            // result arrives.
            assertTrue(chrome.onShowFileChooser(a.web, v -> got.add(v == null ? null : List.of(v)), null));
            assertEquals(MainActivity.REQ_FILE, shadowOf(a).getNextStartedActivityForResult().requestCode);
        }
        assertEquals(2, got.size());
        Intent pick = new Intent().setData(one);
        a.onActivityResult(MainActivity.REQ_FILE, Activity.RESULT_OK, pick);
        // The same result delivered twice is passed on only once, so got grows by one.
        a.onActivityResult(MainActivity.REQ_FILE, Activity.RESULT_OK, pick);
        assertEquals(List.of(one), got.get(2));
        chrome.onShowFileChooser(a.web, v -> got.add(List.of(v)), null);
        Intent many = new Intent();
        many.setClipData(new ClipData("f", new String[]{"image/*"}, new ClipData.Item(one)));
        many.getClipData().addItem(new ClipData.Item(two));
        // Several picks arrive as ClipData and reach the page as one list, in order.
        a.onActivityResult(MainActivity.REQ_FILE, Activity.RESULT_OK, many);
        assertEquals(List.of(one, two), got.get(3));
        chrome.onShowFileChooser(a.web, v -> got.add(v), null);
        // A cancelled picker answers the waiting callback with null.
        a.onActivityResult(MainActivity.REQ_FILE, Activity.RESULT_CANCELED, null);
        assertEquals(5, got.size());
        assertNull(got.get(4));
    }

    /**
     * Stub page request for one resource that records its answer as "grant <resources>" or "deny".
     */
    static class Perm extends PermissionRequest {
        final String res; String answer;
        Perm(String res) { this.res = res; }
        @Override public Uri getOrigin() { return Uri.parse(MainActivity.HOME); }
        @Override public String[] getResources() { return new String[]{res}; }
        @Override public void grant(String[] r) { answer = "grant " + String.join(",", r); }
        @Override public void deny() { answer = "deny"; }
    }

    @Test
    public void microphoneIsGrantedOnlyWithTheSystemPermission() {
        WebChromeClient chrome = shadowOf(a.web).getWebChromeClient();
        String granted = "grant " + PermissionRequest.RESOURCE_AUDIO_CAPTURE;
        Perm video = new Perm(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(video);
        // Camera capture is denied outright.
        assertEquals("deny", video.answer);
        for (int result : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            Perm mic = new Perm(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
            chrome.onPermissionRequest(mic);
            // Without RECORD_AUDIO the request is held unanswered while the system permission
            // dialog is up.
            assertNull(mic.answer);
            // The system's dialog answers through the activity's result dispatch.
            var dialog = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(MainActivity.REQ_MIC, dialog.requestCode);
            shadowOf(a).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.RECORD_AUDIO})
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
            // The page's request follows the user's answer in the dialog.
            assertEquals(result == PackageManager.PERMISSION_GRANTED ? granted : "deny", mic.answer);
        }
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Perm mic = new Perm(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(mic);
        // With RECORD_AUDIO already granted, the request is granted at once and no dialog is
        // started.
        assertEquals(granted, mic.answer);
    }

    @Test
    public void downloadsGoToDownloadManagerOutsideGalleryOrPage() {
        DownloadListener dl = shadowOf(a.web).getDownloadListener();
        String url = "https://portal.example/files/r.pdf";
        CookieManager.getInstance().setCookie(url, "sid=7");
        // A site download goes to DownloadManager carrying the site's cookie and the app's
        // user-agent tokens, titled from the Content-Disposition filename.
        dl.onDownloadStart(url, "ua", "attachment; filename=\"r.pdf\"", "application/pdf", 10);
        ((MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("TajApp")).download(url, "a/b\\c.pdf");
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(2, shadowOf(dm).getRequestCount());
        var r = shadowOf(shadowOf(dm).getRequest(0));
        assertEquals("r.pdf", r.getTitle());
        assertTrue(r.getRequestHeaders().toString().contains("Cookie sid=7"));
        assertTrue(r.getRequestHeaders().toString().contains("TajNewsApp/2.1 AJ1App/2.1"));
        // Files are saved under Download/AJ1.
        assertTrue(r.getDestination().toString().endsWith("/Download/AJ1/r.pdf"));
        // Only the part after the last slash or backslash is kept, so the bridge name a/b\c.pdf
        // becomes c.pdf.
        assertEquals("c.pdf", shadowOf(shadowOf(dm).getRequest(1)).getTitle());

        // Downloads from another host, whether from the listener or the bridge, are not queued
        // (the count stays 2) but opened in another app with ACTION_VIEW.
        dl.onDownloadStart("https://other.example/f.zip", "ua", null, "application/zip", 1);
        assertEquals("https://other.example/f.zip", opened().getDataString());
        ((MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("TajApp")).download("https://other.example/g.zip", "g.zip");
        assertEquals(2, shadowOf(dm).getRequestCount());
        assertEquals("https://other.example/g.zip", opened().getDataString());
        dl.onDownloadStart("data:image/png;base64,iVBORw0K", "ua", null, "image/png", 1);
        ContentValues cv = shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // A data: image is written to MediaStore under a generated tajnews_<digits>.png name
        // rather than downloaded.
        assertTrue(cv.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("tajnews_\\d+\\.png"));
        dl.onDownloadStart("blob:https://portal.example/9", "ua", null, "image/png", 1);
        // A blob: URL lives inside the page, so the activity runs JavaScript that fetches it and
        // hands the result to TajApp.saveBase64.
        assertTrue(shadowOf(a.web).getLastEvaluatedJavascript().contains("fetch('blob:https://portal.example/9')"));
        assertTrue(shadowOf(a.web).getLastEvaluatedJavascript().contains("TajApp.saveBase64(f.result,'"));
    }

    @Test
    public void bridgeSharesSavesImagesAndHandlesNotificationSettings() {
        MainActivity.Bridge b = (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("TajApp");
        b.share("T", "text", "https://u.example");
        // The started intent carries the ACTION_SEND in EXTRA_INTENT.
        Intent send = opened().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("T", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Text and URL are joined with a newline.
        assertEquals("text\nhttps://u.example", send.getStringExtra(Intent.EXTRA_TEXT));

        b.saveBase64("data:image/jpeg;base64,/9j/4AAQ", "downloadfile.bin");
        b.saveBase64("data:image/png;base64,iVBORw0K", "../x/cat.png");
        var ins = shadowOf(a.getContentResolver()).getInsertStatements();
        ContentValues jpg = ins.get(0).getContentValues(), png = ins.get(1).getContentValues();
        // For downloadfile.bin the stored name is a generated tajnews_ name ending in .jpg, taken
        // from the data URL's type.
        assertTrue(jpg.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("tajnews_\\d+\\.jpg"));
        assertEquals("image/jpeg", jpg.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures/ALLALOR", jpg.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // The path part of ../x/cat.png is dropped, leaving cat.png.
        assertEquals("cat.png", png.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        b.saveBase64("data:image/png;base64,@@@", "x.png");
        ShadowLooper.idleMainLooper();
        // Base64 that can't be decoded ends in a failure toast posted through the main looper,
        // hence the idle before it is read.
        assertEquals("ذخیره عکس ممکن نشد", ShadowToast.getTextOfLatestToast());

        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(b.notifOk());
        shadowOf(nm).setNotificationsEnabled(false);
        // notifOk follows whether notifications are enabled for the app.
        assertFalse(b.notifOk());
        b.notifSettings();
        Intent settings = opened();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // notifSettings opens the notification settings page for this package.
        assertEquals(a.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void backResumePauseAndRecreation() throws Exception {
        ActivityController<MainActivity> c = Site.controller(null);
        MainActivity m = c.get();
        shadowOf(m.web).setCanGoBack(true);
        m.onBackPressed();
        // With history, back goes back in the WebView and the activity stays open.
        assertEquals(1, shadowOf(m.web).getGoBackInvocations());
        assertFalse(m.isFinishing());

        NotificationManager nm = (NotificationManager) m.getSystemService(Context.NOTIFICATION_SERVICE);
        c.pause();
        // Pause clears the static foreground flag, which MsgJob reads.
        assertFalse(MainActivity.foreground);
        nm.notify(1, new android.app.Notification.Builder(m, MsgJob.CHANNEL).setSmallIcon(R.drawable.ic_stat_msg).build());
        c.resume();
        assertTrue(MainActivity.foreground);
        // Resume sets foreground and clears posted notifications, so the one posted while paused
        // is gone.
        assertEquals(0, shadowOf(nm).size());

        shadowOf(m.web).pushEntryToHistory("https://portal.example/order"); // the WebView's history
        MainActivity again = c.recreate().get();
        assertTrue(again.loadStarted);
        // The recreated instance has loadStarted set at once and lastCheck back at 0.
        assertEquals(0, again.lastCheck);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After the start-up timer, the page from the saved history is loaded rather than HOME.
        assertEquals("https://portal.example/order", shadowOf(again.web).getLastLoadedUrl());
        assertEquals("https://portal.example/order", again.web.getUrl());
        shadowOf(again.web).setCanGoBack(false);
        again.onBackPressed();
        // With no history left, back finishes the activity.
        assertTrue(again.isFinishing());
    }
}
