/*
 * Rows of "map_stands": rectangles given by x, y, width and height on one map, each linked to a
 * partner id. Map.setMaps calls setMapStands with a map's "records" array; the array is parsed
 * first, then rows with that mapId are deleted and the parsed stands are inserted. Lookups by map
 * or by partner read the same table. getMapIdForPartner builds on the partner query.
 */
package pro.zensatro.cardif.models;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.zensatro.cardif.database.DatabaseManager;

@DatabaseTable(tableName = "map_stands")
public class MapStand implements Serializable{

    /**
     * Primary key from the JSON "id"; defaults to 0 when missing.
     */
    @DatabaseField(id=true)
    private int id;

    @DatabaseField(dataType = DataType.STRING)
    private String name;

    @DatabaseField(dataType = DataType.STRING)
    private String standNum;

    @DatabaseField(dataType = DataType.INTEGER)
    private int partnerId;

    @DatabaseField(dataType = DataType.INTEGER)
    private int x;

    @DatabaseField(dataType = DataType.INTEGER)
    private int y;

    @DatabaseField(dataType = DataType.INTEGER)
    private int width;

    @DatabaseField(dataType = DataType.INTEGER)
    private int height;

    @DatabaseField(dataType = DataType.INTEGER)
    private int mapId;

    /**
     * The JSON uses "w" and "h" for width and height. Any missing key becomes 0, or "" for the
     * strings, because the opt getters never throw.
     */
    public MapStand(JSONObject object, int mapId){

        this.id=object.optInt("id");
        this.name=object.optString("name");
        this.standNum=object.optString("standNum");
        this.partnerId = object.optInt("partnerId");
        this.x = object.optInt("x");
        this.y = object.optInt("y");

        this.width = object.optInt("w");
        this.height = object.optInt("h");
        this.mapId=mapId;
    }

    public MapStand(){}

    /**
     * A bad element is skipped and the loop goes on: if elements 0 and 2 parse but element 1 is
     * not an object, the list holds two stands.
     */
    public static List<MapStand> mapStandsFromJson(JSONArray array, int mapId){
        List<MapStand> mapStands=new ArrayList<>();
        for(int i=0;i<array.length();i++){
            try {
                mapStands.add(new MapStand(array.getJSONObject(i), mapId));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mapStands;
    }

    /**
     * Parsing comes before the delete, so the rows for this map are cleared even when the array
     * yields no stands.
     */
    public static void setMapStands(JSONArray array, int mapId){
        List<MapStand> mapStands = mapStandsFromJson(array, mapId);
        try {
            Dao<MapStand, Integer> dao = DatabaseManager.getInstance().getHelper().getDao(MapStand.class);
            DeleteBuilder<MapStand, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq("mapId", mapId);
            deleteBuilder.prepare();
            deleteBuilder.delete();

            for(MapStand mapStand: mapStands){
                // Plain insert: a repeated id throws SQLException, which the catch below takes.
                // Stands inserted before that point stay, and later ones are not stored.
                dao.create(mapStand);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Null on SQL error, an empty list when the map has no stands.
     */
    public static List<MapStand> getMapStands(int mapId){
        List<MapStand> mapStands = null;
        try {
            Dao<MapStand, Integer> dao = DatabaseManager.getInstance().getHelper().getDao(MapStand.class);
            mapStands = dao.queryForEq("mapId", mapId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return mapStands;
    }

    /**
     * Matches every stand of the partner across all maps; null on SQL error.
     */
    public static List<MapStand> getStandsForPartner(int partnerId){
        List<MapStand> mapStands = null;
        try {
            Dao<MapStand, Integer> dao = DatabaseManager.getInstance().getHelper().getDao(MapStand.class);
            mapStands = dao.queryForEq("partnerId", partnerId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return mapStands;
    }

    /**
     * Uses the first stand returned. The partner needs at least one stand; with none, get(0)
     * throws IndexOutOfBoundsException, and a failed query leaves a null list.
     */
    public static int getMapIdForPartner(int partnerId){
        List<MapStand> stands = MapStand.getStandsForPartner(partnerId);
        return stands.get(0).getMapId();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStandNum() {
        return standNum;
    }

    public int getPartnerId() {
        return partnerId;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getMapId() {
        return mapId;
    }
}
