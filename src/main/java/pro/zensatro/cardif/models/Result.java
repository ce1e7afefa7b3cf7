/*
 * Holds one result row parsed from JSON, with an id, a rate and a percentage; it is not stored in
 * the database.
 */
package pro.zensatro.cardif.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Result {
    private int id;

    private int rate;
    private double percent;



    /**
     * A JSONException stops parsing at that element, and the results read before it are kept.
     */
    public static ArrayList<Result> resultsFromJsonArray(JSONArray data) {
        ArrayList<Result> results = new ArrayList<>();
        try {
            for (int i = 0; i < data.length(); i++) {
                results.add(new Result(data.getJSONObject(i)));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return results;
    }


    public Result() {

    }


    /**
     * A missing "id" or "rate" becomes 0. optDouble gives NaN when "perc" is missing or not a
     * number.
     */
    public Result(JSONObject jsonObject) {
        try {
            setId(jsonObject.getInt("id"));
        } catch (JSONException e) {
            setId(0);
            e.printStackTrace();
        }
        try {
            setRate(jsonObject.getInt("rate"));
        } catch (JSONException e) {
            setRate(0);
            e.printStackTrace();
        }
        percent = jsonObject.optDouble("perc");
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    /**
     * May be NaN, so test it with Double.isNaN before doing arithmetic with it.
     */
    public double getPercent() {
        return percent;
    }
}
