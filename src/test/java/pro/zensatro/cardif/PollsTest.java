package pro.zensatro.cardif;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;

import pro.zensatro.cardif.activities.LoginDialogActivity;
import pro.zensatro.cardif.activities.MainActivity;
import pro.zensatro.cardif.activities.SurveyActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J37 live polls: the drawer row "Опросы" (login first), the polls tab, voting and the results. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PollsTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void aVoteShowsEveryonesResultsRefreshedEvery20Seconds() throws IOException {
        MainActivity main = openPolls(host, "ivan@example.org", "ivan123");
        ListView list = main.findViewById(R.id.list_view_surveys);
        // Ivan answers the custom-only poll on another device: the list learns it within 10 s.
        host.until(() -> find(list, "Вопрос организаторам") != null);
        post(host, "vote", "sessionId=" + session(host, "ivan@example.org", "ivan123") + "&questionId=10&customAnswer=Экскурсии");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        host.settle();
        assertNull(open(host, list, "Вопрос организаторам"));
        assertEquals("Вы уже проголосовали в этом опросе", ShadowToast.getTextOfLatestToast());

        SurveyActivity poll = (SurveyActivity) open(host, list, "Тема следующего форума");
        assertTrue(AppHost.shows(poll, "Какая тема вам интереснее всего?"));
        click(poll.findViewById(R.id.ll_answers), "Парки и скверы");
        animate();
        assertEquals("Результаты опроса", poll.getSupportActionBar().getTitle());
        assertEquals("Транспорт 33.3%, Парки и скверы 66.7%, Цифровые сервисы 0%", bars(poll));

        // Olga (who chose Парки и скверы) votes again: her new answer replaces the old one.
        post(host, "vote", "sessionId=" + session(host, "olga@example.org", "olga123") + "&questionId=1&answerId=3");
        animate();
        assertEquals("Транспорт 33.3%, Парки и скверы 66.7%, Цифровые сервисы 0%", bars(poll));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        animate();
        assertEquals("Транспорт 33.3%, Парки и скверы 33.3%, Цифровые сервисы 33.3%", bars(poll));
        host.screenshot(poll);
    }

    @Test
    public void waitingStoppedVotedAndCustomAnswerPollsFollowTheirRules() {
        MainActivity main = openPolls(host, "ivan@example.org", "ivan123");
        ListView list = main.findViewById(R.id.list_view_surveys);
        assertNull(open(host, list, "Итоги дня"));

        // Stopped, not voted by Ivan: the results of the others, no answers.
        Activity poll = open(host, list, "Дорога на форум");
        animate();
        assertFalse(poll.findViewById(R.id.ll_answers).isShown());
        assertEquals("Пешком 66.7%, На автобусе 33.3%, На машине 0%", bars(poll));
        backTo(host, main);

        // The custom answer of a poll with options: a dialog, then it counts under "Свой вариант".
        poll = open(host, list, "Идеи для набережной");
        click(poll.findViewById(R.id.ll_answers), "Свой вариант");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Фонтан");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        animate();
        assertEquals("Больше скамеек 0%, Велодорожка 0%, Свой вариант 100%", bars(poll));
        backTo(host, main);
        // Opened again once voted: the results, never the answers.
        poll = open(host, list, "Идеи для набережной");
        animate();
        assertFalse(poll.findViewById(R.id.ll_answers).isShown());
        assertEquals("Больше скамеек 0%, Велодорожка 0%, Свой вариант 100%", bars(poll));
        backTo(host, main);

        // Custom answer only: a text field; after the vote it closes with its toast, and then no longer opens.
        poll = open(host, list, "Вопрос организаторам");
        ((EditText) poll.findViewById(R.id.edit_answer)).setText("Больше мастер-классов");
        poll.findViewById(R.id.button_reply).performClick();
        host.until(poll::isFinishing);
        assertEquals("Спасибо, ваш ответ принят", ShadowToast.getTextOfLatestToast());
        backTo(host, main);
        assertNull(open(host, list, "Вопрос организаторам"));
        assertEquals("Вы уже проголосовали в этом опросе", ShadowToast.getTextOfLatestToast());
        assertNull(open(host, list, "Пожелания к открытию"));
        assertEquals("Опрос завершён", ShadowToast.getTextOfLatestToast());
    }

    /** Starts the app, enters event 135 as a guest, taps the drawer row "Опросы", logs in as the given user and returns the main screen showing the polls. */
    static MainActivity openPolls(AppHost host, String email, String pass) {
        MainActivity main = host.enterEvent();
        drawer(main, "Опросы");
        Activity dialog = host.follow();
        assertEquals(LoginDialogActivity.class, dialog.getClass());
        dialog.findViewById(R.id.button_login).performClick();
        Activity login = host.follow();
        ((EditText) login.findViewById(R.id.edit_text_email)).setText(email);
        ((EditText) login.findViewById(R.id.edit_text_pass)).setText(pass);
        login.findViewById(R.id.button_login).performClick();
        host.until(login::isFinishing);
        shadowOf(dialog).receiveResult(login.getIntent(), Activity.RESULT_OK, null);
        shadowOf(main).receiveResult(dialog.getIntent(), Activity.RESULT_OK, null);
        backTo(host, main);
        return main;
    }

    /** Opens the drawer and taps its row. */
    static void drawer(MainActivity main, String row) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT);
        click(main.findViewById(R.id.navigation_drawer), row);
    }

    /** Taps the list's row that shows the name, once it is loaded, and brings up what it opens (null if nothing). */
    static Activity open(AppHost host, ListView list, String name) {
        host.until(() -> find(list, name) != null);
        int position = list.getPositionForView(find(list, name));
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        return host.follow();
    }

    /** What Android does once the activities above the given one finish: the top one pauses and the given one resumes. */
    static void backTo(AppHost host, Activity below) {
        host.started.remove(host.started.size() - 1).pause();
        while (host.started.get(host.started.size() - 1).get() != below) host.started.remove(host.started.size() - 1);
        host.started.get(host.started.size() - 1).resume();
        host.settle();
    }

    /** Taps the view that holds the shown text, as a user taps it: the text's nearest clickable parent. */
    static void click(View root, String text) {
        View v = find(root, text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.getVisibility() == View.VISIBLE) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Lets the answers arrive and the result bars step to their values. */
    private void animate() {
        host.settle();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        host.settle();
    }

    /** The result bars as "answer percent" pairs. */
    private static String bars(Activity poll) {
        ViewGroup rows = poll.findViewById(R.id.listResult);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++)
            text.append(i > 0 ? ", " : "").append(((TextView) rows.getChildAt(i).findViewById(R.id.text_answer)).getText())
                    .append(' ').append(((TextView) rows.getChildAt(i).findViewById(R.id.text_percent)).getText());
        return text.toString();
    }

    /** A session of the user on another device. */
    static String session(AppHost host, String email, String pass) throws IOException {
        return post(host, "getAuthentication", "login=" + email + "&pass=" + pass).replaceAll(".*\"sessionId\":\"([^\"]+)\".*", "$1");
    }

    /** A request from another device, straight to the server. */
    static String post(AppHost host, String name, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + host.server.getPort() + "/api/" + name + ".php").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }
}
