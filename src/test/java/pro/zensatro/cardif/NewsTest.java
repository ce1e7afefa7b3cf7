/*
 * Signs in from the news drawer row before each test. The tap opens LoginDialogActivity, its
 * button opens LoginActivity, and after the login finishes the test hands RESULT_OK back by hand,
 * first to the dialog and then to main. The tests then check the three adverts: their order, their
 * bold unread names, and the read flag Advert keeps once an advert is opened or the list is
 * refreshed. drawerRow finds a drawer row by its text and is also used by other test classes.
 */
package pro.zensatro.cardif;

import android.app.Activity;
import android.graphics.Typeface;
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

import pro.zensatro.cardif.activities.AdvertActivity;
import pro.zensatro.cardif.activities.LoginActivity;
import pro.zensatro.cardif.activities.LoginDialogActivity;
import pro.zensatro.cardif.activities.MainActivity;
import pro.zensatro.cardif.models.Advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J30: news from the drawer after a login, newest first, unread in bold, read once opened. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    private AppHost host;
    private MainActivity main;
    /**
     * Set by the wait at the end of setUp, once the adverts list exists and holds three rows.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        main = host.enterEvent();
        drawerRow(main, "Объявления").performClick();
        Activity dialog = host.follow();
        assertEquals(LoginDialogActivity.class, dialog.getClass());
        dialog.findViewById(R.id.button_login).performClick();
        LoginActivity login = (LoginActivity) host.follow();
        ((EditText) login.findViewById(R.id.edit_text_email)).setText("ivan@example.org");
        ((EditText) login.findViewById(R.id.edit_text_pass)).setText("ivan123");
        login.findViewById(R.id.button_login).performClick();
        host.until(login::isFinishing);
        // The dialog gets its result before main. Each receives the intent its own
        // startActivityForResult recorded, which getNextStartedActivityForResult reads back.
        shadowOf(dialog).receiveResult(shadowOf(dialog).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // The assignment inside the condition keeps the list from the last check, so the field is
        // set when the wait ends.
        host.until(() -> (list = (ListView) main.findViewById(R.id.list_view_adverts)) != null && list.getCount() == 3);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void newsListNewestFirstAndAnOpenedAdvertIsMarkedRead() {
        // Position 0 is the newest advert and position 2 the oldest.
        assertEquals("Кофе-брейк", ((Advert) list.getItemAtPosition(0)).getName());
        assertEquals("Добро пожаловать на форум", ((Advert) list.getItemAtPosition(2)).getName());
        assertTrue(bold(0));
        // Opening the first advert marks advert 3 as read; the wait checks Advert's own flag, not
        // the row.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        AdvertActivity advert = (AdvertActivity) host.follow();
        assertTrue(AppHost.shows(advert, "В павильоне «Берег» ждут кофе и пироги."));
        host.until(() -> Advert.getAdvert(3).isReaded());
        advert.finish();
        // After the advert finishes, main's controller in host.started is resumed by hand so main
        // redraws. The opened row is then plain, and row 1 stays bold.
        host.started.stream().filter(c -> c.get() == main).findFirst().get().resume();
        host.settle();
        assertTrue(!bold(0) && bold(1));
    }

    @Test
    public void readStateSurvivesRefreshAndTheServerKeepsIt() {
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        host.follow();
        host.until(() -> Advert.getAdvert(2).isReaded());
        // The second pull follows setAdverts(null, main), so the unread state of row 1 must come
        // back from the server rather than from memory.
        pull();
        assertTrue(bold(0) && !bold(1));
        Advert.setAdverts(null, main);
        pull();
        assertTrue(bold(0) && !bold(1) && bold(2));
    }

    private void pull() {
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame)).onRefresh();
        // The reload counts as over once the SwipeRefreshLayout stops refreshing.
        android.support.v4.widget.SwipeRefreshLayout refresh = (android.support.v4.widget.SwipeRefreshLayout) main.findViewById(R.id.refresh);
        host.until(() -> !refresh.isRefreshing());
    }

    private boolean bold(int position) {
        View row = list.getAdapter().getView(position, null, list);
        TextView name = (TextView) row.findViewById(R.id.text_name);
        // A name is bold if its typeface has the BOLD style bit or its paint has fake bold. Since
        // && binds tighter than ||, a null typeface still counts as bold when fake bold is set.
        return name.getTypeface() != null && (name.getTypeface().getStyle() & Typeface.BOLD) != 0 || name.getPaint().isFakeBoldText();
    }

    /**
     * Scans the rows of ll_event_menu by their text_name. The AssertionError fails the test with
     * the missing row's name instead of returning null.
     */
    static View drawerRow(Activity main, String name) {
        ViewGroup menu = (ViewGroup) main.findViewById(R.id.ll_event_menu);
        for (int i = 0; i < menu.getChildCount(); i++)
            if (((TextView) menu.getChildAt(i).findViewById(R.id.text_name)).getText().toString().equals(name)) return menu.getChildAt(i);
        throw new AssertionError("no drawer row " + name);
    }
}
