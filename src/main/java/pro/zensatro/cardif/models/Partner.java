package pro.zensatro.cardif.models;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.zensatro.cardif.database.DatabaseManager;
import pro.zensatro.cardif.zensaTroApp;

/**
 * Partners of an event in the server's order: a group header row (isGroup) comes before the
 * partners of its group. Rows are keyed by the server id; setPartners replaces the rows of the
 * user's current event.
 */
@DatabaseTable(tableName = "partners")
public class Partner {

    @DatabaseField(id = true)
    private int id;

    @DatabaseField(dataType = DataType.INTEGER)
    private int eventId;

    @DatabaseField(dataType = DataType.INTEGER)
    private int sort;

    @DatabaseField(dataType = DataType.STRING)
    private String name;

    @DatabaseField(dataType = DataType.STRING)
    private String logo;

    @DatabaseField(dataType = DataType.STRING)
    private String phone;

    @DatabaseField(dataType = DataType.STRING)
    private String email;

    @DatabaseField(dataType = DataType.STRING)
    private String www;

    @DatabaseField(dataType = DataType.STRING)
    private String desc;

    @DatabaseField(dataType = DataType.STRING)
    private String groupName;

    @DatabaseField(dataType = DataType.BOOLEAN)
    private boolean group;

    /**
     * Keeps the array's order in sort. Parsing stops at the first element that is not an object.
     */
    public static ArrayList<Partner> partnersFromJsonArray(JSONArray data) {
        ArrayList<Partner> partners = new ArrayList<>();
        try {
            for (int i = 0; i < data.length(); i++) {
                partners.add(new Partner(data.getJSONObject(i), i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return partners;
    }

    /**
     * Replaces the stored partners of the user's current event with the given list, which is
     * filed under that event.
     */
    public static void setPartners(final ArrayList<Partner> partners, Context context) {
        final int eventId = UnfoUser.getInstance(context).getCurrentEvent();
        try {
            final Dao<Partner, Integer> partnerDao = DatabaseManager.getInstance().getHelper().getDao(Partner.class);
            partnerDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    DeleteBuilder<Partner, Integer> deleteBuilder = partnerDao.deleteBuilder();
                    deleteBuilder.where().eq("eventId", eventId);
                    deleteBuilder.delete();
                    for (Partner partner : partners) {
                        partner.eventId = eventId;
                        partnerDao.createOrUpdate(partner);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no row has this id or the query fails.
     */
    public static Partner getPartner(int id) {
        Partner partner = null;
        try {
            Dao<Partner, Integer> partnerDao = DatabaseManager.getInstance().getHelper().getDao(Partner.class);
            partner = partnerDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return partner;
    }

    /**
     * In the server's order. A failed query gives an empty list.
     */
    public static List<Partner> getPartners(int eventId) {
        List<Partner> partners;
        try {
            Dao<Partner, Integer> partnerDao = DatabaseManager.getInstance().getHelper().getDao(Partner.class);
            partners = partnerDao.queryBuilder().orderBy("sort", true).where().eq("eventId", eventId).query();
        } catch (SQLException e) {
            partners = new ArrayList<>();
            e.printStackTrace();
        }
        return partners;
    }

    public Partner() {
    }

    /**
     * Missing keys give "" (0 and false for id and isGroup); the logo is a path below the base URL
     * (none when empty).
     */
    public Partner(JSONObject jsonObject, int sort) {
        this.sort = sort;
        id = jsonObject.optInt("id");
        name = jsonObject.optString("name");
        String logoPath = jsonObject.optString("logo");
        logo = logoPath.equals("") ? null : zensaTroApp.getBaseUrl() + logoPath;
        phone = jsonObject.optString("phone");
        email = jsonObject.optString("email");
        www = jsonObject.optString("www");
        desc = jsonObject.optString("desc");
        groupName = jsonObject.optString("groupName");
        group = jsonObject.optInt("isGroup") == 1;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getWww() {
        return www;
    }

    public String getDesc() {
        return desc;
    }

    public String getGroupName() {
        return groupName;
    }

    public boolean isGroup() {
        return group;
    }
}
