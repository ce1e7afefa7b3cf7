/*
 * Receives push messages and turns each into either an in-app top snackbar, when an activity of
 * the app is visible, or a system notification otherwise. Pushes for an event the user has not
 * joined are dropped unless a branded event id is set. A "chat" push fetches the chat from the
 * server and links to the chat room with that chatmate; every other push type is treated as an
 * advert, refreshes adverts when online and links to the advert screen. Tapping a snackbar may
 * also pick the push's event as the user's current event before opening the target screen; tapping
 * a system notification opens the splash screen with the push fields as extras.
 */
package pro.zensatro.cardif.notifications;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.androidadvance.topsnackbar.TSnackbar;
import com.google.android.gms.gcm.GcmListenerService;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.activities.AdvertActivity;
import pro.zensatro.cardif.activities.ChatRoomActivity;
import pro.zensatro.cardif.activities.MainActivity;
import pro.zensatro.cardif.activities.SplashActivity;
import pro.zensatro.cardif.models.Chat;
import pro.zensatro.cardif.models.Event;
import pro.zensatro.cardif.models.Member;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.zensaTroApp;
import pro.zensatro.cardif.utils.AvatarGenerator;
import pro.zensatro.cardif.utils.transformations.CircleTransformWithBorder;

public class GcmService extends GcmListenerService {

    /**
     * Key names in the push data Bundle; the chatmate, event and advert ids arrive as decimal
     * strings and are copied into the notification Intent as ints under the same keys.
     */
    public static final String PUSH_TYPE_CHAT = "chat";
    public static final String PUSH_TYPE_ADVERT = "advert";
    public static final String CONTENT_CHATMATE_ID = "chatmate";
    public static final String CONTENT_PUSH_TYPE = "push_type";
    public static final String CONTENT_ADVERT_ID ="advert_id";
    public static final String CONTENT_TITLE = "title";
    public static final String CONTENT_MESSAGE ="message";
    public static final String CONTENT_EVENT_ID = "event_id";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);

        final String type = data.getString(CONTENT_PUSH_TYPE);
        // Every push must carry event_id as a decimal string: a missing or non-numeric value makes
        // parseInt throw before any branch runs.
        final int eventId = Integer.parseInt(data.getString(CONTENT_EVENT_ID));
        final Activity activity = zensaTroApp.getInstance().getCurrentActivity();

        // чужой не показываем
        if (zensaTroApp.getInstance().getBrendingEventId()==0) {
            // With a branded event id of 0, only pushes whose event is stored locally and marked
            // as the user's own get through; any nonzero branded id lets all pushes through.
            final Event event = Event.getEvent(eventId);
            if (event == null || !event.isMyEvent()) {
                return;
            }
        }

        // type must be present; any value other than "chat", including an unknown one, takes the
        // advert path.
        if ( type.equals(PUSH_TYPE_CHAT) ) {

            final int chatmateId = Integer.parseInt(data.getString(CONTENT_CHATMATE_ID));
            // A chatmate id of 0 ends handling with no fetch, snackbar or notification.
            if ( chatmateId != 0 ) {
                // The chat is requested whether or not the app is visible, and before the check
                // below that can suppress the snackbar.
                UnfoHTTPClient.getInstance().getChatPush(this, chatmateId);

                if ( zensaTroApp.isActivityVisible() ) {
                    String message = data.getString(CONTENT_MESSAGE);

                    // When the user already has the chat with this chatmate open, the push shows
                    // nothing and plays no sound.
                    if (activity instanceof ChatRoomActivity) {
                        ChatRoomActivity chatRoomActivity = (ChatRoomActivity) activity;
                        if (chatRoomActivity.getChatmateId() == chatmateId)
                            return;
                    }

                    // Relies on the app's current activity being set whenever isActivityVisible is
                    // true.
                    View contentView = activity.findViewById(android.R.id.content);

                    final TSnackbar snackbar = TSnackbar.make(contentView, message, -1);
                    snackbar.setDuration(0);

                    TextView view = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);

                    // getDimension returns pixels as a float, truncated here to whole pixels for
                    // the Picasso resize and the padding.
                    final int iconSize = (int) getResources().getDimension(R.dimen.notification_icon_size);
                    final int iconPadding = (int) getResources().getDimension(R.dimen.notification_icon_padding);

                    view.setCompoundDrawablePadding(iconPadding);
                    view.setGravity(Gravity.CENTER_VERTICAL);

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (snackbar.isShown()) {
                                snackbar.dismiss();
                            }

                            // назначаем тек.мероприятие если еще не назначено
                            if (zensaTroApp.getInstance().getBrendingEventId()==0) {
                                // The event is set as current only when no branded event is
                                // active, the event is the user's own and no current event is
                                // chosen yet (value 0 or below); a visible MainActivity then
                                // switches to its first item under the program title.
                                final Event event = Event.getEvent(eventId);
                                if (event != null && event.isMyEvent() && UnfoUser.getInstance(GcmService.this).getCurrentEvent() <= 0) {
                                    UnfoUser.getInstance(GcmService.this).setCurrentEvent(eventId);
                                    if (activity instanceof MainActivity) {
                                        ((MainActivity)activity).selectItem(0, getString(R.string.menu_program));
                                    }
                                }
                            }

                            Intent intent = new Intent(activity, ChatRoomActivity.class);
                            // The activity is started from the service context, which needs
                            // FLAG_ACTIVITY_NEW_TASK; the chat room gets the chatmate under the
                            // "chatmateId" extra.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("chatmateId", chatmateId);
                            startActivity(intent);
                            // Messages with this chatmate are marked read only after the chat room
                            // start is requested.
                            Chat.readAll(activity, chatmateId);
                        }
                    });

                    // Without a locally stored member the snackbar shows the default person
                    // drawable instead of an avatar.
                    Member chatmate = Member.getMember(chatmateId);

                    if ( chatmate != null ) {

                        // Generated letter avatar shown while the photo loads and kept if the
                        // photo fails to load.
                        final TextDrawable avatarDrawable = AvatarGenerator.getInstance(activity).getAvatar(chatmate, AvatarGenerator.SIZE_TINY);

                        final Target target = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                view.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap), null, null, null);
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                                view.setCompoundDrawablesWithIntrinsicBounds(avatarDrawable, null, null, null);
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                                view.setCompoundDrawablesWithIntrinsicBounds(avatarDrawable, null, null, null);
                            }
                        };

                        // Picasso holds a target only weakly; the view's tag keeps it until loaded.
                        view.setTag(target);
                        // Picasso's into() must be called on the main thread, and
                        // onMessageReceived runs on a background thread, so the load is posted to
                        // the main looper.
                        Handler uiHandler = new Handler ( Looper.getMainLooper() );
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Picasso.with(activity)
                                        .load(chatmate.getAvatar())
                                        .transform(new CircleTransformWithBorder())
                                        .resize(iconSize, iconSize)
                                        .into(target);
                            }

                        });

                    } else {
                        view.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, R.drawable.emp_pers), null, null, null);
                    }

                    // A failure to find or play the default notification sound is only logged, so
                    // the snackbar still appears.
                    try {
                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
                        ringtone.play();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    snackbar.show();

                } else {

                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                    Intent intentStartActivity = new Intent(this, SplashActivity.class);

                    Bundle bundle = new Bundle();

                    bundle.putString(CONTENT_PUSH_TYPE, type);
                    bundle.putInt(CONTENT_EVENT_ID, eventId);
                    bundle.putInt(CONTENT_CHATMATE_ID, chatmateId);

                    intentStartActivity.putExtras(bundle);
                    // If a SplashActivity is already in the task, activities above it are closed
                    // and it receives these extras as a new intent rather than being recreated.
                    intentStartActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
                    // push of both types, replacing its extras with those of the latest push.
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentStartActivity, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_push)
                            .setColor(getResources().getColor(R.color.ui_action_bar_bg))
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(data.getString(CONTENT_MESSAGE))
                            .setContentIntent(pendingIntent)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true);

                    if ( zensaTroApp.getInstance().getBrendingEventId() > 0 ) {
                        builder.setColor(getResources().getColor(R.color.ui_action_bar_bg));
                    }
                    // Notification id 0 is shared by both push types, so each new notification
                    // replaces the one shown before.
                    notificationManager.notify(0, builder.build());
                }
            }

        } else {

            // Advert pushes must carry advert_id as a decimal string; parseInt throws otherwise.
            final int advertId = Integer.parseInt(data.getString(CONTENT_ADVERT_ID));

            // The advert list is refreshed before deciding how to show the push, whether or not
            // the app is visible.
            loadAdverts();

            if ( zensaTroApp.isActivityVisible() ) {

                String title = data.getString(CONTENT_TITLE);
                String message = data.getString(CONTENT_MESSAGE);

                // The title becomes a bold first line: for title "Sale" and message "Today" the
                // text is "Sale\nToday" and the bold span covers indices 0 to 4.
                String pushText = title + "\n" + message;
                SpannableString spanTitle = new SpannableString(pushText);
                StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

                spanTitle.setSpan(boldSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The push is skipped only when the visible screen is an AdvertActivity already
                // showing this advert; then no sound plays either.
                if (!(activity instanceof AdvertActivity) || ((AdvertActivity)activity).getAdvertId() != advertId ) {

                    View contentView = activity.findViewById(android.R.id.content);

                    final TSnackbar snackbar = TSnackbar.make(contentView, spanTitle, -1);
                    snackbar.setDuration(0);

                    TextView view = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);

                    final int iconPadding = (int) getResources().getDimension(R.dimen.notification_icon_padding);

                    view.setGravity(Gravity.CENTER_VERTICAL);
                    view.setCompoundDrawablePadding(iconPadding);
                    view.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, R.drawable.ic_adv_push_s), null, null, null);

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (snackbar.isShown()) {
                                snackbar.dismiss();
                            }

                            // назначаем тек.мероприятие если еще не назначено
                            if (zensaTroApp.getInstance().getBrendingEventId()==0) {
                                // Same current-event rule as the chat snackbar, but a visible
                                // MainActivity switches to its first item under the events title.
                                final Event event = Event.getEvent(eventId);
                                if (event != null && event.isMyEvent() && UnfoUser.getInstance(GcmService.this).getCurrentEvent() <= 0) {
                                    UnfoUser.getInstance(GcmService.this).setCurrentEvent(eventId);
                                    if (activity instanceof MainActivity) {
                                        ((MainActivity)activity).selectItem(0, getString(R.string.menu_events));
                                    }
                                }
                            }

                            Intent intent = new Intent(activity, AdvertActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // AdvertActivity gets the advert under the "id" extra.
                            intent.putExtra("id", advertId);
                            startActivity(intent);
                        }
                    });

                    try {
                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
                        ringtone.play();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    snackbar.show();

                }

            } else {

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                Intent intentStartActivity = new Intent(this, SplashActivity.class);

                Bundle bundle = new Bundle();

                bundle.putString(CONTENT_PUSH_TYPE, type);
                bundle.putInt(CONTENT_EVENT_ID, eventId);
                // The splash screen gets the same push_type and event_id keys as for chat, with
                // advert_id in place of chatmate.
                bundle.putInt(CONTENT_ADVERT_ID, advertId);

                intentStartActivity.putExtras(bundle);
                intentStartActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentStartActivity, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_push)
                        .setColor(getResources().getColor(R.color.ui_action_bar_bg))
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(data.getString(CONTENT_MESSAGE))
                        .setContentIntent(pendingIntent)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true);

                if ( zensaTroApp.getInstance().getBrendingEventId() > 0 ) {
                    builder.setColor(getResources().getColor(R.color.ui_action_bar_bg));
                }

                notificationManager.notify(0, builder.build());
            }

        }
    }

    /**
     * Requests the advert list only when Utils reports the app online; otherwise nothing is
     * fetched.
     */
    private void loadAdverts () {
        if (Utils.isOnlineApp(this)) {
            UnfoHTTPClient.getInstance().getAdverts(this);
        }
    }

}
