/*
 * Holds one question parsed from JSON; it is not stored in the database. Questions sort by like
 * count from most to least, with ties broken by ascending id.
 */
package pro.zensatro.cardif.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Question implements Comparable<Question> {
    private int id;

    private String text;
    private String from;
    private int likeCount;
    private int myLike;

    /**
     * A JSONException stops parsing at that element, and the questions read before it are kept.
     */
    public static ArrayList<Question> questionsFromJsonArray(JSONArray data) {
        ArrayList<Question> questions = new ArrayList<>();
        try {
            for (int i = 0; i < data.length(); i++) {
                questions.add(new Question(data.getJSONObject(i)));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return questions;
    }

    /**
     * The opt calls give 0 or an empty string for missing keys. Text comes from "question", the
     * like count from "likes", and the user's own like from "ratingYour".
     */
    public Question(JSONObject jsonObject) {
        setId(jsonObject.optInt("id"));
        setFrom(jsonObject.optString("from"));
        setText(jsonObject.optString("question"));
        setLikeCount(jsonObject.optInt("likes"));
        setMyLike(jsonObject.optInt("ratingYour"));
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setFrom(String from) { this.from = from; }

    public int getLikeCount() {
        return likeCount;
    }

    public String getFrom() { return from; }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    /**
     * True only when "ratingYour" was exactly 1; 0, 2 or a missing key all give false.
     */
    public boolean getMyLike() {
        return myLike == 1;
    }

    public void setMyLike(int myLike) {
        this.myLike = myLike;
    }

    /**
     * Example: C with 8 likes, B with 5 likes and id 1, and A with 5 likes and id 3 sort as C, B,
     * A.
     */
    @Override
    public int compareTo(Question another){
        Integer likes = this.getLikeCount();
        Integer anotherLikes = another.getLikeCount();
        //Обратный порядок для кол-ва лайков
        int comparison = anotherLikes.compareTo(likes);
        if (comparison == 0) {
            //Обычный порядок для id вопросов
            Integer id = getId();
            Integer anotherId = another.getId();
            comparison = id.compareTo(anotherId);
        }
        return comparison;
    }

}
