/*
 * Shows the conversation with one chatmate, whose id arrives in the "chatmateId" intent extra, and
 * posts new messages to the server. Messages live in a list adapter built for that chatmate and
 * the current user. updateMessages refreshes the adapter once on create and again on each
 * ChatsUpdatedEvent, which is received only between onStart and onStop. After a successful send,
 * postMessage saves a temporary local message, appends it to the adapter and posts a
 * ChatUpdatedEvent with a chat summary. The messagesCount position separates seen rows from new
 * ones, and a banner plus a notification sound flag incoming messages past it.
 */
package pro.zensatro.cardif.activities;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;

import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.adapters.ChatMessagesListViewAdapter;
import pro.zensatro.cardif.database.DatabaseManager;
import pro.zensatro.cardif.events.ChatUpdatedEvent;
import pro.zensatro.cardif.events.ChatsUpdatedEvent;
import pro.zensatro.cardif.models.Chat;
import pro.zensatro.cardif.models.ChatMessage;
import pro.zensatro.cardif.models.Member;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.OperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ChatRoomActivity extends BaseActivity {

    /**
     * Static, so it is shared by every instance. It is true from onStart to onStop and is read
     * through isActive().
     */
    private static boolean isActive = false;
    private static final int MAX_MESSAGE_LENGTH = 1000;
    private CharSequence title;
    private int chatmateId;
    private ActionBarDrawerToggle drawerToggle;

    private StickyListHeadersListView listViewMessages;
    private View newMessageView;
    private EditText editMessageText;
    private ImageButton buttonAddMessage;
    /**
     * List position where unseen messages begin: the adapter's count at the last refresh made
     * while the banner was hidden.
     */
    private int messagesCount;
    /**
     * Set after a successful send so that the next ChatsUpdatedEvent scrolls to the bottom; that
     * handler clears it.
     */
    private boolean hasSendedMessage;
    /**
     * True while a send is in flight. updateMessages ignores calls during that time rather than
     * queuing them.
     */
    private boolean isBusy;
    public boolean isBusy() {
        return isBusy;
    }

    ChatMessagesListViewAdapter adapter;

    List<ChatMessage> messages;

    public static boolean isActive() {
        return isActive;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 0 means no chatmate; setActionBarTitle then keeps the general chats title.
        chatmateId = getIntent().getIntExtra("chatmateId", 0);

        setActionBarTitle();
        initUI();

        updateMessages(true, true, true);
    }

    private void setActionBarTitle() {
        String title = getString(R.string.chats_general_title);

        if (chatmateId != 0) {
            Member member = null;

            // Any database error leaves member null, which shows the unknown-member title.
            try {
                Dao<Member, Integer> memberDao = DatabaseManager.getInstance().getHelper().getMemberDao();

                member = memberDao.queryForId(chatmateId);

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (member == null)
                title = getString(R.string.chats_unknown_member);
            else
                title = member.getName();
        }

        setTitle(title);
    }

    private void initUI() {
        listViewMessages = (StickyListHeadersListView) findViewById(R.id.list_chat_messages);
        listViewMessages.setAreHeadersSticky(false);
        listViewMessages.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Hides the banner once the last visible row reaches the first unseen message. For
                // example, messagesCount 12 with last visible position 12 hides it.
                int lastVisiblePosition = listViewMessages.getLastVisiblePosition();

                if ((lastVisiblePosition >= messagesCount) && (newMessageView.getVisibility() == View.VISIBLE)) {
                    newMessageView.setVisibility(View.GONE);
                }

                // Transcript mode auto-scrolls on new data only while the list sits at its bottom.
                // When the user has scrolled up it is disabled, so incoming rows don't move the
                // view.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                    listViewMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                } else {
                    listViewMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                }
            }
        });

        newMessageView = findViewById(R.id.chat_new_message);
        newMessageView.setVisibility(View.GONE);
        newMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newMessageView.setVisibility(View.GONE);
                // Brings the first unseen message to the top of the list.
                listViewMessages.smoothScrollToPositionFromTop(messagesCount, 0);
            }
        });

        editMessageText = (EditText) findViewById(R.id.chat_edit_message);
        editMessageText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_MESSAGE_LENGTH) {
            // This replaces the stock LengthFilter check. For example, with 990 characters kept
            // and a 20-character paste anywhere, the total is 1010, which exceeds 1000, so only
            // the first 10 pasted characters are kept and a toast is shown.
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                // keep is the room left once the replaced range dest[dstart,dend) is removed. For
                // example, 1000 characters with 5 selected gives a keep of 5.
                int keep = MAX_MESSAGE_LENGTH - (dest.length() - (dend - dstart));
                // Empty sources, such as deletions, always pass through untouched. Math.max below
                // turns a negative keep into an empty insert.
                if (((end - start) > keep) && (source != null) && (source.length() > 0)) {
                    Toast.makeText(ChatRoomActivity.this, getString(R.string.chat_message_max_length_reach), Toast.LENGTH_SHORT).show();
                    source = source.subSequence(start, start + Math.max(keep, 0));
                }
                return source;
            }
        }});

        buttonAddMessage = (ImageButton) findViewById(R.id.chat_add_message);
        buttonAddMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only text is rejected, but accepted text is sent untrimmed.
                if (editMessageText.getText().toString().trim().equals(""))
                    Toast.makeText(ChatRoomActivity.this, R.string.chat_message_cannot_be_empty, Toast.LENGTH_SHORT).show();
                else
                    postMessage(editMessageText.getText().toString());
            }
        });
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_chat_room;
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        getSupportActionBar().setTitle(title);
    }

    private void updateMessages(final boolean firstLoading, final boolean showLoading, final boolean needScroll) {
        if (!isBusy) {
            dismissProgressDialog();
            if (showLoading) showProgressDialog();
            // messagesCount advances only while the banner is hidden. While the banner shows, it
            // keeps marking the first unseen message across several refreshes.
            if (newMessageView.getVisibility() == View.GONE) {
                messagesCount = adapter == null ? 0 : adapter.getActualCount();
            }

            final int userId = UnfoUser.getInstance(this).getId();

            // The first call creates the adapter and jumps to the last row without animation.
            if (adapter == null) {
                adapter = new ChatMessagesListViewAdapter(this, chatmateId, userId);
                listViewMessages.setAdapter(adapter);
                listViewMessages.setSelection(adapter.getCount() - 1);
            } else {

                // Auto-scroll is off during the update; the scroll listener turns it back on when
                // the list is at the bottom.
                listViewMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);

                adapter.update();

                // Checks only rows added past messagesCount. For example, with count 10 before and
                // 13 after, positions 10 to 12 are checked, and the first one from someone other
                // than userId triggers the banner.
                if ((!firstLoading) && (adapter.getCount() != messagesCount)) {
                    boolean newMessageViewVisibility = false;
                    // Read before the banner decision, and used below to skip the banner when the
                    // old end is already on screen.
                    int lastVisiblePosition = listViewMessages.getLastVisiblePosition();
                    ChatMessage chatMessage;

                    // Only messages from the chatmate count as new
                    for (int i = messagesCount; i < adapter.getCount(); i++) {
                        chatMessage = (ChatMessage) adapter.getItem(i);

                        if (chatMessage.getSenderId() != userId) {
                            newMessageViewVisibility = true;
                            break;
                        }
                    }

                    // The sound plays only if the banner isn't already showing, so further
                    // messages arriving while it is up are silent. Ringtone failures are only
                    // logged.
                    if (newMessageViewVisibility && newMessageView.getVisibility() != View.VISIBLE) {
                        try {
                            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
                            ringtone.play();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // If the user already sees past the old end, the banner stays hidden, even
                    // though the sound may already have played.
                    if (lastVisiblePosition > messagesCount) newMessageViewVisibility = false;

                    if (newMessageViewVisibility) newMessageView.setVisibility(View.VISIBLE);
                }

                if (needScroll) {
                    // needScroll is true on create and on the first refresh after the user's own
                    // send.
                    listViewMessages.smoothScrollToPosition(adapter.getCount() - 1);
                }
            }
            dismissProgressDialog();
        }
    }

    private void postMessage(final String message) {
        if (Utils.isOnlineApp(this)) {
            showProgressDialog();
            // Blocks updateMessages until one of the three callbacks resets it.
            isBusy = true;
            UnfoHTTPClient.getInstance().postChatMessage(this, chatmateId, message, new OperationCallback<Integer>() {
                @Override
                protected void onCompleted(Integer result) {

                    int userId = UnfoUser.getInstance(ChatRoomActivity.this).getId();
                    String message = editMessageText.getText().toString();
                    ChatMessage tempMessage = new ChatMessage();
                    tempMessage.setChatmateId(chatmateId);
                    tempMessage.setMessage(message);
                    tempMessage.setRead(true);
                    tempMessage.setReceiverId(chatmateId);
                    tempMessage.setSenderId(userId);
                    tempMessage.setTemp(true);
                    tempMessage.setTime(new Date());
                    // The id returned by the server becomes the local message id; the message is
                    // stored as temporary and already read.
                    tempMessage.setId(result);

                    ChatMessage.addChatMessage(tempMessage);

                    adapter.addMessage(tempMessage);

                    Chat chat = new Chat();
                    chat.setMessage(tempMessage.getMessage());
                    chat.setSenderId(userId);
                    chat.setReceiverId(chatmateId);
                    chat.setChatmateIdFromUserId(userId);

                    EventBus.getDefault().post(new ChatUpdatedEvent(chat));

                    // Clearing the box only on success means a failed send keeps the typed text.
                    editMessageText.setText("");
                    hasSendedMessage = true;
                    dismissProgressDialog();
                    isBusy = false;
                }

                @Override
                protected void onError(Exception error) {
                    showErrorMessage(getString(R.string.utils_network_error));
                    isBusy = false;
                }

                @Override
                protected void onJsonError(APIError error) {
                    showErrorMessage(error);
                    isBusy = false;
                }
            });
        }
    }

    @Subscribe
    public void onChatsUpdateEvent(ChatsUpdatedEvent event) {
        // The flag is used once, so only the refresh right after a send forces a scroll.
        if (hasSendedMessage) {
            hasSendedMessage = false;
            updateMessages(false, false, true);
        }
        else {
            updateMessages(false, false, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        isActive = true;

        // Registering here and unregistering in onStop limits updates to while the screen is
        // started; events posted while stopped don't reach this instance.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        isActive = false;

        EventBus.getDefault().unregister(this);
    }
    public int getChatmateId() {
        return chatmateId;
    }
}
