/*
 * Stores an event's maps in the "maps" table and, through MapStand, the stands drawn on each map.
 * setMaps deletes the event's map rows, then for each JSON element creates a Map row and replaces
 * that map's stands from the element's "records" array. The caller supplies the event id. The two
 * lookups return null when the query fails.
 */
package pro.zensatro.cardif.models;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.zensatro.cardif.database.DatabaseManager;

@DatabaseTable(tableName = "maps")
public class Map {

    @DatabaseField(id = true)
    private int id;

    @DatabaseField(dataType = DataType.INTEGER)
    private int placeId;

    @DatabaseField(dataType = DataType.STRING)
    private String name;

    @DatabaseField(dataType = DataType.STRING)
    private String image;

    @DatabaseField(dataType = DataType.INTEGER)
    private int eventId;

    public Map(){}

    /**
     * The opt getters never throw: a missing "id" or "placeId" becomes 0, and a missing "name" or
     * "image" becomes an empty string.
     */
    public Map(JSONObject object, int eventId){

        this.id=object.optInt("id");
        this.placeId=object.optInt("placeId");
        this.name=object.optString("name");
        this.image=object.optString("image");
        this.eventId=eventId;
    }

    /**
     * The delete removes map rows only. Stands are replaced map by map inside the loop, keyed on
     * each new map's id.
     */
    public static void setMaps(JSONArray data, int eventId){

        try {
            Dao<Map, Integer> mapDao = DatabaseManager.getInstance().getHelper().getDao(Map.class);

            DeleteBuilder<Map, Integer> deleteBuilder = mapDao.deleteBuilder();
            deleteBuilder.where().eq("eventId", eventId);
            deleteBuilder.prepare();
            deleteBuilder.delete();

            for(int i=0; i<data.length();i++){
                try {
                    JSONObject mapJson = data.getJSONObject(i);
                    Map map = new Map(mapJson,eventId);
                    // create is a plain insert, so a repeated id throws SQLException. The outer
                    // catch then ends the loop, and later elements are not stored.
                    mapDao.create(map);

                    // This runs after the map row is created. If "records" is missing, the
                    // JSONException leaves that map with its old stands, and the loop continues
                    // with the next element.
                    MapStand.setMapStands(mapJson.getJSONArray("records"), map.getId());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Null on SQL error, an empty list when the event has no maps.
     */
    public static List<Map> getEventMaps(int eventId){
        List<Map> maps = null;
        try {
            Dao<Map, Integer> mapDao = DatabaseManager.getInstance().getHelper().getDao(Map.class);
            maps = mapDao.queryForEq("eventId",eventId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return maps;
    }

    /**
     * Null both when no map has this id and when the query fails.
     */
    public static Map getEventMap(int mapId){
        Map map = null;
        try {
            Dao<Map, Integer> mapDao = DatabaseManager.getInstance().getHelper().getDao(Map.class);
            map = mapDao.queryForId(mapId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return map;
    }

    public int getId() {
        return id;
    }

    public int getPlaceId() {
        return placeId;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public int getEventId() {
        return eventId;
    }
}
