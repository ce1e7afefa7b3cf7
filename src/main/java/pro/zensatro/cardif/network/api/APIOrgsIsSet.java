/*
 * Asks orgsIsSet about the user's current event, using the session id and event id of the stored
 * user. It passes the response's raw "data" object to the callback without parsing or caching it,
 * so interpretation is left to the caller. Failures dismiss the dialog and report the thrown
 * exception.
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
import pro.zensatro.cardif.models.Advert;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.callback.OperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

public class APIOrgsIsSet extends APIBaseMethod
{
	public static void run(AsyncHttpClient asyncHttpClient, final BaseActivity owner, final OperationCallback<JSONObject> callback)
	{
		// The progress dialog appears only when no adverts are cached for the current event. Every
		// handler calls dismissProgressDialog regardless.
		if (Advert.getAdverts(UnfoUser.getInstance(owner).getCurrentEvent()).size() == 0)
			owner.showProgressDialog();
		HashMap<String, String> paramsMap = new HashMap<>();
		paramsMap.put("sessionId", UnfoUser.getInstance(owner).getSessionId());
		paramsMap.put("eventId", Integer.toString(UnfoUser.getInstance(owner).getCurrentEvent()));
		RequestParams params = new RequestParams(paramsMap);

		asyncHttpClient.post(getAbsoluteUrl("orgsIsSet"), params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					if (readStatus(response).equals(OK)) {
						// A response with OK status but no "data" object goes to notifyError with
						// the JSONException rather than completing with null.
						JSONObject data = response.getJSONObject("data");
						callback.notifyCompleted(data);
					} else {
						callback.notifyJsonError(APIError.errorFromJson(response));
					}
				} catch (JSONException e) {
					callback.notifyError(e);
				}
				owner.dismissProgressDialog();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				owner.dismissProgressDialog();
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
