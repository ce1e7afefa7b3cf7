package pro.zensatro.cardif;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import pro.zensatro.cardif.activities.LoginActivity;
import pro.zensatro.cardif.activities.MainActivity;
import pro.zensatro.cardif.activities.SplashActivity;
import pro.zensatro.cardif.notifications.GcmService;

import static org.robolectric.Shadows.shadowOf;

/** What a signed-in user does in the members, chats and push tests, and what another member or the push host does meanwhile. */
final class Steps {

    /** Logs in on the login screen, then starts the app as its launcher does: splash, main screen. */
    static MainActivity loginToMain(AppHost host, String email, String pass) throws Exception {
        LoginActivity login = host.launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.edit_text_email)).setText(email);
        ((EditText) login.findViewById(R.id.edit_text_pass)).setText(pass);
        login.findViewById(R.id.button_login).performClick();
        host.until(login::isFinishing);
        Activity splash = host.launch(SplashActivity.class);
        host.until(splash::isFinishing);
        return (MainActivity) host.follow();
    }

    /** Taps the drawer row of the user's menu that shows the text. */
    static void drawerRow(Activity main, String text) {
        ViewGroup menu = (ViewGroup) main.findViewById(R.id.ll_profile_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            menu.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                menu.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no drawer row " + text);
    }

    static void search(Activity activity, int itemId, String text) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(itemId).getActionView()).setQuery(text, false);
    }

    static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.append(i == 0 ? "" : ", ").append(((pro.zensatro.cardif.models.Member) list.getAdapter().getItem(i)).getName());
        return names.toString();
    }

    /** Lets ChatManager's 5-second ticks run until the condition holds. */
    static void pollUntil(AppHost host, Callable<Boolean> condition) throws Exception {
        for (int tick = 0; tick < 10 && !condition.call(); tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
            host.settle();
        }
        host.until(condition);
    }

    /** A form POST to the stub server, as another member's app would send it. */
    static JSONObject api(AppHost host, String name, String... pairs) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + host.server.getPort() + "/api/" + name + ".php").openConnection();
        connection.setDoOutput(true);
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** Olga (member 2) writes to Ivan (member 1) in event 135. */
    static void olgaWrites(AppHost host, String message) throws Exception {
        String session = api(host, "getAuthentication", "login", "olga@example.org", "pass", "olga123").getJSONObject("userInfo").getString("sessionId");
        api(host, "chatPost", "sessionId", session, "eventId", "135", "chatmateId", "1", "message", message);
    }

    /** The push host's part: the push broadcast reaches the GCM receiver, whose service start is carried out, and the service's work ends. */
    static void push(AppHost host, String... pairs) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < pairs.length; i += 2) push.putExtra(pairs[i], pairs[i + 1]);
        AppHost.app().sendBroadcast(push);
        host.settle();
        Intent start;
        do start = shadowOf(AppHost.app()).getNextStartedService(); while (!push.getAction().equals(start.getAction()));
        ServiceController<GcmService> service = Robolectric.buildService(GcmService.class, start).create().startCommand(0, 1);
        host.until(() -> shadowOf(service.get()).isStoppedBySelf());
    }
}
