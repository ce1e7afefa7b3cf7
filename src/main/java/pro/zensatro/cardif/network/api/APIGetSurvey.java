/*
 * Requests the answers for one survey question from getSurvey, using the stored session id. It
 * returns them to the caller as a list of Answer objects built by Answer.answersFromJsonArray.
 * Nothing is cached here; the parsed list goes straight to the callback. The progress dialog is
 * dismissed after the success handler and in both failure overloads.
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
import pro.zensatro.cardif.models.Advert;
import pro.zensatro.cardif.models.Answer;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.callback.OperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

public class APIGetSurvey extends APIBaseMethod
{
	public static void run(AsyncHttpClient asyncHttpClient, final BaseActivity owner,
						   int questionId, final OperationCallback<ArrayList<Answer>> callback)
	{
		// The dialog is shown only when no adverts are cached for the current event, so with
		// adverts present the request runs without a progress indicator. dismissProgressDialog is
		// still called at the end in both cases.
		if (Advert.getAdverts(UnfoUser.getInstance(owner).getCurrentEvent()).size() == 0)
			owner.showProgressDialog();
		HashMap<String, String> paramsMap = new HashMap<>();
		paramsMap.put("sessionId", UnfoUser.getInstance(owner).getSessionId());
		paramsMap.put("questionId", Integer.toString(questionId));
		RequestParams params = new RequestParams(paramsMap);

		asyncHttpClient.post(getAbsoluteUrl("getSurvey"), params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					if (readStatus(response).equals(OK)) {
						// The answers array sits under data.answers. If either level is missing,
						// the JSONException goes to notifyError and no list is delivered.
						JSONArray data = response.getJSONObject("data").getJSONArray("answers");
						callback.notifyCompleted(Answer.answersFromJsonArray(data));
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
