/*
 * Authenticates with login and password against getAuthentication. On an OK status, it hands the
 * caller a UserInfo built from the response's top-level "userInfo" object. Branding organisation
 * and event ids are added only when non-zero. The progress dialog shown before the request is
 * dismissed after every outcome.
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
import pro.zensatro.cardif.models.UserInfo;
import pro.zensatro.cardif.network.callback.OperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;
import pro.zensatro.cardif.zensaTroApp;

public class APILoginUser extends APIBaseMethod
{
	public static void run(AsyncHttpClient asyncHttpClient, final BaseActivity owner, String email, String pass, final OperationCallback<UserInfo> callback)
	{
		owner.showProgressDialog();
		HashMap<String, String> paramsMap = new HashMap<>();
		// The email argument is sent under the "login" key and the password under "pass", both as
		// form parameters of the POST.
		paramsMap.put("login", email);
		paramsMap.put("pass", pass);
		if (zensaTroApp.getInstance().getBrendingOrgId() != 0)
			paramsMap.put("brendingOrgId", Integer.toString(zensaTroApp.getInstance().getBrendingOrgId()));
		if (zensaTroApp.getInstance().getBrendingEventId() != 0)
			paramsMap.put("brendingEventId", Integer.toString(zensaTroApp.getInstance().getBrendingEventId()));
		RequestParams params = new RequestParams(paramsMap);

		asyncHttpClient.post(getAbsoluteUrl("getAuthentication"), params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					// Here userInfo is read directly from the response root, not from a "data"
					// object. A missing field gives a JSONException, which is routed to
					// notifyError.
					if (readStatus(response).equals(OK))
						callback.notifyCompleted(new UserInfo(response.getJSONObject("userInfo")));
					else
						callback.notifyJsonError(APIError.errorFromJson(response));
				}
				catch (JSONException e) {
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
