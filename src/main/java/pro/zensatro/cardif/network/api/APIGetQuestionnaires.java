/*
 * Refreshes the current event's questionnaires by posting the session id, event id and optional
 * language flag to getQuestionnaires. The raw questionnaires array and the captured event id go to
 * Questionnaire.setQuestionnaires before the VoidOperationCallback is told. Any other status
 * becomes an APIError, and JSON problems become an exception.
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
import pro.zensatro.cardif.models.Questionnaire;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

public class APIGetQuestionnaires extends APIBaseMethod {
    /**
     * Loads the questionnaires of the current event and replaces the stored ones. Polled, so like
     * getSurveys it opens no dialog.
     */
    public static void run(AsyncHttpClient asyncHttpClient, final BaseActivity owner, final VoidOperationCallback callback) {
        // Captured once, so the reply is stored under the event it was asked for even if the
        // current event changes meanwhile.
        final int eventId = UnfoUser.getInstance(owner).getCurrentEvent();
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("sessionId", UnfoUser.getInstance(owner).getSessionId());
        paramsMap.put("eventId", Integer.toString(eventId));
        // Only "ru" adds l=ru; any other code sends no l field.
        if (UnfoUser.getInstance(owner).getLangCode().equals("ru")) paramsMap.put("l", "ru");
        RequestParams params = new RequestParams(paramsMap);

        asyncHttpClient.post(getAbsoluteUrl("getQuestionnaires"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (readStatus(response).equals(OK)) {
                        // A missing data or questionnaires key throws JSONException before
                        // setQuestionnaires runs, so nothing is replaced.
                        Questionnaire.setQuestionnaires(response.getJSONObject("data").getJSONArray("questionnaires"), eventId);
                        callback.notifyCompleted();
                    } else {
                        callback.notifyJsonError(APIError.errorFromJson(response));
                    }
                } catch (JSONException e) {
                    callback.notifyError(e);
                }
                // Each of the three handlers asks the owner to close its dialog all the same.
                owner.dismissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // On failure the stored questionnaires stay as they were and the error goes to the
                // callback.
                owner.dismissProgressDialog();
                callback.notifyError((Exception) throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The same happens for an error body that is not JSON.
                super.onFailure(statusCode, headers, responseString, throwable);
                owner.dismissProgressDialog();
                callback.notifyError((Exception) throwable);
            }
        });
    }
}
