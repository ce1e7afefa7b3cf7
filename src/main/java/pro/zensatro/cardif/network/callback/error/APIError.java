/*
 * Holds a numeric error code and its text from server replies, and builds it from two JSON
 * layouts: a single "error" object with "code" and "description", or a "response"."error" array of
 * objects with "code" and "desc". A list of errors can be flattened into one display string.
 */
package pro.zensatro.cardif.network.callback.error;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//-- error description
public class APIError {

    private int code;
    private String description;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public APIError(int code, String desc) {
        setCode(code);
        setDescription(desc);
    }

    /**
     * Never throws: any missing or mistyped field yields code 0 with the text "Error", so callers
     * always get an object.
     */
    public static APIError errorFromJson(JSONObject object) {
        APIError error;
        try {
            JSONObject jsonObject = object.getJSONObject("error");
            // Only an exact match of that one server text is replaced; any other description
            // passes through unchanged.
            String text;
            // получено проверочное сообщение о неправильном промокоде
            if (jsonObject.getString("description").equals("Код указан неверно или истек срок его действия."))
                text = "Промокод участника указан неверно.";
            else text = jsonObject.getString("description");
            error = new APIError(jsonObject.getInt("code"), text);
        } catch ( JSONException exception ) {
            exception.printStackTrace();
            error = new APIError(0, "Error");
        }
        return error;
    }

    /**
     * Unlike errorFromJson, a malformed reply throws JSONException to the caller; an empty array
     * gives an empty list.
     */
    public static ArrayList<APIError> errorsFromJson(JSONObject object) throws JSONException {
        ArrayList<APIError> errors = new ArrayList<>();

        JSONArray jsonErrors = object.getJSONObject("response").getJSONArray("error");
        for (int i=0; i<jsonErrors.length(); i++) {
            JSONObject errorObject = jsonErrors.getJSONObject(i);
            APIError error = new APIError(errorObject.getInt("code"), errorObject.getString("desc"));
            errors.add(error);
        }
        return errors;
    }

    public static String errorsFromArrayToString(ArrayList<APIError> errors) {
        String errorsString = "";

        for (int i=0; i<errors.size(); i++) {
            // Each description is followed by ". ", so errors "A" and "B" give "A. B. " with a
            // trailing space; an empty list gives an empty string.
            errorsString += errors.get(i).getDescription() + ". ";
        }
        return errorsString;
    }

}
