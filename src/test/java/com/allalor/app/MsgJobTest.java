/*
 * Exercises MsgJob, which polls the site for messages, and the job setup done at launch. With a
 * session cookie and the app in the background, the job fetches /api/notify and posts one
 * notification per tag, the later item of a tag winning. The messages go on two channels, and each
 * notification opens its page in MainActivity whether that activity is already running or freshly
 * built. Launch creates both channels, asks for one permission only the first time, and books a
 * periodic and a fast job; the fast job rebooks itself with a longer delay.
 */
package com.allalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MsgJobTest {
    /**
     * Two items share tag m1, so only one notification should survive for them, pointing at
     * /order/2; the third carries a group instead of a tag and is the one expected on the second
     * channel.
     */
    static final String ITEMS = "{\"items\":[{\"tag\":\"m1\",\"title\":\"A\",\"url\":\"/order/1\"},"
            + "{\"group\":\"r\",\"url\":\"/r\"},{\"tag\":\"m1\",\"title\":\"B\",\"url\":\"/order/2\"}]}";

    /**
     * foreground is static and outlives each test, so it is reset here to keep an earlier test's
     * true value from holding back notifications.
     */
    @Before public void setUp() { MainActivity.foreground = false; }

    static JobParameters params(int id) {
        // Only the job id is filled in; every other constructor argument is left empty or false.
        return new JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null);
    }

    /** Starts the job as the system does and waits for its worker thread to finish it. */
    static MsgJob run(int id) throws Exception {
        MsgJob job = Robolectric.setupService(MsgJob.class);
        job.onStartJob(params(id));
        // Waits at most 500 × 10 ms, about five seconds; a job that never finishes lets the test
        // go on and fail on its assertions instead of hanging.
        for (int i = 0; i < 500 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(10);
        return job;
    }

    static List<Notification> posted(Context c) {
        return shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void jobPostsOneNotificationPerTagThatOpensItsPage() throws Exception {
        Site.start(200, "application/json", ITEMS);
        CookieManager.getInstance().setCookie(MainActivity.HOME, "sid=7");
        List<Notification> ns = posted(run(MsgJob.JOB_ID));
        // The job sent the cookie stored for HOME; Site logs each request as path plus Cookie
        // header.
        assertEquals("/api/notify sid=7", Site.seen.get(0));
        assertEquals(2, ns.size());
        // The order of the two posted notifications is not relied on, so each is picked out by its
        // channel.
        Notification msg = ns.get(0).getChannelId().equals(MsgJob.CHANNEL) ? ns.get(0) : ns.get(1);
        Notification remind = ns.get(0) == msg ? ns.get(1) : ns.get(0);
        assertEquals(MsgJob.CHANNEL2, remind.getChannelId());
        Intent open = shadowOf(msg.contentIntent).getSavedIntent();
        assertEquals("https://portal.example/order/2", open.getDataString());

        Site.start(404, "text/plain", "");
        MainActivity running = Site.launch(null);
        running.onNewIntent(open);
        assertEquals("https://portal.example/order/2", shadowOf(running.web).getLastLoadedUrl());
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // A cold start with the same intent must get past the start-up timer, hence three seconds
        // of looper time before the loaded URL is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("https://portal.example/order/2", shadowOf(fresh.web).getLastLoadedUrl());
    }

    @Test
    public void noNotificationWithoutCookieOnErrorOrInForeground() throws Exception {
        Site.start(200, "application/json", ITEMS);
        assertTrue(posted(run(MsgJob.JOB_ID)).isEmpty());
        // Without a cookie the job makes no request at all, so the log stays empty.
        assertTrue(Site.seen.isEmpty());
        CookieManager.getInstance().setCookie(MainActivity.HOME, "sid=7");
        MainActivity.foreground = true;
        assertTrue(posted(run(MsgJob.JOB_ID)).isEmpty());
        MainActivity.foreground = false;
        Site.start(500, "application/json", ITEMS);
        assertTrue(posted(run(MsgJob.JOB_ID)).isEmpty());
        // Site.start emptied the log, so its one entry is the request that got the 500, which
        // posted nothing.
        assertEquals(1, Site.seen.size());
    }

    @Test
    public void launchSetsUpChannelsPromptOnceAndJobs_fastRunsRebook() throws Exception {
        Site.start(404, "text/plain", "");
        MainActivity a = Site.launch(null);
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(nm).getNotificationChannels().size());
        // The first launch asks for exactly one runtime permission.
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestedPermissions.length);
        JobScheduler js = (JobScheduler) a.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo periodic = js.getPendingJob(MsgJob.JOB_ID);
        assertTrue(periodic.isPersisted() && periodic.isPeriodic());
        // Fifteen minutes in milliseconds.
        assertEquals(15 * 60 * 1000L, periodic.getIntervalMillis());
        assertEquals(60_000, js.getPendingJob(MsgJob.JOB_FAST).getMinLatencyMillis());
        assertEquals(2, js.getAllPendingJobs().size());

        MainActivity again = Site.launch(null);
        assertEquals(null, shadowOf(again).getLastRequestedPermission());
        // A second launch asks for nothing and leaves the two jobs as they were instead of adding
        // more.
        assertEquals(2, js.getAllPendingJobs().size());

        js.cancel(MsgJob.JOB_FAST);
        run(MsgJob.JOB_FAST);
        // After the fast job runs it books itself again, now with a 90 second minimum delay
        // instead of 60.
        assertEquals(90_000, js.getPendingJob(MsgJob.JOB_FAST).getMinLatencyMillis());
        js.cancel(MsgJob.JOB_FAST);
        // A stop from the system, here on a fresh service instance, rebooks the fast job with the
        // same 90 second delay.
        Robolectric.setupService(MsgJob.class).onStopJob(params(MsgJob.JOB_FAST));
        assertEquals(90_000, js.getPendingJob(MsgJob.JOB_FAST).getMinLatencyMillis());
    }
}
