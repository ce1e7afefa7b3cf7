/*
 * Sends a user's vote on a question to the server's "vote" endpoint and reports the outcome
 * through a VoidOperationCallback, keeping the owner's progress dialog up while the request runs.
 * The request carries the session id and question id, plus an answer id and a free-text answer
 * only when they are given. The JSON reply is checked for an OK status, and a non-OK reply is
 * turned into an APIError for the callback.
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
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

public class APIVote extends APIBaseMethod {

    public static void run(AsyncHttpClient asyncHttpClient, final BaseActivity owner, int questionId, int answerId, String customAnswer, final VoidOperationCallback callback) {
        owner.showProgressDialog();
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("sessionId", UnfoUser.getInstance(owner).getSessionId());
        paramsMap.put("questionId", Integer.toString(questionId));

        // Zero means no chosen answer, so answerId is left out of the request, as customAnswer is
        // when null; both may be sent together.
        if (answerId != 0)
            paramsMap.put("answerId", Integer.toString(answerId));

        if (customAnswer != null)
            paramsMap.put("customAnswer", customAnswer);

        RequestParams params = new RequestParams(paramsMap);

        asyncHttpClient.post(getAbsoluteUrl("vote"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    String status = readStatus(response);
                    // A JSONException from reading the status goes to notifyError instead of
                    // notifyJsonError.
                    if (status.equals(OK)) {
                        callback.notifyCompleted();
                    } else {
                        callback.notifyJsonError(APIError.errorFromJson(response));
                    }
                } catch (JSONException e) {
                    callback.notifyError(e);
                }
                // Reached on every success path, after the callback has run.
                owner.dismissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Two failure overloads cover a JSON error body and a plain-text one; both dismiss
                // the dialog before notifying the callback.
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
