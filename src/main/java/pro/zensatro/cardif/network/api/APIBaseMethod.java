/*
 * Shared helpers for the request classes: they build the full endpoint URL and read the server's
 * "error" status field, where "0" means success.
 */
package pro.zensatro.cardif.network.api;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import pro.zensatro.cardif.zensaTroApp;

public class APIBaseMethod {
    public static final String API_URL = zensaTroApp.getBaseUrl() + "api/";
    private static final String API_END = ".php";
    protected static final String OK = "0";

    /**
     * Example: "changeAvatar" becomes API_URL + "changeAvatar.php", with spaces, quotes and braces
     * percent-encoded.
     */
    protected static String getAbsoluteUrl(String relativeUrl) {
        return (API_URL + relativeUrl + API_END).replace(" ","%20").replace("\"", "%22").replace("{", "%7B").replace("}", "%7D");
    }

    protected static String readStatus(JSONObject jsonResponse) throws JSONException {
        Log.e("RESPONSE", jsonResponse.toString());
        return jsonResponse.getString("error");
    }
}
