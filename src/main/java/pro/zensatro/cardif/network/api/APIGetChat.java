/*
 * Requests chat data for the current event from the chatGet endpoint and passes the reply's data
 * object, unparsed, to the caller's callback. The session id and event id are read from the
 * UnfoUser singleton when the request is built. It never shows a progress dialog itself. It only
 * dismisses one after a reply that reaches onSuccess, and only when the context is a BaseActivity.
 */
package pro.zensatro.cardif.network.api;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import pro.zensatro.cardif.activities.BaseActivity;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.callback.OperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

public class APIGetChat extends APIBaseMethod
{

    /**
     * latestMessageIdIHave is sent as given. A negative chatmateId leaves the chatmate parameter
     * out.
     */
    public static void run(final AsyncHttpClient client,
                           final Context context,
                           int latestMessageIdIHave,
                           int chatmateId,
                           final OperationCallback<JSONObject> callback
                           )
    {
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("sessionId", UnfoUser.getInstance(context).getSessionId());
        paramsMap.put("eventId", Integer.toString(UnfoUser.getInstance(context).getCurrentEvent()));
        paramsMap.put("latestMessageIdIHave", Integer.toString(latestMessageIdIHave));
        // Zero is sent as a chatmate id. Only negative values, such as -1, omit the key.
        if(chatmateId >= 0)
            paramsMap.put("chatmateId", Integer.toString(chatmateId));
        RequestParams params = new RequestParams(paramsMap);

        client.post(getAbsoluteUrl("chatGet"), params, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);

                try
                {
                    if (readStatus(response).equals(OK))
                    {
                        // The data object is handed on as is. A missing data key throws
                        // JSONException and is reported through notifyError instead.
                        JSONObject data = response.getJSONObject("data");
                        callback.notifyCompleted(data);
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

                // A plain Context, such as a service, has no dialog, so the cast is guarded by the
                // type check.
                if (context instanceof BaseActivity)
                    ((BaseActivity) context).dismissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // The Throwable is cast to Exception and forwarded. No dialog is touched here.
                callback.notifyError((Exception) throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                super.onFailure(statusCode, headers, responseString, throwable);
                callback.notifyError((Exception) throwable);
            }
        });
    }
}
