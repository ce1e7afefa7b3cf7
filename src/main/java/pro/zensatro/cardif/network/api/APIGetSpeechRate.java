/*
 * Posts getSpeechRate for one speech id. When the response status is OK, it hands the callback a
 * two-element list taken from the data object. The session id is attached only when one is stored.
 * The progress dialog shown at the start is dismissed at the end of the success handler, whatever
 * its outcome, and in both failure overloads.
 */
package pro.zensatro.cardif.network.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import pro.zensatro.cardif.activities.BaseActivity;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.callback.OperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

public class APIGetSpeechRate extends APIBaseMethod
{
	public static void run(AsyncHttpClient asyncHttpClient, final BaseActivity owner, int speechId, final OperationCallback<List<String>> callback)
	{
		owner.showProgressDialog();
		HashMap<String, String> paramsMap = new HashMap<>();
		paramsMap.put("speechId", Integer.toString(speechId));

		String strSessionId = UnfoUser.getInstance(owner).getSessionId();
		// A null or empty session id leaves the parameter out, so the request then carries only
		// speechId.
		if (strSessionId != null && !strSessionId.equals(""))
			paramsMap.put("sessionId", UnfoUser.getInstance(owner).getSessionId());

		RequestParams params = new RequestParams(paramsMap);

		asyncHttpClient.post(getAbsoluteUrl("getSpeechRate"), params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					if (readStatus(response).equals(OK)) {
						// The list order is fixed: index 0 holds the "rating" string and index 1
						// holds "yourRate", so callers must read by position. If either field is
						// missing, getString throws JSONException and the callback gets
						// notifyError instead of a partial list.
						List<String> result = new ArrayList<String>();
						result.add(response.getJSONObject("data").getString("rating"));
						result.add(response.getJSONObject("data").getString("yourRate"));
						callback.notifyCompleted(result);
					}
					else
						callback.notifyJsonError(APIError.errorFromJson(response));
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
