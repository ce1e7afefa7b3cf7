/*
 * Maps the "section" table and loads it from a server JSON array. setSections parses each element
 * with the JSON constructor, upserts all of them in one ORMLite batch, then links the same list to
 * the user's current event through EventSection. getSections reads one event's rows and drops any
 * with id 0, the value the constructor falls back to when "id" is missing. getSectionsAsStrings
 * and getSection build on those reads.
 */
package pro.zensatro.cardif.models;

import android.util.Log;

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
import pro.zensatro.cardif.models.relations.EventSection;
import pro.zensatro.cardif.zensaTroApp;

@DatabaseTable(tableName = "section")
public class Section {

  /**
   * ********************************************************************************
   * Поля
   * ********************************************************************************
   **/

  @DatabaseField(id = true)
  private int id;

  @DatabaseField(dataType = DataType.INTEGER)
  private int eventId;

  @DatabaseField(dataType = DataType.STRING)
  private String name;


  /**
   * ********************************************************************************
   * Методы
   * ********************************************************************************
   **/

  public static void setSections(JSONArray arSections) {

    // The parser never returns null, so only the size check matters here.
    final ArrayList<Section> sections = sectionsFromJsonArray(arSections);

    // An empty array skips both the database write and the event relation.
    if (sections != null && sections.size() > 0) {

      // to database
      try {
        final Dao<Section, Integer> sectionDao = DatabaseManager.getInstance().getHelper().getSectionDao();
        // createOrUpdate is keyed on id, so resent sections overwrite their old rows. Several
        // sections whose id fell back to 0 all collapse onto the single row with id 0, which
        // getSections filters out.
        sectionDao.callBatchTasks(new Callable<Void>() {
          @Override
          public Void call() throws Exception {
            for (Section section : sections) {
              sectionDao.createOrUpdate(section);
            }
            return null;
          }
        });

      } catch (Exception e) {
        // A failed batch is only printed, and the relation step below still runs with the parsed
        // list.
        e.printStackTrace();
      }

      // relations with current event
      Event currentEvent = Event.getEvent(UnfoUser.getInstance(zensaTroApp.getInstance()).getCurrentEvent());
      EventSection.setEventSections(currentEvent, sections);

    }


  }

  /**
   * Parsing stops at the first element that is not a JSON object, and the sections already parsed
   * are kept. Missing keys inside an object are handled by the constructor instead.
   */
  private static ArrayList<Section> sectionsFromJsonArray(JSONArray arSections) {

    ArrayList<Section> sectionsArray = new ArrayList<>();

    try {
      for (int i = 0; i < arSections.length(); i++) {
        sectionsArray.add(new Section(arSections.getJSONObject(i)));
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }

    return sectionsArray;
  }

  public static List<Section> getSections(int eventId) {

    List<Section> sections;

    try {

      Dao<Section, Integer> sectionDao = DatabaseManager.getInstance().getHelper().getSectionDao();
      QueryBuilder<Section, Integer> queryBuilder = sectionDao.queryBuilder();
      queryBuilder.where().eq("eventId", eventId);
      PreparedQuery<Section> preparedQuery = queryBuilder.prepare();
      sections = sectionDao.query(preparedQuery);

    } catch (SQLException e) {
      sections = new ArrayList<>();
      e.printStackTrace();
    }

    //DEL EMPTY SECTIONS
    for (int i = 0; i < sections.size(); i++) {
      // Stepping i back after a removal rechecks the element that shifted into slot i. For ids [0,
      // 0, 5], both zeros go and [5] remains.
      if (sections.get(i).getId() == 0) {
        sections.remove(i);
        i--;
      }
    }

    return sections;

  }


  public static List<String> getSectionsAsStrings(int eventId) {

    // Names come out in the same order and with the same id-0 filtering as getSections.
    List<Section> sections = getSections(eventId);
    List<String> resultList = new ArrayList<>();

    for (int i = 0; i < sections.size(); i++) {
      resultList.add(sections.get(i).getName());
    }

    return resultList;

  }


  public static Section getSection(int sectionId) {
    Section section;

    try {

      Dao<Section, Integer> sectionDao = DatabaseManager.getInstance().getHelper().getSectionDao();
      // ORMLite's queryForId returns null when no row has this id; only an SQLException produces
      // the empty Section below.
      section = sectionDao.queryForId(sectionId);

    } catch (SQLException e) {
      e.printStackTrace();
      section = new Section();
    }

    return section;
  }

  /**
   * ORMLite needs a no-argument constructor to build rows read from the table.
   */
  public Section() {
    super();
  }


  /**
   * Each key is read in its own try, so a bad "id" or "name" affects only that field.
   */
  public Section(JSONObject section) {

    try {
      setId(section.getInt("id"));
    } catch (JSONException e) {
      setId(0);
      e.printStackTrace();
    }

    // A positive branding event id takes priority over the user's current event.
    if (zensaTroApp.getInstance().getBrendingEventId() > 0) {
      setEventId(zensaTroApp.getInstance().getBrendingEventId());
    } else {
      setEventId(UnfoUser.getInstance(zensaTroApp.getInstance().getBaseContext()).getCurrentEvent());
    }

    try {
      setName(section.getString("name"));
      Log.e("SECTION", name);
    } catch (JSONException e) {
      setName("");
      e.printStackTrace();
    }
  }


  /**
   * ********************************************************************************
   * GET & SET
   * ********************************************************************************
   **/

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
}
