/*
 * Obtains and deletes the instance-ID token used for cloud push messages on a background thread,
 * then records the result in UnfoUser on the main thread. A newly obtained token is stored locally
 * and then sent to the server; a successful delete clears the stored token without telling the
 * server.
 */
package pro.zensatro.cardif.notifications;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import pro.zensatro.cardif.activities.BaseActivity;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.UnfoHTTPClient;

public class InstanceIdHelper {

    /**
     * Used for the instance ID and for UnfoUser, and cast to BaseActivity when sending the token,
     * so getGcmTokenInBackground needs a BaseActivity here.
     */
    private final Context context;

    public InstanceIdHelper(Context context) {
        this.context = context;
    }

    public void getGcmTokenInBackground(final String senderId) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String token = null;

                try {
                    InstanceID instanceID = InstanceID.getInstance(context);
                    // Blocking network call, which is why it runs in doInBackground; an
                    // IOException leaves token null.
                    token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                    Log.i("My", "Received GCM token");
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return token;
            }

            @Override
            protected void onPostExecute(String token) {
                super.onPostExecute(token);
                // A failed fetch keeps the token stored and sent before.
                if (token == null)
                    return;
                // The token is saved locally before the server update runs.
                UnfoUser.getInstance(context).setAndroidPush(token);
                updateAndroidPushToken();
            }

        }.execute();
    }

    public void deleteGcmTokeInBackground(final String senderId) {

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // Stays false when deleteToken throws, so the stored token is only cleared after a
                // confirmed delete.
                Boolean deleted = false;

                try {
                    InstanceID instanceID = InstanceID.getInstance(context);
                    instanceID.deleteToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                    deleted = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return deleted;
            }

            @Override
            protected void onPostExecute(Boolean isOK) {
                super.onPostExecute(isOK);

                if (isOK) {
                    UnfoUser.getInstance(context).setAndroidPush("");
                }

            }

        }.execute();
    }

    private void updateAndroidPushToken () {
        // Runs on the main thread from onPostExecute, after the new token has been stored.
        UnfoHTTPClient.getInstance().updateAndroidPushToken((BaseActivity)context);
    }

}
