/*
 * Fetches the questions for one speech from getQuestions, parses them with
 * Question.questionsFromJsonArray and hands the list to the caller's callback. The session id is
 * added only when one is stored; otherwise the request goes out with just the speech id. The
 * showLoading flag controls both showing and dismissing the progress dialog, so the two stay
 * paired in every handler.
 */
package pro.zensatro.cardif.network.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.zensatro.cardif.activities.BaseActivity;
import pro.zensatro.cardif.models.Question;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.callback.OperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

public class APIGetQuestions extends APIBaseMethod
{

    /**
     * With showLoading false, this request neither shows nor dismisses a dialog.
     */
    public static void run(final AsyncHttpClient client,
                           final BaseActivity context,
                           int speechId,
                           final OperationCallback<List<Question>> callback,
                           final boolean showLoading)
    {
        if (showLoading)
            context.showProgressDialog();

        Map<String, String> paramsMap = new HashMap<String, String>();
        String sessionId = UnfoUser.getInstance(context).getSessionId();
        // Both null and the empty string count as no session, so neither adds a sessionId key.
        if (sessionId != null && !sessionId.equals(""))
            paramsMap.put("sessionId", UnfoUser.getInstance(context).getSessionId());
        paramsMap.put("speechId", Integer.toString(speechId));
        RequestParams params = new RequestParams(paramsMap);

        client.post(getAbsoluteUrl("getQuestions"), params, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);
                try
                {
                    if (readStatus(response).equals(OK))
                    {
                        // Here data is itself a JSON array, not an object wrapping one. An object
                        // under data throws JSONException and ends in notifyError.
                        JSONArray data = response.getJSONArray("data");
                        callback.notifyCompleted(Question.questionsFromJsonArray(data));
                    }
                    else
                    {
                        callback.notifyJsonError(APIError.errorFromJson(response));
                    }
                }
                catch (JSONException e)
                {
                    callback.notifyError(e);
                }
                // Uses the captured showLoading, so a request that opened no dialog closes none.
                if (showLoading)
                    context.dismissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // The dialog is closed before the failure reaches the callback.
                if (showLoading)
                    context.dismissProgressDialog();
                callback.notifyError((Exception) throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                // Called when the body is not a JSON object. It is handled like the failure above.
                super.onFailure(statusCode, headers, responseString, throwable);
                if (showLoading)
                    context.dismissProgressDialog();
                callback.notifyError((Exception) throwable);
            }
        });
    }
}
