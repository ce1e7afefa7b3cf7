/*
 * Stores chat messages in the ORMLite table "chatmessages", keyed by the server message id. The
 * JSON constructor takes the event from the user's current event and marks a message read at once
 * while ChatRoomActivity reports itself active. setChatMessages merges a server batch: it inserts
 * new messages, updates known ones while keeping their local read flag, then deletes the ids the
 * server reported as removed. isTemp and chatmateId are not columns and live only in memory.
 */
package pro.zensatro.cardif.models;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.zensatro.cardif.activities.ChatRoomActivity;
import pro.zensatro.cardif.database.DatabaseManager;
import pro.zensatro.cardif.utils.DateUtils;

@DatabaseTable(tableName = "chatmessages")
public class ChatMessage {

    /**
     * Column names for query builders; Chat.readAll uses FIELD_IS_READ and the shared event,
     * sender and receiver names.
     */
    public static final String FIELD_SENDER_ID = "senderId";
    public static final String FIELD_RECEIVER_ID = "receiverId";
    public static final String FIELD_EVENT_ID = "eventId";
    public static final String FIELD_ID = "id";
    public static final String FIELD_MESSAGE = "message";
    public static final String FIELD_IS_READ = "isRead";

    @DatabaseField(id = true)
    private int id;

    @DatabaseField(dataType = DataType.STRING)
    private String message;

    @DatabaseField(dataType = DataType.DATE)
    private Date time;

    @DatabaseField(dataType = DataType.INTEGER)
    private int eventId;

    @DatabaseField(dataType = DataType.INTEGER)
    private int senderId;

    @DatabaseField(dataType = DataType.INTEGER)
    private int receiverId;

    @DatabaseField(dataType = DataType.BOOLEAN)
    private boolean isRead;

    /**
     * No DatabaseField annotation, so this flag and chatmateId are lost when the message is
     * reloaded from the table.
     */
    private boolean isTemp;

    private int chatmateId;

    public static ArrayList<ChatMessage> chatMessagesFromJsonArray(JSONArray data, Context context) {
        ArrayList<ChatMessage> chatMessages = new ArrayList<>();
        try {
            for (int i = 0; i < data.length(); i ++) {
                chatMessages.add(new ChatMessage(data.getJSONObject(i), context));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return chatMessages;
    }

    /**
     * optInt gives 0 for an element that is not a number, so such entries become id 0 in the list.
     */
    public static ArrayList<Integer> deletedChatMessagesFromJsonArray(JSONArray data, Context context) {
        ArrayList<Integer> deletedMessages = new ArrayList<>();
        for (int i = 0; i < data.length(); i ++) {
            deletedMessages.add(data.optInt(i));
        }
        return deletedMessages;
    }

    /**
     * createOrUpdate inserts or overwrites by id, including isRead, so the stored read flag is
     * replaced by the message's own value.
     */
    public static void addChatMessage(final ChatMessage message) {
        try {
            final Dao<ChatMessage, Integer> chatMessageDao = DatabaseManager.getInstance().getHelper().getChatMessageDao();
            chatMessageDao.createOrUpdate(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upserts run before deletes, so an id present in both lists ends up deleted. Both lists must
     * be non-null because size() is called on each.
     */
    public static void setChatMessages(final ArrayList<ChatMessage> chatMessages, final ArrayList<Integer> deletedMessages) {
        try {
            final Dao<ChatMessage, Integer> chatMessageDao = DatabaseManager.getInstance().getHelper().getChatMessageDao();
            chatMessageDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    if (chatMessages.size() > 0) {
                        for (Iterator iterator = chatMessages.iterator(); iterator.hasNext(); ) {
                            ChatMessage chatMessage = (ChatMessage) iterator.next();
                            ChatMessage storeMessage = chatMessageDao.queryForId(chatMessage.getId());
                            if (storeMessage == null) {
                                chatMessageDao.create(chatMessage);
                            } else {
                                // A known message keeps its stored read state, even when the
                                // constructor marked it read because the chat room was open.
                                chatMessage.setRead(storeMessage.isRead());
                                chatMessageDao.update(chatMessage);
                            }
                        }
                    }
                    if (deletedMessages.size() > 0) {
                        for (Iterator iterator = deletedMessages.iterator(); iterator.hasNext(); ) {
                            Integer deletedMessageId = (Integer) iterator.next();
                            ChatMessage storeMessage = chatMessageDao.queryForId(deletedMessageId);
                            // Ids that are not stored are skipped, so repeated deletes of the same
                            // id do nothing.
                            if (storeMessage != null)
                                chatMessageDao.delete(storeMessage);
                        }
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ChatMessage(){
    }

    /**
     * The eventId is the user's current event, not a JSON value. A missing "receiverId" means
     * receiver 0, the general chat. isRead stays false unless the chat room is active, and the
     * time falls back to now.
     */
    public ChatMessage(JSONObject jsonObject, Context context) {

        final int eventId = UnfoUser.getInstance(context).getCurrentEvent();

        try {
            this.setId(jsonObject.getInt("id"));
        } catch (JSONException e) {
            this.setId(0);
            e.printStackTrace();
        }
        try {
            this.setSenderId(jsonObject.getInt("senderId"));
        } catch (JSONException e) {
            this.setSenderId(0);
            e.printStackTrace();
        }
        try {
            if (jsonObject.has("receiverId")) {
                this.setReceiverId(jsonObject.getInt("receiverId"));
            } else {
                this.setReceiverId(0);
            }
        } catch (JSONException e) {
            this.setReceiverId(0);
            e.printStackTrace();
        }
        try {
            this.setMessage(jsonObject.getString("message"));
        } catch (JSONException e) {
            this.setMessage("");
            e.printStackTrace();
        }
        if (ChatRoomActivity.isActive())
            this.setRead(true);
        this.setEventId(eventId);
        try {
            this.setTime(DateUtils.getDateAndTimeForString(jsonObject.getString("time")));
        } catch (JSONException e) {
            this.setTime(new Date());
            e.printStackTrace();
        }
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getSenderId() {
        return senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public int getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(int receiverId) {
        this.receiverId = receiverId;
    }

    public int getChatmateId() {
        return chatmateId;
    }

    public void setChatmateId(int chatmateId) {
        this.chatmateId = chatmateId;
    }

    public boolean isTemp() {
        return isTemp;
    }

    public void setTemp(boolean temp) {
        isTemp = temp;
    }
}
