package com.uzmap.pkg.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.uzmap.pkg.uzcore.external.Alarm;
import com.uzmap.pkg.uzcore.external.SystemUtil;

import org.json.JSONObject;

import java.util.Calendar;

/**
 * Keeps alarms in the app's storage and sets them with AlarmManager; AlarmReceiver is told when
 * one fires.
 */
public final class Alarms {
    /**
     * The intent extra that carries the alarm id to AlarmReceiver.
     */
    static final String EXTRA_ID = "alarm_id";
    private static final String PREFS = "UzAlarms";
    private static final String NEXT_ID = "next_id";

    /**
     * Stores the alarm under a new id (set on the alarm) and sets it; returns its fire time in ms.
     */
    public static long addAlarm(Context context, Alarm alarm) {
        SharedPreferences prefs = prefs(context);
        // Ids start at 1 and rise by one. The counter is committed before the alarm is stored, so
        // a failed store never reuses the id.
        alarm.id = prefs.getInt(NEXT_ID, 1);
        prefs.edit().putInt(NEXT_ID, alarm.id + 1).commit();
        return setAlarm(context, alarm);
    }

    /**
     * Stores the alarm over the one with its id and sets it again; returns its fire time in ms.
     */
    public static long updateAlarm(Context context, Alarm alarm) {
        return setAlarm(context, alarm);
    }

    /**
     * Cancels the pending broadcast and drops the stored alarm.
     */
    public static void deleteAlarm(Context context, int id) {
        alarmManager(context).cancel(pendingIntent(context, id));
        prefs(context).edit().remove(key(id)).commit();
    }

    /**
     * The stored alarm with this id, or null.
     */
    static Alarm getAlarm(Context context, int id) {
        // Missing fields read as 0 or false. Any parse error gives null, like a missing alarm.
        String json = prefs(context).getString(key(id), null);
        if (json == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            Alarm alarm = new Alarm();
            alarm.id = id;
            alarm.time = o.optLong("time");
            alarm.hour = o.optInt("hour");
            alarm.minutes = o.optInt("minutes");
            alarm.repeatDays = new Alarm.RepeatDays(o.optInt("repeatDays"));
            alarm.vibrate = o.optBoolean("vibrate");
            alarm.ringtone = o.has("ringtone") ? o.getString("ringtone") : null;
            alarm.label = o.has("label") ? o.getString("label") : null;
            alarm.enabled = o.optBoolean("enabled");
            return alarm;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A timer fires time ms from now; an alarm at the next hour:minutes that falls on one of its
     * repeat days (any day when it has none).
     */
    static long nextTime(Alarm alarm, long now) {
        // A positive time is a timer's delay. Zero or less means use hour and minutes.
        if (alarm.time > 0) {
            return now + alarm.time;
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, alarm.hour);
        c.set(Calendar.MINUTE, alarm.minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // A time already passed today, or equal to now, moves to tomorrow. At 09:30, an 08:00
        // alarm fires tomorrow at 08:00.
        if (c.getTimeInMillis() <= now) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        if (alarm.repeatDays != null && alarm.repeatDays.isRepeating()) {
            // Calendar counts Sunday as 1; the mask counts Monday as 0.
            while (!alarm.repeatDays.isSet((c.get(Calendar.DAY_OF_WEEK) + 5) % 7)) {
                c.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
        return c.getTimeInMillis();
    }

    private static long setAlarm(Context context, Alarm alarm) {
        long at = nextTime(alarm, System.currentTimeMillis());
        JSONObject o = new JSONObject();
        try {
            o.put("time", alarm.time);
            o.put("hour", alarm.hour);
            o.put("minutes", alarm.minutes);
            // No repeat days is stored as mask 0, which getAlarm reads back.
            o.put("repeatDays", alarm.repeatDays != null ? alarm.repeatDays.getMask() : 0);
            o.put("vibrate", alarm.vibrate);
            // org.json drops a key put with null, so a null ringtone or label stays null after
            // getAlarm's has() check.
            o.put("ringtone", alarm.ringtone);
            o.put("label", alarm.label);
            o.put("enabled", alarm.enabled);
        } catch (Exception ignore) {
        }
        // Same key as before, so an update overwrites the stored alarm.
        prefs(context).edit().putString(key(alarm.id), o.toString()).commit();
        // RTC_WAKEUP wakes the device. Setting an equal PendingIntent replaces the earlier alarm.
        alarmManager(context).set(AlarmManager.RTC_WAKEUP, at, pendingIntent(context, alarm.id));
        return at;
    }

    private static PendingIntent pendingIntent(Context context, int id) {
        Intent intent = new Intent(context, AlarmReceiver.class).putExtra(EXTRA_ID, id);
        // The id as request code gives each alarm its own PendingIntent. FLAG_IMMUTABLE is
        // required from API 31.
        return PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, SystemUtil.prefsMode);
    }

    private static String key(int id) {
        return "alarm_" + id;
    }
}
