/*
 * Tests the daily busy-day check through the plug-in's bridge under Robolectric. A
 * scheduleBusyCheck call must arm exactly one inexact RTC wake-up alarm for the next time the
 * given hour and minute come round. Firing that alarm must post a notice only when today's photos
 * and videos together reach the threshold, and must then arm the same time on the next day. The
 * shadow alarm and notification managers are read back after the main looper is drained.
 * Cancelling must stop both the alarm and any delivery still in flight. Boot and package-replaced
 * broadcasts must re-arm the alarm only while the check is on.
 */
package com.torteza.swipeclean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;

/**
 * Native graphics mode backs bitmaps with real pixel data, for Media's pictures and for the
 * notification icon.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BusyCheckTest {

    /**
     * JUnit builds a new instance for each test, so each test starts with its own Media.
     */
    private final Media media = new Media();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadows over the application's own alarm and notification services; the tests read the armed
     * alarms and posted notices from them.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notices =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** Schedules through the bridge and returns the one alarm it armed. */
    private ShadowAlarmManager.ScheduledAlarm schedule(Page page, int hour, int minute, int threshold) throws Exception {
        // Options are built as JSON text; hour 21, minute 30, threshold 3 gives
        // {"hour":21,"minute":30,"threshold":3}.
        page.call("scheduleBusyCheck", "{\"hour\":" + hour + ",\"minute\":" + minute + ",\"threshold\":" + threshold + "}");
        return armed(hour, minute);
    }

    /**
     * Asserts there is exactly one alarm, that it is an RTC wake-up alarm set without an explicit
     * window, and that it falls on the given local hour and minute within the next day, which is
     * the next occurrence rather than a later one.
     */
    private ShadowAlarmManager.ScheduledAlarm armed(int hour, int minute) {
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.WINDOW_HEURISTIC, alarm.getWindowLengthMs());
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(hour, due.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, due.get(Calendar.MINUTE));
        long now = System.currentTimeMillis();
        // The trigger must fall in (now, now + 24 h]; a trigger already in the past or one day too
        // late fails here.
        assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + 86_400_000L);
        return alarm;
    }

    /**
     * Seeds photos an hour old and videos a minute old, plus one photo two days old that must not
     * count towards today.
     */
    private void addToday(int photos, int videos) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < photos; i++) media.photo("p.jpg", "Camera", 0, now - 3600, Media.plain(Media.RED));
        for (int i = 0; i < videos; i++) media.video("v.mp4", "Camera", now - 60, 1000, new byte[4], Media.plain(Media.RED));
        media.photo("old.jpg", "Camera", 0, now - 2 * 86_400, Media.plain(Media.RED));
    }

    /**
     * Delivers the alarm's intent, then idles the main looper so the receiver and anything it
     * posts run before the assertions.
     */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduleBusyCheckArmsTheNextDueTime() throws Exception {
        // A time one minute ago has already passed today, so the alarm must go to tomorrow, more
        // than 23 hours ahead: at 10:00, asking for 09:59 arms 09:59 on the next day.
        Calendar passed = Calendar.getInstance();
        passed.add(Calendar.MINUTE, -1);
        ShadowAlarmManager.ScheduledAlarm alarm = schedule(Page.open(),
                passed.get(Calendar.HOUR_OF_DAY), passed.get(Calendar.MINUTE), 5);
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 23 * 3_600_000L);
    }

    @Test
    public void checkAtThresholdNotifiesAndArmsTheNextDay() throws Exception {
        // Two photos plus one video make three items, exactly the threshold of 3, so the check
        // must notify.
        addToday(2, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = schedule(Page.open(), 21, 30, 3);
        fire(alarm);

        assertEquals(1, notices.getAllNotifications().size());
        Notification n = notices.getAllNotifications().get(0);
        assertEquals("busy_days", n.getChannelId());
        assertEquals(R.drawable.ic_stat_swipeclean, n.getSmallIcon().getResId());
        // The small icon resource must load as a bitmap drawable.
        assertTrue(app.getDrawable(R.drawable.ic_stat_swipeclean) instanceof BitmapDrawable);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("took 3 photos"));
        // Tapping the notice must open MainActivity.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // After firing, a single alarm is armed again at 21:30 within the next day, which is
        // tomorrow.
        armed(21, 30);
    }

    @Test
    public void checkBelowThresholdOnlyArmsTheNextDay() throws Exception {
        addToday(2, 1);
        // Three items against a threshold of 4: the check arms tomorrow's alarm and posts nothing.
        fire(schedule(Page.open(), 7, 0, 4));
        assertEquals(0, notices.getAllNotifications().size());
        armed(7, 0);
    }

    @Test
    public void cancelBusyCheckStopsTheAlarmAndLateChecks() throws Exception {
        addToday(3, 0);
        Page page = Page.open();
        ShadowAlarmManager.ScheduledAlarm alarm = schedule(page, 8, 15, 1);
        page.call("cancelBusyCheck", "{}");
        assertNull(alarms.peekNextScheduledAlarm());
        // Sends the cancelled alarm's intent by hand, as a delivery already under way; it must
        // neither notify nor re-arm.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notices.getAllNotifications().size());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void bootAndUpdateRearmOnlyWhileOn() throws Exception {
        addToday(3, 0);
        Page page = Page.open();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // Schedules again to switch the check on, then removes the alarm directly at the
            // AlarmManager without calling cancelBusyCheck, so only the broadcast can bring it
            // back.
            am.cancel(schedule(page, 9, 45, 1).operation);
            app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            armed(9, 45);
        }
        // Re-arming after a broadcast must not run the check itself, even with three items today
        // against a threshold of 1.
        assertEquals(0, notices.getAllNotifications().size());

        // Once the check is cancelled, a boot broadcast must arm nothing.
        page.call("cancelBusyCheck", "{}");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
