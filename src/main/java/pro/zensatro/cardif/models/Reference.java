/*
 * Stores references in the "reference" table under the current branding event id. Parsing a JSON
 * array also saves each reference's nested "records" through Record.setRecords. setReferences then
 * saves the references in one createOrUpdate batch. getReferences reads back only those rows whose
 * eventId equals the branding event id at the time of the call, and clearReferences empties the
 * table.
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
import pro.zensatro.cardif.zensaTroApp;

@DatabaseTable(tableName = "reference")
public class Reference {
    /**
     * Primary key taken from the JSON "id"; a missing "id" leaves 0.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField(dataType = DataType.STRING)
    private String name;

    @DatabaseField(dataType = DataType.INTEGER)
    private int eventId;

    public Reference() {

    }

    /**
     * The event id is always the branding event id, even when that is 0; unlike Place, there is no
     * fallback to the user's current event.
     */
    public Reference(JSONObject jsonObject) {
        try {
            setId(jsonObject.getInt("id"));
        } catch (JSONException e) {
            setId(0);
            e.printStackTrace();
        }
        try {
            setName(jsonObject.getString("name"));
        } catch (JSONException e) {
            setName("");
            e.printStackTrace();
        }
        eventId = zensaTroApp.getInstance().getBrendingEventId();
    }

    /**
     * Each reference's "records" array is stored right away under its id, before the reference
     * itself is saved. A reference without "records" is kept and its stored records stay.
     */
    private static ArrayList<Reference> referencesFromJsonArray(JSONArray data) {
        ArrayList<Reference> references = new ArrayList<>();
        try {
            for (int i = 0; i < data.length(); i++) {
                Reference ref = new Reference(data.getJSONObject(i));
                references.add(ref);
                JSONArray recordsJson = data.getJSONObject(i).optJSONArray("records");
                // A reference parsed without an "id" has id 0, so its records are stored under
                // referenceId 0.
                if (recordsJson != null)
                    Record.setRecords(recordsJson, ref.getId());
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return references;
    }

    /**
     * An empty array does nothing. Rows with the same id are overwritten. Rows missing from the
     * new data are not deleted, so they stay until clearReferences.
     */
    public static void setReferences(JSONArray data) {
        final ArrayList<Reference> references = referencesFromJsonArray(data);
        if (references != null && references.size() > 0) {
            try {
                final Dao<Reference, Integer> referenceDao = DatabaseManager.getInstance().getHelper().getReferenceDao();
                referenceDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (Reference reference : references) {
                            referenceDao.createOrUpdate(reference);
                        }
                        return null;
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Loads every row and deletes it, whatever its event; the stored Record rows are not touched.
     */
    public static void clearReferences() {
        try {
            final Dao<Reference, Integer> referenceDao = DatabaseManager.getInstance().getHelper().getReferenceDao();

            referenceDao.delete(referenceDao.queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty list when the query throws. If the branding event id has changed since the
     * rows were saved, the older rows are not returned.
     */
    public static List<Reference> getReferences() {
        List<Reference> references;
        try {
            final Dao<Reference, Integer> referenceDao = DatabaseManager.getInstance().getHelper().getReferenceDao();
            QueryBuilder<Reference, Integer> queryBuilder = referenceDao.queryBuilder();
            queryBuilder.where().eq("eventId", zensaTroApp.getInstance().getBrendingEventId());
            PreparedQuery<Reference> preparedQuery = queryBuilder.prepare();
            references = referenceDao.query(preparedQuery);
        } catch (SQLException e) {
            references = new ArrayList<>();
            e.printStackTrace();
        }
        return references;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

}
