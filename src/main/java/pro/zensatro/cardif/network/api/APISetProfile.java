/*
 * Uploads the stored user's whole profile to setProfile in one request. The request carries text
 * fields, social handles, visibility switches, the chat notification flag and the Android push
 * value, all read from UnfoUser. Nothing from the response body is used beyond its status. An OK
 * status triggers notifyCompleted; otherwise the callback gets the API error or the exception. A
 * progress dialog covers the request and is dismissed on every path.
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
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

public class APISetProfile extends APIBaseMethod
{
	public static void run(AsyncHttpClient asyncHttpClient, final BaseActivity owner, final VoidOperationCallback callback)
	{
		owner.showProgressDialog();

		HashMap<String, String> paramsMap = new HashMap<>();
		// Every field is sent on each call, so the server receives the full stored profile rather
		// than only the changed values. To change one value, update it in UnfoUser first and then
		// call run.
		paramsMap.put("sessionId", UnfoUser.getInstance(owner).getSessionId());
		paramsMap.put("name", UnfoUser.getInstance(owner).getName());
		paramsMap.put("title", UnfoUser.getInstance(owner).getTitle());
		paramsMap.put("company", UnfoUser.getInstance(owner).getCompany());
		paramsMap.put("desc", UnfoUser.getInstance(owner).getDesc());
		paramsMap.put("phone", UnfoUser.getInstance(owner).getPhone());
		paramsMap.put("email", UnfoUser.getInstance(owner).getEmail());
		paramsMap.put("skype", UnfoUser.getInstance(owner).getSkype());
		paramsMap.put("soc_vk", UnfoUser.getInstance(owner).getSocVk());
		paramsMap.put("soc_fb", UnfoUser.getInstance(owner).getSocFb());
		paramsMap.put("soc_twitter", UnfoUser.getInstance(owner).getSocTwitter());
		paramsMap.put("soc_google", UnfoUser.getInstance(owner).getSocGoogle());
		// Booleans are encoded as "1" for true and "0" for false; for example, isShowPhone() true
		// sends show_phone=1. The same encoding applies to every show_ flag and to chatNotify.
		paramsMap.put("show_phone", UnfoUser.getInstance(owner).isShowPhone() ? "1" : "0");
		paramsMap.put("show_email", UnfoUser.getInstance(owner).isShowEmail() ? "1" : "0");
		paramsMap.put("show_skype", UnfoUser.getInstance(owner).isShowSkype() ? "1" : "0");
		// Key names do not always mirror the getters: isShowGooglePlus maps to show_google and
		// isShowVkontakte to show_vk. Renaming a getter therefore does not change what the server
		// receives.
		paramsMap.put("show_google", UnfoUser.getInstance(owner).isShowGooglePlus() ? "1" : "0");
		paramsMap.put("show_facebook", UnfoUser.getInstance(owner).isShowFacebook() ? "1" : "0");
		paramsMap.put("show_twitter", UnfoUser.getInstance(owner).isShowTwitter() ? "1" : "0");
		paramsMap.put("show_vk", UnfoUser.getInstance(owner).isShowVkontakte() ? "1" : "0");
		paramsMap.put("chatNotify", UnfoUser.getInstance(owner).isChatNotify() ? "1" : "0");
		paramsMap.put("android_push", UnfoUser.getInstance(owner).getAndroidPush());

		RequestParams params = new RequestParams(paramsMap);

		asyncHttpClient.post(getAbsoluteUrl("setProfile"), params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);

				try {
					if (readStatus(response).equals(OK)) {
						callback.notifyCompleted();
					}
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
