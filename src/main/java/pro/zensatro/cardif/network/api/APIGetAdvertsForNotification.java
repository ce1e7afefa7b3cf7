package pro.zensatro.cardif.network.api;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import pro.zensatro.cardif.models.Advert;
import pro.zensatro.cardif.models.UnfoUser;

/**
 * Synchronous advert fetch for an advert push: stores the current event's adverts. It has no
 * callback, so results only reach storage.
 */
public class APIGetAdvertsForNotification extends APIBaseMethod {

    public static void run(final SyncHttpClient client, final Context context) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("sessionId", UnfoUser.getInstance(context).getSessionId());
        paramsMap.put("eventId", Integer.toString(UnfoUser.getInstance(context).getCurrentEvent()));
        paramsMap.put("all", "1");
        RequestParams params = new RequestParams(paramsMap);

        client.post(getAbsoluteUrl("getAdverts"), params, new JsonHttpResponseHandler() {

            // Runs the callbacks on the calling thread, so run() returns once the adverts are stored.
            @Override
            public boolean getUseSynchronousMode() {
                return true;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (readStatus(response).equals(OK))
                        Advert.setAdverts(Advert.advertsFromJsonArray(response.getJSONObject("data").getJSONArray("adverts")), context);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
