/*
 * Downloads the event list from getEvents and parses each entry into an Event. It replaces the
 * stored events via Event.setEvents before telling the VoidOperationCallback. A session id and a
 * language flag are added only when they apply, so the request can go out without a session. A
 * progress dialog appears only on a first load outside the splash screen, and every handler asks
 * the owner to close it.
 */
package pro.zensatro.cardif.network.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.zensatro.cardif.activities.BaseActivity;
import pro.zensatro.cardif.activities.SplashActivity;
import pro.zensatro.cardif.models.Event;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

public class APIGetEvents extends APIBaseMethod {
    /**
     * Loads the event list (with the user's "my event" flags) and replaces the stored events.
     */
    public static void run(AsyncHttpClient asyncHttpClient, final BaseActivity owner, final VoidOperationCallback callback) {
        // The dialog shows only when no events are stored yet and the owner is not the splash
        // screen, so the periodic refresh stays silent.
        if (Event.getEvents(false, true).size() == 0 && Event.getEvents(false, false).size() == 0 && !(owner instanceof SplashActivity))
            owner.showProgressDialog();

        HashMap<String, String> paramsMap = new HashMap<>();
        String sessionId = UnfoUser.getInstance(owner).getSessionId();
        // An empty or null session is left out, as in APIAddQuestion.
        if (sessionId != null && !sessionId.equals("")) paramsMap.put("sessionId", sessionId);
        // Only "ru" adds l=ru; any other language code, such as "en", sends no l field.
        if (UnfoUser.getInstance(owner).getLangCode().equals("ru")) paramsMap.put("l", "ru");
        RequestParams params = new RequestParams(paramsMap);

        asyncHttpClient.post(getAbsoluteUrl("getEvents"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (readStatus(response).equals(OK)) {
                        // A missing data or events key throws JSONException and leaves the stored
                        // events untouched.
                        JSONArray data = response.getJSONObject("data").getJSONArray("events");
                        ArrayList<Event> events = new ArrayList<>();
                        // Each element is parsed by the Event constructor. If any one fails, the
                        // exception skips setEvents, so the stored list is replaced whole or not
                        // at all.
                        for (int i = 0; i < data.length(); i++)
                            events.add(new Event(data.getJSONObject(i)));
                        // Stored before notifyCompleted, so the callback can read the new list
                        // from Event.
                        Event.setEvents(events);
                        callback.notifyCompleted();
                    } else {
                        callback.notifyJsonError(APIError.errorFromJson(response));
                    }
                } catch (JSONException e) {
                    callback.notifyError(e);
                }
                // Called whether or not the dialog was opened above.
                owner.dismissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                owner.dismissProgressDialog();
                // Failures leave the stored events as they were.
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
