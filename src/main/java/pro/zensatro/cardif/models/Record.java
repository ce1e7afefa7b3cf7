/*
 * Stores contact records in the "record" table, each tied to a reference through referenceId.
 * setRecords parses a JSON array, deletes that reference's old rows and inserts the new ones in
 * one batch. getRecords reads them back for one reference. Reference's parsing calls setRecords
 * for each reference that has a "records" array.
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
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.zensatro.cardif.database.DatabaseManager;

@DatabaseTable(tableName = "record")
public class Record {

    /**
     * The database assigns the id on insert; JSON records carry no id.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(dataType = DataType.STRING)
    private String name;

    /**
     * Set by setRecords from its argument, never from the JSON.
     */
    @DatabaseField(dataType = DataType.INTEGER)
    private int referenceId;

    @DatabaseField(dataType = DataType.STRING)
    private String address;

    @DatabaseField(dataType = DataType.STRING)
    private String phone;

    @DatabaseField(dataType = DataType.STRING)
    private String description;

    public Record() {

    }

    /**
     * Each missing key becomes an empty string; the address is read from "addr".
     */
    public Record(JSONObject jsonObject) {
        try {
            setName(jsonObject.getString("name"));
        } catch (JSONException e) {
            setName("");
            e.printStackTrace();
        }
        try {
            setAddress(jsonObject.getString("addr"));
        } catch (JSONException e) {
            setAddress("");
            e.printStackTrace();
        }
        try {
            setPhone(jsonObject.getString("phone"));
        } catch (JSONException e) {
            setPhone("");
            e.printStackTrace();
        }
        try {
            setDescription(jsonObject.getString("description"));
        } catch (JSONException e) {
            setDescription("");
            e.printStackTrace();
        }
    }

    /**
     * A JSONException stops parsing at that element, and the records read before it are kept.
     */
    private static ArrayList<Record> recordsFromJsonArray(JSONArray data) {
        ArrayList<Record> records = new ArrayList<>();
        try {
            for (int i = 0; i < data.length(); i++) {
                records.add(new Record(data.getJSONObject(i)));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return records;
    }

    /**
     * An empty array changes nothing, so the old records stay. Otherwise the result replaces the
     * old rows: for example, reference 7 with 3 stored records and 2 in the JSON ends up with 2
     * rows whose referenceId is 7.
     */
    public static void setRecords(JSONArray data, final int referenceId) {
        final ArrayList<Record> records = recordsFromJsonArray(data);
        if (records != null && records.size() > 0) {
            try {
                final Dao<Record, Integer> recordDao = DatabaseManager.getInstance().getHelper().getRecordDao();

                DeleteBuilder<Record, Integer> deleteBuilder = recordDao.deleteBuilder();
                deleteBuilder.where().eq("referenceId", referenceId);
                deleteBuilder.prepare();
                deleteBuilder.delete();

                // Parsed records still have id 0, so createOrUpdate inserts each one as a new row
                // with a fresh generated id.
                recordDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (Record record : records) {
                            record.setReferenceId(referenceId);
                            recordDao.createOrUpdate(record);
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
     * Returns an empty list, not null, when the query throws.
     */
    public static List<Record> getRecords(int referenceId) {
        List<Record> records;
        try {
            final Dao<Record, Integer> recordDao = DatabaseManager.getInstance().getHelper().getRecordDao();
            QueryBuilder<Record, Integer> queryBuilder = recordDao.queryBuilder();
            queryBuilder.where().eq("referenceId", referenceId);
            PreparedQuery<Record> preparedQuery = queryBuilder.prepare();
            records = recordDao.query(preparedQuery);
        } catch (SQLException e) {
            records = new ArrayList<>();
            e.printStackTrace();
        }
        return records;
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

    public int getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(int referenceId) {
        this.referenceId = referenceId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
