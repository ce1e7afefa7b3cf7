/*
 * Keeps local speech reminders in the "reminder" table, keyed by speech id and the signed-in
 * user's email. addToReminder inserts a row that also carries the user's current event and the
 * time given by the caller. removeFromReminder and isInMyReminder both match on speech id plus the
 * current email, so reminders saved under another email are neither removed nor found.
 */
package pro.zensatro.cardif.models;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import pro.zensatro.cardif.database.DatabaseManager;
import pro.zensatro.cardif.zensaTroApp;

@DatabaseTable(tableName = "reminder")
public class Reminder {
    /**
     * Generated by the database on insert.
     */
    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField(dataType = DataType.INTEGER)
    private int speechId;

    @DatabaseField(dataType = DataType.INTEGER)
    private int eventId;

    @DatabaseField(dataType = DataType.STRING)
    private String email;

    /**
     * Stored exactly as the caller passes it to addToReminder.
     */
    @DatabaseField(dataType = DataType.INTEGER)
    private int time;

    /**
     * Does not check for an existing reminder, so two calls for the same speech insert two rows;
     * one removeFromReminder call deletes both.
     */
    public static void addToReminder(int speechId, int time) {
        Reminder reminder = new Reminder();
        reminder.setSpeechId(speechId);
        reminder.setEventId(UnfoUser.getInstance(zensaTroApp.getInstance().getApplicationContext()).getCurrentEvent());
        reminder.setEmail(UnfoUser.getInstance(zensaTroApp.getInstance().getApplicationContext()).getEmail());
        reminder.setTime(time);
        try {
            final Dao<Reminder, Integer> reminderDao = DatabaseManager.getInstance().getHelper().getReminderDao();
            reminderDao.create(reminder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches on speech and email only, so the delete covers rows from every event.
     */
    public static void removeFromReminder(int speechId) {
        try {
            final Dao<Reminder, Integer> reminderDao = DatabaseManager.getInstance().getHelper().getReminderDao();

            DeleteBuilder<Reminder, Integer> deleteBuilder = reminderDao.deleteBuilder();
            Where<Reminder, Integer> where = deleteBuilder.where();
            where.eq("speechId", speechId).and().eq("email", UnfoUser.getInstance(zensaTroApp.getInstance().getApplicationContext()).getEmail());

            deleteBuilder.prepare();
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when at least one matching row exists; a failed query returns false.
     */
    public static boolean isInMyReminder(int speechId) {
        try {
            final Dao<Reminder, Integer> reminderDao = DatabaseManager.getInstance().getHelper().getReminderDao();

            QueryBuilder<Reminder, Integer> queryBuilder = reminderDao.queryBuilder();
            Where<Reminder, Integer> where = queryBuilder.where();
            where.eq("speechId", speechId).and().eq("email", UnfoUser.getInstance(zensaTroApp.getInstance().getApplicationContext()).getEmail());
            PreparedQuery<Reminder> preparedQuery = queryBuilder.prepare();
            List<Reminder> reminders = reminderDao.query(preparedQuery);
            if (reminders != null && reminders.size() > 0) {
                return true;
            } else {
                return false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public int getSpeechId() {
        return speechId;
    }

    public void setSpeechId(int speechId) {
        this.speechId = speechId;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

}
