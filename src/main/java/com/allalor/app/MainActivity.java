/*
 * Wraps one website in a full-screen WebView. The site's main pages come from a locally stored
 * HTML shell, other hosts' links go to outside apps, and a JavaScript bridge gives pages native
 * sharing, downloads, gallery saving and notification settings. onCreate sets up the WebView and
 * its clients, then loads either the restored history or the start URL; the start URL loads when a
 * background shell refresh finishes or after a timer, whichever comes first. local() answers
 * requests from both the page and its service workers. The activity's flags (loadStarted,
 * firstLoadDone, triedCache, lastCheck) tie page callbacks, network callbacks and onResume
 * together. A mic grant or an image save that needs a system permission is held in a field until
 * onRequestPermissionsResult resolves it.
 */
package com.allalor.app;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class MainActivity extends Activity {

    /**
     * The one host treated as the app's own site: its http(s) links stay in the WebView, its GET
     * requests may be answered locally, and only its download URLs are passed to DownloadManager.
     */
    static final String HOST = "portal.example";
    static final String HOME = "https://" + HOST + "/";
    /**
     * REQ_FILE matches chooser results in onActivityResult; REQ_MIC and REQ_STORAGE pick which
     * held request onRequestPermissionsResult resolves. The literal 14 used for the notification
     * prompt matches neither branch, so its result is ignored there.
     */
    static final int REQ_FILE = 11, REQ_MIC = 12, REQ_STORAGE = 13;
    // Replacement service worker: takes over at once and clears all caches.
    static final String NOOP_SW = "self.addEventListener('install',function(e){self.skipWaiting()});"
            + "self.addEventListener('activate',function(e){e.waitUntil("
            + "caches.keys().then(function(k){return Promise.all(k.map(function(x){return caches.delete(x)}))})"
            + ".then(function(){return self.clients.claim()}))});";

    WebView web;
    View splash;
    /**
     * Callback of the file chooser that is open, or null; at most one is kept, and it is answered
     * and cleared in onActivityResult.
     */
    ValueCallback<Uri[]> fileCb;
    /**
     * WebView microphone request held while the system RECORD_AUDIO dialog is showing;
     * onRequestPermissionsResult grants or denies it and clears it.
     */
    PermissionRequest pendingPerm;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The bars, the root and the WebView all use the same dark color, so the screen is one
        // color until page content paints.
        getWindow().setStatusBarColor(Color.parseColor("#081433"));
        getWindow().setNavigationBarColor(Color.parseColor("#081433"));
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#081433"));
        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#081433"));
        // The WebView fills the root in both directions.
        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The branded cover lies over the WebView until hideSplash removes it.
        splash = buildSplash();
        root.addView(splash, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // Service-worker requests go through the same local routing (Android 7+).
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                // Page and service-worker fetches share local(), so a worker gets the same locally
                // served shell and images; if registration throws, pages still load normally.
                ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebResourceRequest r) {
                        return local(r);
                    }
                });
            } catch (Exception ignore) {}
        }

        // Creates the notification channels and schedules the background job before any page
        // loads.
        setupNotifications();

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Lets media start without a tap, which the voice features granted in onPermissionRequest
        // may rely on.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setTextZoom(100);
        // The starting cache mode follows current connectivity: offline, cached copies are used
        // even when stale. setMode switches it again on later network changes.
        s.setCacheMode(isOnline() ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Extra tokens go onto the default user agent; nativeDownload sends this same string with
        // DownloadManager requests.
        s.setUserAgentString(s.getUserAgentString()
                + " TajNewsApp/2.1 AJ1App/2.1");

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);

        // Exposes Bridge as window.TajApp; the injected share shim and the blob download script
        // call it by that name.
        web.addJavascriptInterface(new Bridge(), "TajApp");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                // A null result from local() lets the WebView fetch from the network as usual.
                return local(r);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Both overloads route to handleUrl; true means the app handled the URL and the
                // WebView does not navigate.
                return handleUrl(r.getUrl());
            }
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView v, String u) {
                return handleUrl(Uri.parse(u));
            }
            @Override
            public void onPageFinished(WebView v, String u) {
                // Writes cookies to storage after each page, so a process kill keeps the session.
                CookieManager.getInstance().flush();
                // A finished page on the site resets triedCache, so the next main-frame failure
                // again gets one retry from the cache.
                if (u != null && u.startsWith(HOME)) triedCache = false;
                // Once a real page has painted, hide the branded cover.
                if (u != null && u.startsWith("http")) {
                    // Pages loaded with the about:blank base, such as the offline page, don't
                    // count, since their URL doesn't start with http.
                    firstLoadDone = true;
                    hideSplash();
                }
            }
            @Override
            public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Failed images, scripts and other subresources are ignored; only the main
                // document decides between retry and offline page.
                if (!r.isForMainFrame()) return;
                // With triedCache already true, a second main-frame failure in a row shows the
                // offline page instead of retrying.
                if (!triedCache) {
                    // First main-frame failure: retry once from the HTTP cache
                    // (posted, not inside the error callback); after that show
                    // the offline page.
                    triedCache = true;
                    // This cache mode stays in effect until setMode switches it again on a network
                    // change.
                    v.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                    final String u = r.getUrl().toString();
                    v.post(new Runnable() {
                        @Override public void run() {
                            // A failing URL that isn't http(s) is replaced by HOME for the retry.
                            web.loadUrl(u.startsWith("http") ? u : HOME);
                        }
                    });
                } else showOffline();
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // Answers any earlier chooser with null before storing the new callback, so the
                // older request is closed and not left open.
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = cb;
                Intent i;
                try {
                    // createIntent can throw; the fallback is a plain picker for any openable file
                    // type.
                    i = p.createIntent();
                } catch (Exception e) {
                    i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("*/*");
                }
                try {
                    startActivityForResult(i, REQ_FILE);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // Returning false tells the WebView no chooser was shown, so the stored
                    // callback is dropped without being called.
                    fileCb = null;
                    toast("برنامه‌ای برای انتخاب فایل پیدا نشد");
                    return false;
                }
            }
            @Override
            public void onPermissionRequest(final PermissionRequest req) {
                // Only microphone requests are granted, after the system
                // permission has been given.
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        boolean audio = false;
                        String[] rs = req.getResources();
                        // A request counts as audio if any listed resource is audio capture; only
                        // audio capture is then granted, never the other listed resources.
                        for (String r : rs) if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) audio = true;
                        if (!audio) { req.deny(); return; }
                        if (Build.VERSION.SDK_INT >= 23
                                && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                                != PackageManager.PERMISSION_GRANTED) {
                            // Held here until onRequestPermissionsResult with REQ_MIC grants or
                            // denies it.
                            pendingPerm = req;
                            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
                        } else {
                            req.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                        }
                    }
                });
            }
        });

        // Downloads are routed by URL: blob: is read back inside the page, data: is saved as an
        // image, same-host goes to DownloadManager, and any other URL opens in an outside app.
        web.setDownloadListener((url, ua, cd, mime, len) -> {
            if (url.startsWith("blob:")) {
                // Blob downloads: read the bytes in the page and hand them back
                // to the bridge as a data URL.
                String fn = URLUtil.guessFileName(url, cd, mime);
                // A blob URL can only be read inside the page, so script fetches it, turns it into
                // a data URL with FileReader and hands it to saveBase64. Single quotes are removed
                // from the name so it cannot end the script's string literal early.
                web.evaluateJavascript("(function(){fetch('" + url
                        + "').then(function(r){return r.blob()}).then(function(b){var f=new FileReader();"
                        + "f.onloadend=function(){TajApp.saveBase64(f.result,'" + fn.replace("'", "") + "')};"
                        + "f.readAsDataURL(b)})})();", null);
                return;
            }
            // The data URL is saved under a timestamped .png name; writeImage keeps that name,
            // because it doesn't start with downloadfile.
            if (url.startsWith("data:")) {
                // data: URLs are saved directly as an image.
                new Bridge().saveBase64(url, "tajnews_" + System.currentTimeMillis() + ".png");
                return;
            }
            Uri u = Uri.parse(url);
            if (HOST.equals(u.getHost())) {
                nativeDownload(url, URLUtil.guessFileName(url, cd, mime), mime);
            } else {
                openExternal(u);
            }
        });

        // The launch intent's URL is opened only when its host is HOST; any other deep link falls
        // back to HOME.
        final Uri startUri = (getIntent() != null) ? getIntent().getData() : null;
        if (saved != null) {
            loadStarted = true;
            // On recreation the saved WebView history is restored, with no shell check and no
            // timer.
            web.restoreState(saved);
        } else {
            // Start loading once the shell check has finished or after 2.5 s,
            // whichever comes first; decided[0] keeps it to a single load.
            final String initialUrl = (startUri != null && HOST.equals(startUri.getHost()))
                    ? startUri.toString() : HOME;
            // Both runnables run on the main thread, one through runOnUiThread and one through a
            // main-looper Handler, so the flag needs no locking. If checkShell returns after 800
            // ms, that call loads the page and the 2500 ms timer then returns at once. If
            // checkShell takes longer, the timer loads whatever shell is stored, and a shell
            // stored later isn't shown until a reload.
            final boolean[] decided = {false};
            final Runnable begin = new Runnable() {
                @Override public void run() {
                    if (decided[0]) return;
                    decided[0] = true;
                    loadStarted = true;
                    web.loadUrl(initialUrl);
                }
            };
            new Thread(new Runnable() {
                @Override public void run() {
                    checkShell();
                    runOnUiThread(begin);
                }
            }).start();
            new Handler(Looper.getMainLooper()).postDelayed(begin, 2500);
        }

        watchNetwork();
    }

    // ---- connectivity & offline -----------------------------------------

    boolean isOnline() {
        // Any failure of the check counts as online, so an error never forces cache-only mode.
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Exception e) { return true; }
    }

    /**
     * Kept so onDestroy can unregister the same callback object.
     */
    ConnectivityManager.NetworkCallback netCb;

    // Switch the HTTP cache mode whenever connectivity changes.
    void watchNetwork() {
        // Network callbacks don't run on the main thread, which is why setMode posts its work to
        // it; registration failures are ignored, leaving the cache mode fixed.
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            netCb = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network n) { setMode(); }
                @Override public void onLost(Network n) { setMode(); }
            };
            // From API 24 the callback follows the default network; below that, any network
            // matching a default request triggers it.
            if (Build.VERSION.SDK_INT >= 24) cm.registerDefaultNetworkCallback(netCb);
            else cm.registerNetworkCallback(new NetworkRequest.Builder().build(), netCb);
        } catch (Exception ignore) { }
    }

    void setMode() {
        runOnUiThread(new Runnable() { @Override public void run() {
            if (web == null) return;
            boolean online = isOnline();
            web.getSettings().setCacheMode(online
                    ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
            // Internet came back while parked on the offline page -> reload now.
            if (online && loadStarted) {
                // Runs only after a load or restore has begun. The failure streak is reset, and
                // the page reloads HOME only if the current URL is null or not http(s), as on the
                // offline page; a normal site page is left alone.
                triedCache = false;
                String u = web.getUrl();
                if (u == null || !u.startsWith("http")) web.loadUrl(HOME);
            }
        }});
    }

    @Override
    protected void onDestroy() {
        try { if (netCb != null) ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                .unregisterNetworkCallback(netCb); } catch (Exception ignore) {}
        super.onDestroy();
    }

    boolean handleUrl(Uri u) {
        String scheme = u.getScheme() == null ? "" : u.getScheme();
        // Plain http on the same host also stays in the WebView.
        if ((scheme.equals("https") || scheme.equals("http")) && HOST.equals(u.getHost())) {
            return false; // same site — stay in the WebView
        }
        if (scheme.equals("about") || scheme.equals("blob") || scheme.equals("data")
                || scheme.equals("javascript")) {
            return false; // internal schemes — never try to open them externally
        }
        // Other hosts and non-web schemes (tel:, mailto:, intent targets) go to an ACTION_VIEW
        // handler; returning true stops the WebView from loading them.
        openExternal(u);
        return true;
    }

    void openExternal(Uri u) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, u);
            // NEW_TASK opens the target in its own task, not on top of this activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception e) {
            toast("باز کردن لینک ممکن نشد");
        }
    }

    void showOffline() {
        // Right-to-left page built inline, so it needs no network or asset. Its button loads HOME,
        // whose path local() answers from the stored shell whenever one can be read.
        String html = "<html dir='rtl'><head><meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<style>body{margin:0;height:100vh;display:flex;flex-direction:column;align-items:center;"
                + "justify-content:center;background:#081433;color:#e6efff;font-family:sans-serif;text-align:center}"
                + "p{opacity:.75;margin:8px 24px 22px}button{background:#2f6bff;color:#fff;border:0;border-radius:12px;"
                + "padding:12px 28px;font-size:16px}</style></head><body>"
                + "<h3>اتصال برقرار نیست</h3><p>اینترنت گوشی رو چک کن و دوباره امتحان کن.</p>"
                + "<button onclick=\"location.href='" + HOME + "'\">تلاش دوباره</button></body></html>";
        // The about:blank base keeps the page's URL off http, which onPageFinished and setMode use
        // to tell it apart from a real site page.
        web.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8", null);
    }

    void toast(final String msg) {
        // Posted to the UI thread because bridge methods and network callbacks call this from
        // other threads.
        runOnUiThread(new Runnable() {
            @Override public void run() { Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show(); }
        });
    }

    // ---- branded cover (logo + progress spinner) --------------------------

    View buildSplash() {
        // Clickable, so touches land on the cover rather than the WebView beneath.
        FrameLayout cover = new FrameLayout(this);
        cover.setBackgroundColor(Color.parseColor("#081433"));
        cover.setClickable(true);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.splash_logo);
        // Sizes are in dp: the logo is 120 dp, so at density 3.0 it is 360 px square; the spinner
        // is 28 dp, 90 dp above the bottom edge.
        int logoSize = (int) (getResources().getDisplayMetrics().density * 120f);
        cover.addView(logo, new FrameLayout.LayoutParams(logoSize, logoSize, Gravity.CENTER));
        ProgressBar bar = new ProgressBar(this);
        int barSize = (int) (getResources().getDisplayMetrics().density * 28f);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(barSize, barSize,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = (int) (getResources().getDisplayMetrics().density * 90f);
        cover.addView(bar, lp);
        return cover;
    }

    // Fades the cover out and removes it from its parent.
    void hideSplash() {
        // Clearing splash before the animation makes a second call return at once, so the cover
        // fades only once; with no cover set, nothing happens.
        final View sp = splash;
        if (sp == null) return;
        splash = null;
        sp.animate().alpha(0f).setDuration(250).withEndAction(new Runnable() {
            @Override public void run() {
                ViewGroup parent = (ViewGroup) sp.getParent();
                // The parent is checked because the view may already be detached when the fade
                // ends.
                if (parent != null) parent.removeView(sp);
            }
        }).start();
    }

    /**
     * Set when the first load or restore begins; setMode reloads only after that.
     */
    boolean loadStarted = false;
    /**
     * Set after the first http page finishes; onResume refreshes the shell only after that.
     */
    boolean firstLoadDone = false;
    /**
     * True after one cache retry in the current failure streak, so the next main-frame failure
     * shows the offline page.
     */
    boolean triedCache = false;
    /**
     * Time in ms when checkShell last started, whether or not it succeeded.
     */
    long lastCheck = 0;

    // Web Share shim (navigator.share/canShare via the TajApp bridge),
    // injected into the local shell's <head>.
    static final String INJECT =
          "<script>(function(){try{if(!navigator.share){"
        +   "navigator.share=function(d){d=d||{};"
        +     "if(d.files&&d.files.length)return Promise.reject(new Error('nofiles'));"
        +     "TajApp.share(d.title||'',d.text||'',d.url||'');return Promise.resolve();};"
        +   "navigator.canShare=function(d){return !(d&&d.files&&d.files.length)};"
        + "}}catch(e){}})();</script>";

    /**
     * Every page in the WebView can call these methods; they run on the WebView's JavaScript
     * thread, not the UI thread.
     */
    class Bridge {
        // system share sheet
        @JavascriptInterface
        public void share(String title, String text, String url) {
            // Body is text, then a newline and the URL, then trimmed: with empty text and URL "u"
            // the shared text is just "u".
            StringBuilder body = new StringBuilder();
            if (text != null) body.append(text);
            if (url != null && url.length() > 0) body.append('\n').append(url);
            Intent it = new Intent(Intent.ACTION_SEND);
            it.setType("text/plain");
            if (title != null && title.length() > 0) it.putExtra(Intent.EXTRA_SUBJECT, title);
            it.putExtra(Intent.EXTRA_TEXT, body.toString().trim());
            try {
                startActivity(Intent.createChooser(it, "اشتراک‌گذاری"));
            } catch (Exception e) {
                toast("اشتراک‌گذاری ممکن نشد");
            }
        }
        // real native download straight to Downloads/AJ1/
        @JavascriptInterface
        public void download(String url, String suggestedName) {
            // The page's suggested name is cleaned in nativeDownload; with a null MIME type, an
            // empty name is guessed from the URL alone. As in the download listener, only
            // same-host URLs reach DownloadManager; any other URL opens in an outside app.
            Uri u = Uri.parse(url);
            if (HOST.equals(u.getHost())) nativeDownload(url, suggestedName, null);
            else openExternal(u);
        }
        // Save a data: URL image into the public Pictures/ALLALOR gallery.
        @JavascriptInterface
        public void saveBase64(String dataUrl, String name) {
            // A runtime storage permission is needed only on API 23 to 28: below 23 it comes with
            // install, and from 29 MediaStore needs none.
            if (Build.VERSION.SDK_INT < 29 && Build.VERSION.SDK_INT >= 23
                    && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // keep the image until the storage permission result arrives
                pendingB64 = dataUrl; pendingName = name;
                // Only one image is held; a second request before the result replaces the first.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
                return;
            }
            writeImage(dataUrl, name);
        }
        @JavascriptInterface
        public boolean isApp() { return true; }
        @JavascriptInterface
        public String version() { return "2.1"; }
        // Whether notifications are enabled for the app.
        @JavascriptInterface
        public boolean notifOk() {
            try {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Below API 24 the result is always true, and any failure also yields true.
                return Build.VERSION.SDK_INT < 24 || nm.areNotificationsEnabled();
            } catch (Exception e) { return true; }
        }
        // Asks for the notification permission while the system still offers
        // the dialog, otherwise opens the app's notification settings.
        @JavascriptInterface
        public void notifSettings() {
            runOnUiThread(new Runnable() { @Override public void run() {
                try {
                    // The system dialog is requested only when the permission is missing and a
                    // rationale is still offered; otherwise the settings screen opens, and if that
                    // fails a toast points the user there.
                    if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(
                            Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                            && shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 14);
                        return;
                    }
                    Intent it = new Intent();
                    // API 26+ opens the app's notification settings; older versions open the app
                    // details screen.
                    if (Build.VERSION.SDK_INT >= 26) {
                        it.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        it.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    } else {
                        it.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        it.setData(Uri.parse("package:" + getPackageName()));
                    }
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                } catch (Exception e) {
                    toast("از تنظیمات گوشی، اعلان AJ1 رو روشن کن");
                }
            }});
        }
    }

    /**
     * Image data URL and name held for REQ_STORAGE; both are cleared after the result.
     */
    String pendingB64, pendingName;

    void nativeDownload(String url, String name, String mime) {
        try {
            // The WebView's cookies for this URL and its user agent go with the request, so the
            // server sees the same session. An empty cleaned name is guessed from the URL, and the
            // file lands in Downloads/AJ1/.
            DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) r.addRequestHeader("Cookie", cookie);
            r.addRequestHeader("User-Agent", web.getSettings().getUserAgentString());
            name = fileName(name);
            if (name == null || name.length() == 0) name = URLUtil.guessFileName(url, null, mime);
            r.setTitle(name);
            if (mime != null) r.setMimeType(mime);
            r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "AJ1/" + name);
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            dm.enqueue(r);
            toast("دانلود شروع شد");
        } catch (Exception e) {
            // Any failure, such as a URL that DownloadManager refuses, hands the URL to an outside
            // app instead.
            openExternal(Uri.parse(url));
        }
    }

    // ---- message notifications ------------------------------------------
    // Notification channels, a one-time permission prompt and the background
    // message job (MsgJob) are set up on launch.
    static volatile boolean foreground = false;

    /**
     * Channels are created only on API 26+. The askedNotif flag is saved before the prompt, so the
     * prompt appears at most once even if dismissed. The job is scheduled on every launch; any
     * exception skips the remaining steps quietly.
     */
    void setupNotifications() {
        try {
            if (Build.VERSION.SDK_INT >= 26) MsgJob.channels(this);
            // one-time opt-in offer
            if (Build.VERSION.SDK_INT >= 33
                    && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                SharedPreferences pr = getSharedPreferences("aj1", MODE_PRIVATE);
                if (!pr.getBoolean("askedNotif", false)) {
                    pr.edit().putBoolean("askedNotif", true).apply();
                    requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 14);
                }
            }
            MsgJob.schedule(this);
        } catch (Exception ignore) {}
    }

    // shared gallery writer (Bridge.saveBase64 has the permission-parking logic)
    void writeImage(String dataUrl, String name) {
        // For "data:image/jpeg;base64,AAA" the comma is at index 22, meta is
        // "data:image/jpeg;base64" and the MIME type is meta.substring(5, 15) = "image/jpeg".
        // Without a comma the whole string is decoded as base64 and the type stays image/png; bad
        // base64 throws and ends in a toast.
        try {
            int comma = dataUrl.indexOf(',');
            String meta = comma > 0 ? dataUrl.substring(0, comma) : "";
            byte[] bytes = Base64.decode(comma >= 0 ? dataUrl.substring(comma + 1) : dataUrl, Base64.DEFAULT);
            String mime = "image/png";
            if (meta.startsWith("data:") && meta.contains(";")) mime = meta.substring(5, meta.indexOf(';'));
            // After cleaning, a name starting with downloadfile, as the download listener's guess
            // gives for blobs, becomes tajnews_<ms>.jpg for JPEG and .png for any other type.
            name = fileName(name);
            // Missing or generic names ('downloadfile…') are replaced with a
            // timestamped name carrying the matching image extension.
            if (name == null || name.isEmpty() || name.equals("downloadfile.bin")
                    || name.startsWith("downloadfile"))
                name = "tajnews_" + System.currentTimeMillis() + (mime.contains("jpeg") ? ".jpg" : ".png");
            // API 29+ inserts a MediaStore row under Pictures/ALLALOR and writes through its
            // stream. Older versions write the file directly and broadcast a media scan so gallery
            // apps list it.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                cv.put(MediaStore.Images.Media.MIME_TYPE, mime);
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/ALLALOR");
                Uri u = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                OutputStream os = getContentResolver().openOutputStream(u);
                try { os.write(bytes); } finally { os.close(); }
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ALLALOR");
                dir.mkdirs();
                File f = new File(dir, name);
                FileOutputStream os = new FileOutputStream(f);
                try { os.write(bytes); } finally { os.close(); }
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
            }
        } catch (Exception e) {
            toast("ذخیره عکس ممکن نشد");
        }
    }

    // Last path segment of a file name; "." and ".." yield an empty name.
    private static String fileName(String n) {
        // Keeps the text after the last slash or backslash: "a/b\\c.png" gives "c.png" and "dir/"
        // gives "". With neither present, -1 + 1 keeps the whole name; null stays null.
        if (n == null) return null;
        String b = n.substring(Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\')) + 1);
        return (b.equals(".") || b.equals("..")) ? "" : b;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // Only the first result counts; an empty array, as from a cancelled dialog, counts as
        // denied.
        boolean ok = res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
        // Each branch acts only when its held item exists and clears it afterwards, so a late or
        // repeated result does nothing.
        if (code == REQ_MIC && pendingPerm != null) {
            if (ok) pendingPerm.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            else { pendingPerm.deny(); toast("برای پیام صوتی اجازه میکروفون لازمه"); }
            pendingPerm = null;
        } else if (code == REQ_STORAGE && pendingB64 != null) {
            if (ok) writeImage(pendingB64, pendingName);
            else toast("برای ذخیره عکس اجازه لازمه");
            pendingB64 = null; pendingName = null;
        }
    }

    // ---- file chooser / results / lifecycle -----------------------------

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        // A multi-select result lists its files in ClipData, a single pick comes in getData, and a
        // cancel passes null. The callback is cleared afterwards so it is answered only once.
        if (code == REQ_FILE) {
            if (fileCb != null) {
                Uri[] uris = null;
                if (result == RESULT_OK && data != null) {
                    if (data.getClipData() != null) {
                        int n = data.getClipData().getItemCount();
                        uris = new Uri[n];
                        for (int i = 0; i < n; i++) uris[i] = data.getClipData().getItemAt(i).getUri();
                    } else if (data.getData() != null) {
                        uris = new Uri[]{data.getData()};
                    }
                }
                fileCb.onReceiveValue(uris);
                fileCb = null;
            }
        } else {
            super.onActivityResult(code, result, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Links to the site that arrive while the activity is running load in the existing
        // WebView; other hosts are ignored.
        Uri u = intent.getData();
        if (u != null && HOST.equals(u.getHost())) web.loadUrl(u.toString());
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is none.
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Pairs with restoreState in onCreate to keep the page history across recreation.
        web.saveState(out);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cookies are flushed and WebView timers paused whenever the activity leaves the screen.
        foreground = false;
        CookieManager.getInstance().flush();
        web.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
        foreground = true;
        // Back on screen: clear all notifications and, at most once a minute,
        // refresh the stored shell; reload a shell page if it changed.
        try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll(); } catch (Exception e) {}
        // Every notification the app shows is removed. The shell is refreshed only after the first
        // page has shown and more than 60000 ms since the last check started: with a check at t, a
        // resume at t+45 s skips it and one at t+75 s runs it.
        if (firstLoadDone && System.currentTimeMillis() - lastCheck > 60000) {
            new Thread(new Runnable() {
                @Override public void run() {
                    if (checkShell()) runOnUiThread(new Runnable() {
                        @Override public void run() {
                            String cur = web.getUrl();
                            // Reloads only when the page on screen is itself a shell path, so the
                            // new shell appears; other pages are not disturbed.
                            if (cur != null && isShellPath(Uri.parse(cur))) web.reload();
                        }
                    });
                }
            }).start();
        }
    }

    // =====================================================================
    // OFFLINE SHELL
    //
    // The main pages of the site are served from a local copy: the updated
    // copy in the files dir (written by checkShell()), otherwise the bundled
    // asset shell/index.html.
    // =====================================================================

    static boolean isShellPath(Uri u) {
        if (u == null || !HOST.equals(u.getHost())) return false;
        String p = u.getPath() == null ? "/" : u.getPath();
        return p.equals("/") || p.equals("") || p.equals("/index.html")
                || p.equals("/account") || p.equals("/order");
    }

    /**
     * Stored shell inside the app's private files dir; checkShell writes it and shellBytes reads
     * it.
     */
    File shellFile() { return new File(getFilesDir(), "shell.html"); }

    /**
     * Reads in 16 KiB chunks until read returns no more bytes; the stream is closed even when a
     * read fails.
     */
    byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[16384];
        int n;
        try { while ((n = in.read(b)) > 0) bo.write(b, 0, n); }
        finally { in.close(); }
        return bo.toByteArray();
    }

    // Best local shell: auto-updated copy first, built-in asset as fallback.
    byte[] shellBytes() {
        // The stored copy is used only above 1000 bytes, matching checkShell's minimum; otherwise
        // the bundled asset is used, and null comes back when neither can be read.
        try {
            File f = shellFile();
            if (f.exists() && f.length() > 1000) return readAll(new FileInputStream(f));
        } catch (Exception ignore) {}
        try { return readAll(getAssets().open("shell/index.html")); }
        catch (Exception e) { return null; }
    }

    static String sha(byte[] b) {
        // Lowercase hex SHA-1 of the bytes, 40 characters; used only to compare two shells, and an
        // empty string comes back on failure.
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-1");
            StringBuilder sb = new StringBuilder();
            for (byte x : d.digest(b)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    // Downloads the app shell (?app_shell=1) and stores it when it is a sane
    // HTML page that differs from the current one. Returns true only when the
    // stored shell was replaced. Blocking — always call off the UI thread.
    synchronized boolean checkShell() {
        // synchronized keeps the startup and resume checks from writing at once. lastCheck is
        // stamped first, so a failed attempt also delays the next resume check by a minute. The
        // response must be 200, text/html, at least 1000 bytes and contain </html>: a 500-byte
        // page is rejected.
        lastCheck = System.currentTimeMillis();
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(HOME + "?app_shell=1").openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(4000);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) TajNewsApp/2.1 AJ1App/2.1");
            c.setRequestProperty("X-AJ1-Shell", "1");
            if (c.getResponseCode() != 200) return false;
            String ct = c.getContentType();
            if (ct == null || !ct.contains("text/html")) return false;
            byte[] b = readAll(c.getInputStream());
            String s = new String(b, "UTF-8");
            if (b.length < 1000 || !s.contains("</html>")) return false;
            byte[] cur = shellBytes();
            // Compared with the shell currently served, stored or bundled; identical bytes mean no
            // write and false.
            if (cur != null && sha(cur).equals(sha(b))) return false;
            // Writing to a temp file and renaming means shellBytes never reads a half-written
            // shell. If the rename fails, for example over an existing file, the old file is
            // deleted and the rename tried again.
            File tmp = new File(getFilesDir(), "shell.tmp");
            FileOutputStream o = new FileOutputStream(tmp);
            try { o.write(b); } finally { o.close(); }
            if (!tmp.renameTo(shellFile())) { shellFile().delete(); tmp.renameTo(shellFile()); }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) try { c.disconnect(); } catch (Exception ig) {}
        }
    }

    // Serves same-host GETs for shell pages, the service worker script and the
    // bundled images/video locally; everything else passes through untouched.
    WebResourceResponse local(WebResourceRequest r) {
        // POSTs and other methods, and every other host, return null and go to the network. Local
        // answers carry no-cache and a wildcard CORS header.
        try {
            Uri u = r.getUrl();
            if (!"GET".equalsIgnoreCase(r.getMethod()) || !HOST.equals(u.getHost())) return null;
            String p = u.getPath() == null ? "/" : u.getPath();
            java.util.Map<String, String> h = new java.util.HashMap<>();
            h.put("Cache-Control", "no-cache");
            h.put("Access-Control-Allow-Origin", "*");
            if (isShellPath(u)) {
                byte[] b = shellBytes();
                // With no readable shell, the request goes to the network.
                if (b == null) return null;
                String doc = new String(b, "UTF-8");
                // The share shim (it defines navigator.share only when missing, rejects shares
                // with files and resolves at once after calling TajApp.share) goes right after the
                // first exact "<head>", 6 characters long. A head tag with attributes isn't
                // matched, so that page is served without the shim.
                int k = doc.indexOf("<head>");
                if (k >= 0) {
                    k += 6;
                    doc = doc.substring(0, k) + INJECT + doc.substring(k);
                }
                return new WebResourceResponse("text/html", "utf-8", 200, "OK", h,
                        new ByteArrayInputStream(doc.getBytes("UTF-8")));
            }
            // Any request for /sw.js on the host gets the cache-clearing worker; shell paths were
            // already answered above.
            if (p.equals("/sw.js")) {
                // No-op service worker that clears the caches of any earlier one.
                return new WebResourceResponse("application/javascript", "utf-8", 200, "OK", h,
                        new ByteArrayInputStream(NOOP_SW.getBytes("UTF-8")));
            }
            String asset = null, ct = null;
            // favicon.ico is answered with logo192.jpg. These assets are marked cacheable for
            // 86400 s, one day, and a null encoding suits binary data. If an asset fails to open,
            // the exception leads to null and the network.
            if (p.equals("/logo.jpg"))                          { asset = "shell/logo.jpg";      ct = "image/jpeg"; }
            else if (p.equals("/logo192.jpg") || p.equals("/favicon.ico")) { asset = "shell/logo192.jpg";   ct = "image/jpeg"; }
            else if (p.equals("/splash.mp4"))                   { asset = "shell/splash.mp4";    ct = "video/mp4"; }
            if (asset != null) {
                h.put("Cache-Control", "public, max-age=86400");
                return new WebResourceResponse(ct, null, 200, "OK", h, getAssets().open(asset));
            }
        } catch (Exception ig) {}
        // Everything not matched above is left to the WebView's normal loading.
        return null;
    }
}
