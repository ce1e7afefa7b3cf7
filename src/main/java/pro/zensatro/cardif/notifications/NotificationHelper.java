/*
 * Schedules and cancels wake-up alarms that broadcast a speech reminder a chosen number of minutes
 * before the speech starts. Alarms are keyed by the user's email and the speech id, so each user
 * and speech pair holds at most one pending reminder.
 */
package pro.zensatro.cardif.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import pro.zensatro.cardif.models.Speech;
import pro.zensatro.cardif.models.UnfoUser;

public class NotificationHelper {

    public static final String ACTION_SPEECH_NOTIFICATION = "action_speech_notification";

    private AlarmManager alarmManager;
    private Context context;

    public NotificationHelper(Context context) {
        this.context = context;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public void setNotification(Speech speech, int time) {
        Intent intent = new Intent(ACTION_SPEECH_NOTIFICATION);
        intent.putExtra("id", speech.getId());
        intent.putExtra("email", UnfoUser.getInstance(context).getEmail());
        intent.putExtra("name", speech.getName());
        intent.putExtra("time", speech.getStartDate().getTime());
        // Same key as in cancelNotification; setting a reminder again for the same speech replaces
        // the earlier alarm.
        int requestCode = (UnfoUser.getInstance(context).getEmail() + Integer.toString(speech.getId())).hashCode();
        PendingIntent pIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // time is in minutes: time 15 fires 15 × 60 × 1000 = 900000 ms before the start.
        alarmManager.set(AlarmManager.RTC_WAKEUP, speech.getStartDate().getTime() - time * 60 * 1000, pIntent);
    }

    public void cancelNotification (Speech speech) {

        if (speech == null) return;

        // The speech's reminder flag is cleared before the alarm itself is cancelled.
        speech.setInMyReminder(false, 0);

        // PendingIntent matching ignores extras, so the action and request code alone find the
        // alarm set above.
        Intent intent = new Intent(ACTION_SPEECH_NOTIFICATION);
        int requestCode = (UnfoUser.getInstance(context).getEmail() + Integer.toString(speech.getId())).hashCode();
        PendingIntent pIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (pIntent != null) {
            alarmManager.cancel(pIntent);
        }
    }
}
