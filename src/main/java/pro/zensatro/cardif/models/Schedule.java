/*
 * Keeps the current user's personal schedule in the "schedule" table, one row per chosen speech,
 * tagged with the user's email and, when the row is added, the user's current event. The static
 * helpers add, remove and check rows by speech id plus the email read from UnfoUser at call time.
 * getSpeeches turns the user's rows for one event into a sorted list of Speech objects. Each
 * SQLException is printed and swallowed, so callers get a no-op, false or an empty list instead of
 * an exception.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pro.zensatro.cardif.database.DatabaseManager;
import pro.zensatro.cardif.zensaTroApp;

@DatabaseTable(tableName = "schedule")
public class Schedule {

  /**
   * ********************************************************************************
   * Поля
   * ********************************************************************************
   **/

  @DatabaseField(generatedId = true)
  int id;

  /**
   * Holds the speech id only; the Speech itself is looked up again in getSpeeches.
   */
  @DatabaseField(dataType = DataType.INTEGER)
  private int speechId;

  @DatabaseField(dataType = DataType.INTEGER)
  private int eventId;

  @DatabaseField(dataType = DataType.STRING)
  private String email;


  /**
   * ********************************************************************************
   * Методы
   * ********************************************************************************
   **/

  public static void addToSchedule(int speechId) {

    // Nothing checks for an existing row, so adding the same speech twice stores two rows.
    // isInMySchedule still returns true for them, and removeFromSchedule deletes both.
    Schedule schedule = new Schedule();
    schedule.setSpeechId(speechId);
    // The event comes from the user's current event, not from the speech. getSpeeches(eventId)
    // finds the row only under the event that was current when it was added.
    schedule.setEventId(UnfoUser.getInstance(zensaTroApp.getInstance().getApplicationContext()).getCurrentEvent());
    schedule.setEmail(UnfoUser.getInstance(zensaTroApp.getInstance().getApplicationContext()).getEmail());

    try {

      Dao<Schedule, Integer> scheduleDao = DatabaseManager.getInstance().getHelper().getScheduleDao();
      scheduleDao.create(schedule);

    } catch (SQLException e) {
      e.printStackTrace();
    }

  }


  public static void removeFromSchedule(int speechId) {

    try {

      Dao<Schedule, Integer> scheduleDao = DatabaseManager.getInstance().getHelper().getScheduleDao();
      DeleteBuilder<Schedule, Integer> deleteBuilder = scheduleDao.deleteBuilder();
      // Matches on speech and email but not event, so one call removes this user's rows for the
      // speech under every event.
      Where<Schedule, Integer> where = deleteBuilder.where();
      where
          .eq("speechId", speechId)
          .and()
          .eq("email", UnfoUser.getInstance(zensaTroApp.getInstance().getApplicationContext()).getEmail());
      deleteBuilder.prepare();
      deleteBuilder.delete();

    } catch (SQLException e) {
      e.printStackTrace();
    }

  }


  public static boolean isInMySchedule(int speechId) {

    try {

      Dao<Schedule, Integer> scheduleDao = DatabaseManager.getInstance().getHelper().getScheduleDao();
      QueryBuilder<Schedule, Integer> queryBuilder = scheduleDao.queryBuilder();
      Where<Schedule, Integer> where = queryBuilder.where();
      where
          .eq("speechId", speechId)
          .and()
          .eq("email", UnfoUser.getInstance(zensaTroApp.getInstance().getApplicationContext()).getEmail());
      PreparedQuery<Schedule> preparedQuery = queryBuilder.prepare();
      List<Schedule> scheduleList = scheduleDao.query(preparedQuery);

      // Any number of matches above zero counts, including duplicate rows.
      if (scheduleList != null && scheduleList.size() > 0) {
        return true;
      }

    } catch (SQLException e) {
      e.printStackTrace();
    }

    // Reached both when no row matches and after an SQLException, so a database failure reads as
    // "not scheduled".
    return false;
  }


  public static List<Speech> getSpeeches(int eventId) {

    List<Schedule> scheduleList;

    try {

      Dao<Schedule, Integer> scheduleDao = DatabaseManager.getInstance().getHelper().getScheduleDao();
      QueryBuilder<Schedule, Integer> queryBuilder = scheduleDao.queryBuilder();
      Where<Schedule, Integer> where = queryBuilder.where();
      where
          .eq("eventId", eventId)
          .and()
          .eq("email", UnfoUser.getInstance(zensaTroApp.getInstance().getApplicationContext()).getEmail());
      PreparedQuery<Schedule> preparedQuery = queryBuilder.prepare();
      scheduleList = scheduleDao.query(preparedQuery);

    } catch (SQLException e) {
      // An empty list on failure lets the loop below run zero times and the method return an empty
      // result.
      scheduleList = new ArrayList<>();
      e.printStackTrace();
    }

    List<Speech> speeches = new ArrayList<>();
    for (int i = 0; i < scheduleList.size(); i++) {
      // Each schedule row costs one Speech lookup, and duplicate rows give the same speech twice.
      speeches.add(Speech.getSpeech(scheduleList.get(i).getSpeechId()));
    }

    // Uses Speech's natural ordering, so Speech must be Comparable; the row order from the query
    // does not matter.
    Collections.sort(speeches);

    return speeches;
  }


  /**
   * ********************************************************************************
   * GET & SET
   * ********************************************************************************
   **/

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
}
