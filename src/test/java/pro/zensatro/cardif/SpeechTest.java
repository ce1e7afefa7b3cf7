/*
 * Covers the speech page: its rendered details, star rating, reminders scheduled through
 * AlarmManager, and the questions screen with sending and likes. Tests enter the event as a guest
 * or as a logged-in user and open a speech through ProgrammeTest helpers, then act on real views.
 * The private helpers wrap repeated gestures: a tap on the rating bar, choosing a reminder lead
 * time, asking and liking. Each helper settles the host, so the app's posted work and network
 * callbacks have run before the asserts. Connectivity is switched through the ConnectivityManager
 * shadow.
 */
package pro.zensatro.cardif;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import pro.zensatro.cardif.activities.AlertDialogActivity;
import pro.zensatro.cardif.activities.MainActivity;
import pro.zensatro.cardif.activities.QuestionsActivity;
import pro.zensatro.cardif.activities.RegisterActivity;
import pro.zensatro.cardif.activities.SpeechActivity;
import pro.zensatro.cardif.activities.SplashActivity;
import pro.zensatro.cardif.models.Speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pro.zensatro.cardif.ProgrammeTest.enter;
import static pro.zensatro.cardif.ProgrammeTest.front;
import static pro.zensatro.cardif.ProgrammeTest.open;

/** J20–J23: the speech page, rating, reminders and questions to the speakers. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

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
    public void speechPageShowsDetailsChildSpeechesAndSpeakers() {
        Activity speech = open(host, enter(host, null, null), 0, "Круглый стол «Город для людей»");
        // The decor view's texts are flattened into one space-joined string, so these asserts also
        // check the order in which the fields appear.
        String shown = ProgrammeTest.texts(speech.getWindow().getDecorView(), new StringBuilder()).toString();
        assertTrue(shown, shown.contains("12:00 - 14:00 ") && shown.contains(" Городская среда Круглый стол «Город для людей» Малый зал Оценка доклада Оценок пока нет"));
        assertTrue(shown.contains("Две короткие части и общее обсуждение. В сессии 2 доклада 12:00 - 13:00 Данные о пешеходных потоках Елена Крылова Маяк, Малый зал 13:00 - 14:00 Дворы без машин Павел Зимин"));
        // The speakers block lists the session's own speakers together with those of its child
        // speeches.
        assertTrue(shown.endsWith("Спикеры Игорь Малинин Главный архитектор Бюро «Линия» Мария Ветрова Руководитель проектов АО «Городские решения» Елена Крылова Научный сотрудник Институт городской среды Павел Зимин Основатель Студия «Квадрат»"));

        ((ViewGroup) speech.findViewById(R.id.ll_for_children_speeches)).getChildAt(1).performClick();
        Activity child = host.follow();
        assertTrue(AppHost.shows(child, "Часть круглого стола: опыт жителей."));
        // A child speech page hides the schedule action.
        assertFalse(child.findViewById(R.id.action_schedule).isShown());
    }

    @Test
    public void guestRegistersBeforeRatingThenRatingsGoStraightToTheServer() {
        SpeechActivity speech = (SpeechActivity) open(host, enter(host, null, null), 0, "Общественные пространства у воды");
        RatingBar bar = (RatingBar) speech.findViewById(R.id.rating_bar);
        // As a guest, a tap leaves the rating at zero and a login-or-register dialog opens
        // instead.
        tap(bar, 0.7f);
        assertEquals(0f, bar.getRating(), 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Dialog row 0 leads to registration. Its result is then handed back to the speech under
        // the request intent the speech started.
        shadowOf(dialog).clickOnItem(0);
        StartAndNavigationTest.register(host);
        shadowOf(speech).receiveResult(shadowOf(speech).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // The earlier tap's rating is sent once the guest is registered, and the shown rating text
        // becomes 4.
        host.until(() -> "4".equals(rating(speech)));
        assertEquals(4f, bar.getRating(), 0);

        // The exact star count of this tap depends on the bar's width and step, so it is read back
        // and only bounded to 1–3.
        tap(bar, 0.35f);
        int own = (int) bar.getRating();
        assertTrue(own > 0 && own < 4);
        host.until(() -> String.valueOf(own).equals(rating(speech)));
        // Speech 4 is the speech opened here, and the user's own rating is stored on it.
        assertEquals(own, Speech.getSpeech(4).getRatingYour());
        // Now registered, rating again opens no further screen.
        assertNull(shadowOf(speech).getNextStartedActivity());
    }

    @Test
    public void reminderAlarmShowsADialogOrANotificationAndDeletingItCancelsTheAlarm() throws Exception {
        MainActivity main = enter(host, "ivan@example.org", "ivan123");
        Activity speech = open(host, main, 1, "Умное освещение улиц");
        AlarmManager alarms = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
        // Four lead times are offered. Row 1 triggers at start minus 15 × 60000 ms, so this row
        // stands for fifteen minutes.
        ShadowAlarmManager.ScheduledAlarm alarm = remind(speech, 1, 4);
        assertEquals(Speech.getSpeech(14).getStartDate().getTime() - 15 * 60000, alarm.getTriggerAtMs());
        // With a reminder set, the FAB's label turns into the cancel action.
        assertEquals("Отменить напоминание", ((com.github.clans.fab.FloatingActionButton) speech.findViewById(R.id.action_reminder)).getLabelText());
        // Fires the alarm's PendingIntent by hand. While the app is in front, this must show
        // AlertDialogActivity.
        alarm.operation.send();
        host.settle();
        Activity shown = host.follow();
        assertEquals(AlertDialogActivity.class, shown.getClass());
        assertTrue(AppHost.shows(shown, "Начало в 11:00 Умное освещение улиц"));
        // Once fired, the reminder no longer counts as set.
        assertFalse(Speech.getSpeech(14).isInMyReminder());

        alarm = remind(speech, 3, 4);
        // Pauses every started activity to put the app in the background. Controllers that are
        // already paused or finished may throw, which is ignored.
        for (org.robolectric.android.controller.ActivityController<? extends Activity> c : host.started) {
            try { c.pause(); } catch (RuntimeException ignored) { }
        }
        alarm.operation.send();
        host.settle();
        // In the background the same alarm posts a notification instead. Tapping it starts the
        // splash screen.
        Notification notification = shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Начало в 11:00 Умное освещение улиц", shadowOf(notification).getContentText().toString());
        assertEquals(SplashActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Resumes the speech page, sets a reminder once more, and clicks the FAB again to cancel
        // it. This must remove the alarm and clear the flag.
        front(host, speech);
        remind(speech, 0, 4);
        speech.findViewById(R.id.action_reminder).performClick();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertFalse(Speech.getSpeech(14).isInMyReminder());
    }

    @Test
    public void remindersAreOfferedOnlyForTimesStillAhead() {
        enter(host, "ivan@example.org", "ivan123");
        // Speech 19 has ended and speech 18 starts within five minutes. Each refuses with a toast,
        // and no alarm is scheduled.
        speech(19).findViewById(R.id.action_reminder).performClick();
        assertEquals("Доклад уже закончился", ShadowToast.getTextOfLatestToast());
        speech(18).findViewById(R.id.action_reminder).performClick();
        assertEquals("До начала доклада меньше 5 минут: напоминание не нужно", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        speech(20).findViewById(R.id.action_reminder).performClick();
        // Speech 20 is offered only two of the lead times, those still ahead of its start.
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
    }

    @Test
    public void questionsAreSentAndLikedAndABlankOneIsRefused() {
        Activity speech = open(host, enter(host, "ivan@example.org", "ivan123"), 0, "Общественные пространства у воды");
        QuestionsActivity questions = questions(speech);
        ask(questions, "Где посмотреть модель города?");
        assertEquals("Спасибо, ваш вопрос отправлен", ShadowToast.getTextOfLatestToast());
        // A sent question clears the input field.
        assertEquals("", ((TextView) questions.findViewById(R.id.editTextText)).getText().toString());
        ListView list = (ListView) questions.findViewById(R.id.list_questions);
        // Each row shows the question text followed by its like count.
        assertEquals("Где посмотреть модель города? 0", ProgrammeTest.rows(list).get(0));

        like(host, list);
        assertEquals("Где посмотреть модель города? 1", ProgrammeTest.rows(list).get(0));
        // A second like by the same user withdraws the first, so the count goes back to 0.
        like(host, list);
        assertEquals("Где посмотреть модель города? 0", ProgrammeTest.rows(list).get(0));

        // A text of spaces only is refused with a message dialog, and no row is added.
        ask(questions, "  ");
        assertEquals("Напишите вопрос.", ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void guestWhoLikesAQuestionRegistersFirstAndTheLikeIsSentAfter() {
        QuestionsActivity questions = questions(open(host, enter(host, null, null), 0, "Общественные пространства у воды"));
        ask(questions, "Будут ли слайды?");
        ListView list = (ListView) questions.findViewById(R.id.list_questions);
        like(host, list);
        // A guest's like first asks for login or registration, and the like is not counted yet.
        assertEquals("Войдите или зарегистрируйтесь", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Activity register = host.follow();
        assertEquals(RegisterActivity.class, register.getClass());
        ((EditText) register.findViewById(R.id.edit_text_email)).setText("lev@example.org");
        ((EditText) register.findViewById(R.id.edit_text_pass)).setText("lev-pass");
        register.findViewById(R.id.button_register).performClick();
        host.until(register::isFinishing);
        // Hands the registration result to the questions screen, after which the pending like is
        // sent and counted.
        shadowOf(questions).receiveResult(shadowOf(questions).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        host.until(() -> ProgrammeTest.rows(list).get(0).equals("Будут ли слайды? 1"));
    }

    @Test
    public void questionsArePolledAgainAfterTicksWhileOffline() throws Exception {
        QuestionsActivity questions = questions(open(host, enter(host, null, null), 0, "Общественные пространства у воды"));
        // Goes offline for ten seconds of looper time so that polling ticks run with no network.
        // The previous network is then restored.
        NetworkInfo network = offline(null);
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        offline(network);
        // Adds the question on the server directly, so only a later poll can bring it into the
        // list.
        Steps.api(host, "addQuestion", "speechId", "4", "question", "Будет ли запись?");
        ListView list = (ListView) questions.findViewById(R.id.list_questions);
        Steps.pollUntil(host, () -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void aLikeResultThatComesBeforeTheFirstLoadOfTheQuestionsIsLeft() {
        questions(open(host, enter(host, null, null), 0, "Общественные пространства у воды"));
        offline(null);
        // Recreates the questions screen and, while offline so that no list has loaded, delivers a
        // like result to it. The result must be left alone without closing the screen.
        ActivityController<? extends Activity> recreated = host.started.get(host.started.size() - 1).recreate();
        shadowOf(recreated.get()).callOnActivityResult(91, Activity.RESULT_OK, null);
        assertFalse(recreated.get().isFinishing());
    }

    /** Sets the device's active network (null: offline) and returns the one before. */
    private static NetworkInfo offline(NetworkInfo network) {
        ConnectivityManager connectivity = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo before = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        return before;
    }

    private SpeechActivity speech(int id) {
        // Launches a speech page directly by id, bypassing the programme.
        return host.launch(SpeechActivity.class, new Intent(AppHost.app(), SpeechActivity.class).putExtra("id", id));
    }

    /** Taps the rating bar at the given share of its width, as a finger does. */
    private void tap(RatingBar bar, float at) {
        // Both events share one down time, and the up comes 50 ms later at the same point, which
        // the bar takes as a tap at that x.
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() * at, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, bar.getWidth() * at, bar.getHeight() / 2f, 0));
        host.settle();
    }

    private static String rating(Activity speech) {
        TextView rating = (TextView) speech.findViewById(R.id.text_rating);
        // Returns null while the rating text is hidden, so callers compare with "4".equals(...)
        // rather than calling equals on the result.
        return rating.isShown() ? rating.getText().toString() : null;
    }

    /** Sets a reminder through the FAB, choosing the lead time in the given row of a dialog that must offer that many. */
    private ShadowAlarmManager.ScheduledAlarm remind(Activity speech, int row, int offered) {
        speech.findViewById(R.id.action_reminder).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checks how many lead times are offered before choosing one.
        assertEquals(offered, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(row);
        host.settle();
        // Reads the soonest alarm now scheduled, which is the one just set when no other is
        // pending.
        return shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    private QuestionsActivity questions(Activity speech) {
        speech.findViewById(R.id.action_question).performClick();
        return (QuestionsActivity) host.follow();
    }

    private void ask(QuestionsActivity questions, String text) {
        ((EditText) questions.findViewById(R.id.editTextText)).setText(text);
        questions.findViewById(R.id.buttonAddQuestion).performClick();
        host.settle();
    }

    private static void like(AppHost host, ListView list) {
        // Builds row 0 from the adapter with no view to recycle and clicks its like icon, so the
        // list need not be laid out.
        list.getAdapter().getView(0, null, list).findViewById(R.id.imageViewLike).performClick();
        host.settle();
    }
}
