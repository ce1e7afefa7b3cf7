/*
 * Posts the stored session id and current event id to getChats. On an OK reply it hands data.chats
 * on; other replies become an APIError or an exception. It takes any Context rather than a
 * BaseActivity, reads UnfoUser through it, and leaves the parsing of each chat to the caller.
 */
package pro.zensatro.cardif.network.api;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.zensatro.cardif.activities.BaseActivity;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.callback.OperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

/**
 * Fetches the user's chats of the current event. The raw "chats" array goes to the callback and
 * is not stored here.
 */
public class APIGetChats extends APIBaseMethod {

    public static void run(final AsyncHttpClient client, final Context context, final OperationCallback<JSONArray> callback) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("sessionId", UnfoUser.getInstance(context).getSessionId());
        // The event id is read when the request is built, so the list is for the event current at
        // that moment.
        paramsMap.put("eventId", Integer.toString(UnfoUser.getInstance(context).getCurrentEvent()));
        RequestParams params = new RequestParams(paramsMap);

        client.post(getAbsoluteUrl("getChats"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (readStatus(response).equals(OK))
                        callback.notifyCompleted(response.getJSONObject("data").getJSONArray("chats"));
                    else
                        callback.notifyJsonError(APIError.errorFromJson(response));
                } catch (JSONException e) {
                    // Parse problems reach the callback as a plain exception rather than an
                    // APIError.
                    callback.notifyError(e);
                }
                // Only a BaseActivity has a progress dialog; this method never opens one.
                if (context instanceof BaseActivity)
                    ((BaseActivity) context).dismissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // An error status with a JSON body ends here as an exception.
                callback.notifyError((Exception) throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // The same happens for an error body that is not JSON.
                callback.notifyError((Exception) throwable);
            }
        });
    }
}
