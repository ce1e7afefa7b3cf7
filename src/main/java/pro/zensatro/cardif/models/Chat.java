/*
 * Stores one conversation summary per event, receiver and sender in the ORMLite table "chats",
 * keyed by the string "eventId|receiverId|senderId". A receiver of 0 marks the event's general
 * chat. The event, receiver and sender setters regenerate the key, so it always matches those
 * fields. chatsFromJsonArray parses server chats for the current user and event. setChats merges
 * them into the table together with a general chat whose text comes from the newest stored general
 * ChatMessage. readAll marks ChatMessage rows read, and chatmateId is worked out in memory
 * relative to the current user.
 */
package pro.zensatro.cardif.models;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.zensatro.cardif.database.DatabaseManager;

@DatabaseTable(tableName = "chats")
public class Chat implements Comparable<Chat> {

    /**
     * Column names for query builders; readAll also uses them on the ChatMessage table, which has
     * columns with the same names.
     */
    public static final String FIELD_SENDER_ID = "senderId";
    public static final String FIELD_RECEIVER_ID = "receiverId";
    public static final String FIELD_EVENT_ID = "eventId";
    public static final String FIELD_MESSAGE_ID = "messageId";

    public static final String EXTRA_CHATMATE_ID = "chatmateId";

    /**
     * Key built by generateId; the setters below keep it in step with eventId, receiverId and
     * senderId.
     */
    @DatabaseField(id = true, dataType = DataType.STRING)
    private String id;

    /**
     * With uniqueCombo on all three, one row per event, receiver and sender direction is allowed.
     */
    @DatabaseField(dataType = DataType.INTEGER, uniqueCombo = true)
    private int eventId;

    @DatabaseField(dataType = DataType.INTEGER, uniqueCombo = true)
    private int receiverId;

    @DatabaseField(dataType = DataType.INTEGER, uniqueCombo = true)
    private int senderId;

    @DatabaseField(dataType = DataType.STRING)
    private String message;

    @DatabaseField(dataType = DataType.INTEGER)
    private int messageId;

    /**
     * Not a database column, so rows loaded from the table keep 0 here unless
     * setChatmateIdFromUserId is called.
     */
    public int chatmateId;

    /**
     * For event 5, receiver 12 and sender 7 this gives "5|12|7"; generateInverseId gives "5|7|12",
     * the same pair seen from the other side.
     */
    public String generateId() {
        return eventId + "|" + receiverId + "|" + senderId;
    }

    public String generateInverseId() {
        return eventId + "|" + senderId + "|" + receiverId;
    }

    public static String generateId(int eventId, int receiverId, int senderId) {
        return eventId + "|" + receiverId + "|" + senderId;
    }

    public static ArrayList<Chat> chatsFromJsonArray(JSONArray data, Context context) {
        ArrayList<Chat> chats = new ArrayList<>();
        int userId = UnfoUser.getInstance(context).getId();
        int eventId = UnfoUser.getInstance(context).getCurrentEvent();
        try {
            for (int i = 0; i < data.length(); i ++) {
                chats.add(new Chat(data.getJSONObject(i), eventId, userId));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return chats;
    }

    /**
     * The general chat is appended to the caller's list, so the caller sees it afterwards and it
     * goes through the same store loop as the server chats.
     */
    public static void setChats(final ArrayList<Chat> chats, Context context) {
        try {
            Dao<Chat, String> chatDao = DatabaseManager.getInstance().getHelper().getChatDao();

            int eventId = UnfoUser.getInstance(context).getCurrentEvent();

            Chat generalChat = new Chat();
            generalChat.setReceiverId(0);
            generalChat.setSenderId(0);
            generalChat.setEventId(eventId);
            generalChat.setId(generalChat.generateId());

            Dao<ChatMessage, Integer> chatMessagesDao = DatabaseManager.getInstance().getHelper().getChatMessageDao();
            QueryBuilder<ChatMessage, Integer> chatMessagesQueryBuilder = chatMessagesDao.queryBuilder();
            // Picks the general message with the highest id for this event and uses it as the
            // general chat's latest message.
            chatMessagesQueryBuilder.where().eq("eventId", eventId).and().eq("receiverId", 0);
            chatMessagesQueryBuilder.orderBy("id", false);
            ChatMessage lastMessage = chatMessagesDao.queryForFirst(chatMessagesQueryBuilder.prepare());
            if (lastMessage != null)
                generalChat.setMessage(lastMessage.getMessage());

            // A new general chat is created at once. A stored one only gets its message changed in
            // memory and is written by the loop, which finds it by id and calls update.
            Chat storeGeneralChat = chatDao.queryForId(generalChat.generateId());
            if (storeGeneralChat == null)
                chatDao.createOrUpdate(generalChat);
            else
                if (lastMessage != null)
                    storeGeneralChat.setMessage(lastMessage.getMessage());

            // Uses the stored instance when there is one, so the loop updates the existing row.
            generalChat = storeGeneralChat != null ? storeGeneralChat : generalChat;
            chats.add(generalChat);

            if (chats != null && chats.size() > 0) {
                for (Chat chat : chats) {
                    // A row stored under the same direction is overwritten with the server's
                    // message and messageId.
                    Chat storeChat = chatDao.queryForId(chat.generateId());
                    if (storeChat == null) {
                        Chat storeInverseChat = chatDao.queryForId(chat.generateInverseId());
                        // If only the opposite direction is stored, swapping sender and receiver
                        // regenerates the id to match it. For example, incoming "5|7|12" with
                        // stored "5|12|7" becomes receiver 12 and sender 7. Each pair therefore
                        // keeps one row whichever side sent last.
                        if (storeInverseChat != null) {
                            int receiverId = chat.getReceiverId();
                            chat.setReceiverId(chat.getSenderId());
                            chat.setSenderId(receiverId);
                            chatDao.update(chat);

                        } else {
                            chatDao.create(chat);
                        }
                    } else {
                        chatDao.update(chat);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up only the exact direction given; returns null if the row is stored under the inverse
     * id or the query fails.
     */
    public static Chat getChat(int eventId, int receiverId, int senderId) {
        Chat chat = null;
        try {
            Dao<Chat, String> chatDao = DatabaseManager.getInstance().getHelper().getChatDao();
            chat = chatDao.queryForId(generateId(eventId, receiverId, senderId));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return chat;
    }

    public static int update(Chat chat) {
        int updated = 0;
        try {
            Dao<Chat, String> chatDao = DatabaseManager.getInstance().getHelper().getChatDao();
            updated = chatDao.update(chat);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return updated;
    }

    /**
     * Runs one UPDATE on chat messages only, not on chat rows. For chatmateId 0 it marks the
     * event's general messages not sent by the user as read. Otherwise it marks messages from that
     * chatmate to the user as read.
     */
    public static void readAll(Context context, int chatmateId) {
        try {
            int eventId = UnfoUser.getInstance(context).getCurrentEvent();
            int userId = UnfoUser.getInstance(context).getId();
            Dao<ChatMessage, Integer> chatMessagesDao = DatabaseManager.getInstance().getHelper().getChatMessageDao();
            UpdateBuilder<ChatMessage, Integer> chatMessagesUpdateBuilder = chatMessagesDao.updateBuilder();
            Where<ChatMessage, Integer> where = chatMessagesUpdateBuilder.where();
            if (chatmateId == 0) {
                where.eq(Chat.FIELD_EVENT_ID, eventId).and().not().eq(Chat.FIELD_SENDER_ID, userId).and().eq(Chat.FIELD_RECEIVER_ID, 0).and().eq(ChatMessage.FIELD_IS_READ, false);
            } else {
                where.eq(Chat.FIELD_EVENT_ID, eventId).and().eq(Chat.FIELD_RECEIVER_ID, userId).and().eq(Chat.FIELD_SENDER_ID, chatmateId).and().eq(ChatMessage.FIELD_IS_READ, false);
            }
            chatMessagesUpdateBuilder.updateColumnValue(ChatMessage.FIELD_IS_READ, true);
            chatMessagesUpdateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public Chat(){

    }

    /**
     * The receiver comes from the key "receiver" and each missing key defaults to 0 or "".
     * chatmateId is set after sender and receiver because it depends on both, and the event comes
     * from the caller rather than the JSON.
     */
    public Chat(JSONObject jsonObject, int eventId, int userId) {
        try {
            this.setSenderId(jsonObject.getInt("senderId"));
        } catch (JSONException e) {
            this.setSenderId(0);
            e.printStackTrace();
        }
        try {
            this.setReceiverId(jsonObject.getInt("receiver"));
        } catch (JSONException e) {
            this.setReceiverId(0);
            e.printStackTrace();
        }
        try {
            this.setMessage(jsonObject.getString("latestMessage"));
        } catch (JSONException e) {
            this.setMessage("");
            e.printStackTrace();
        }
        try {
            this.setMessageId(jsonObject.getInt("messageId"));
        } catch (JSONException e) {
            this.setMessageId(0);
            e.printStackTrace();
        }
        this.setChatmateIdFromUserId(userId);
        this.setEventId(eventId);
        this.setId(generateId());
    }

    public int getChatmateId() {
        return chatmateId;
    }

    /**
     * For user 12, receiver 12 and sender 7, the chatmate is 7; for receiver 7 it is 7; for
     * receiver 0 it is 0, the general chat.
     */
    public void setChatmateIdFromUserId(int userId) {
        if (this.receiverId == 0)
            this.chatmateId = 0;
        else {
            if (this.receiverId == userId)
                this.chatmateId = this.senderId;
            else
                this.chatmateId = this.receiverId;
        }
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public int getEventId() {
        return eventId;
    }

    /**
     * Changing any key part regenerates the id, so a setter call moves the object to a different
     * row key.
     */
    public void setEventId(int eventId) {
        this.eventId = eventId;
        setId(generateId());
    }

    public int getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(int receiverId) {
        this.receiverId = receiverId;
        setId(generateId());
    }

    public int getSenderId() {
        return senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
        setId(generateId());
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public int compareTo(Chat another) {
        // A chat with receiver 0 always sorts first; the rest sort by messageId descending, so
        // messageId 40 comes before 30.
        return (receiverId == 0 ? -1 : (another.receiverId == 0 ? 1 : Integer.valueOf(another.getMessageId()).compareTo(messageId)));
    }

}
