package com.uzmap.pkg.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void setUpdateAndCancel() {
        long now = System.currentTimeMillis();
        int id = AlarmHelper.setAlarm(app, 7, 30, new int[]{1, 3, 9}, 0, null);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(am.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(7, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, c.get(Calendar.MINUTE));
        int day = c.get(Calendar.DAY_OF_WEEK);
        assertTrue(day == Calendar.MONDAY || day == Calendar.WEDNESDAY);
        assertTrue(c.getTimeInMillis() > now && c.getTimeInMillis() < now + 7 * 86400000L);

        // the known id is updated, not added
        assertEquals(id, AlarmHelper.setAlarm(app, 8, 0, null, 0, null));
        assertEquals(1, am.getScheduledAlarms().size());
        c.setTimeInMillis(am.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(8, c.get(Calendar.HOUR_OF_DAY));
        assertTrue(c.getTimeInMillis() > now && c.getTimeInMillis() <= now + 86400000L);

        AlarmHelper.cancelAlarm(app, id);
        assertTrue(am.getScheduledAlarms().isEmpty());
        assertFalse(app.getSharedPreferences("UzAlarms", 0).contains("alarm_" + id));
    }

    @Test
    public void firedTimerRingsVibratesAndEnds_repeatingIsSetAgain() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(100, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        long now = System.currentTimeMillis();
        AlarmHelper.setAlarm(app, 7, 30, new int[]{2}, 60000, null);
        ScheduledAlarm timer = am.peekNextScheduledAlarm();
        assertTrue(Math.abs(timer.triggerAtTime - now - 60000) < 1000);
        timer.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(am.getScheduledAlarms().isEmpty());

        AlarmHelper.setAlarm(app, 6, 0, new int[]{1, 2, 3, 4, 5, 6, 7}, 0, null);
        am.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, players.size());
        assertEquals(1, am.getScheduledAlarms().size());
    }
}
