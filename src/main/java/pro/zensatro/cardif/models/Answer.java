/*
 * Holds an answer's id and text parsed from JSON, where the text comes from the "quest" key;
 * nothing here is stored in the database.
 */
package pro.zensatro.cardif.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Answer {

    private int id;

    private String name;

    /**
     * Stops at the first element that is not a JSON object and returns the answers parsed until
     * then.
     */
    public static ArrayList<Answer> answersFromJsonArray(JSONArray data) {
        ArrayList<Answer> answers = new ArrayList<>();
        try {
            for (int i = 0; i < data.length(); i ++) {
                answers.add(new Answer(data.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return answers;
    }

    public Answer(){

    }

    /**
     * A missing "id" gives 0 and a missing "quest" gives an empty name.
     */
    public Answer(JSONObject jsonObject) {
        try {
            this.setId(jsonObject.getInt("id"));
        } catch (JSONException e) {
            this.setId(0);
            e.printStackTrace();
        }
        try {
            this.setName(jsonObject.getString("quest"));
        } catch (JSONException e) {
            this.setName("");
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
