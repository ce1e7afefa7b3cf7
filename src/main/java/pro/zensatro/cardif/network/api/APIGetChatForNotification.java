/*
 * Pulls new chat messages between the signed-in user and one chatmate into the local database.
 * First it asks the local ChatMessage table for the highest message id already stored for this
 * pair in the current event. It sends that id to chatGet, then writes the returned messages and
 * deletions through ChatMessage.setChatMessages. A SyncHttpClient with a handler in synchronous
 * mode means the handler runs on the calling thread, and the whole request blocks that thread.
 * Nothing is reported to the caller: failed requests and unreadable replies are only dropped.
 */
package pro.zensatro.cardif.network.api;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.zensatro.cardif.activities.BaseActivity;
import pro.zensatro.cardif.database.DatabaseManager;
import pro.zensatro.cardif.models.ChatMessage;
import pro.zensatro.cardif.models.UnfoUser;

public class APIGetChatForNotification extends APIBaseMethod {

    /**
     * A negative chatmateId is still used in the local query below, but it is left out of the
     * request sent to the server.
     */
    public static void run(final SyncHttpClient client,
                           final Context context,
                           int chatmateId) {

        // определим id последнего сообщения, которое мы имеем
        int userId = UnfoUser.getInstance(context).getId();
        // Stays 0 when no stored message matches or the query throws. In that case the request
        // reports that no messages are held.
        int lastChatMessageId = 0;
        try {
            Dao<ChatMessage, Integer> chatMessagesDao = DatabaseManager.getInstance().getHelper().getChatMessageDao();
            QueryBuilder<ChatMessage, Integer> lastChatMessageQueryBuilder = chatMessagesDao.queryBuilder();
            // Matches messages in the current event sent in either direction between the two
            // users. For user 5 and chatmate 9, that is sender 5 to receiver 9, or sender 9 to
            // receiver 5.
            Where<ChatMessage, Integer> where = lastChatMessageQueryBuilder.where();
            where.and(where.eq("eventId", UnfoUser.getInstance(context).getCurrentEvent()),
                    where.or(where.and(where.eq("senderId", userId), where.eq("receiverId", chatmateId)),
                            where.and(where.eq("senderId", chatmateId), where.eq("receiverId", userId))));
            // Descending id, and queryForFirst (which adds the LIMIT itself) yields the single
            // message with the highest id.
            lastChatMessageQueryBuilder.orderBy("id", false);
            ChatMessage lastChatMessage = chatMessagesDao.queryForFirst(lastChatMessageQueryBuilder.prepare());
            if (lastChatMessage != null)
                lastChatMessageId = lastChatMessage.getId();
        } catch (SQLException e) {
            // A database error is only printed, and the request still goes ahead with id 0.
            e.printStackTrace();
        }

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("sessionId", UnfoUser.getInstance(context).getSessionId());
        paramsMap.put("eventId", Integer.toString(UnfoUser.getInstance(context).getCurrentEvent()));
        paramsMap.put("latestMessageIdIHave", Integer.toString(lastChatMessageId));
        // Zero is sent as a chatmate id. Only negative values omit the key.
        if (chatmateId >= 0)
            paramsMap.put("chatmateId", Integer.toString(chatmateId));
        RequestParams params = new RequestParams(paramsMap);

        client.post(getAbsoluteUrl("chatGet"), params, new JsonHttpResponseHandler() {

            // Makes the library call the handler directly on the requesting thread instead of
            // posting to a Looper, which a worker thread may not have.
            @Override
            public boolean getUseSynchronousMode() {
                return true;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    if (readStatus(response).equals(OK)) {
                        // Both arrays are read before anything is written. If either key is
                        // missing, JSONException skips setChatMessages, so the database is not
                        // touched.
                        JSONArray data = response.getJSONObject("data").getJSONArray("messages");
                        JSONArray deleted = response.getJSONObject("data").getJSONArray("deleted");
                        ChatMessage.setChatMessages(
                                ChatMessage.chatMessagesFromJsonArray(data, context),
                                ChatMessage.deletedChatMessagesFromJsonArray(deleted, context)
                        );
                    }
                } catch (JSONException e) {
                }

                // Reached after a parse error as well, because the catch above falls through.
                if (context instanceof BaseActivity)
                    ((BaseActivity) context).dismissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }
}
