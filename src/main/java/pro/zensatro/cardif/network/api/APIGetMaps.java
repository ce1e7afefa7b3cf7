/*
 * Loads the current event's maps from getMaps and stores the raw maps array through Map.setMaps
 * under the event id read at call time, then tells the VoidOperationCallback. Map here is the
 * app's model class, so java.util.Map is not imported and the form fields use HashMap. A progress
 * dialog is shown only for an event with no stored maps.
 */
package pro.zensatro.cardif.network.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import pro.zensatro.cardif.activities.BaseActivity;
import pro.zensatro.cardif.models.Map;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

public class APIGetMaps extends APIBaseMethod {
    /**
     * Loads the maps of the current event with their stands and replaces the stored ones.
     */
    public static void run(AsyncHttpClient asyncHttpClient, final BaseActivity owner, final VoidOperationCallback callback) {
        // The event id is captured now, so the maps are stored under the event they were asked for.
        final int eventId = UnfoUser.getInstance(owner).getCurrentEvent();
        // The dialog shows only when no maps are stored for the event (getEventMaps gives null on
        // a database error).
        List<Map> maps = Map.getEventMaps(eventId);
        // Checking null first keeps size() from being called on a failed lookup.
        if (maps == null || maps.size() == 0)
            owner.showProgressDialog();

        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("sessionId", UnfoUser.getInstance(owner).getSessionId());
        paramsMap.put("eventId", Integer.toString(eventId));
        // Only "ru" adds l=ru; other language codes send nothing.
        if (UnfoUser.getInstance(owner).getLangCode().equals("ru")) paramsMap.put("l", "ru");
        RequestParams params = new RequestParams(paramsMap);

        asyncHttpClient.post(getAbsoluteUrl("getMaps"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (readStatus(response).equals(OK)) {
                        // The array is passed raw, and its parsing and storing happen inside
                        // Map.setMaps. A missing data or maps key throws JSONException before
                        // anything is stored.
                        Map.setMaps(response.getJSONObject("data").getJSONArray("maps"), eventId);
                        callback.notifyCompleted();
                    } else {
                        callback.notifyJsonError(APIError.errorFromJson(response));
                    }
                } catch (JSONException e) {
                    // JSON problems reach the callback as a plain exception, not an APIError.
                    callback.notifyError(e);
                }
                // Asked to close whether or not the dialog was opened above.
                owner.dismissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                owner.dismissProgressDialog();
                // Failures leave the maps stored for the event as they were.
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
