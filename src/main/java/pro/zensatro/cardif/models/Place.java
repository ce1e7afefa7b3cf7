/*
 * Stores places in the "places" table and reads them back per event. Places are parsed from a JSON
 * array, each stamped with the branding event id when that is positive or else with the user's
 * current event. They are saved in one batch of createOrUpdate calls and then linked to the user's
 * current event through EventPlace.setEventPlaces. The getters query by the eventId column, and
 * getPlaces leaves out rows with id 0.
 */
package pro.zensatro.cardif.models;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.zensatro.cardif.database.DatabaseManager;
import pro.zensatro.cardif.models.relations.EventPlace;
import pro.zensatro.cardif.zensaTroApp;

@DatabaseTable(tableName = "places")
public class Place {

    /**
     * Primary key taken from the JSON "id", not generated by the database; a missing "id" leaves
     * 0, which getPlaces treats as a row to drop.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField(dataType = DataType.INTEGER)
    private int eventId;

    @DatabaseField(dataType = DataType.STRING)
    private String name;

    @DatabaseField(dataType = DataType.STRING)
    private String nameShort;

    /**
     * Does nothing for an empty array. If the database save throws, the exception is only printed,
     * and the places are still linked to the event below.
     */
    public static void setPlaces(JSONArray data) {
        final ArrayList<Place> places = placesFromJsonArray(data);
        if (places != null && places.size() > 0) {
            try {
                final Dao<Place, Integer> placeDao = DatabaseManager.getInstance().getHelper().getPlaceDao();

                // All createOrUpdate calls run as one batch; createOrUpdate overwrites a row with
                // the same id, so a repeated sync does not add duplicates.
                placeDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (Place place : places) {
                            placeDao.createOrUpdate(place);
                        }
                        return null;
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The link uses the user's current event, even when the constructor stamped each place
            // with the branding event id.
            Event currentEvent = Event.getEvent(UnfoUser.getInstance(zensaTroApp.getInstance()).getCurrentEvent());
            EventPlace.setEventPlaces(currentEvent, places);
        }
    }

    /**
     * Never returns null. A JSONException ends parsing at that element, and the places read before
     * it are kept.
     */
    private static ArrayList<Place> placesFromJsonArray(JSONArray data) {
        ArrayList<Place> places = new ArrayList<>();
        try {
            for (int i = 0; i < data.length(); i++) {
                places.add(new Place(data.getJSONObject(i)));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return places;
    }

    public static List<Place> getPlaces(int eventId) {
        List<Place> places;
        try {
            final Dao<Place, Integer> placeDao = DatabaseManager.getInstance().getHelper().getPlaceDao();
            QueryBuilder<Place, Integer> queryBuilder = placeDao.queryBuilder();
            queryBuilder.where().eq("eventId", eventId);
            PreparedQuery<Place> preparedQuery = queryBuilder.prepare();
            places = placeDao.query(preparedQuery);
        } catch (SQLException e) {
            places = new ArrayList<>();
            e.printStackTrace();
        }
        for (int i = 0; i < places.size(); i++) {
            // Id 0 marks a place built from JSON that had no "id".
            if (places.get(i).getId() == 0) {
                places.remove(i);
            }
        }
        return places;
    }

    /**
     * Returns names in the same order as getPlaces, so index i here matches place i there.
     */
    public static List<String> getPlacesAsStrings(int eventId) {
        List<Place> places = getPlaces(eventId);
        List<String> strings = new ArrayList<>();
        for (int i = 0; i < places.size(); i++) {
            strings.add(places.get(i).getName());
        }
        return strings;
    }

    /**
     * Returns null when no row has this id, and a blank Place with id 0 and null names when the
     * query throws.
     */
    public static Place getPlace (int id) {
        Place place;
        try {
            final Dao<Place, Integer> placeDao = DatabaseManager.getInstance().getHelper().getPlaceDao();
            place = placeDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
            place = new Place();
        }
        return place;
    }

    /**
     * ORMLite needs this no-argument constructor to build objects from query rows.
     */
    public Place() {
    }

    /**
     * Missing "name" or "nameShort" becomes an empty string. For example, with branding event id 0
     * and current event 12, eventId becomes 12; with branding id 5 it becomes 5.
     */
    public Place(JSONObject jsonObject) {
        try {
            setId(jsonObject.getInt("id"));
        } catch (JSONException e) {
            setId(0);
            e.printStackTrace();
        }
        if (zensaTroApp.getInstance().getBrendingEventId() > 0) {
            setEventId(zensaTroApp.getInstance().getBrendingEventId());
        } else {
            setEventId(UnfoUser.getInstance(zensaTroApp.getInstance().getBaseContext()).getCurrentEvent());
        }
        try {
            setName(jsonObject.getString("name"));
        } catch (JSONException e) {
            setName("");
            e.printStackTrace();
        }
        try {
            setNameShort(jsonObject.getString("nameShort"));
        } catch (JSONException e) {
            setNameShort("");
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameShort() {
        return nameShort;
    }

    public void setNameShort(String nameShort) {
        this.nameShort = nameShort;
    }

}
