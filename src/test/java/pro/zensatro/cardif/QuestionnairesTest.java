/*
 * Walks a three-question questionnaire on the polls screen, reusing PollsTest helpers to log in,
 * open items, click labelled views and query the server. The first test answers step by step and
 * checks that Next refuses to move without an answer. It goes Back to see both answers kept,
 * sends, then counts the answered questions on the server and sees the done form refuse to reopen.
 * The second takes the server down before sending, sees the form stay open with an error dialog,
 * then leaves it with Back.
 */
package pro.zensatro.cardif;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import pro.zensatro.cardif.activities.MainActivity;
import pro.zensatro.cardif.fragments.main.QuestionnairesFragment;
import pro.zensatro.cardif.models.Survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pro.zensatro.cardif.PollsTest.click;
import static pro.zensatro.cardif.PollsTest.find;
import static pro.zensatro.cardif.PollsTest.open;

/** J38 questionnaires: the tab "Анкеты" of the polls screen, one question after another, Back, Send, then done. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuestionnairesTest {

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
    public void aQuestionnaireIsAnsweredStepByStepSentAndThenShownAsDone() throws IOException {
        MainActivity main = PollsTest.openPolls(host, "petr@example.org", "petr123");
        ListView list = questionnaires(main);
        Activity form = open(host, list, "Анкета участника");
        // One view both advances and, on the last question, sends; its text turns to "Отправить"
        // there.
        View next = form.findViewById(R.id.questionnaire_next_question);
        assertTrue(AppHost.shows(form, "Вопрос 1 из 3") && AppHost.shows(form, "Сколько вам лет?"));
        next.performClick();
        // Next with no answer chosen stays on question 1.
        assertTrue(AppHost.shows(form, "Вопрос 1 из 3"));
        click(form.findViewById(R.id.ll_answers), "25–40");
        step(next);
        assertTrue(AppHost.shows(form, "Вопрос 2 из 3") && AppHost.shows(form, "Из какого вы города?") && form.findViewById(R.id.edit_answer).isShown());
        next.performClick();
        // Question 2 takes free text, and an empty field blocks Next with a toast.
        assertEquals("Введите свой вариант ответа", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.edit_answer)).setText("Казань");

        // Back keeps both answers.
        form.onBackPressed();
        host.settle();
        // find returns the answer view, and its selected state shows the choice was kept.
        assertTrue(AppHost.shows(form, "Вопрос 1 из 3") && find(form.findViewById(R.id.ll_answers), "25–40").isSelected());
        step(next);
        assertEquals("Казань", ((EditText) form.findViewById(R.id.edit_answer)).getText().toString());
        step(next);
        assertTrue(AppHost.shows(form, "Вопрос 3 из 3") && ((TextView) next).getText().toString().equals("Отправить"));
        click(form.findViewById(R.id.ll_answers), "Да");
        next.performClick();
        host.until(form::isFinishing);
        // The form's result is handed to main by hand with RESULT_OK, and the thank-you toast
        // follows from it.
        shadowOf(main).receiveResult(form.getIntent(), Activity.RESULT_OK, null);
        assertTrue(ShadowToast.showedToast("Спасибо за ответы!"));
        PollsTest.backTo(host, main);
        String session = PollsTest.session(host, "petr@example.org", "petr123");
        // Counts the marker by splitting: 3 matches give 4 pieces, minus 1 gives 3 answered
        // questions.
        assertEquals(3, PollsTest.post(host, "getSurveys", "sessionId=" + session + "&questionnaryId=1").split("\"voted\":1").length - 1);

        // Opened again from the drawer: marked done, and it no longer opens.
        PollsTest.drawer(main, "Опросы");
        host.settle();
        // Exactly one questionnaires fragment after reopening from the drawer.
        assertEquals(1, AppHost.running(main, QuestionnairesFragment.class));
        list = questionnaires(main);
        // The done indicator is looked up in the parent of the title view.
        assertEquals(View.VISIBLE, ((View) find(list, "Анкета участника").getParent()).findViewById(R.id.questionnaire_indicator).getVisibility());
        // A done questionnaire starts no screen, so open yields null and a toast shows instead.
        assertNull(open(host, list, "Анкета участника"));
        assertEquals("Вы уже заполнили эту анкету", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void votesLostOnTheWayKeepTheFormOpenAndASurveyThatCannotLoadClosesIt() {
        Activity form = open(host, questionnaires(PollsTest.openPolls(host, "petr@example.org", "petr123")), "Анкета участника");
        View next = form.findViewById(R.id.questionnaire_next_question);
        click(form.findViewById(R.id.ll_answers), "25–40");
        step(next);
        ((EditText) form.findViewById(R.id.edit_answer)).setText("Казань");
        step(next);
        click(form.findViewById(R.id.ll_answers), "Да");
        host.serverDown();
        // With the server down, sending fails; an error dialog appears and the form does not
        // finish.
        next.performClick();
        host.until(() -> ShadowDialog.getLatestDialog() != null && AppHost.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Не удалось связаться с сервером"));
        assertFalse(form.isFinishing());

        // Back while the server is still down finishes the form with the toast asking to try
        // again.
        form.onBackPressed();
        host.until(form::isFinishing);
        assertEquals("Не удалось связаться с сервером. Попробуйте ещё раз", ShadowToast.getTextOfLatestToast());
    }

    /** Taps the tab "Анкеты" and waits for the questionnaires and their questions. */
    private ListView questionnaires(MainActivity main) {
        click(main.findViewById(R.id.tabs), "Анкеты");
        // Waits until Survey.getSurveys(135, 1) returns three entries, matching "Вопрос 1 из 3".
        host.until(() -> Survey.getSurveys(135, 1).size() == 3);
        return main.findViewById(R.id.list_view_questionnaires);
    }

    private void step(View next) {
        next.performClick();
        // settle after the click lets the next question render before the asserts read it.
        host.settle();
    }
}
