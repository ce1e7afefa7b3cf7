/*
 * Uploads a new avatar for the current session as a POST with the file attached. When the server
 * reports success, the returned avatar URL is stored on the local user before the caller is
 * notified.
 */
package pro.zensatro.cardif.network.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import pro.zensatro.cardif.activities.BaseActivity;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;
import pro.zensatro.cardif.zensaTroApp;

public class APIChangeAvatar extends APIBaseMethod {
    /**
     * filePath is a local file path. The progress dialog opened here is closed on every outcome below.
     */
    public static void run(final AsyncHttpClient asyncHttpClient, final BaseActivity owner, String filePath, final VoidOperationCallback callback) {
        owner.showProgressDialog();

        HashMap<String, String> paramsMap;
        RequestParams params;

        // Double-brace initialization; the session id is read once, at call time, from the stored
        // user.
        paramsMap = new HashMap<String, String>() {{
            put("sessionId", UnfoUser.getInstance(owner).getSessionId());
        }};

        params = new RequestParams(paramsMap);

        // When the path is null or empty, the request is sent with only sessionId. A file that
        // cannot be found is reported to the callback and nothing is sent.
        if (filePath != null && !filePath.equals("")) {
            try {
                File file = new File(filePath);
                // RequestParams.put with a File throws FileNotFoundException when the file does
                // not exist, which leads to the early return below.
                params.put("avatar", file);
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
                owner.dismissProgressDialog();
                callback.notifyError(e);
                return;
            }
        }

        asyncHttpClient.post(getAbsoluteUrl("changeAvatar"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    if (readStatus(response).equals(OK)) {
                        // Stored as the base URL plus the relative "newAvatarUrl" from the reply,
                        // before notifyCompleted, so the callback already sees the new avatar.
                        UnfoUser.getInstance(owner).setAvatar(zensaTroApp.getBaseUrl() + response.getString("newAvatarUrl"));
                        callback.notifyCompleted();
                    }
                    else {
                        // Any "error" value other than "0" becomes an APIError built from the
                        // whole response.
                        callback.notifyJsonError(APIError.errorFromJson(response));
                    }
                }
                catch (JSONException exception) {
                    // Also reached when a reply lacks "error" or, on success, "newAvatarUrl".
                    callback.notifyError(exception);
                }

                // On this path the dialog is dismissed after the callback, while the failure
                // handlers dismiss it first.
                owner.dismissProgressDialog();
            }

            // Called when the failed response carries a JSON body.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                owner.dismissProgressDialog();
                callback.notifyError((Exception) e);
            }

            // Called when the failed response body is not JSON.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                owner.dismissProgressDialog();
                callback.notifyError((Exception) throwable);
            }
        });
    }
}
