/*
 * Sends the same getAdverts request as APIGetAdverts in a simpler form: it always sends the stored
 * session id and the user's current event, with no branding or language handling. Its response
 * handler runs in synchronous mode. On success the parsed adverts replace the stored ones before
 * the callback is told.
 */
package pro.zensatro.cardif.network.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.zensatro.cardif.activities.BaseActivity;
import pro.zensatro.cardif.activities.SplashActivity;
import pro.zensatro.cardif.models.Advert;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

public class APIGetAdvertsNew extends APIBaseMethod {
    public static void run(final AsyncHttpClient asyncHttpClient, final BaseActivity owner, final VoidOperationCallback callback) {
        if (Advert.getAdverts(UnfoUser.getInstance(owner).getCurrentEvent()).size() == 0 && !(owner instanceof SplashActivity)) {
            owner.showProgressDialog();
        }

        HashMap<String, String> paramsMap = new HashMap<String, String>();
        // Put even when the session id is null or empty, unlike APIGetAdverts.
        paramsMap.put("sessionId", UnfoUser.getInstance(owner).getSessionId());
        paramsMap.put("eventId", Integer.toString(UnfoUser.getInstance(owner).getCurrentEvent()));
        paramsMap.put("all", "1");
        RequestParams params = new RequestParams(paramsMap);

        asyncHttpClient.post(getAbsoluteUrl("getAdverts"), params, new JsonHttpResponseHandler() {
            @Override
            public boolean getUseSynchronousMode() {
                return true;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    if (readStatus(response).equals(OK)) {
                        JSONArray advertsJsonArray = response.getJSONObject("data").getJSONArray("adverts");
                        // The stored adverts are replaced before notifyCompleted, so the callback
                        // reads the new list.
                        Advert.setAdverts(Advert.advertsFromJsonArray(advertsJsonArray), owner);

                        callback.notifyCompleted();
                    }
                    else {
                        callback.notifyJsonError(APIError.errorFromJson(response));
                    }
                }
                catch (JSONException exception) {
                    callback.notifyError(exception);
                }

                // Reached on every success outcome, whether or not a dialog was shown.
                owner.dismissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                owner.dismissProgressDialog();
                callback.notifyError((Exception) e);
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
