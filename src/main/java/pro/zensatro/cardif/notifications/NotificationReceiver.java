/*
 * Handles a speech reminder broadcast. It drops the broadcast unless its email extra matches the
 * current user, then formats the start time from the time extra. If the app reports a visible
 * activity it opens a dialog activity; otherwise it posts a status-bar notification that opens the
 * splash screen. In both cases it ends by passing the speech looked up by the id extra to
 * NotificationHelper.cancelNotification.
 */
package pro.zensatro.cardif.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.activities.AlertDialogActivity;
import pro.zensatro.cardif.activities.SplashActivity;
import pro.zensatro.cardif.models.Speech;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.zensaTroApp;
import pro.zensatro.cardif.utils.DateUtils;

public class NotificationReceiver extends BroadcastReceiver {

	@Override
    public void onReceive(Context context, Intent intent) {
        // Reminders addressed to another account are ignored entirely, so nothing is shown and
        // nothing is cancelled.
        if (!intent.getStringExtra("email").equals(UnfoUser.getInstance(context).getEmail()))
            return;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent gotoIntent = new Intent(context, SplashActivity.class);
        // Request code 0 with no flags, so each reminder's tap target is the same splash-screen
        // pending intent.
        PendingIntent gotoPendingIntent = PendingIntent.getActivity(context, 0, gotoIntent, 0);

        Calendar calendar = Calendar.getInstance();
        // A missing time extra defaults to 0, the epoch, which the HH:mm formatting turns into the
        // local clock time of that instant.
        calendar.setTimeInMillis(intent.getLongExtra("time", 0));

        String startTime = DateUtils.getStringStartTimeSpeechForStartDate(calendar.getTime());

        // On-screen users get a dialog instead of a notification; FLAG_ACTIVITY_NEW_TASK is
        // required because a receiver's context is not an activity.
        if (zensaTroApp.isActivityVisible()) {
            Intent dialogIntent = new Intent(context, AlertDialogActivity.class);
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dialogIntent.putExtra("name", intent.getStringExtra("name"));
            dialogIntent.putExtra("startTime", startTime);
            context.startActivity(dialogIntent);

        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_push)
                    .setColor(context.getResources().getColor(R.color.ui_action_bar_bg))
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.notification_start) + startTime + " " + intent.getStringExtra("name"))
                    .setContentIntent(gotoPendingIntent)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true);

            if (zensaTroApp.getInstance().getBrendingEventId() > 0) {
                builder.setColor(context.getResources().getColor(R.color.ui_action_bar_bg));
            }

            Notification notification = builder.build();
            // With the fixed id 0, a newer reminder replaces any earlier one still in the status
            // bar.
            manager.notify(0, notification);
        }
        // Runs after either branch, so a shown reminder is always followed by this cancel call.
        NotificationHelper notificationHelper = new NotificationHelper(context);
        notificationHelper.cancelNotification(Speech.getSpeech(intent.getIntExtra("id", 0)));
    }
}
