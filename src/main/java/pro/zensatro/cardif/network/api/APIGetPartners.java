/*
 * Loads the partner list for an event from getPartners, stores it through Partner.setPartners and
 * signals a VoidOperationCallback. The request parameters depend on the branding event id. When it
 * is 0, the user's session and current event are sent. Otherwise the branding event id is sent
 * without a session, possibly with a language flag. A progress dialog appears only when no
 * partners are cached for the user's current event, and every response handler dismisses it.
 */
package pro.zensatro.cardif.network.api;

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
import pro.zensatro.cardif.models.Partner;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;
import pro.zensatro.cardif.zensaTroApp;

public class APIGetPartners extends APIBaseMethod {

    public static void run(final AsyncHttpClient client,
                           final BaseActivity context,
                           final VoidOperationCallback callback) {
        // The cache check always uses the user's current event, even when the branding event id is
        // the one requested.
        if (Partner.getPartners(UnfoUser.getInstance(context).getCurrentEvent()).size() == 0)
            context.showProgressDialog();

        Map<String, String> paramsMap = new HashMap<String, String>();
        // A branding event id of 0 selects the session-based request.
        if (zensaTroApp.getInstance().getBrendingEventId() == 0) {
            paramsMap.put("sessionId", UnfoUser.getInstance(context).getSessionId());
            paramsMap.put("eventId", Integer.toString(UnfoUser.getInstance(context).getCurrentEvent()));
        } else {
            paramsMap.put("eventId", String.valueOf(zensaTroApp.getInstance().getBrendingEventId()));
            // Only the language code "ru" adds l=ru. Any other code sends no language parameter.
            if (UnfoUser.getInstance(context).getLangCode().equals("ru"))
                paramsMap.put("l", "ru");
        }
        RequestParams params = new RequestParams(paramsMap);

        client.post(getAbsoluteUrl("getPartners"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    if (readStatus(response).equals(OK)) {
                        JSONArray data = response.getJSONObject("data").getJSONArray("partners");
                        // Partners are parsed before setPartners runs, so a JSONException leaves
                        // the stored partners untouched and goes to notifyError.
                        Partner.setPartners(Partner.partnersFromJsonArray(data), context);
                        callback.notifyCompleted();
                    } else {
                        callback.notifyJsonError(APIError.errorFromJson(response));
                    }
                } catch (JSONException e) {
                    callback.notifyError(e);
                }
                context.dismissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // The dialog is closed before the caller is notified of the failure.
                context.dismissProgressDialog();
                callback.notifyError((Exception) throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Called when the body is not a JSON object. It is handled like the failure above.
                super.onFailure(statusCode, headers, responseString, throwable);
                context.dismissProgressDialog();
                callback.notifyError((Exception) throwable);
            }
        });
    }
}
