/*
 * Posts a login, an optional secret and any nonzero branding ids to the getAuthenticationSoc
 * endpoint, then turns the JSON reply into a UserInfo for the caller's OperationCallback. The
 * progress dialog is shown before the request is sent, and each response handler dismisses it. The
 * shape of the reply depends on whether a secret was sent. Without one, the reply's top-level
 * secret becomes the session id. With one, the session id and user id come from a nested userInfo
 * object.
 */
package pro.zensatro.cardif.network.api;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import pro.zensatro.cardif.activities.BaseActivity;
import pro.zensatro.cardif.models.UserInfo;
import pro.zensatro.cardif.network.callback.OperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;
import pro.zensatro.cardif.zensaTroApp;

public class APIGetAuthenticationSoc extends APIBaseMethod {
    /**
     * Returns as soon as the request is queued. The outcome reaches callback later, through
     * notifyCompleted, notifyJsonError or notifyError from the handler below.
     */
    public static void run(final AsyncHttpClient client,
                           final BaseActivity context,
                           final String login,
                           final String secret,
                           final OperationCallback<UserInfo> callback
    ) {
        context.showProgressDialog();

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("login", login);
        Log.e("login", login);
        // A null secret leaves the key out of the request rather than sending an empty value. The
        // success handler branches on the same null test.
        if (secret != null)
            paramsMap.put("secret", secret);
        // A branding id of 0 is not sent. A nonzero id, for example an org id of 12, goes out as
        // the string "12".
        if (zensaTroApp.getInstance().getBrendingOrgId() != 0)
            paramsMap.put("brendingOrgId", Integer.toString(zensaTroApp.getInstance().getBrendingOrgId()));
        if (zensaTroApp.getInstance().getBrendingEventId() != 0)
            paramsMap.put("brendingEventId", Integer.toString(zensaTroApp.getInstance().getBrendingEventId()));
        RequestParams params = new RequestParams(paramsMap);

        client.post(getAbsoluteUrl("getAuthenticationSoc"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    // Only a status equal to OK counts as success. Any other status is turned into
                    // an APIError built from the same response.
                    if (readStatus(response).equals(OK)) {
                        UserInfo userInfo = new UserInfo();
                        // With no secret in the request, the server's secret is stored as the
                        // session id and the user id is left unset.
                        if (secret == null)
                            userInfo.setSessionId(response.getString("secret"));
                        else {
                            // A missing userInfo object or field throws JSONException. The catch
                            // below then reports it through notifyError instead of delivering a
                            // partial UserInfo.
                            userInfo.setSessionId(response.getJSONObject("userInfo").getString("sessionId"));
                            userInfo.setId(response.getJSONObject("userInfo").getInt("id"));
                        }
                        callback.notifyCompleted(userInfo);
                    } else {
                        callback.notifyJsonError(APIError.errorFromJson(response));
                    }
                } catch (JSONException e) {
                    callback.notifyError(e);
                }
                // Sits after the try/catch, so the dialog is closed on the success, status-error
                // and parse-error paths alike.
                context.dismissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // The dialog is closed before the caller is notified of the failure.
                context.dismissProgressDialog();
                callback.notifyError((Exception) throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                context.dismissProgressDialog();
                callback.notifyError((Exception) throwable);
            }
        });
    }
}
