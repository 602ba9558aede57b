package com.uzmap.pkg.alarm;

import android.content.Context;
import android.util.Log;

import com.uzmap.pkg.uzcore.external.Alarm;

/**
 * 闹钟实现类
 *
 */
public class AlarmHelper {
    /**
     * An id of -1 tells setAlarm that the alarm is new and has no stored id yet.
     */
    private static int alarmId = -1;

    /**
     * 设置闹钟或定时器
     * @param context 上下文
     * @param hour 小时
     * @param minute 分钟
     * @param days 日期
     * @param timer 倒计时
     * @param ringtone 铃声
     * @return 闹钟id
     */
    public static int setAlarm(Context context, int hour, int minute, int[] days, long timer, String ringtone) {
        // A positive timer wins over hour and minute, and a timer never repeats.
        Alarm alarm = new Alarm();

        alarm.id = alarmId;
        if (timer > 0) {
            alarm.time = timer;
            alarm.repeatDays = toRepeatMask(null);
        } else {
            alarm.hour = hour;
            alarm.minutes = minute;
            alarm.repeatDays = toRepeatMask(days);
        }
        alarm.vibrate = true;
        alarm.ringtone = ringtone;
        alarm.label = null;
        alarm.enabled = true;

        int id = alarmId;
        long lastTime = 0;
        if (alarm.id == alarmId) {
            lastTime = Alarms.addAlarm(context, alarm);
            // Read after addAlarm so the caller gets the id assigned when the alarm was stored.
            id = alarm.id;
        } else {
            lastTime = Alarms.updateAlarm(context, alarm);
        }
        Log.d("alarm", "lastTime: " + lastTime);
        return id;
    }

    /**
     * Turns 1-based weekday numbers into a mask, e.g. {1, 3} sets bits 0 and 2. Values outside
     * 1..7 are dropped, duplicates set the same bit again, and null or empty gives no repeat days.
     */
    private static Alarm.RepeatDays toRepeatMask(int[] days) {
        Alarm.RepeatDays repeat = new Alarm.RepeatDays(0);
        if(null != days && days.length != 0) {
            for(int i = 0; i < days.length; ++i) {
                // days are 1-based, the mask is 0-based
                int w = days[i] - 1;
                if(w >= 0 && w <= 6) {
                    repeat.set(w, true);
                }
            }
        }

        return repeat;
    }

    /**
     * 取消闹钟
     * @param context 上下文
     * @param id 闹钟id
     */
    public static void cancelAlarm(Context context, int id) {
        Alarms.deleteAlarm(context, id);
    }
}
