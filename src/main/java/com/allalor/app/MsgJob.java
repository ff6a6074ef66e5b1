/*
 * Polls a notification endpoint in the background through JobScheduler and turns each returned
 * item into a system notification. schedule registers a persisted 15-minute periodic job once,
 * plus a one-off fast job a minute later. Every fast run, and every fast run the system stops,
 * books another fast run 90 seconds out, so fast checks keep chaining. Each run calls check on a
 * worker thread, which skips work while MainActivity.foreground is set or no site cookie exists,
 * fetches JSON with that cookie, creates the channels, then posts one notification per item.
 */
package com.allalor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgJob extends JobService {

    static final String CHANNEL  = "aj1_msgs";      // پیام‌های جدید — اهمیت بالا
    static final String CHANNEL2 = "aj1_remind";    // یادآوری‌ها — اهمیت متوسط
    static final int NOTIF_ID = 7102;
    static final int JOB_ID = 7101;
    static final int JOB_FAST = 7103;

    @Override
    public boolean onStartJob(final JobParameters params) {
        final boolean isFast = (params.getJobId() == JOB_FAST);
        // The network call cannot run on the main thread, so it runs on a worker thread; returning
        // true keeps the job open until jobFinished is called there.
        new Thread(new Runnable() { public void run() {
            // Any failure, including a bad response or bad JSON, is swallowed so that the
            // rebooking and jobFinished below still run.
            try { check(); } catch (Throwable e) {}
            if (isFast) fast(MsgJob.this, 90_000); // job سریع را دوباره رزرو کن
            // Passing false asks for no retry; the fast chain continues only through the fast call
            // above.
            jobFinished(params, false);
        }}).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // اگر job سریع را سیستم قطع کرد، دوباره رزرو کن
        if (params.getJobId() == JOB_FAST) fast(this, 90_000);
        // Returning false means the stopped run is not retried; the fresh fast job booked above
        // replaces it.
        return false;
    }

    static void channels(Context ctx) {
        // Notification channels exist only from API 26, and older versions take priority and
        // defaults per notification instead.
        if (Build.VERSION.SDK_INT < 26) return;
        try {
            NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(
                CHANNEL, "پیام‌های جدید", NotificationManager.IMPORTANCE_HIGH));
            nm.createNotificationChannel(new NotificationChannel(
                CHANNEL2, "یادآوری‌ها", NotificationManager.IMPORTANCE_DEFAULT));
        } catch (Exception e) {}
    }

    /** هر ~۱۵ دقیقه + یک بررسی سریع پس از یک دقیقه */
    static void schedule(Context ctx) {
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            boolean on = false;
            // The periodic job is only scheduled when it is not already pending, so repeated calls
            // do not restart its 15-minute period.
            for (JobInfo j : js.getAllPendingJobs()) if (j.getId() == JOB_ID) on = true;
            if (!on) {
                js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(ctx, MsgJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setPeriodic(15 * 60 * 1000L)
                    .build());
            }
            // The fast job is booked on every call; scheduling the same JOB_FAST id replaces any
            // pending fast job.
            fast(ctx, 60_000);
        } catch (Exception e) {}
    }

    /** یک بررسی سریع پس از afterMs میلی‌ثانیه */
    static void fast(Context ctx, long afterMs) {
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // The deadline is three times the delay, so fast(ctx, 90_000) runs no earlier than 90
            // s and by 270 s at the latest.
            js.schedule(new JobInfo.Builder(JOB_FAST, new ComponentName(ctx, MsgJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setMinimumLatency(afterMs)
                .setOverrideDeadline(afterMs * 3)
                .build());
        } catch (Exception e) {}
    }

    void check() throws Exception {
        if (MainActivity.foreground) return; // وقتی برنامه باز است لازم نیست
        String cookie = null;
        try { cookie = CookieManager.getInstance().getCookie(MainActivity.HOME); } catch (Throwable e) {}
        // Without a session cookie for the site no request is made, so nothing is polled until the
        // web view holds one.
        if (cookie == null || cookie.length() == 0) return;

        HttpURLConnection c = (HttpURLConnection) new URL(MainActivity.HOME + "api/notify").openConnection();
        c.setConnectTimeout(10000); c.setReadTimeout(10000);
        c.setRequestProperty("Cookie", cookie);
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) TajNewsApp/2.1 AJ1App/2.1");
        if (c.getResponseCode() != 200) { c.disconnect(); return; }
        InputStream in = c.getInputStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[4096]; int n;
        try { while ((n = in.read(b)) > 0) bo.write(b, 0, n); }
        finally { in.close(); c.disconnect(); }

        JSONObject data = new JSONObject(bo.toString("UTF-8"));
        // The body must be an object with an items array; if the array is missing or empty,
        // nothing is posted.
        JSONArray items = data.optJSONArray("items");
        if (items == null || items.length() == 0) return;

        channels(this);
        NotificationManager nm = (NotificationManager)
            getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            // The key falls back from group to tag to "x"; "x" does not start with m, so such
            // items go to the reminder channel.
            String tag = it.optString("group", it.optString("tag", "x"));
            boolean isMsg = tag.startsWith("m");   // m* → پیام، بقیه → یادآوری
            // Masking keeps the hash non-negative and below 524288, so ids run from 7200 to
            // 531487; items with equal tags share an id and replace each other's notification.
            int nid = 7200 + (tag.hashCode() & 0x7FFFF);
            Intent view = new Intent(this, MainActivity.class);
            view.setAction(Intent.ACTION_VIEW);
            // آدرس پایه بدون / پایانی
            view.setData(Uri.parse("https://" + MainActivity.HOST + it.optString("url", "/")));
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // nid also serves as the request code, so each tag gets its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes its URL.
            PendingIntent pi = PendingIntent.getActivity(this, nid, view,
                PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));

            String title = it.optString("title", "AJ1");
            String body  = it.optString("body", "");
            Notification.Builder nb = (Build.VERSION.SDK_INT >= 26)
                ? new Notification.Builder(this, isMsg ? CHANNEL : CHANNEL2)
                : new Notification.Builder(this);
            nb.setSmallIcon(R.drawable.ic_stat_msg)
              .setContentTitle(title)
              .setContentText(body)
              .setStyle(new Notification.BigTextStyle().bigText(body))
              .setAutoCancel(true)
              .setContentIntent(pi);
            // Before channels, high priority marks messages and default priority marks reminders.
            if (Build.VERSION.SDK_INT < 26) nb.setDefaults(Notification.DEFAULT_ALL)
                .setPriority(isMsg ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT);
            nb.setColor(0xFF2F6BFF);
            nm.notify(nid, nb.build());
        }
    }
}
