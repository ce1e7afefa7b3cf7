/*
 * Signs a user in through Steps.loginToMain before each test, then works the members and speakers
 * screens of MainActivity through their drawer rows. Lists are read with Steps.names, which
 * returns the rows in shown order as the comma-separated strings the assertions compare against.
 * Each assertion therefore checks both content and order. One test follows a member row into
 * MemberActivity and checks the intents its phone, avatar and chat views start. Another narrows
 * the list with the toolbar search and reorders it through the sort dialog. The last checks when
 * the chat button is hidden.
 */
package pro.zensatro.cardif;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.TimeUnit;

import pro.zensatro.cardif.activities.ChatRoomActivity;
import pro.zensatro.cardif.activities.MainActivity;
import pro.zensatro.cardif.activities.MemberActivity;
import pro.zensatro.cardif.activities.PhotoActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J25 members and J26 search and sort, from the drawer rows of a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class MembersTest {

    private AppHost host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Each test begins signed in; the chat test later signs out through the drawer's exit row.
        main = Steps.loginToMain(host, "ivan@example.org", "ivan123");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void membersRowListsTheParticipantsAndARowOpensTheMember() {
        Steps.drawerRow(main, "Участники");
        host.settle();
        ListView list = (ListView) main.findViewById(R.id.list_view_members);
        // Four participants in this order; row 2 below is the third of them.
        assertEquals("Иван Смирнов, Нина Фёдорова, Ольга Кузнецова, Пётр Васильев", Steps.names(list));

        // Row 2 is clicked with a null view; the MemberActivity it opens must show that member's
        // name, phone and email.
        list.performItemClick(null, 2, list.getAdapter().getItemId(2));
        Activity member = host.follow();
        assertTrue(member instanceof MemberActivity);
        assertTrue(AppHost.shows(member, "Ольга Кузнецова") && AppHost.shows(member, "+7 900 400-00-02") && AppHost.shows(member, "olga@example.org"));
        member.findViewById(R.id.ll_phone).performClick();
        // Each tap starts one activity, read in turn with getNextStartedActivity: first the dialer
        // with a tel: URI, then PhotoActivity with the avatar URL built on the base URL, then
        // ChatRoomActivity with chatmateId 2.
        assertEquals("tel:+7 900 400-00-02", shadowOf(AppHost.app()).getNextStartedActivity().getDataString());
        member.findViewById(R.id.image_avatar).performClick();
        Intent photo = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals(zensaTroApp.getBaseUrl() + "images/avatar2.png", photo.getStringExtra("photo"));
        member.findViewById(R.id.button_chat).performClick();
        Intent chat = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(ChatRoomActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(2, chat.getIntExtra("chatmateId", 0));
    }

    @Test
    public void searchNarrowsByNamePositionOrCompanyAndSortReorders() {
        Steps.drawerRow(main, "Участники");
        host.settle();
        ListView list = (ListView) main.findViewById(R.id.list_view_members);
        // Two members match this query and one matches the next; the empty query restores all four
        // before sorting.
        Steps.search(main, R.id.action_search, "город");
        assertEquals("Нина Фёдорова, Пётр Васильев", Steps.names(list));
        Steps.search(main, R.id.action_search, "дизайн");
        assertEquals("Ольга Кузнецова", Steps.names(list));
        Steps.search(main, R.id.action_search, "");
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_sort, 0);
        AlertDialog sortBy = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 of the sort dialog puts the four members in the order asserted next.
        shadowOf(sortBy).clickOnItem(2);
        assertEquals("Пётр Васильев, Нина Фёдорова, Иван Смирнов, Ольга Кузнецова", Steps.names(list));

        // The speakers' links to the event come with the main screen's programme refresh.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MINUTES);
        // Lets the results of the ten idle minutes settle before the speakers row is opened.
        host.settle();
        Steps.drawerRow(main, "Спикеры");
        host.settle();
        ListView speakers = (ListView) main.findViewById(R.id.list_view_speakers);
        // Seven speakers are expected, and the search below leaves one of them.
        host.until(() -> speakers.getAdapter().getCount() == 7);
        Steps.search(main, R.id.action_search, "архитект");
        assertEquals(1, speakers.getAdapter().getCount());
    }

    @Test
    public void chatButtonIsHiddenOnOwnProfileAndForGuests() {
        Steps.drawerRow(main, "Участники");
        host.settle();
        ListView list = (ListView) main.findViewById(R.id.list_view_members);
        // Row 0 is the signed-in user's own profile, where the chat button must be GONE.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        Activity own = host.follow();
        assertTrue(AppHost.shows(own, "Иван Смирнов"));
        assertEquals(View.GONE, own.findViewById(R.id.button_chat).getVisibility());

        Steps.drawerRow(main, "Выход");
        host.settle();
        // After the exit row, MemberActivity is launched directly with id 2 as a guest, and its
        // chat button must again be GONE.
        Activity asGuest = host.launch(MemberActivity.class, new Intent(AppHost.app(), MemberActivity.class).putExtra("id", 2));
        assertEquals(View.GONE, asGuest.findViewById(R.id.button_chat).getVisibility());
    }
}
