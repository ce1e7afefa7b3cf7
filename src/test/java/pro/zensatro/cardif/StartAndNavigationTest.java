/*
 * Checks the start path from the splash screen, the main screen's drawer, rows that a guest may
 * only open after logging in, and logging out. The static helpers log in, register, hand activity
 * results back and resume paused activities; SpeechTest also calls register. Each test drives the
 * app through AppHost: launch starts an activity, next and follow take the one the app started,
 * and settle runs posted work. User state is read from the UnfoUser singleton.
 */
package pro.zensatro.cardif;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pro.zensatro.cardif.activities.EventActivity;
import pro.zensatro.cardif.activities.LoginActivity;
import pro.zensatro.cardif.activities.LoginDialogActivity;
import pro.zensatro.cardif.activities.MainActivity;
import pro.zensatro.cardif.activities.MyProfileActivity;
import pro.zensatro.cardif.activities.SplashActivity;
import pro.zensatro.cardif.fragments.main.AdvertsFragment;
import pro.zensatro.cardif.fragments.main.ChatsFragment;
import pro.zensatro.cardif.fragments.main.ExhibitMapFragment;
import pro.zensatro.cardif.fragments.main.MapsFragment;
import pro.zensatro.cardif.fragments.main.MembersFragment;
import pro.zensatro.cardif.fragments.main.MyProgramFragment;
import pro.zensatro.cardif.fragments.main.OrganizersFragment;
import pro.zensatro.cardif.fragments.main.PartnersFragment;
import pro.zensatro.cardif.fragments.main.ProgramFragment;
import pro.zensatro.cardif.fragments.main.ReferencesFragment;
import pro.zensatro.cardif.fragments.main.SpeakersFragment;
import pro.zensatro.cardif.fragments.main.SurveyFragment;
import pro.zensatro.cardif.managers.ChatManager;
import pro.zensatro.cardif.models.Event;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J01 start, J15 event page, J02 main screen and drawer, J11 log out. */
@RunWith(RobolectricTestRunner.class)
public class StartAndNavigationTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private UnfoUser user() {
        return UnfoUser.getInstance(AppHost.app());
    }

    /** Logs in through the login screen, as the login dialog opens it. */
    static void logIn(AppHost host, String email, String pass) {
        // Launches the login screen directly, without going through the dialog.
        Activity login = host.launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.edit_text_email)).setText(email);
        ((EditText) login.findViewById(R.id.edit_text_pass)).setText(pass);
        login.findViewById(R.id.button_login).performClick();
        // The screen finishes only after a successful login, so waiting for that waits for the
        // server's answer.
        host.until(login::isFinishing);
    }

    /** Registers Вера Орлова on the registration screen that the app has just started. */
    static Activity register(AppHost host) {
        // Takes the activity the app started last, which the caller must have made the
        // registration screen.
        Activity register = host.follow();
        ((EditText) register.findViewById(R.id.edit_text_name)).setText("Вера Орлова");
        ((EditText) register.findViewById(R.id.edit_text_email)).setText("vera@example.org");
        ((EditText) register.findViewById(R.id.edit_text_pass)).setText("vera-pass");
        register.findViewById(R.id.button_register).performClick();
        host.until(register::isFinishing);
        return register;
    }

    /** Hands the result of a finished activity back to the activity that started it, which comes to the front again. */
    static void deliver(AppHost host, Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        // The finished activity's own intent identifies the request, and its result code and data
        // are passed on as set.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        front(host, caller);
    }

    /** Brings an activity that the host had paused back to the front. */
    static void front(AppHost host, Activity activity) {
        // Only the controller holding this activity is resumed; the others stay paused.
        for (ActivityController<? extends Activity> c : host.started) if (c.get() == activity) c.resume();
        host.settle();
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    private static ViewGroup menu(MainActivity main, int id) {
        return (ViewGroup) main.findViewById(id);
    }

    @Test
    public void guestEntersTheEventFromItsPageAndSeesTheProgramme() {
        host.launch(SplashActivity.class);
        Activity event = host.next();
        // With no user, the splash screen loads event 135 and opens its page.
        assertTrue(Event.getEvent(135) != null);
        assertEquals(EventActivity.class, event.getClass());
        event.findViewById(R.id.button_enter).performClick();
        MainActivity main = (MainActivity) host.next();
        // Entering finishes the event page and makes 135 the current event.
        assertTrue(event.isFinishing());
        assertEquals(135, user().getCurrentEvent());
        assertTrue(shown(main) instanceof ProgramFragment);
    }

    @Test
    public void loggedInUserWithCurrentEventStartsOnTheMainScreen() {
        logIn(host, "ivan@example.org", "ivan123");
        assertEquals(135, user().getCurrentEvent());
        host.launch(SplashActivity.class);
        // With a current event already stored, the splash screen goes straight to the main screen.
        assertEquals(MainActivity.class, host.next().getClass());
    }

    @Test
    public void everyDrawerRowOpensItsScreen() {
        logIn(host, "ivan@example.org", "ivan123");
        MainActivity main = host.enterEvent();
        List<Class<?>> opened = new ArrayList<>();
        // Clicks every row of both drawer menus in order and records the fragment each one puts in
        // the content frame.
        for (int id : new int[]{R.id.ll_event_menu, R.id.ll_profile_menu}) {
            for (int i = 0; i < menu(main, id).getChildCount(); i++) {
                // The last profile row logs out, so it is skipped to keep the user logged in for
                // the remaining rows.
                if (id == R.id.ll_profile_menu && i == menu(main, id).getChildCount() - 1) break; // log out
                menu(main, id).getChildAt(i).performClick();
                host.settle();
                opened.add(shown(main).getClass());
            }
        }
        // Eight event rows and four profile rows each swap a fragment in place.
        assertEquals(Arrays.asList(ProgramFragment.class, AdvertsFragment.class, SurveyFragment.class, PartnersFragment.class,
                OrganizersFragment.class, MapsFragment.class, ExhibitMapFragment.class, ReferencesFragment.class,
                MyProgramFragment.class, SpeakersFragment.class, MembersFragment.class, ChatsFragment.class), opened);
        // No row started an activity.
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        main.findViewById(R.id.ll_header).performClick();
        // The drawer header opens the user's profile.
        assertEquals(MyProfileActivity.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guestRowThatNeedsALoginOpensAfterRegisteringAndJoinsTheEvent() {
        MainActivity main = host.enterEvent();
        assertEquals(2, menu(main, R.id.ll_profile_menu).getChildCount()); // no members, chats, log out
        menu(main, R.id.ll_event_menu).getChildAt(1).performClick(); // adverts
        // The guest gets a login dialog, and the main screen keeps showing the programme
        // meanwhile.
        LoginDialogActivity dialog = (LoginDialogActivity) host.follow();
        assertTrue(shown(main) instanceof ProgramFragment);
        dialog.findViewById(R.id.button_register).performClick();
        // Passes the registration result to the dialog, then the dialog's result to the main
        // screen. This opens adverts and brings the profile menu to five rows.
        deliver(host, dialog, register(host));
        deliver(host, main, dialog);
        host.settle();
        assertTrue(shown(main) instanceof AdvertsFragment);
        assertEquals(5, menu(main, R.id.ll_profile_menu).getChildCount());
        final boolean[] loaded = {false};
        // Reloads the events from the server to check that the new user has joined event 135.
        UnfoHTTPClient.getInstance().getEvents(main, new VoidOperationCallback() {
            @Override protected void onCompleted() { loaded[0] = true; }
            @Override protected void onError(Exception ex) { }
            @Override protected void onJsonError(APIError error) { }
        });
        host.until(() -> loaded[0]);
        assertTrue(Event.getEvent(135).isMyEvent());
    }

    @Test
    public void logOutForgetsTheUserAndGatedRowsAskForALoginAgain() {
        logIn(host, "petr@example.org", "petr123");
        MainActivity main = host.enterEvent();
        ViewGroup profile = menu(main, R.id.ll_profile_menu);
        // Chat updating runs while a user is logged in.
        assertTrue(ChatManager.getInstance(main).isUpdatingStarted());
        profile.getChildAt(profile.getChildCount() - 1).performClick();
        host.settle();
        // Logging out clears the user id and session id, stops chat updating and trims the profile
        // menu back to two rows.
        assertTrue(user().getId() <= 0);
        assertFalse(ChatManager.getInstance(main).isUpdatingStarted());
        assertEquals("", user().getSessionId());
        assertEquals(2, menu(main, R.id.ll_profile_menu).getChildCount());
        // After logging out, both the surveys row and the header ask for a login again.
        menu(main, R.id.ll_event_menu).getChildAt(2).performClick(); // surveys
        assertEquals(LoginDialogActivity.class, host.follow().getClass());
        main.findViewById(R.id.ll_header).performClick();
        assertEquals(LoginDialogActivity.class, host.follow().getClass());
    }
}
