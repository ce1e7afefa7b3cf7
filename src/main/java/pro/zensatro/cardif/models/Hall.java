/*
 * Keeps the current event's halls in the local "halls" table through ORMLite and reads them back.
 * setHalls parses a JSON array into Hall objects, deletes the rows whose eventId is the user's
 * current event, writes the parsed halls in one batch, and then passes them to EventHall together
 * with the Event loaded for that same event id. A hall built from JSON takes its eventId from the
 * user's current event, not from the JSON. getHalls, getHall and setHall read or upsert rows
 * through the same DAO.
 */
package pro.zensatro.cardif.models;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.zensatro.cardif.database.DatabaseManager;
import pro.zensatro.cardif.models.relations.EventHall;
import pro.zensatro.cardif.zensaTroApp;

@DatabaseTable(tableName = "halls")
public class Hall {
    /**
     * Primary key, copied from the JSON "id"; createOrUpdate, update and queryForId all match rows
     * on it.
     */
    @DatabaseField(id = true)
    private int id;

    /**
     * Filter column for both the delete in setHalls and the query in getHalls, so it must hold the
     * event id the halls belong to.
     */
    @DatabaseField(dataType = DataType.INTEGER)
    private int eventId;

    @DatabaseField(dataType = DataType.INTEGER)
    private int placeId;

    @DatabaseField(dataType = DataType.STRING)
    private String name;

    /**
     * An empty array still runs the delete, which clears the event's halls and hands EventHall an
     * empty list. A parse error partway through keeps only the halls read before it.
     */
    public static void setHalls(JSONArray data){
        final ArrayList<Hall> halls = Hall.hallsFromJsonArray(data);

        try {


            final Dao<Hall, Integer> hallDao = DatabaseManager.getInstance().getHelper().getHallDao();

            DeleteBuilder<Hall, Integer> deleteBuilder = hallDao.deleteBuilder();
            // Only the current event's halls are removed; rows of other events stay in the table.
            final int eventId = UnfoUser.getInstance(zensaTroApp.getInstance().getApplicationContext()).getCurrentEvent();
            deleteBuilder.where().eq("eventId", eventId);
            deleteBuilder.prepare();
            deleteBuilder.delete();

            // The loop runs as one batch. Because createOrUpdate keys on id, a repeated id in the
            // array overwrites the earlier row, so the last copy wins.
            hallDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (Hall hall : halls) {
                        hallDao.createOrUpdate(hall);
                    }
                    return null;
                }
            });

        } catch (Exception e) {
            // Delete or insert failures are printed and dropped, and the EventHall step below
            // still runs with the parsed list.
            e.printStackTrace();
        }

        // The Event is loaded again from the user's current event id, the same id that the delete
        // used.
        Event event = Event.getEvent(UnfoUser.getInstance(zensaTroApp.getInstance()).getCurrentEvent());
        EventHall.setEventHalls(event, halls);

    }

    private static ArrayList<Hall> hallsFromJsonArray(JSONArray data) {
        ArrayList<Hall> halls = new ArrayList<Hall>();
        try {
            // The first element that is not an object ends the loop: if elements 0 and 1 parse and
            // element 2 fails, the list holds two halls and the rest are dropped.
            for (int idx=0; idx<data.length(); idx++) {
                halls.add(new Hall(data.getJSONObject(idx)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return  halls;
    }

    /**
     * Upsert by id: update runs first, and an update that matches zero rows falls through to
     * create.
     */
    public static void setHall(Hall hall){
        try {
            Dao<Hall, Integer> hallDao = DatabaseManager.getInstance().getHelper().getHallDao();
            int rowsChanged = hallDao.update(hall);
            if (rowsChanged<1){
                hallDao.create(hall);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the empty list made here if the query throws, and a list from the DAO otherwise.
     */
    public static List<Hall> getHalls(int eventId){
        List<Hall> halls= new ArrayList<>();
        try {
            Dao<Hall, Integer> hallDao = DatabaseManager.getInstance().getHelper().getHallDao();
            QueryBuilder<Hall, Integer> queryBuilder = hallDao.queryBuilder();

            Where<Hall,Integer> where = queryBuilder.where();

            where.eq("eventId", eventId);

            PreparedQuery<Hall> preparedQuery = queryBuilder.prepare();

            halls = hallDao.query(preparedQuery);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return halls;
    }

    /**
     * queryForId yields null when no row has this id. A SQLException yields a blank Hall with id 0
     * instead, so callers may see either form.
     */
    public static Hall getHall(int id){
        Hall hall;
        try {
            Dao<Hall, Integer> dao = DatabaseManager.getInstance().getHelper().getHallDao();
            hall = dao.queryForId(id);

        } catch (SQLException e) {
            hall = new Hall();
            e.printStackTrace();
        }

        return hall;
    }




    public Hall(){

    }

    /**
     * Each field falls back on its own when its key is missing or has the wrong type: id 0, name
     * "", placeId 0.
     */
    public Hall(JSONObject jsonObject){

        try {
            this.setId(jsonObject.getInt("id"));
        } catch (JSONException e) {
            this.setId(0);
            e.printStackTrace();
        }

        // eventId is not read from the JSON; it is the current event at parse time, which matches
        // the delete in setHalls.
        this.setEventId(UnfoUser.getInstance(zensaTroApp.getInstance().getBaseContext()).getCurrentEvent());

        try {
            this.setName(jsonObject.getString("name"));
            Log.e("HALL",name);
        } catch (JSONException e) {
            this.setName("");
            e.printStackTrace();
        }

        try {
            this.setPlaceId(jsonObject.getInt("placeId"));
        } catch (JSONException e) {
            this.setPlaceId(0);
            e.printStackTrace();
        }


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

    public int getPlaceId() {
        return placeId;
    }

    public void setPlaceId(int placeId) {
        this.placeId = placeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
