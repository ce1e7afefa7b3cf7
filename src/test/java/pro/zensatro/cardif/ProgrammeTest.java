/*
 * Drives the event's programme screens under Robolectric. Each test gets a fresh AppHost and
 * reaches the main screen through enter. It then reads a day page through list, which swipes the
 * ViewPager and takes the page nearest the scroll offset. Results are checked through names, which
 * reads each adapter item's Speech name, and rows, which joins the visible texts of a freshly
 * bound row view. The helpers are static and hold no state, so every call is given the host and
 * the main screen it works on.
 */
package pro.zensatro.cardif;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import pro.zensatro.cardif.activities.FilterProgramMyScheduleActivity;
import pro.zensatro.cardif.activities.LoginActivity;
import pro.zensatro.cardif.activities.MainActivity;
import pro.zensatro.cardif.activities.ParallelSpeechesActivity;
import pro.zensatro.cardif.activities.SpeechActivity;
import pro.zensatro.cardif.fragments.program.MyProgramListFragment;
import pro.zensatro.cardif.fragments.program.ProgramListFragment;
import pro.zensatro.cardif.models.Speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J16–J19: the programme by day, its hall, search and filter, my programme, parallel speeches. */
@RunWith(RobolectricTestRunner.class)
public class ProgrammeTest {

    /**
     * Created anew before every test and stopped after it, so no test sees another's screens or
     * server state.
     */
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
    public void programmeHasOneTabPerDayOpensTodayAndARowOpensTheSpeech() {
        // Null e-mail and password skip the login branch of enter, so the user stays a guest.
        MainActivity main = enter(host, null, null);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // The adapter count is the number of days served, and page 0 must be the one shown first.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        ListView today = list(host, main, 0);
        // The row is found through the speech name's position, so the order of the other rows does
        // not matter. The row text starts with the time span and ends with the name, speakers,
        // place and hall, all joined by spaces.
        String opening = rows(today).get(names(today).indexOf("Открытие форума"));
        assertTrue(opening, opening.startsWith("09:00 - 10:00 ") && opening.endsWith(" Открытие форума Анна Соколова, Игорь Малинин Маяк, Большой зал"));
        // The closing speech must be absent from day one and present on day two, which shows each
        // page holds only its own day.
        assertFalse(names(today).contains("Закрытие форума"));
        assertTrue(names(list(host, main, 1)).contains("Закрытие форума"));

        // open taps the row on page 1 and returns whatever host.follow yields as the next screen.
        Activity speech = open(host, main, 1, "Закрытие форума");
        assertEquals(SpeechActivity.class, speech.getClass());
        assertTrue(AppHost.shows(speech, "Награждение и прощальное слово."));
    }

    @Test
    public void hallSpinnerAndSearchNarrowTheDay() {
        MainActivity main = enter(host, null, null);
        // The hall spinner is found by its tag inside the toolbar, not by an id.
        Spinner spinner = (Spinner) main.findViewById(R.id.toolbar).findViewWithTag("spinner_hall");
        SpinnerAdapter halls = spinner.getAdapter();
        List<String> names = new ArrayList<>();
        // Each item view is bound with no recycled view and its label read, giving the labels in
        // adapter order.
        for (int i = 0; i < halls.getCount(); i++) names.add(((TextView) halls.getView(i, null, spinner)).getText().toString());
        assertEquals(Arrays.asList("Все залы", "Большой зал", "Малый зал", "Зал «Парус»", "Лекторий"), names);

        // Position 1 is the first real hall, since position 0 is "all halls"; settle lets the list
        // rebuild before it is read.
        spinner.setSelection(1);
        host.settle();
        List<String> big = rows(list(host, main, 0));
        assertEquals(4, big.size());
        for (String row : big) assertTrue(row, row.endsWith("Маяк, Большой зал"));
        // The search narrows within the chosen hall: of its four rows, two names contain the
        // query.
        search(main, "город");
        assertEquals(Arrays.asList("Цифровые двойники городов", "Открытые данные в управлении городом"), names(list(host, main, 0)));
        // An empty query brings back the four rows, so the hall choice outlives the search.
        search(main, "");
        assertEquals(4, rows(list(host, main, 0)).size());
        spinner.setSelection(0);
        host.settle();
        search(main, "консультация");
        // running reads the time text's paint of row 0. The query matching a current speech keeps
        // the mark, while the second query puts a speech that is not running at row 0, with no
        // mark.
        assertTrue(running(list(host, main, 0), 0));
        search(main, "Разбор");
        assertFalse(running(list(host, main, 0), 0));
    }

    @Test
    public void pullToRefreshReloadsTheDayFromTheServer() {
        MainActivity main = enter(host, null, null);
        // Renames speech 2 through Speech.update, so only a reload from the server can bring back
        // the opening's real name.
        Speech stale = Speech.getSpeech(2);
        stale.setName("Устаревшее название");
        Speech.update(stale);
        ListView list = list(host, main, 0);
        // Several ProgramListFragment instances may be attached, one per page, so the fragment
        // whose view holds this exact ListView is the one refreshed.
        for (Fragment f : AppHost.fragments(main))
            if (f instanceof ProgramListFragment && f.getView().findViewById(R.id.list_program) == list) ((ProgramListFragment) f).onRefresh();
        // Waits until the list holds the server's name again, then checks that the stale one is
        // gone.
        host.until(() -> names(list).contains("Открытие форума"));
        assertFalse(names(list).contains("Устаревшее название"));
    }

    @Test
    public void otherHallsOpenTheParallelSpeeches() {
        MainActivity main = enter(host, null, null);
        ListView list = list(host, main, 0);
        int row = names(list).indexOf("Цифровые двойники городов");
        TextView other = (TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.text_parallel_speeches);
        // Only the label's pattern is checked, e.g. "+ 2 в других залах", not the count itself.
        assertTrue(other.getText().toString().matches("\\+ \\d+ в других залах"));
        other.performClick();
        // Clicking the label starts ParallelSpeechesActivity, taken through host.follow.
        ParallelSpeechesActivity parallel = (ParallelSpeechesActivity) host.follow();
        ListView speeches = (ListView) parallel.findViewById(R.id.list_parallel_speeches);
        List<String> shown = rows(speeches);
        // Row 0 shows the chosen speech under its heading, and row 1 heads the speeches of the
        // other halls.
        assertTrue(shown.get(0).startsWith("Выбранный доклад 10:30 - 11:30 Цифровые двойники городов"));
        assertTrue(shown.get(1).startsWith("Доклады в других залах"));
        int at = names(speeches).indexOf("Общественные пространства у воды");
        // The position comes from names, so the click lands on the speech whatever header rows
        // come before it.
        speeches.performItemClick(null, at, speeches.getAdapter().getItemId(at));
        assertTrue(AppHost.shows(host.follow(), "Опыт обустройства набережных малых городов."));
    }

    @Test
    public void parallelSpeechesLeaveOutOwnChildrenAndSpeechesThatOnlyTouch() {
        enter(host, null, null);
        // Speech 5 must not list 6 or 7 among its parallel speeches.
        List<Integer> ofRoundTable = ids(Speech.getSpeech(5).getParallelSpeeches());
        assertFalse(ofRoundTable.contains(6) || ofRoundTable.contains(7));
        // Speech 6 does list 5, but not 7, whose time only touches its own.
        List<Integer> ofFirstPart = ids(Speech.getSpeech(6).getParallelSpeeches());
        assertTrue(ofFirstPart.contains(5));
        assertFalse(ofFirstPart.contains(7));
        // A plain overlap: 8 must be among the parallel speeches of 9.
        assertTrue(ids(Speech.getSpeech(9).getParallelSpeeches()).contains(8));
    }

    @Test
    public void filterNarrowsByPlaceSectionAndCurrentAndClearResetsIt() {
        MainActivity main = enter(host, null, null);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // openFilter fires the toolbar's filter item and takes the started filter screen from
        // host.follow.
        FilterProgramMyScheduleActivity filter = openFilter(host, main);
        // pick taps a selector row and chooses the dialog item equal to the given label.
        pick(filter, R.id.ll_select_place, "Выставочный павильон «Берег»");
        pick(filter, R.id.ll_select_section, "Городская среда");
        filter.findViewById(R.id.button_ok).performClick();
        // front resumes main as Back would, so it applies the filter result before the list is
        // read.
        front(host, main);
        // Place and section together leave these three speeches, in this order.
        assertEquals(Arrays.asList("Общественные пространства у воды", "Мастер-класс по макетированию", "Вечерняя лекция: история набережных"), names(list(host, main, 0)));
        Spinner spinner = (Spinner) toolbar.findViewWithTag("spinner_hall");
        // With a place chosen, the hall spinner holds 3 entries instead of the 5 it showed
        // unfiltered.
        assertEquals(3, spinner.getAdapter().getCount());
        // The menu icon's resource id shows whether a filter is set; Robolectric's shadow gives
        // the id the drawable was made from.
        assertEquals(R.drawable.ic_action_filter_on, shadowOf(toolbar.getMenu().findItem(R.id.action_filter).getIcon()).getCreatedFromResId());

        filter = openFilter(host, main);
        // Clearing first means place and section no longer apply when "current only" is switched
        // on.
        filter.findViewById(R.id.button_clear).performClick();
        front(host, main);
        filter = openFilter(host, main);
        filter.findViewById(R.id.switch_current_speech).performClick();
        filter.findViewById(R.id.button_ok).performClick();
        front(host, main);
        ListView list = list(host, main, 0);
        assertTrue(names(list).contains("Открытая консультация"));
        Date now = new Date();
        // Every remaining speech must have started no later than now and must finish no earlier
        // than now, so a start or finish equal to now still counts as current.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Speech speech = (Speech) list.getAdapter().getItem(i);
            assertTrue(!speech.getStartDate().after(now) && !speech.getFinishDate().before(now));
        }

        filter = openFilter(host, main);
        filter.findViewById(R.id.button_clear).performClick();
        front(host, main);
        // After Clear the full day is back and the icon returns to the "off" resource.
        assertTrue(names(list(host, main, 0)).contains("Открытие форума"));
        assertEquals(R.drawable.ic_action_filter_off, shadowOf(toolbar.getMenu().findItem(R.id.action_filter).getIcon()).getCreatedFromResId());
    }

    @Test
    public void myProgrammeListsTheScheduledSpeechesByDayAndRemovesThem() throws Exception {
        // Logs in, so the schedule icon adds a speech to the user's programme instead of asking
        // the user to register.
        MainActivity main = enter(host, "ivan@example.org", "ivan123");
        Activity speech = open(host, main, 1, "Умное освещение улиц");
        // Schedules a day-two speech from its own screen, then finishes that screen and brings
        // main back.
        speech.findViewById(R.id.action_schedule).performClick();
        speech.finish();
        front(host, main);
        ListView programme = list(host, main, 0);
        int opening = names(programme).indexOf("Открытие форума");
        View row = programme.getAdapter().getView(opening, null, programme);
        // The icon's selected state mirrors whether the speech is in the user's programme.
        assertFalse(row.findViewById(R.id.image_shedule).isSelected());
        row.findViewById(R.id.image_shedule).performClick();
        assertTrue(row.findViewById(R.id.image_shedule).isSelected());
        // A recycled row shows the state of the speech it is given.
        assertFalse(programme.getAdapter().getView(opening + 1, row, programme).findViewById(R.id.image_shedule).isSelected());
        // Rebinding the same view to the opening's position restores the selected state.
        assertTrue(programme.getAdapter().getView(opening, row, programme).findViewById(R.id.image_shedule).isSelected());

        ((ViewGroup) main.findViewById(R.id.ll_profile_menu)).getChildAt(0).performClick();
        // The first item of the profile menu switches the pages to the user's programme.
        host.settle();
        // AppHost.running counts the attached fragments of the class, so zero means the programme
        // pages were replaced.
        assertEquals(0, AppHost.running(main, ProgramListFragment.class));
        // Day one holds only the speech scheduled from its row, and day two only the one scheduled
        // from its screen.
        assertEquals(Arrays.asList("Открытие форума"), names(list(host, main, 0)));
        ListView day2 = list(host, main, 1);
        assertEquals(Arrays.asList("Умное освещение улиц"), names(day2));
        // getChildAt works here because the list is laid out, and child 0 is its first visible
        // row.
        assertTrue(day2.getChildAt(0).findViewById(R.id.image_shedule).isSelected());
        day2.getChildAt(0).findViewById(R.id.image_shedule).performClick();
        host.settle();
        // Unscheduling on this page drops the row at once and clears the stored flag of speech 14.
        assertEquals(0, day2.getAdapter().getCount());
        assertFalse(Speech.getSpeech(14).isInMyShedule());

        // Pulled to refresh and left while the speeches are on their way: the events are answered, the server holds the speeches meanwhile.
        long answered = AppHost.answered();
        ((MyProgramListFragment) AppHost.fragments(main).stream().filter(f -> f instanceof MyProgramListFragment).findFirst().get()).onRefresh();
        while (AppHost.answered() == answered) LockSupport.parkNanos(10000000);
        // The call to host.reach, the drawer tap and the looper idle all run while this thread
        // holds host.server's monitor; settle only runs after the block is left.
        synchronized (host.server) {
            host.reach(AppHost::busy);
            NewsTest.drawerRow(main, "Программа").performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        host.settle();
        // Leaving while the refresh is still going must remove the user's programme fragment.
        assertEquals(0, AppHost.running(main, MyProgramListFragment.class));
    }

    @Test
    public void guestsTapOnTheIconAsksToRegisterAndThenTheSpeechIsInMyProgramme() {
        MainActivity main = enter(host, null, null);
        ListView programme = list(host, main, 0);
        // A guest's tap on the icon opens a dialog instead of scheduling the speech.
        programme.getAdapter().getView(names(programme).indexOf("Открытие форума"), null, programme).findViewById(R.id.image_shedule).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // register
        // register and deliver come from StartAndNavigationTest; the registration result is handed
        // to main.
        StartAndNavigationTest.deliver(host, main, StartAndNavigationTest.register(host));

        programme = list(host, main, 0);
        int opening = names(programme).indexOf("Открытие форума");
        // After registering, the speech tapped as a guest shows as scheduled without a second tap.
        assertTrue(programme.getAdapter().getView(opening, null, programme).findViewById(R.id.image_shedule).isSelected());
        ((ViewGroup) main.findViewById(R.id.ll_profile_menu)).getChildAt(0).performClick();
        host.settle();
        assertEquals(Arrays.asList("Открытие форума"), names(list(host, main, 0)));
    }

    @Test
    public void myProgrammeMarksOnlyTheRunningSpeechAfterASearchAndARemoval() {
        MainActivity main = enter(host, "ivan@example.org", "ivan123");
        ListView programme = list(host, main, 0);
        // Schedules both speeches from day one's rows, in this order.
        for (String name : Arrays.asList("Открытая консультация", "Разбор городских данных"))
            programme.getAdapter().getView(names(programme).indexOf(name), null, programme).findViewById(R.id.image_shedule).performClick();
        ((ViewGroup) main.findViewById(R.id.ll_profile_menu)).getChildAt(0).performClick();
        host.settle();
        ListView mine = list(host, main, 0);
        assertEquals(Arrays.asList("Открытая консультация", "Разбор городских данных"), names(mine));
        // Row 0, the consultation, is running, while row 1 is not.
        assertTrue(running(mine, 0) && !running(mine, 1));
        search(main, "данных");
        assertEquals(Arrays.asList("Разбор городских данных"), names(mine));
        // After the search the other speech sits at row 0 and must not inherit the mark row 0 had
        // before.
        assertFalse(running(mine, 0));
        search(main, "");
        // Removes the consultation at row 0, and the speech that moves up to that row still shows
        // no running mark.
        mine.getAdapter().getView(0, null, mine).findViewById(R.id.image_shedule).performClick();
        assertEquals(Arrays.asList("Разбор городских данных"), names(mine));
        assertFalse(running(mine, 0));
    }

    /** Whether the row's time is painted as a running speech's. */
    private static boolean running(ListView list, int row) {
        // A non-null shader on the time text's paint is the running mark; the row is bound with no
        // recycled view.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.text_time)).getPaint().getShader() != null;
    }

    // ---- the user's way through the app, shared by the tests of this issue

    /** Enters event 135 from the splash as a guest, then logs in through LoginActivity when an e-mail is given. */
    static MainActivity enter(AppHost host, String email, String pass) {
        // enterEvent returns the main screen, and the login then runs in a separate LoginActivity
        // over it.
        MainActivity main = host.enterEvent();
        if (email != null) {
            LoginActivity login = host.launch(LoginActivity.class);
            ((EditText) login.findViewById(R.id.edit_text_email)).setText(email);
            ((EditText) login.findViewById(R.id.edit_text_pass)).setText(pass);
            login.findViewById(R.id.button_login).performClick();
            // Waits for the login screen to finish, then resumes main through front.
            host.until(login::isFinishing);
            front(host, main);
        }
        return main;
    }

    /** Brings an activity started earlier back to the front, as Back to it does. */
    static void front(AppHost host, Activity activity) {
        // Pauses every started controller. A RuntimeException from pausing one is swallowed, so
        // the loop still reaches the rest.
        for (ActivityController<? extends Activity> c : host.started) {
            try { c.pause(); } catch (RuntimeException ignored) { }
        }
        // Only the controller holding this exact activity is resumed.
        for (ActivityController<? extends Activity> c : host.started) if (c.get() == activity) c.resume();
        host.settle();
    }

    /** The list of the given day's page of the programme or my programme, after swiping to it. */
    static ListView list(AppHost host, MainActivity main, int page) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // false switches without a smooth scroll, so the page is current at once.
        pager.setCurrentItem(page, false);
        host.settle();
        View shown = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // The pager also holds neighbour pages, so the child whose left edge is nearest the
            // scroll offset is the one on screen. For example, with scrollX 480 and children at 0
            // and 480, the child at 480 wins.
            if (child.findViewById(R.id.list_program) != null && (shown == null || Math.abs(child.getLeft() - pager.getScrollX()) < Math.abs(shown.getLeft() - pager.getScrollX())))
                shown = child;
        }
        // If no child holds list_program, shown stays null and this line throws.
        return (ListView) shown.findViewById(R.id.list_program);
    }

    /** Taps the programme row of the named speech on the given day and brings up the screen it opens. */
    static Activity open(AppHost host, MainActivity main, int page, String name) {
        ListView list = list(host, main, page);
        int row = names(list).indexOf(name);
        // The view argument is null; the item id comes from the adapter, so listeners see the real
        // id.
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
        return host.follow();
    }

    /**
     * The second argument of setQuery is submit, and false applies the query as typed text only.
     */
    static void search(MainActivity main, String text) {
        ((SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView()).setQuery(text, false);
    }

    private static FilterProgramMyScheduleActivity openFilter(AppHost host, MainActivity main) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_filter, 0);
        return (FilterProgramMyScheduleActivity) host.follow();
    }

    private static void pick(Activity activity, int row, String item) {
        activity.findViewById(row).performClick();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        // Compares each dialog item with the label by equals and clicks every match; if the label
        // is absent, nothing is clicked.
        for (int i = 0; i < items.getAdapter().getCount(); i++) if (item.equals(items.getAdapter().getItem(i))) shadowOf(dialog).clickOnItem(i);
    }

    /** The shown texts of each row of a list, joined by spaces. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Each row is bound with no recycled view. texts puts a space before each piece, so trim
        // removes the leading one.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(texts(list.getAdapter().getView(i, null, list), new StringBuilder()).toString().trim());
        return rows;
    }

    static StringBuilder texts(View view, StringBuilder into) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() == View.VISIBLE) {
            // Empty TextViews add nothing, so no double spaces appear for blank fields.
            if (view instanceof TextView && ((TextView) view).length() > 0) into.append(' ').append(((TextView) view).getText());
            if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Casts every adapter item to Speech, so it relies on each item being one.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((Speech) list.getAdapter().getItem(i)).getName());
        return names;
    }

    private static List<Integer> ids(List<Speech> speeches) {
        List<Integer> ids = new ArrayList<>();
        for (Speech speech : speeches) ids.add(speech.getId());
        return ids;
    }
}
