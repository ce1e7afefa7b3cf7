/*
 * Posts a getReferences request for the branding event. When the status is OK, it stores the
 * returned references array through Reference.setReferences and reports completion through the
 * void callback. A progress dialog is shown before the request and dismissed on the success path
 * and on both failure overloads. The callback receives completion, an API error read from the
 * JSON, or the thrown exception.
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
import pro.zensatro.cardif.models.Reference;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;
import pro.zensatro.cardif.zensaTroApp;

public class APIGetReferences extends APIBaseMethod
{
	public static void run(AsyncHttpClient asyncHttpClient, final BaseActivity owner, final VoidOperationCallback callback)
	{
		owner.showProgressDialog();
		HashMap<String, String> paramsMap = new HashMap<>();
		// The event id comes from the app's branding event id, so it is sent even when that id is
		// 0. The language flag below is added only when the branding id is positive and the
		// language code is "ru". For example, id 5 with "ru" sends eventId=5 and l=ru, while id 0
		// with "ru" sends only eventId=0.
		paramsMap.put("eventId", Integer.toString(zensaTroApp.getInstance().getBrendingEventId()));
		if (zensaTroApp.getInstance().getBrendingEventId() > 0 && UnfoUser.getInstance(owner).getLangCode().equals("ru"))
			paramsMap.put("l", "ru");
		RequestParams params = new RequestParams(paramsMap);

		asyncHttpClient.post(getAbsoluteUrl("getReferences"), params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					// The inner catch handles a missing "data" or "references" field. The outer
					// catch handles a status that readStatus cannot read.
					if (readStatus(response).equals(OK)) {
						try {
							Reference.setReferences(response.getJSONObject("data").getJSONArray("references"));
							callback.notifyCompleted();
							owner.dismissProgressDialog();
						} catch (JSONException e) {
							callback.notifyError(e);
							owner.dismissProgressDialog();
						}
					} else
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
				callback.notifyError((Exception)throwable);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				owner.dismissProgressDialog();
				callback.notifyError((Exception)throwable);
			}
		});
	}
}
