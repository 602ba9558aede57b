package com.uzmap.pkg.uzcore.external;

/**
 * One alarm or timer as alarm.Alarms stores and sets it.
 */
public class Alarm {
    public int id;
    /**
     * For a timer, the ms from now until it fires; 0 for an alarm at hour and minutes.
     */
    public long time;
    public int hour;
    public int minutes;
    public RepeatDays repeatDays;
    public boolean vibrate;
    public String ringtone;
    public String label;
    public boolean enabled;

    /**
     * The days an alarm repeats on, as a mask: bit 0 is Monday, bit 6 is Sunday.
     */
    public static class RepeatDays {
        private int days;

        public RepeatDays(int days) {
            this.days = days;
        }

        public void set(int day, boolean on) {
            if (on) {
                // day runs from 0 (Monday) to 6 (Sunday); Monday and Friday give 1 | 16 = 17.
                days |= (1 << day);
            } else {
                days &= ~(1 << day);
            }
        }

        public boolean isSet(int day) {
            return (days & (1 << day)) != 0;
        }

        /**
         * False only for an empty mask, with no day set.
         */
        public boolean isRepeating() {
            return days != 0;
        }

        public int getMask() {
            return days;
        }
    }
}
