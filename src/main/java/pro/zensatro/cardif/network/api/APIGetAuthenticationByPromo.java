/*
 * Asks the server to authenticate with a promo code for the user's current event. When the server
 * accepts, it builds a UserInfo from the reply's "userInfo" object and passes it to the callback.
 * The event is looked up among the stored events. The Russian language flag is added for users
 * whose language code is "ru".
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
import pro.zensatro.cardif.models.Event;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.models.UserInfo;
import pro.zensatro.cardif.network.callback.OperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

public class APIGetAuthenticationByPromo extends APIBaseMethod {
    public static void run(final AsyncHttpClient asyncHttpClient, final BaseActivity owner, String code, final OperationCallback<UserInfo> callback) {
        owner.showProgressDialog();

        HashMap<String, String> paramsMap;
        RequestParams params;

        // When no current event is found, eventId stays 0 and "brendingEventId" is sent as "0".
        Event currentEvent = Event.getEvent(UnfoUser.getInstance(owner).getCurrentEvent());
        int eventId = 0;
        if(currentEvent != null) eventId = currentEvent.getId();

        paramsMap = new HashMap<String, String>();
        paramsMap.put("brendingEventId", String.valueOf(eventId));
        // A null or empty code sends no "promo" key at all, only the event id and the optional
        // language.
        if(code != null && !code.equals("")) paramsMap.put("promo", code);
        if(UnfoUser.getInstance(owner).getLangCode().equals("ru")) paramsMap.put("l", "ru");
        params = new RequestParams(paramsMap);

        asyncHttpClient.post(getAbsoluteUrl("getAuthenticationByPromo"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Dismissed before the reply is parsed, so the dialog is already closed when any
                // callback method runs.
                owner.dismissProgressDialog();

                try {
                    if (readStatus(response).equals(OK)) {
                        // If "userInfo" is missing or not an object, the JSONException branch
                        // below reports it through notifyError.
                        callback.notifyCompleted(new UserInfo(response.getJSONObject("userInfo")));
                    }
                    else {
                        // Any "error" value other than "0" is passed on as an APIError built from
                        // the whole response.
                        callback.notifyJsonError(APIError.errorFromJson(response));
                    }
                }
                catch (JSONException exception) {
                    callback.notifyError(exception);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                // Both failure overloads close the dialog and pass the throwable to notifyError;
                // this one covers a JSON error body and the next a plain-text body.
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
