/*
 * Checks the chat screens as Ivan, who is logged in through Steps.loginToMain before every test.
 * Other members act by posting straight to the stub server through Steps.api and Steps.olgaWrites.
 * Steps.pollUntil then advances the main looper in 5-second steps until the UI reflects those
 * changes. row flattens a chats-list row into "title|last message|badge" so that whole rows
 * compare as single strings. When the server is taken down, a connection-error dialog is expected,
 * and the new-chat flow is checked through the member picker's search and selection.
 */
package pro.zensatro.cardif;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pro.zensatro.cardif.activities.ChatRoomActivity;
import pro.zensatro.cardif.activities.MainActivity;
import pro.zensatro.cardif.activities.MemberActivity;
import pro.zensatro.cardif.activities.SelectChatMemberActivity;
import pro.zensatro.cardif.database.DatabaseManager;
import pro.zensatro.cardif.models.ChatMessage;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J40 chat polling, J27 chats, J28 chat room and J29 new chat, for Ivan (member 1) against the seeded chats of event 135. */
@RunWith(RobolectricTestRunner.class)
public class ChatsTest {

    private AppHost host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Every test, including those that launch ChatRoomActivity directly, runs after this
        // login, so main is always the signed-in main screen.
        main = Steps.loginToMain(host, "ivan@example.org", "ivan123");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void pollingFillsTheChatsWithUnreadCountsAndARowOpensTheRoom() throws Exception {
        Steps.drawerRow(main, "Чаты");
        // settle runs pending work so the chats list exists and is populated before findViewById
        // and polling.
        host.settle();
        ListView list = (ListView) main.findViewById(R.id.list_view_chats);
        // The general chat takes its last message from the messages a previous tick stored.
        Steps.pollUntil(host, () -> list.getAdapter().getCount() == 2 && row(list, 0).contains("места есть"));
        // Row format is title|last message|unread badge: the general chat starts with 2 unread,
        // Olga's chat with 1.
        assertEquals("Общий чат|Я уже в Большом зале, места есть.|2", row(list, 0));
        assertEquals("Ольга Кузнецова|Да, через десять минут.|1", row(list, 1));

        // Own messages are never unread: Ivan's line in the general chat leaves its count at 2.
        String ivan = Steps.api(host, "getAuthentication", "login", "ivan@example.org", "pass", "ivan123").getJSONObject("userInfo").getString("sessionId");
        Steps.api(host, "chatPost", "sessionId", ivan, "eventId", "135", "chatmateId", "0", "message", "Иду!");
        Steps.pollUntil(host, () -> row(list, 0).startsWith("Общий чат|Иду!"));
        assertEquals("Общий чат|Иду!|2", row(list, 0));

        // Tapping Olga's row hides her badge at once, so the row ends in an empty badge before the
        // room is even followed.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        assertEquals("Ольга Кузнецова|Да, через десять минут.|", row(list, 1));
        Activity room = host.follow();
        // Chatmate 2 is Olga, the member id the chat row passed on to the room.
        assertEquals(2, ((ChatRoomActivity) room).getChatmateId());
        assertTrue(AppHost.shows(room, "Ольга, встретимся у стенда A1?") && AppHost.shows(room, "Да, через десять минут."));
    }

    @Test
    public void sentMessageKeepsTheServersIdAndOthersMessagesArriveByPolling() throws Exception {
        // The room is started directly with Olga's id, so the test does not depend on the chats
        // list.
        ChatRoomActivity room = host.launch(ChatRoomActivity.class, new Intent(AppHost.app(), ChatRoomActivity.class).putExtra("chatmateId", 2));
        Steps.pollUntil(host, () -> AppHost.shows(room, "Да, через десять минут."));
        StickyListHeadersListView messages = (StickyListHeadersListView) room.findViewById(R.id.list_chat_messages);
        EditText text = (EditText) room.findViewById(R.id.chat_edit_message);

        // A message of two spaces counts as empty, so the blank check ignores surrounding
        // whitespace.
        text.setText("  ");
        room.findViewById(R.id.chat_add_message).performClick();
        assertEquals("Сообщение не может быть пустым", ShadowToast.getTextOfLatestToast());
        // This builds 1001 copies of one letter; the field keeps 1000 and shows the length-limit
        // toast while the text is typed, with no send needed.
        text.setText(new String(new char[1001]).replace('\0', 'я'));
        assertEquals(1000, text.length());
        assertEquals("Достигнута максимальная длина сообщения", ShadowToast.getTextOfLatestToast());

        text.setText("Иду к стенду");
        room.findViewById(R.id.chat_add_message).performClick();
        host.until(() -> AppHost.shows(room, "Иду к стенду"));
        // Three items means two seeded messages plus the sent one; item id 5 is the id returned by
        // the server, not a locally made one.
        assertEquals(3, messages.getAdapter().getCount());
        assertEquals(5, messages.getAdapter().getItemId(2));

        // Polling asks only for messages after the newest one stored: a message dropped locally does not come back.
        DatabaseManager.getInstance().getHelper().getChatMessageDao().deleteById(3);
        Steps.olgaWrites(host, "Жду у входа");
        Steps.pollUntil(host, () -> AppHost.shows(room, "Жду у входа"));
        // The deleted message is not refetched: the count is back to 3 only because Olga's new
        // message joined the two that remain.
        assertEquals(3, messages.getAdapter().getCount());
        assertNull(DatabaseManager.getInstance().getHelper().getChatMessageDao().queryForId(3));
        // Position 1 holds the sent message, so the deleted id 3 was one of the two earlier
        // messages and the order is kept.
        assertEquals("Иду к стенду", ((ChatMessage) messages.getAdapter().getItem(1)).getMessage());

        // The loop taps the avatar of the first row that has an author-name view; the intent
        // checked below must then open member 2.
        ViewGroup rows = messages.getWrappedList();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View avatar = rows.getChildAt(i).findViewById(R.id.chat_message_avatar);
            if (rows.getChildAt(i).findViewById(R.id.chat_message_author_name) != null) {
                avatar.performClick();
                break;
            }
        }
        // getNextStartedActivity reads the recorded intent without creating MemberActivity.
        Intent member = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(MemberActivity.class.getName(), member.getComponent().getClassName());
        assertEquals(2, member.getIntExtra("id", 0));
    }

    @Test
    public void aMessageThatCannotBePostedIsReported() {
        ChatRoomActivity room = host.launch(ChatRoomActivity.class, new Intent(AppHost.app(), ChatRoomActivity.class).putExtra("chatmateId", 2));
        // The server is taken down only after the room has opened, so just the post fails.
        host.serverDown();
        ((EditText) room.findViewById(R.id.chat_edit_message)).setText("Иду к стенду");
        room.findViewById(R.id.chat_add_message).performClick();
        // The test passes once the latest dialog exists and its window shows the connection-error
        // text; host.until keeps checking until then.
        host.until(() -> ShadowDialog.getLatestDialog() != null && AppHost.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Не удалось связаться с сервером"));
    }

    @Test
    public void newChatListsTheOtherMembersSearchablyAndOpensTheRoom() {
        // A search left on the members screen does not narrow the new-chat list.
        Steps.drawerRow(main, "Участники");
        host.settle();
        // Searching for "город" here must not carry over to the picker below.
        Steps.search(main, R.id.action_search, "город");
        Steps.drawerRow(main, "Чаты");
        host.settle();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_chat, 0);
        Activity select = host.follow();
        assertTrue(select instanceof SelectChatMemberActivity);
        ListView list = (ListView) select.findViewById(R.id.list_view_members);
        // The three names exclude Ivan himself, and the full list proves the earlier search left
        // no filter behind.
        host.until(() -> Steps.names(list).equals("Нина Фёдорова, Ольга Кузнецова, Пётр Васильев"));
        // "смирнов" matches only Ivan, who is not listed, so the result is empty; lower-case
        // "пётр" still finds Пётр.
        Steps.search(select, R.id.action_search_member, "смирнов");
        assertEquals("", Steps.names(list));
        Steps.search(select, R.id.action_search_member, "пётр");
        assertEquals("Пётр Васильев", Steps.names(list));

        // Position 0 is the one filtered row, Пётр, whose member id 3 becomes the chatmateId.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        Intent room = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(ChatRoomActivity.class.getName(), room.getComponent().getClassName());
        assertEquals(3, room.getIntExtra("chatmateId", 0));
        // The picker finishes itself once a member is chosen.
        assertTrue(select.isFinishing());
        assertFalse(AppHost.shows(select, "Иван Смирнов"));
    }

    /** Title, last message and unread badge (empty when hidden) of a chats row. */
    private static String row(ListView list, int position) {
        // The adapter builds a fresh row with no recycled view, so it shows current data whether
        // or not that row is laid out on screen.
        View row = list.getAdapter().getView(position, null, list);
        TextView badge = (TextView) row.findViewById(R.id.chat_unread_count);
        // A hidden badge gives an empty last field, as in Olga's row after it was opened.
        return ((TextView) row.findViewById(R.id.chat_title)).getText() + "|" + ((TextView) row.findViewById(R.id.chat_last_message)).getText()
                + "|" + (badge.getVisibility() == View.VISIBLE ? badge.getText() : "");
    }
}
