/*
 * Maps a server advert onto a row of the ORMLite table "adverts" and provides static helpers to
 * parse JSON, replace the current event's stored adverts, list them, count unread ones and update
 * one. Parsing goes through advertsFromJsonArray and the JSON constructor, which fall back to a
 * default for each missing key. setAdverts then copies the local read flag from stored rows onto
 * the fresh objects before deleting and recreating them. The static database methods catch their
 * exceptions and print the stack trace instead of throwing, so callers get null, zero, an empty
 * list or a partial result.
 */
package pro.zensatro.cardif.models;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.zensatro.cardif.database.DatabaseManager;
import pro.zensatro.cardif.utils.DateUtils;

@DatabaseTable(tableName = "adverts")
public class Advert implements Comparable<Advert> {

    /**
     * Primary key, taken as-is from the server id, so the same server advert always maps to the
     * same row.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField(dataType = DataType.INTEGER)
    private int eventId;

    @DatabaseField(dataType = DataType.STRING)
    private String name;

    @DatabaseField(dataType = DataType.STRING)
    private String desc;

    @DatabaseField(dataType = DataType.DATE)
    private Date date;

    /**
     * Read flag kept on the device; setAdverts carries it over when the server list replaces the
     * stored rows.
     */
    @DatabaseField(dataType = DataType.BOOLEAN)
    private boolean readed;

    /**
     * Builds one Advert per element. A JSONException stops the loop, so the adverts parsed before
     * the bad element are still returned.
     */
    public static ArrayList<Advert> advertsFromJsonArray(JSONArray data) {
        ArrayList<Advert> adverts = new ArrayList<>();
        try {
            for (int i = 0; i < data.length(); i ++) {
                adverts.add(new Advert(data.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return adverts;
    }

    /**
     * The read flags must be copied before the delete below, because afterwards queryForId would
     * no longer find the old rows and every advert would come back unread.
     */
    public static void setAdverts(final ArrayList<Advert> adverts, Context context) {
        Advert advert;
        try {
            final Dao<Advert, Integer> advertDao = DatabaseManager.getInstance().getHelper().getAdvertDao();
            if (adverts != null) {
                for(Iterator iterator = adverts.iterator(); iterator.hasNext();) {
                    advert = (Advert) iterator.next();
                    // Only the read flag is taken from the stored row; every other field keeps the
                    // server's value.
                    Advert storeItem = advertDao.queryForId(advert.getId());
                    if (storeItem != null)
                        advert.setReaded(storeItem.isReaded());
                }
            }
            final DeleteBuilder<Advert, Integer> deleteBuilder = advertDao.deleteBuilder();
            // Rows are cleared by the user's current event, not by the eventId inside the incoming
            // adverts, so adverts stored for other events stay.
            deleteBuilder.where().eq("eventId", UnfoUser.getInstance(context).getCurrentEvent());
            deleteBuilder.prepare();
            deleteBuilder.delete();
            if (adverts != null){
                // All creates run inside one ORMLite batch call. An exception there ends the
                // remaining creates and is caught below.
                advertDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for(Iterator iterator = adverts.iterator(); iterator.hasNext();) {
                            Advert advert = (Advert)iterator.next();
                            // create inserts a new row, so it depends on the earlier delete having
                            // removed any row with the same id; an id still stored under another
                            // event makes it throw.
                            advertDao.create(advert);
                            Log.e("ADVERT", "ID: " + advert.getName());
                        }
                        return null;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no row has this id or the query fails.
     */
    public static Advert getAdvert(int id) {
        Advert advert = null;
        try {
            Dao<Advert, Integer> advertDao = DatabaseManager.getInstance().getHelper().getAdvertDao();
            advert = advertDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return advert;
    }

    /**
     * Returns the event's adverts newest first, using compareTo; on SQLException it returns an
     * empty list so the sort and callers never see null.
     */
    public static List<Advert> getAdverts(int eventId) {
        List<Advert> adverts = null;
        try {
            Dao<Advert, Integer> advertDao = DatabaseManager.getInstance().getHelper().getAdvertDao();
            QueryBuilder<Advert, Integer> queryBuilder = advertDao.queryBuilder();
            queryBuilder.where().eq("eventId", eventId);
            PreparedQuery<Advert> preparedQuery = queryBuilder.prepare();
            adverts = advertDao.query(preparedQuery);
        } catch (SQLException e) {
            adverts = new ArrayList<Advert>();
            e.printStackTrace();
        }
        Collections.sort(adverts);
        return adverts;
    }

    /**
     * Counts the event's rows with readed false by loading them and taking the list size; returns
     * 0 on failure.
     */
    public static int getNewAdvertsCount(int eventId) {
        List<Advert> adverts = null;
        try {
            Dao<Advert, Integer> advertDao = DatabaseManager.getInstance().getHelper().getAdvertDao();
            QueryBuilder<Advert, Integer> queryBuilder = advertDao.queryBuilder();
            queryBuilder.where().eq("eventId", eventId).and().eq("readed", false);
            PreparedQuery<Advert> preparedQuery = queryBuilder.prepare();
            adverts = advertDao.query(preparedQuery);
        } catch (SQLException e) {
            adverts = new ArrayList<Advert>();
            e.printStackTrace();
        }
        return adverts.size();
    }

    /**
     * Returns the number of rows changed, which is 0 when the id is not stored or the update
     * fails.
     */
    public static int update(Advert advert) {
        int updated = 0;
        try {
            Dao<Advert, Integer> advertDao = DatabaseManager.getInstance().getHelper().getAdvertDao();
            updated = advertDao.update(advert);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return updated;
    }

    /**
     * ORMLite needs a no-argument constructor to build objects from query results.
     */
    public Advert(){

    }

    /**
     * Each key is read in its own try so a missing key only resets that field: id and eventId to
     * 0, name and desc to "", date to now, readed to false. Desc comes from "text" and the date
     * from "createdOn". readed is true only for the integer 1, so 0 or 2 both give false.
     */
    public Advert(JSONObject jsonObject) {
        try {
            this.setId(jsonObject.getInt("id"));
        } catch (JSONException e) {
            this.setId(0);
            e.printStackTrace();
        }
        try {
            this.setEventId(jsonObject.getInt("eventId"));
        } catch (JSONException e) {
            this.setEventId(0);
            e.printStackTrace();
        }
        try {
            this.setName(jsonObject.getString("name"));
        } catch (JSONException e) {
            this.setName("");
            e.printStackTrace();
        }
        try {
            this.setDesc(jsonObject.getString("text"));
        } catch (JSONException e) {
            this.setDesc("");
            e.printStackTrace();
        }
        try {
            this.setDate(DateUtils.getDateAndTimeForString(jsonObject.getString("createdOn")));
        } catch (JSONException e) {
            this.setDate(new Date());
            e.printStackTrace();
        }
        try {
            this.setReaded(jsonObject.getInt("readed") == 1);
        } catch (JSONException e) {
            this.setReaded(false);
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

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isReaded() {
        return readed;
    }

    public void setReaded(boolean readed) {
        this.readed = readed;
    }

    @Override
    public int compareTo(Advert another) {
        // Orders by date descending: if this date is 1000 ms and the other is 2000 ms, the result
        // is 1, so the newer advert sorts first.
        return getDate().getTime() < another.getDate().getTime() ? 1 : (getDate().getTime() == another.getDate().getTime() ? 0 : -1);
    }

}
