/*
 * Loads surveys from getSurveys, either for a whole event or for one questionnaire, and stores the
 * parsed list with Survey.setSurveys. It then signals completion through the void callback.
 * Whether questionnaireId is null decides both the request parameter and the storage overload.
 * Both overloads are keyed by the event id captured before the request. No progress dialog is
 * shown here, though each handler still calls dismissProgressDialog.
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
import pro.zensatro.cardif.models.Survey;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

public class APIGetSurveys extends APIBaseMethod
{
	public static void run(AsyncHttpClient asyncHttpClient, final Integer questionnaireId, final BaseActivity owner, final VoidOperationCallback callback)
	{
		HashMap<String, String> paramsMap = new HashMap<>();
		paramsMap.put("sessionId", UnfoUser.getInstance(owner).getSessionId());

		// Captured as a final local so the handler stores results under the event that was current
		// when the request was sent, even if the user's current event changes meanwhile.
		final int eventId = UnfoUser.getInstance(owner).getCurrentEvent();
		// A non-null questionnaireId sends the questionnaryId key and no eventId. A null one sends
		// eventId instead; for example, null with current event 7 sends eventId=7.
		if (questionnaireId != null)
			paramsMap.put("questionnaryId", Integer.toString(questionnaireId));
		else
			paramsMap.put("eventId", Integer.toString(eventId));
		if (UnfoUser.getInstance(owner).getLangCode().equals("ru"))
			paramsMap.put("l", "ru");
		RequestParams params = new RequestParams(paramsMap);

		asyncHttpClient.post(getAbsoluteUrl("getSurveys"), params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					if (readStatus(response).equals(OK)) {
						JSONArray data = response.getJSONObject("data").getJSONArray("surveys");
						if (questionnaireId == null)
							Survey.setSurveys(Survey.surveysFromJsonArray(data), eventId);
						else
							Survey.setSurveys(Survey.surveysFromJsonArray(data), eventId, questionnaireId);
						callback.notifyCompleted();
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
