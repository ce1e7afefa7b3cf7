/*
 * Drives the app under NonBrandedApp, whose branding event id is 0, through Robolectric. One test
 * checks that the splash screen hands over to MainActivity with EventsFragment in its content
 * frame. The other walks the events list from end to end. Each test gets a fresh AppHost in setUp
 * and stops it in tearDown. The walk is ordered: switch drawer rows, refresh the future events
 * page, search, filter, then open and enter an event, and each step relies on the list state the
 * step before it left.
 */
package pro.zensatro.cardif;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import pro.zensatro.cardif.activities.EventActivity;
import pro.zensatro.cardif.activities.FilterEventsMyEventsActivity;
import pro.zensatro.cardif.activities.MainActivity;
import pro.zensatro.cardif.activities.SplashActivity;
import pro.zensatro.cardif.fragments.events.FutureEventsFragment;
import pro.zensatro.cardif.fragments.events.FutureMyEventsFragment;
import pro.zensatro.cardif.fragments.main.EventsFragment;
import pro.zensatro.cardif.fragments.main.ProgramFragment;
import pro.zensatro.cardif.models.UnfoUser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pro.zensatro.cardif.StartAndNavigationTest.deliver;
import static pro.zensatro.cardif.StartAndNavigationTest.front;

/** J12–J14 in a build with no branding event: the events list, its search and filter, and the event page it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NonBrandedApp.class)
public class EventsTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Stopped after every test, failing ones included, since JUnit runs @After methods either
        // way.
        host.stop();
    }

    @Test
    public void theStartGoesFromTheSplashToTheEventsList() {
        host.launch(SplashActivity.class);
        // The splash screen starts the next activity itself; the cast fails the test with
        // ClassCastException if that activity is not MainActivity.
        MainActivity main = (MainActivity) host.next();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof EventsFragment);
    }

    @Test
    public void eventListIsSearchedFilteredAndOpensTheEventPage() {
        MainActivity main = host.launch(MainActivity.class);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof EventsFragment);
        // Over to my events (the second row of the drawer while no event is chosen) and back: only the shown screen's pages run.
        ViewGroup menu = (ViewGroup) main.findViewById(R.id.ll_event_menu);
        // Child 1 of ll_event_menu is the my events row. The count of running FutureEventsFragment
        // pages must then be zero, so leaving the events screen has to drop them.
        menu.getChildAt(1).performClick();
        host.settle();
        assertEquals(0, AppHost.running(main, FutureEventsFragment.class));
        // Back to child 0, the events row; now the my events pages must be gone instead.
        menu.getChildAt(0).performClick();
        host.settle();
        assertEquals(0, AppHost.running(main, FutureMyEventsFragment.class));
        FutureEventsFragment future = null;
        // Keeps the last FutureEventsFragment found among main's fragments; if there is none,
        // future stays null and the next line throws NullPointerException.
        for (Fragment f : AppHost.fragments(main)) if (f instanceof FutureEventsFragment) future = (FutureEventsFragment) f;
        // onRefresh is called directly instead of a swipe, and the test then waits until the list
        // holds the two future events.
        future.onRefresh();
        final ListView list = (ListView) future.getView().findViewById(R.id.list_events);
        host.until(() -> list.getAdapter().getCount() == 2);

        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // The query matches one of the two events, so the adapter narrows from 2 to 1; an empty
        // query restores both.
        search.setQuery("семинар", false);
        host.settle();
        assertEquals(1, list.getAdapter().getCount());
        search.setQuery("", false);
        host.settle();
        assertEquals(2, list.getAdapter().getCount());

        // The filter opens from the options menu, and follow returns the activity that this
        // started.
        shadowOf(main).clickMenuItem(R.id.action_filter);
        Activity filter = host.follow();
        assertEquals(FilterEventsMyEventsActivity.class, filter.getClass());
        filter.findViewById(R.id.ll_select_date).performClick();
        Calendar day = Calendar.getInstance();
        // A date 30 days after today is picked; once the filter is applied, it leaves one of the
        // two events in the list.
        day.add(Calendar.DAY_OF_MONTH, 30);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Confirming the date dialog sets the date on the filter screen; button_ok then closes
        // that screen, which isFinishing checks.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        filter.findViewById(R.id.button_ok).performClick();
        assertTrue(filter.isFinishing());
        // Returns the test to main, whose same list view is then expected to hold the single
        // filtered event.
        front(host, main);
        assertEquals(1, list.getAdapter().getCount());

        // Row 0 is clicked with its built view and item id; the EventActivity it opens must carry
        // id 136, the remaining event.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        Activity event = host.follow();
        assertEquals(EventActivity.class, event.getClass());
        shadowOf(event).setCallingActivity(main.getComponentName()); // started for a result, as Android records it
        assertEquals(136, event.getIntent().getIntExtra("id", 0));
        // Entering the event finishes EventActivity. deliver hands its result to main, after which
        // the current event is 136 and the content frame shows ProgramFragment.
        event.findViewById(R.id.button_enter).performClick();
        host.until(event::isFinishing);
        deliver(host, main, event);
        assertEquals(136, UnfoUser.getInstance(main).getCurrentEvent());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof ProgramFragment);
    }
}
