/*
 * Stores questionnaires per event in the "questionnaires" table. setQuestionnaires replaces every
 * row of one event with a list parsed from JSON, and the getters read by event or by id. isEnd
 * reports a questionnaire as finished by asking Survey for the surveys of the user's current event
 * and this questionnaire.
 */
package pro.zensatro.cardif.models;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.zensatro.cardif.database.DatabaseManager;
import pro.zensatro.cardif.zensaTroApp;

@DatabaseTable(tableName = "questionnaires")
public class Questionnaire {
    @DatabaseField(id = true)
    private int id;

    @DatabaseField(dataType = DataType.STRING)
    private String name;

    @DatabaseField(dataType = DataType.INTEGER)
    private int eventId;


    public Questionnaire() {

    }

    /**
     * The event id comes from the caller, not from the JSON; a missing "id" gives 0 and a missing
     * "name" gives an empty string.
     */
    public Questionnaire(JSONObject jsonObject, int eventId) {
        this.id = jsonObject.optInt("id");
        this.name = jsonObject.optString("name");
        this.eventId = eventId;
    }

    /**
     * Uses the user's current event rather than this.eventId. Only the first survey's vote state
     * decides the result, and no surveys gives false.
     */
    public boolean isEnd(){
        int eventId = UnfoUser.getInstance(zensaTroApp.getInstance().getBaseContext()).getCurrentEvent();
        List<Survey> surveys = Survey.getSurveys(eventId, this.id);
        if (surveys == null || surveys.size() == 0){ return false; }

        return surveys.get(0).isVoted();
    }


    /**
     * A JSONException stops parsing at that element, and the questionnaires read before it are
     * kept.
     */
    public static ArrayList<Questionnaire> questionnairesFromJsonArray(JSONArray data, int eventId) {
        ArrayList<Questionnaire> questionnaires = new ArrayList<>();
        try {
            for (int i = 0; i < data.length(); i++) {
                questionnaires.add(new Questionnaire(data.getJSONObject(i), eventId));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return questionnaires;
    }

    /**
     * The event's rows are deleted first, so an empty array leaves the event with no
     * questionnaires. The inserts use create, not createOrUpdate. A duplicate id makes create
     * throw, which ends the loop, and the rows already written stay.
     */
    public static void setQuestionnaires(JSONArray data, final int eventId) {
        final ArrayList<Questionnaire> questionnaires = questionnairesFromJsonArray(data, eventId);
        try {
            final Dao<Questionnaire, Integer> questionnaireDao = DatabaseManager.getInstance().getHelper().getQuestionnaireDao();

            DeleteBuilder<Questionnaire, Integer> deleteBuilder = questionnaireDao.deleteBuilder();
            deleteBuilder.where().eq("eventId", eventId);
            deleteBuilder.prepare();
            deleteBuilder.delete();

            for (Questionnaire questionnaire : questionnaires) {
                questionnaireDao.create(questionnaire);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns null when the query throws, so callers must check for null, not only for an empty
     * list.
     */
    public static List<Questionnaire> getQuestionnaires(int eventId) {
        List<Questionnaire> questionnaires;
        try {
            final Dao<Questionnaire, Integer> questionnaireDao = DatabaseManager.getInstance().getHelper().getQuestionnaireDao();

            questionnaires = questionnaireDao.queryForEq("eventId", eventId);
        } catch (Exception e) {
            e.printStackTrace();
            questionnaires = null;
        }
        return questionnaires;
    }

    /**
     * Returns null both when no row has this id and when the query throws.
     */
    public static Questionnaire getQuestionnaire(int questionnaireId) {
        Questionnaire questionnaire;
        try {
            final Dao<Questionnaire, Integer> questionnaireDao = DatabaseManager.getInstance().getHelper().getQuestionnaireDao();

            questionnaire = questionnaireDao.queryForId(questionnaireId);
        } catch (Exception e) {
            e.printStackTrace();
            questionnaire = null;
        }
        return questionnaire;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getEventId() {
        return eventId;
    }
}
