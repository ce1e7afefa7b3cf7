/*
 * Stores event surveys in the ORMLite "surveys" table. Each is built from a server JSON object
 * with lenient opt* reads. A questionnaireId of 0 marks a standalone survey; any other value
 * groups surveys under a questionnaire. Each setSurveys overload deletes one such group for an
 * event and inserts the new list. getSurveys reads the same groups back, and setVoted flags one
 * stored survey after voting.
 */
package pro.zensatro.cardif.models;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.zensatro.cardif.database.DatabaseManager;
import pro.zensatro.cardif.zensaTroApp;

@DatabaseTable(tableName = "surveys")
public class Survey {

    /**
     * These are the expected values of the state string read from JSON.
     */
    public static final String WAITING = "waiting";
    public static final String GOING = "going";
    public static final String STOPPED = "stopped";

    @DatabaseField(id = true)
    private int id;

    @DatabaseField(dataType = DataType.INTEGER)
    private int eventId;

    @DatabaseField(dataType = DataType.STRING)
    private String name;

    @DatabaseField(dataType = DataType.STRING)
    private String quest;

    @DatabaseField(dataType = DataType.STRING)
    private String state;

    /**
     * This is true only when the JSON value parses as the integer 1.
     */
    @DatabaseField(dataType = DataType.BOOLEAN)
    private boolean customAnswerAllowed;

    /**
     * It is read from the JSON key "answersVariantsCount".
     */
    @DatabaseField(dataType = DataType.INTEGER)
    private int answersVariantCount;

    @DatabaseField(dataType = DataType.BOOLEAN)
    private boolean voted;

    /**
     * This is 0 for standalone surveys. The JSON constructor never sets it; only the
     * three-argument setSurveys stamps it before insert.
     */
    @DatabaseField(dataType = DataType.INTEGER)
    private int questionnaireId;

    /**
     * Parsing stops at the first element that is not an object and keeps the surveys built before
     * it.
     */
    public static ArrayList<Survey> surveysFromJsonArray(JSONArray jsonArray) {
        ArrayList<Survey> result = new ArrayList<>();
        try {

            for (int i = 0; i < jsonArray.length(); ++i) {
                result.add(new Survey(jsonArray.getJSONObject(i)));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * This replaces only the event's standalone surveys (questionnaireId 0). Inserts are not
     * batched, so a failing create, such as a duplicate id, leaves the earlier inserts in place.
     */
    public static void setSurveys(ArrayList<Survey> surveys, int eventId) {
        try {
            Dao<Survey, Integer> surveyDao = DatabaseManager.getInstance().getHelper().getSurveyDao();

            DeleteBuilder<Survey, Integer> deleteBuilder = surveyDao.deleteBuilder();

            deleteBuilder.where().eq("eventId", eventId).and().eq("questionnaireId", 0);
            deleteBuilder.prepare();
            deleteBuilder.delete();

            for (Survey survey : surveys) {
                surveyDao.create(survey);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the stored survey as voted; a survey no longer stored is left alone. Only SQLException
     * is caught here.
     */
    public static void setVoted(int surveyId) {
        try {
            Dao<Survey, Integer> surveyDao = DatabaseManager.getInstance().getHelper().getSurveyDao();

            Survey survey = surveyDao.queryForId(surveyId);
            if (survey == null)
                return;

            survey.setVoted(true);

            surveyDao.update(survey);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * This replaces the surveys of one questionnaire in the event, stamping each new survey with
     * questionnaireId before its create.
     */
    public static void setSurveys(ArrayList<Survey> surveys, int eventId, int questionnaireId) {
        try {
            Dao<Survey, Integer> surveyDao = DatabaseManager.getInstance().getHelper().getSurveyDao();

            DeleteBuilder<Survey, Integer> deleteBuilder = surveyDao.deleteBuilder();

            deleteBuilder.where().eq("eventId", eventId).and().eq("questionnaireId", questionnaireId);
            deleteBuilder.prepare();
            deleteBuilder.delete();

            for (Survey survey : surveys) {
                survey.setQuestionnaireId(questionnaireId);
                surveyDao.create(survey);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * This returns null both when no row has the id and when the query throws.
     */
    public static Survey getSurvey(int id) {
        Survey result = null;

        try {
            Dao<Survey, Integer> surveyDao = DatabaseManager.getInstance().getHelper().getSurveyDao();
            result = surveyDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * A null questionnaireId selects standalone surveys, the same as passing 0; an SQL error
     * yields an empty list.
     */
    public static List<Survey> getSurveys(int eventId, Integer questionnaireId) {
        List<Survey> result = null;

        try {
            Dao<Survey, Integer> surveyDao = DatabaseManager.getInstance().getHelper().getSurveyDao();

            QueryBuilder<Survey, Integer> queryBuilder = surveyDao.queryBuilder();

            if (null == questionnaireId) {
                queryBuilder.where().eq("eventId", eventId).and().eq("questionnaireId", 0);
            } else {
                queryBuilder.where().eq("eventId", eventId).and().eq("questionnaireId", questionnaireId);
            }

            PreparedQuery<Survey> preparedQuery = queryBuilder.prepare();

            result = surveyDao.query(preparedQuery);


        } catch (SQLException e) {
            result = new ArrayList<>();
            e.printStackTrace();
        }

        return result;
    }

    /**
     * ORMLite uses this no-argument constructor to build rows read from the table.
     */
    public Survey() {

    }

    /**
     * Missing keys default through opt*: numbers to 0 and strings to "". The event id comes from
     * the user's current event, not from the JSON.
     */
    public Survey(JSONObject jsonObject) {
        this.setId(jsonObject.optInt("id"));
        this.setEventId(UnfoUser.getInstance(zensaTroApp.getInstance().getBaseContext()).getCurrentEvent());
        this.setName(jsonObject.optString("name"));
        this.setQuest(jsonObject.optString("quest"));
        this.setState(jsonObject.optString("state"));
        this.setCustomAnswerAllowed(jsonObject.optInt("customAnswerAllowed") == 1);
        this.setAnswersVariantCount(jsonObject.optInt("answersVariantsCount"));
        this.setVoted(jsonObject.optInt("voted") == 1);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQuest() {
        return quest;
    }

    public void setQuest(String quest) {
        this.quest = quest;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean isCustomAnswerAllowed() {
        return customAnswerAllowed;
    }

    public void setCustomAnswerAllowed(boolean customAnswerAllowed) {
        this.customAnswerAllowed = customAnswerAllowed;
    }

    public int getAnswersVariantCount() {
        return answersVariantCount;
    }

    public void setAnswersVariantCount(int answersVariantCount) {
        this.answersVariantCount = answersVariantCount;
    }

    public boolean isVoted() {
        return voted;
    }

    public void setVoted(boolean voted) {
        this.voted = voted;
    }

    public int getQuestionnaireId() {
        return questionnaireId;
    }

    public void setQuestionnaireId(int questionnaireId) {
        this.questionnaireId = questionnaireId;
    }
}
