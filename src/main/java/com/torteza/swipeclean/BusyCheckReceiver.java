/*
 * Runs a once-a-day check of how many images and videos the media store has recorded as added in
 * the past 24 hours, and posts a notification when the total reaches a stored threshold. schedule
 * and cancel write the on flag, time and threshold to one private preferences file. planNext reads
 * that file to arm a single alarm. onReceive handles the alarm and re-arms it after each run, and
 * also after a reboot or app update. Every path goes through pending(), so the alarm that is set
 * and the alarm that is cancelled are always the same one.
 */
package com.torteza.swipeclean;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Calendar;

/**
 * A daily alarm that, at the chosen hour, counts how many photos/videos were
 * ADDED to the gallery in the last 24 hours.  If that reaches the chosen
 * threshold it posts one notification inviting a clean-up of that day's shots.
 */
public class BusyCheckReceiver extends BroadcastReceiver {

    /**
     * Action string that separates the alarm's broadcast from the boot and package-replaced
     * broadcasts handled by the same receiver.
     */
    static final String ACTION_CHECK = "com.torteza.swipeclean.BUSY_CHECK";
    private static final String PREFS = "busyCheck";
    private static final String CHANNEL = "busy_days";
    private static final int NOTIFICATION_ID = 2001;

    /** Turns the reminder on and stores its time and threshold. */
    static void schedule(Context ctx, int hour, int minute, int threshold) {
        // apply updates the in-memory preferences at once, so the planNext call below already sees
        // the new time and the on flag.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("on", true)
                .putInt("hour", hour).putInt("minute", minute)
                .putInt("threshold", threshold)
                .apply();
        planNext(ctx);
    }

    /**
     * Clears the flag first, so a broadcast already in flight stops at the on check in onReceive
     * and does not re-arm.
     */
    static void cancel(Context ctx) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("on", false).apply();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(pending(ctx));
        }
    }

    /** The explicit PendingIntent we alarm on. */
    private static PendingIntent pending(Context ctx) {
        // An identical explicit intent with request code 0 gives back the same PendingIntent
        // identity, which is what lets cancel and a new schedule replace the existing alarm.
        Intent i = new Intent(ctx, BusyCheckReceiver.class).setAction(ACTION_CHECK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(ctx, 0, i, flags);
    }

    /** Arm the next daily firing.  setAndAllowWhileIdle is inexact. */
    private static void planNext(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // With the reminder off, nothing is armed, even after a reboot.
        if (!p.getBoolean("on", false)) return;
        Calendar due = Calendar.getInstance();
        // Defaults of 20:00 apply only if no time was ever stored.
        due.set(Calendar.HOUR_OF_DAY, p.getInt("hour", 20));
        due.set(Calendar.MINUTE, p.getInt("minute", 0));
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        // The one-second margin also covers a run that lands exactly at the due time. For a 20:00
        // setting checked at 20:00:00.4, the due time is less than now plus 1000 ms, so the next
        // firing moves to tomorrow instead of repeating at once.
        if (due.getTimeInMillis() <= System.currentTimeMillis() + 1000) {
            due.add(Calendar.DAY_OF_YEAR, 1);   // today's time already passed — fire tomorrow
        }
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // This is a one-shot alarm, so the daily repeat depends on onReceive calling planNext
            // again after each check.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due.getTimeInMillis(), pending(ctx));
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // Only re-arms here. No count runs on boot.
            planNext(ctx);      // alarms don't survive a reboot / update
            return;
        }
        if (!ACTION_CHECK.equals(action)) return;

        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Guards against an alarm that fires after the reminder was turned off.
        if (!p.getBoolean("on", false)) return;

        int threshold = p.getInt("threshold", 30);
        // Images and videos are counted separately and summed. With threshold 30, 25 photos plus 6
        // videos gives 31, so the notification is posted.
        int count = countRecent(ctx, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                + countRecent(ctx, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        if (count >= threshold) {
            notifyBusy(ctx, count);
        }
        planNext(ctx);
    }

    /** How many photos or videos were added to the device in the last 24h. */
    private static int countRecent(Context ctx, Uri collection) {
        // DATE_ADDED is stored in seconds, so the clock is divided by 1000 before subtracting
        // 86,400 seconds (24 hours).
        long since = System.currentTimeMillis() / 1000 - 86_400;
        try (Cursor c = ctx.getContentResolver().query(
                collection, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATE_ADDED + " >= ?",
                new String[]{String.valueOf(since)}, null)) {
            // Only the row count is needed, which is why the projection asks for the ID column
            // alone.
            return c == null ? 0 : c.getCount();
        } catch (Exception e) {
            return 0;   // e.g. permission not granted yet
        }
    }

    private static void notifyBusy(Context ctx, int count) {
        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. Creating the same channel ID again does not
        // duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "Busy-day reminders", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Tapping it opens the app.
        Intent open = new Intent(ctx, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 1 keeps this activity intent apart from the alarm's broadcast
        // PendingIntent.
        PendingIntent tap = PendingIntent.getActivity(ctx, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String msg = "You took " + count + " photos & videos today — clean them up while you remember them.";
        // Auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_swipeclean)
                .setColor(0xFF8B7BFF)
                .setContentTitle("Swipe Clean \uD83E\uDDF9")
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentIntent(tap)
                .setAutoCancel(true);
        try {
            // The fixed ID means a later busy day replaces any earlier notification that is still
            // showing, rather than stacking a second one.
            NotificationManagerCompat.from(ctx).notify(NOTIFICATION_ID, b.build());
        } catch (SecurityException e) {
            // notification permission not granted
        }
    }
}
