package pro.zensatro.cardif.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account an authentication call answered with. It is not stored: callers copy it into
 * UnfoUser.
 */
public class UserInfo {

    private int id;
    private String sessionId;
    private String email;

    public UserInfo() {
    }

    /**
     * id and sessionId are required; email may be missing and is then "".
     */
    public UserInfo(JSONObject jsonObject) throws JSONException {
        id = jsonObject.getInt("id");
        sessionId = jsonObject.getString("sessionId");
        email = jsonObject.optString("email");
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getEmail() {
        return email;
    }
}
