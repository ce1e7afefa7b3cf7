/*
 * Builds a form from the UnfoUser session and current event plus the chatmate and text, then posts
 * it to chatPost. An OK reply is turned into the new message's id for the OperationCallback. Other
 * replies become an APIError or an exception.
 */
package pro.zensatro.cardif.network.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import pro.zensatro.cardif.activities.BaseActivity;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.callback.OperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

public class APIChatPost extends APIBaseMethod {
    /**
     * Posts a message to the chatmate (0 = the general chat) of the current event and hands back
     * the id the server gave the message. The caller opens the progress dialog; it is closed here
     * on every outcome.
     */
    public static void run(AsyncHttpClient asyncHttpClient, final BaseActivity owner, int chatmateId, String message, final OperationCallback<Integer> callback) {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("sessionId", UnfoUser.getInstance(owner).getSessionId());
        // The event is read at call time, so a message sent after switching events goes to the new
        // event.
        paramsMap.put("eventId", Integer.toString(UnfoUser.getInstance(owner).getCurrentEvent()));
        paramsMap.put("chatmateId", Integer.toString(chatmateId));
        // The text is posted as given, with no empty check here.
        paramsMap.put("message", message);
        RequestParams params = new RequestParams(paramsMap);

        asyncHttpClient.post(getAbsoluteUrl("chatPost"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (readStatus(response).equals(OK))
                        callback.notifyCompleted(response.getJSONObject("data").getInt("messageId"));
                    else
                        callback.notifyJsonError(APIError.errorFromJson(response));
                } catch (JSONException e) {
                    // That JSONException reaches the caller as a plain error, not an APIError.
                    callback.notifyError(e);
                }
                owner.dismissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // On failure the dialog closes before the error is reported; the string variant
                // below does the same.
                owner.dismissProgressDialog();
                callback.notifyError((Exception) throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                owner.dismissProgressDialog();
                callback.notifyError((Exception) throwable);
            }
        });
    }
}
