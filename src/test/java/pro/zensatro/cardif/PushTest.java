/*
 * Checks push handling against the stub server, starting each test logged in on the main screen.
 * The first test reads the stub server's private user table by reflection to match the stored push
 * token, then sends chat pushes while the main screen, and later a chat room, is in front. The
 * second pauses the top screen so pushes become system notifications, and openNotification replays
 * their tap intent through the splash.
 */
package pro.zensatro.cardif;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import pro.zensatro.cardif.activities.AdvertActivity;
import pro.zensatro.cardif.activities.ChatRoomActivity;
import pro.zensatro.cardif.activities.MainActivity;
import pro.zensatro.cardif.activities.SplashActivity;
import pro.zensatro.cardif.models.UnfoUser;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J39 push notifications: the token the main screen sends, and chat and advert pushes delivered as the GCM host delivers them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private AppHost host;
    /**
     * The screen reached by logging in during setUp, which both tests push to.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        main = Steps.loginToMain(host, "ivan@example.org", "ivan123");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tokenReachesTheServerAndAChatPushShowsABannerUnlessThatChatIsOpen() throws Exception {
        // Reflection reaches the stub server's private db map; the first record of its users list
        // holds the android_push value the server stored.
        Field db = StubServer.class.getDeclaredField("db");
        db.setAccessible(true);
        List<Map<String, String>> users = ((Map<String, List<Map<String, String>>>) db.get(host.server)).get("users");
        // Waits until the local token is non-empty and equal to the server's copy, so two empty
        // values cannot pass.
        host.until(() -> !UnfoUser.getInstance(main).getAndroidPush().isEmpty() && UnfoUser.getInstance(main).getAndroidPush().equals(users.get(0).get("android_push")));

        Steps.olgaWrites(host, "Я у стенда A1");
        // Steps.push takes key and value pairs in turn; chatmate 2 is the writer of the message
        // sent just before.
        Steps.push(host, "push_type", "chat", "event_id", "135", "chatmate", "2", "message", "Я у стенда A1");
        TextView banner = (TextView) main.findViewById(R.id.snackbar_text);
        assertEquals("Я у стенда A1", banner.getText().toString());
        banner.performClick();
        // The banner click starts ChatRoomActivity with chatmateId 2, read from the next started
        // intent.
        Intent opened = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(ChatRoomActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("chatmateId", 0));

        // The push loaded the message, so the room shows it at once; a push of this chat while it is open shows no banner.
        Activity room = host.launch(ChatRoomActivity.class, opened);
        assertTrue(AppHost.shows(room, "Я у стенда A1"));
        Steps.olgaWrites(host, "Вижу вас");
        Steps.push(host, "push_type", "chat", "event_id", "135", "chatmate", "2", "message", "Вижу вас");
        // A push for the chat open in the room puts no snackbar there.
        assertNull(room.findViewById(R.id.snackbar_text));
    }

    @Test
    public void pushesWhileHiddenNotifyAndOpenTheChatRoomOrTheAdvertThroughTheSplash() throws Exception {
        // Pauses the last started controller, so the next push is shown as a notification.
        host.started.get(host.started.size() - 1).pause();
        Steps.olgaWrites(host, "Жду ответа");
        Steps.push(host, "push_type", "chat", "event_id", "135", "chatmate", "2", "message", "Жду ответа");
        Activity room = openNotification();
        assertEquals(2, ((ChatRoomActivity) room).getChatmateId());
        assertTrue(AppHost.shows(room, "Жду ответа"));

        host.started.get(host.started.size() - 1).pause();
        Steps.push(host, "push_type", "advert", "event_id", "135", "advert_id", "3", "title", "Кофе-брейк", "message", "В павильоне «Берег» ждут кофе и пироги.");
        Activity advert = openNotification();
        assertEquals(3, ((AdvertActivity) advert).getAdvertId());
        assertTrue(AppHost.shows(advert, "В павильоне «Берег» ждут кофе и пироги."));
    }

    /** Taps the notification: the splash, the main screen, and the screen the main screen opens for the push. */
    private Activity openNotification() {
        NotificationManager manager = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first notification is read, and its content intent is the one replayed into the
        // splash.
        Intent tapped = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        Activity splash = host.launch(SplashActivity.class, tapped);
        // The splash finishes, the main screen follows, and the main screen then starts the push's
        // target screen.
        host.until(splash::isFinishing);
        assertTrue(host.follow() instanceof MainActivity);
        return host.follow();
    }
}
