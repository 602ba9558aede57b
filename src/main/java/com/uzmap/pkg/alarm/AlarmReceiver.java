/*
 * Handles one fired alarm. It looks up the stored alarm by the id carried in the intent, plays its
 * ringtone on the alarm stream and vibrates if asked, then either reschedules it or deletes it
 * through Alarms.
 */
package com.uzmap.pkg.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;

import com.uzmap.pkg.uzcore.external.Alarm;

/**
 * Told by AlarmManager when an alarm fires: rings its ringtone, vibrates when asked, and sets a
 * repeating alarm again (others are forgotten).
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra(Alarms.EXTRA_ID, -1);
        Alarm alarm = Alarms.getAlarm(context, id);
        // An alarm that is no longer stored is ignored, including when the extra is missing and
        // the id is -1.
        if (alarm == null) {
            return;
        }
        ring(context, alarm.ringtone);
        if (alarm.vibrate) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // Waits 0 ms, buzzes 500 ms, pauses 500 ms, buzzes 500 ms; the -1 means the
                // pattern does not repeat.
                vibrator.vibrate(new long[]{0L, 500L, 500L, 500L}, -1);
            }
        }
        // Only clock alarms (time <= 0) with repeat days are set again for their next day; timers
        // and one-off alarms are removed.
        if (alarm.time <= 0 && alarm.repeatDays.isRepeating()) {
            Alarms.updateAlarm(context, alarm);
        } else {
            Alarms.deleteAlarm(context, id);
        }
    }

    private static void ring(Context context, String ringtone) {
        Uri uri = TextUtils.isEmpty(ringtone)
                ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) : Uri.parse(ringtone);
        // The player releases itself when playback completes; if any setup step throws, it is
        // released at once and the alarm stays silent.
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            player.setDataSource(context.getApplicationContext(), uri);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.prepare();
            player.start();
        } catch (Exception e) {
            player.release();
        }
    }
}
