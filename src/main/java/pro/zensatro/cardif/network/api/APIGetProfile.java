/*
 * Fetches the signed-in user's profile from getProfile using the stored session id, and copies
 * each field of the reply's data object into the UnfoUser singleton. The progress dialog is shown
 * up front and dismissed by each handler. When a positive branding event id is configured, it also
 * becomes the user's current event after the profile fields are written. The callback carries no
 * data, so the refreshed values are read from UnfoUser.
 */
package pro.zensatro.cardif.network.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import pro.zensatro.cardif.activities.BaseActivity;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;
import pro.zensatro.cardif.zensaTroApp;

public class APIGetProfile extends APIBaseMethod {
    public static void run(final AsyncHttpClient client,
                           final BaseActivity context,
                           final VoidOperationCallback callback
    ) {
        // Shown on every call, with no cache check or flag.
        context.showProgressDialog();

        Map<String, String> paramsMap = new HashMap<String, String>();
        // The session id is the only parameter sent.
        paramsMap.put("sessionId", UnfoUser.getInstance(context).getSessionId());
        RequestParams params = new RequestParams(paramsMap);

        client.post(getAbsoluteUrl("getProfile"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    if (readStatus(response).equals(OK)) {
                        // Fields are copied one at a time, and each getString or getInt throws on
                        // a missing key. A reply lacking skype, for example, leaves name through
                        // www already written, leaves the later fields untouched, and ends in
                        // notifyError.
                        JSONObject jsonObject = response.getJSONObject("data");
                        UnfoUser.getInstance(context).setEmail(jsonObject.getString("email"));
                        // Flags are read with getInt, which accepts a number or a numeric string
                        // such as "1" but throws JSONException for a JSON boolean.
                        UnfoUser.getInstance(context).setPassIsSet(jsonObject.getInt("passIsSet"));
                        UnfoUser.getInstance(context).setName(jsonObject.getString("name"));
                        UnfoUser.getInstance(context).setTitle(jsonObject.getString("title"));
                        UnfoUser.getInstance(context).setCompany(jsonObject.getString("company"));
                        UnfoUser.getInstance(context).setDesc(jsonObject.getString("desc"));
                        // The stored avatar is the app base URL with avatarUrl appended, for
                        // example the base URL followed by /img/a.png.
                        UnfoUser.getInstance(context).setAvatar(zensaTroApp.getBaseUrl() + jsonObject.getString("avatarUrl"));
                        UnfoUser.getInstance(context).setPhone(jsonObject.getString("phone"));
                        UnfoUser.getInstance(context).setWww(jsonObject.getString("www"));
                        UnfoUser.getInstance(context).setSkype(jsonObject.getString("skype"));
                        UnfoUser.getInstance(context).setSocVk(jsonObject.getString("soc_vk"));
                        UnfoUser.getInstance(context).setSocFb(jsonObject.getString("soc_fb"));
                        UnfoUser.getInstance(context).setSocTwitter(jsonObject.getString("soc_twitter"));
                        UnfoUser.getInstance(context).setSocGoogle(jsonObject.getString("soc_google"));
                        // The show_ keys use the server's snake-case names, so each key must match
                        // the reply exactly or the copy stops with JSONException.
                        UnfoUser.getInstance(context).setShowEmail(jsonObject.getInt("show_email"));
                        UnfoUser.getInstance(context).setShowPhone(jsonObject.getInt("show_phone"));
                        UnfoUser.getInstance(context).setShowSkype(jsonObject.getInt("show_skype"));
                        UnfoUser.getInstance(context).setShowGooglePlus(jsonObject.getInt("show_google"));
                        UnfoUser.getInstance(context).setShowFacebook(jsonObject.getInt("show_facebook"));
                        UnfoUser.getInstance(context).setShowTwitter(jsonObject.getInt("show_twitter"));
                        UnfoUser.getInstance(context).setShowVkontakte(jsonObject.getInt("show_vk"));
                        UnfoUser.getInstance(context).setChatNotify(jsonObject.getInt("chatNotify"));

                        // A branding id of 0 or below leaves the current event as it was. A
                        // positive id, such as 7, replaces it.
                        int eventId = zensaTroApp.getInstance().getBrendingEventId();
                        if (eventId > 0)
                            UnfoUser.getInstance(context).setCurrentEvent(eventId);

                        // Signalled only after every field and the event have been stored.
                        callback.notifyCompleted();
                    } else
                        callback.notifyJsonError(APIError.errorFromJson(response));
                } catch (JSONException e) {
                    callback.notifyError(e);
                }
                // On the success path this runs after the callback, so the dialog is still open
                // while the callback executes.
                context.dismissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // On failure the dialog is closed before the callback, the reverse of the success
                // order.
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
