/*
 * Keeps the local chat data for the user's current event in step with the server by polling on a
 * Handler every five seconds. Each cycle runs a fixed chain: event users are fetched, then the
 * chat list, which is stored through Chat.setChats. Then, for every chat, messages are fetched
 * starting from the last one stored locally, and new and deleted messages are saved. The static
 * isBusy flag is set when a cycle starts and cleared on each path that ends it, so a tick that
 * finds a cycle still running skips instead of overlapping it. Once every chat has reported back,
 * a ChatsUpdatedEvent is posted on EventBus.
 */
package pro.zensatro.cardif.managers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.database.DatabaseManager;
import pro.zensatro.cardif.events.ChatsUpdatedEvent;
import pro.zensatro.cardif.models.Chat;
import pro.zensatro.cardif.models.ChatMessage;
import pro.zensatro.cardif.models.Event;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.OperationCallback;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

public class ChatManager {

    /**
     * Polling period in milliseconds: 1000 * 5 = 5000, one tick every five seconds.
     */
    private static final int UPDATING_DELAY = 1000 * 5;
    /**
     * volatile, so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile ChatManager instance;
    private static boolean updatingStarted;
    /**
     * True from loadMembers until the cycle ends on any path. The polling runnable reads it to
     * decide whether to start a new cycle.
     */
    private static boolean isBusy;
    /**
     * Replaced by each cycle's background load, then read on the main thread by the per-chat
     * counting below.
     */
    List<Chat> chats;
    private Context context;
    /**
     * Created without a Looper argument, so it binds to the thread that first calls getInstance.
     * That thread must have a Looper, and the polling runnable runs on it.
     */
    private Handler handler;
    /**
     * Number of chats whose message request has finished in the current cycle, whether it
     * succeeded or failed.
     */
    private int loadedChatsCount;

    private ChatManager(Context context) {
        this.context = context;
        handler = new Handler();
    }

    /**
     * Only the context from the first call is kept, and contexts passed to later calls are
     * ignored.
     */
    public static ChatManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ChatManager.class) {
                if (instance == null) {
                    instance = new ChatManager(context);
                }
            }
        }
        return instance;
    }

    public boolean isUpdatingStarted() {
        return updatingStarted;
    }

    public void startUpdating() {
        // Clearing first ensures that only one polling loop exists, even when startUpdating is
        // called repeatedly.
        stopUpdating();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isBusy) {
                    loadMembers();
                }
                // The runnable reposts itself whether or not a cycle ran, so a busy tick is
                // skipped rather than queued. The loop continues until stopUpdating.
                handler.postDelayed(this, UPDATING_DELAY);
            }
        });
        updatingStarted = true;
    }

    public void stopUpdating() {
        // A null token removes every pending callback and message on this handler, including the
        // self-reposting runnable.
        handler.removeCallbacksAndMessages(null);
        updatingStarted = false;
    }

    private void loadMessages() {
        // Offline ends the cycle with isBusy cleared, so the next tick can try again.
        if (!Utils.isOnlineApp(context, false)) {
            isBusy = false;
            return;
        }

        final int eventId = UnfoUser.getInstance(context).getCurrentEvent();
        final int userId = UnfoUser.getInstance(context).getId();
        final Event currentEvent = Event.getEvent(eventId);
        if (currentEvent == null) {
            isBusy = false;
            return;
        }
        // The chat list is read in the background. onPostExecute then starts the per-chat work on
        // the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                chats = currentEvent.getChats(userId);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Reset for each cycle, because it is compared against chats.size() to detect when
                // the last chat has finished.
                loadedChatsCount = 0;

                // nothing to load, so the next update cycle may start
                if (chats.size() == 0) {
                    isBusy = false;
                }

                for (int i = 0; i < chats.size(); i++) {
                    final Chat chat = chats.get(i);
                    // A one-element array lets the anonymous tasks write the id. It stays 0 when
                    // no message is stored or the query fails, and 0 is then sent to the server.
                    final int[] lastChatMessageId = {0};

                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                //get last saved chat message
                                Dao<ChatMessage, Integer> chatMessagesDao = DatabaseManager.getInstance().getHelper().getChatMessageDao();
                                QueryBuilder<ChatMessage, Integer> lastChatMessageQueryBuilder = chatMessagesDao.queryBuilder();

                                // Matches messages of the current event exchanged in either
                                // direction. For a chat with sender 5 and receiver 9, both 5→9 and
                                // 9→5 rows qualify.
                                Where<ChatMessage, Integer> where = lastChatMessageQueryBuilder.where();
                                where.and(
                                        where.eq("eventId", UnfoUser.getInstance(context).getCurrentEvent()),
                                        where.or(
                                                where.and(
                                                        where.eq("senderId", chat.getReceiverId()),
                                                        where.eq("receiverId", chat.getSenderId())
                                                ),
                                                where.and(
                                                        where.eq("senderId", chat.getSenderId()),
                                                        where.eq("receiverId", chat.getReceiverId())
                                                )
                                        )
                                );
                                // Highest id first; queryForFirst reads one row (it adds the
                                // LIMIT itself), the latest stored message.
                                lastChatMessageQueryBuilder.orderBy("id", false);

                                // This returns null when the conversation has no stored message,
                                // and the id then stays 0.
                                ChatMessage lastChatMessage = chatMessagesDao.queryForFirst(lastChatMessageQueryBuilder.prepare());
                                if (lastChatMessage != null) {
                                    lastChatMessageId[0] = lastChatMessage.getId();
                                }
                            } catch (SQLException e) {
                                // On a database error the id stays 0 and the server request below
                                // still goes ahead.
                                e.printStackTrace();
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);

                            // Runs on the main thread after the query, passing the last stored
                            // message id and this chat's chatmate id.
                            UnfoHTTPClient.getInstance().getChat(context, lastChatMessageId[0], chat.getChatmateId(), new OperationCallback<JSONObject>() {
                                @Override
                                protected void onCompleted(final JSONObject result) {
                                    new AsyncTask<Void, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Void... voids) {
                                            try {
                                                // Both the "messages" and "deleted" arrays must be
                                                // present. If either is missing, the JSONException
                                                // is caught, nothing is stored for this chat, and
                                                // the chat is still counted in onPostExecute.
                                                JSONArray data = result.getJSONArray("messages");
                                                JSONArray deleted = result.getJSONArray("deleted");
                                                ChatMessage.setChatMessages(
                                                        ChatMessage.chatMessagesFromJsonArray(data, context),
                                                        ChatMessage.deletedChatMessagesFromJsonArray(deleted, context)
                                                );
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void aVoid) {
                                            super.onPostExecute(aVoid);
                                            // For example, with three chats the counter reaches 1,
                                            // 2 and then 3. Only the third completion equals
                                            // chats.size(), which posts the event and clears
                                            // isBusy.
                                            loadedChatsCount++;
                                            if (loadedChatsCount == chats.size()) {
                                                EventBus.getDefault().post(new ChatsUpdatedEvent());
                                                isBusy = false;
                                            }
                                        }
                                    }.execute();
                                }

                                @Override
                                protected void onError(Exception error) {
                                    // A failed request counts as finished too, so one failing chat
                                    // cannot leave the cycle busy for good.
                                    loadedChatsCount++;
                                    if (loadedChatsCount == chats.size()) {
                                        EventBus.getDefault().post(new ChatsUpdatedEvent());
                                        isBusy = false;
                                    }
                                }

                                @Override
                                protected void onJsonError(APIError error) {
                                    loadedChatsCount++;
                                    if (loadedChatsCount == chats.size()) {
                                        EventBus.getDefault().post(new ChatsUpdatedEvent());
                                        isBusy = false;
                                    }
                                }
                            });
                        }
                    }.execute();
                }
            }
        }.execute();
    }

    private void loadMembers() {
        if (!Utils.isOnlineApp(context, false)) {
            isBusy = false;
            return;
        }

        // If the current event is not found, the cycle ends here with isBusy cleared.
        final Event currentEvent = Event.getEvent(UnfoUser.getInstance(context).getCurrentEvent());
        if (currentEvent == null) {
            isBusy = false;
            return;
        }

        // The flag is set only here. Each path that ends the chain below clears it again.
        isBusy = true;
        UnfoHTTPClient.getInstance().getEventUsers(context, new VoidOperationCallback() {
            @Override
            protected void onCompleted() {
                // The background step does nothing. Its onPostExecute runs loadChats on the main
                // thread.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        loadChats();
                    }
                }.execute();
            }

            @Override
            protected void onError(Exception error) {
                // A failed user fetch ends the cycle, and the next tick retries from the start.
                isBusy = false;
            }

            @Override
            protected void onJsonError(APIError error) {
                isBusy = false;
            }
        }, false);
    }

    private void loadChats() {
        if (!Utils.isOnlineApp(context, false)) {
            isBusy = false;
            return;
        }

        // Checked again because the current event can change while the user list is being fetched.
        final Event currentEvent = Event.getEvent(UnfoUser.getInstance(context).getCurrentEvent());
        if (currentEvent == null) {
            isBusy = false;
            return;
        }
        UnfoHTTPClient.getInstance().getChats(context, new OperationCallback<JSONArray>() {
            @Override
            protected void onCompleted(final JSONArray result) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        // The chats are parsed and stored in the background before loadMessages
                        // runs, because loadMessages reads them back through
                        // currentEvent.getChats.
                        Chat.setChats(Chat.chatsFromJsonArray(result, context), context);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        loadMessages();
                    }
                }.execute();
            }

            @Override
            protected void onError(Exception error) {
                isBusy = false;
            }

            @Override
            protected void onJsonError(APIError error) {
                isBusy = false;
            }
        });
    }
}
