/*
 * Refreshes the member list of the user's current event from the getEventUsers endpoint. It stores
 * the list with Member.setMembers, then signals a VoidOperationCallback. A progress dialog is
 * shown only when the cached event has no members, showLoading is true and the context is a
 * BaseActivity. Every handler dismisses the dialog when the context is a BaseActivity, whether or
 * not this call showed it.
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
import pro.zensatro.cardif.models.Event;
import pro.zensatro.cardif.models.Member;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

public class APIGetEventUsers extends APIBaseMethod
{

    /**
     * Reads the current event's cached members before the request is built, so Event.getEvent must
     * return an event for the current id.
     */
    public static void run(final AsyncHttpClient client,
                           final Context context,
                           final VoidOperationCallback callback,
                           final boolean showLoading)
    {
        Event currentEvent = Event.getEvent(UnfoUser.getInstance(context).getCurrentEvent());
        // With members already cached, for example 20 loaded earlier, the refresh runs without a
        // dialog. showLoading false also suppresses the dialog on an empty list.
        if (currentEvent.getMembers().size() == 0 && showLoading)
        {
            if (context instanceof BaseActivity)
                ((BaseActivity) context).showProgressDialog();
        }

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("sessionId", UnfoUser.getInstance(context).getSessionId());
        paramsMap.put("eventId", Integer.toString(UnfoUser.getInstance(context).getCurrentEvent()));
        RequestParams params = new RequestParams(paramsMap);

        client.post(getAbsoluteUrl("getEventUsers"), params, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);
                try
                {
                    if (readStatus(response).equals(OK))
                    {
                        // The users array sits under data. A missing key throws JSONException
                        // before setMembers runs, so the stored members stay as they were.
                        JSONArray data = response.getJSONObject("data").getJSONArray("users");
                        Member.setMembers(data);
                        // Members are stored before the callback fires, so the callback sees the
                        // new list.
                        callback.notifyCompleted();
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
                if (context instanceof BaseActivity)
                    ((BaseActivity) context).dismissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // The dialog is closed before the caller is notified. Both failure handlers do
                // this.
                if (context instanceof BaseActivity)
                    ((BaseActivity) context).dismissProgressDialog();
                callback.notifyError((Exception) throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (context instanceof BaseActivity)
                    ((BaseActivity) context).dismissProgressDialog();
                // Called when the body is not a JSON object. It is handled like the failure above.
                callback.notifyError((Exception) throwable);
            }
        });
    }
}
