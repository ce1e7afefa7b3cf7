/*
 * Signs a user in with a password-reset code by posting the code, the new password and any
 * non-zero branding ids to getAuthenticationByCode while a progress dialog is shown. The userInfo
 * object of an OK reply is parsed into a UserInfo and handed to the OperationCallback. Any other
 * status becomes an APIError, and each of the three handlers closes the dialog.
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

public class APIGetAuthenticationByCode extends APIBaseMethod {
    /**
     * Sets newPassword with the reset code from resetPass and hands back the signed-in UserInfo.
     */
    public static void run(AsyncHttpClient asyncHttpClient, final BaseActivity owner, String code, String newPassword, final OperationCallback<UserInfo> callback) {
        owner.showProgressDialog();
        HashMap<String, String> paramsMap = new HashMap<>();
        // Unlike most calls here, no session id is sent.
        paramsMap.put("code", code);
        paramsMap.put("pass", newPassword);
        // Branding ids go only when non-zero, as in getAuthentication.
        if (zensaTroApp.getInstance().getBrendingOrgId() != 0)
            paramsMap.put("brendingOrgId", Integer.toString(zensaTroApp.getInstance().getBrendingOrgId()));
        // With brendingOrgId 7 and brendingEventId 0, only brendingOrgId=7 is added.
        if (zensaTroApp.getInstance().getBrendingEventId() != 0)
            paramsMap.put("brendingEventId", Integer.toString(zensaTroApp.getInstance().getBrendingEventId()));
        RequestParams params = new RequestParams(paramsMap);

        // The new password goes as a form field of the POST body.
        asyncHttpClient.post(getAbsoluteUrl("getAuthenticationByCode"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // User info sits at the top-level "userInfo" key, not in "data".
                    if (readStatus(response).equals(OK))
                        callback.notifyCompleted(new UserInfo(response.getJSONObject("userInfo")));
                    else
                        callback.notifyJsonError(APIError.errorFromJson(response));
                } catch (JSONException e) {
                    // The UserInfo constructor requires id and sessionId. A userInfo object
                    // missing either, or no userInfo at all, ends here as an error.
                    callback.notifyError(e);
                }
                owner.dismissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // On failure the dialog closes before the error goes to the callback.
                owner.dismissProgressDialog();
                callback.notifyError((Exception) throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Error bodies that are not JSON are handled like the JSON case above.
                super.onFailure(statusCode, headers, responseString, throwable);
                owner.dismissProgressDialog();
                callback.notifyError((Exception) throwable);
            }
        });
    }
}
