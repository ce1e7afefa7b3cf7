/*
 * Fetches every advert for an event, replaces the locally stored adverts with them and then
 * signals completion. Which event is sent depends on the app's branding event id. When that id is
 * 0 the user's current event is used. Otherwise the branding event is sent, plus a Russian
 * language flag when it applies.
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
import pro.zensatro.cardif.zensaTroApp;

public class APIGetAdverts extends APIBaseMethod {
    public static void run(final AsyncHttpClient asyncHttpClient, final BaseActivity owner, final VoidOperationCallback callback) {
        // The progress dialog appears only when nothing is cached for the current event and the
        // owner is not the splash screen; otherwise the adverts refresh without blocking the
        // screen.
        if (Advert.getAdverts(UnfoUser.getInstance(owner).getCurrentEvent()).size() == 0 && !(owner instanceof SplashActivity)) {
            owner.showProgressDialog();
        }

        HashMap<String, String> paramsMap = new HashMap<String, String>();
        String sessionId = UnfoUser.getInstance(owner).getSessionId();
        // A null or empty session id is left out instead of being sent as an empty value.
        if(sessionId!=null && !sessionId.equals("")) paramsMap.put("sessionId", UnfoUser.getInstance(owner).getSessionId());
        // Example: branding id 0 and current event 12 give eventId "12" with no "l"; branding id 7
        // gives eventId "7", plus "l"="ru" when the user's language code is "ru".
        if(zensaTroApp.getInstance().getBrendingEventId() == 0) paramsMap.put("eventId", Integer.toString(UnfoUser.getInstance(owner).getCurrentEvent()));
        else {
            paramsMap.put("eventId", String.valueOf(zensaTroApp.getInstance().getBrendingEventId()));
            if(UnfoUser.getInstance(owner).getLangCode().equals("ru")) paramsMap.put("l", "ru");
        }
        // Sent on every request, whichever event branch was taken.
        paramsMap.put("all", "1");
        RequestParams params = new RequestParams(paramsMap);

        asyncHttpClient.post(getAbsoluteUrl("getAdverts"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    if (readStatus(response).equals(OK)) {
                        JSONArray advertsJsonArray = response.getJSONObject("data").getJSONArray("adverts");
                        // The parsed adverts are saved before notifyCompleted, so the callback can
                        // already read them through Advert.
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

                // Called on every outcome, including when no dialog was shown above.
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
