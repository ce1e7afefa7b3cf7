/*
 * Maps the "speakers" table and fills it from a server JSON array. setSpeakers parses each element
 * with the JSON constructor, upserts every speaker by id in one ORMLite batch, then links the list
 * to the user's current event through EventSpeaker. The JSON constructor reads each key in its own
 * try, so a missing or mistyped key sets only that field to "" or 0. It also stores upper-case
 * copies of name, title and company beside the originals. getSpeeches finds this speaker's
 * speeches through the speech–speaker link table with a nested IN query.
 */
package pro.zensatro.cardif.models;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.zensatro.cardif.database.DatabaseManager;
import pro.zensatro.cardif.models.relations.EventSpeaker;
import pro.zensatro.cardif.models.relations.SpeechSpeaker;
import pro.zensatro.cardif.zensaTroApp;

@DatabaseTable(tableName = "speakers")
public class Speaker {

  /**
   * ********************************************************************************
   * Поля
   * ********************************************************************************
   **/

  @DatabaseField(id = true)
  private int id;

  @DatabaseField(dataType = DataType.STRING)
  private String email;

  @DatabaseField(dataType = DataType.STRING)
  private String name;

  /**
   * Filled only by the JSON constructor; setName does not update it, so the two can drift if name
   * is changed later.
   */
  @DatabaseField(dataType = DataType.STRING)
  private String nameUpperCase;

  @DatabaseField(dataType = DataType.STRING)
  private String title;

  @DatabaseField(dataType = DataType.STRING)
  private String titleUpperCase;

  @DatabaseField(dataType = DataType.STRING)
  private String company;

  @DatabaseField(dataType = DataType.STRING)
  private String companyUpperCase;

  @DatabaseField(dataType = DataType.STRING)
  private String desc;

  /**
   * Holds a full address, the app's base URL followed by the JSON "photo" path.
   */
  @DatabaseField(dataType = DataType.STRING)
  private String avatar;

  @DatabaseField(dataType = DataType.STRING)
  private String phone;

  @DatabaseField(dataType = DataType.STRING)
  private String skype;

  @DatabaseField(dataType = DataType.STRING)
  private String socVk;

  @DatabaseField(dataType = DataType.STRING)
  private String socFb;

  @DatabaseField(dataType = DataType.STRING)
  private String socTwitter;

  @DatabaseField(dataType = DataType.STRING)
  private String socGoogle;

  /**
   * An integer parsed with getInt, while rating below is kept as a string.
   */
  @DatabaseField(dataType = DataType.INTEGER)
  private int ratingYour;

  @DatabaseField(dataType = DataType.STRING)
  private String rating;


  /**
   * ********************************************************************************
   * Методы
   * ********************************************************************************
   **/

  public static void setSpeakers(JSONArray arSpeakers) {

    // The parser never returns null, so only the size check matters here.
    final ArrayList<Speaker> speakers = speakersFromJsonArray(arSpeakers);

    // An empty array skips both the database write and the event relation.
    if (speakers != null && speakers.size() > 0) {

      // to database
      try {
        final Dao<Speaker, Integer> speakerDao = DatabaseManager.getInstance()
          .getHelper().getSpeakerDao();
        // All upserts run inside one callBatchTasks call. createOrUpdate is keyed on id, so a
        // resent speaker replaces its earlier row.
        speakerDao.callBatchTasks(new Callable<Void>() {
          @Override
          public Void call() throws Exception {
            for (Speaker speaker : speakers) {
              speakerDao.createOrUpdate(speaker);
            }
            return null;
          }
        });

      } catch (Exception e) {
        // Any failure in the batch is only printed, and the event relation below is still written
        // for the parsed list.
        e.printStackTrace();
      }

      // relations with current event
      Event currentEvent = Event.getEvent(UnfoUser.getInstance(zensaTroApp.getInstance()).getCurrentEvent());
      EventSpeaker.setEventSpeakers(currentEvent, speakers);

    }


  }

  /**
   * Parsing stops at the first element that is not a JSON object, and the speakers already parsed
   * are kept. Bad keys inside an object do not stop it, because the constructor catches them.
   */
  private static ArrayList<Speaker> speakersFromJsonArray(JSONArray arSpeakers) {

    ArrayList<Speaker> speakersArray = new ArrayList<>();

    try {
      for (int i = 0; i < arSpeakers.length(); i++) {
        speakersArray.add(new Speaker(arSpeakers.getJSONObject(i)));
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }

    return speakersArray;
  }

  public static Speaker getSpeaker(int speakerID) {

    Speaker speaker;
    try {

      Dao<Speaker, Integer> speakerDao = DatabaseManager
        .getInstance().getHelper().getSpeakerDao();
      // ORMLite returns null when no row has this id; only an SQLException gives the empty Speaker
      // below.
      speaker = speakerDao.queryForId(speakerID);

    } catch (SQLException e) {
      e.printStackTrace();
      // The fallback has id 0 and null fields, because the no-argument constructor sets nothing.
      speaker = new Speaker();
    }

    return speaker;
  }

  /**
   * ORMLite needs a no-argument constructor to build rows read from the table.
   */
  public Speaker() {
    super();
  }

  public Speaker(JSONObject speaker) {

    try {
      // Every speaker without a readable id gets 0, so several of them collapse onto one row in
      // the upsert.
      setId(speaker.getInt("id"));
    } catch (JSONException e) {
      setId(0);
      e.printStackTrace();
    }

    try {
      setEmail(speaker.getString("email"));
    } catch (JSONException e) {
      setEmail("");
      e.printStackTrace();
    }

    try {
      setName(speaker.getString("name"));
    } catch (JSONException e) {
      setName("");
      e.printStackTrace();
    }

    try {
      // Reads "name" a second time, so when it is missing both name and nameUpperCase become "".
      // The no-argument toUpperCase uses the device's default locale.
      setNameUpperCase(speaker.getString("name").toUpperCase());
    } catch (JSONException e) {
      setNameUpperCase("");
      e.printStackTrace();
    }

    try {
      setTitle(speaker.getString("title"));
    } catch (JSONException e) {
      setTitle("");
      e.printStackTrace();
    }

    try {
      setTitleUpperCase(speaker.getString("title").toUpperCase());
    } catch (JSONException e) {
      setTitleUpperCase("");
      e.printStackTrace();
    }

    try {
      setCompany(speaker.getString("company"));
    } catch (JSONException e) {
      setCompany("");
      e.printStackTrace();
    }

    try {
      setCompanyUpperCase(speaker.getString("company").toUpperCase());
    } catch (JSONException e) {
      setCompanyUpperCase("");
      e.printStackTrace();
    }

    try {
      // The description is stored from the JSON key "additionalInfo".
      setDesc(speaker.getString("additionalInfo"));
    } catch (JSONException e) {
      setDesc("");
      e.printStackTrace();
    }

    try {
      // When "photo" is missing the avatar becomes "", not the bare base URL.
      setAvatar(zensaTroApp.getBaseUrl() + speaker.getString("photo"));
    } catch (JSONException e) {
      setAvatar("");
      e.printStackTrace();
    }

    try {
      setPhone(speaker.getString("phone"));
    } catch (JSONException e) {
      setPhone("");
      e.printStackTrace();
    }

    try {
      setSkype(speaker.getString("skype"));
    } catch (JSONException e) {
      setSkype("");
      e.printStackTrace();
    }

    try {
      setSocVk(speaker.getString("soc_vk"));
    } catch (JSONException e) {
      setSocVk("");
      e.printStackTrace();
    }

    try {
      setSocFb(speaker.getString("soc_fb"));
    } catch (JSONException e) {
      setSocFb("");
      e.printStackTrace();
    }

    try {
      setSocTwitter(speaker.getString("soc_twitter"));
    } catch (JSONException e) {
      setSocTwitter("");
      e.printStackTrace();
    }

    try {
      setSocGoogle(speaker.getString("soc_google"));
    } catch (JSONException e) {
      setSocGoogle("");
      e.printStackTrace();
    }

    try {
      setRatingYour(speaker.getInt("ratingYour"));
    } catch (JSONException e) {
      setRatingYour(0);
      e.printStackTrace();
    }

    try {
      setRating(speaker.getString("rating"));
    } catch (JSONException e) {
      setRating("");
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

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getNameUpperCase() {
    return nameUpperCase;
  }

  public void setNameUpperCase(String nameUpperCase) {
    this.nameUpperCase = nameUpperCase;
  }


  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }


  public String getTitleUpperCase() {
    return titleUpperCase;
  }

  public void setTitleUpperCase(String titleUpperCase) {
    this.titleUpperCase = titleUpperCase;
  }

  public String getCompany() {
    return company;
  }

  public void setCompany(String company) {
    this.company = company;
  }

  public String getCompanyUpperCase() {
    return companyUpperCase;
  }

  public void setCompanyUpperCase(String companyUpperCase) {
    this.companyUpperCase = companyUpperCase;
  }

  public String getDesc() {
    return desc;
  }

  public void setDesc(String desc) {
    this.desc = desc;
  }


  public String getAvatar() {
    return avatar;
  }

  public void setAvatar(String avatar) {
    this.avatar = avatar;
  }

  public String getPhone() {
    return phone;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public String getSkype() {
    return skype;
  }

  public void setSkype(String skype) {
    this.skype = skype;
  }

  public String getSocVk() {
    return socVk;
  }

  public void setSocVk(String socVk) {
    this.socVk = socVk;
  }

  public String getSocFb() {
    return socFb;
  }

  public void setSocFb(String socFb) {
    this.socFb = socFb;
  }

  public String getSocTwitter() {
    return socTwitter;
  }

  public void setSocTwitter(String socTwitter) {
    this.socTwitter = socTwitter;
  }

  public String getSocGoogle() {
    return socGoogle;
  }

  public void setSocGoogle(String socGoogle) {
    this.socGoogle = socGoogle;
  }

  public int getRatingYour() {
    return ratingYour;
  }

  public void setRatingYour(int ratingYour) {
    this.ratingYour = ratingYour;
  }

  public String getRating() {
    return rating;
  }

  public void setRating(String rating) {
    this.rating = rating;
  }



  public List<Speech> getSpeeches() {


    List<Speech> speeches;

    try {
      Dao<SpeechSpeaker, Integer> speechSpeakerDao = DatabaseManager
        .getInstance().getHelper().getSpeechSpeakerDao();
      QueryBuilder<SpeechSpeaker, Integer> speechSpeakerQueryBuilder =
        speechSpeakerDao.queryBuilder();
      // The inner query returns only speech ids, as needed for the IN clause below.
      speechSpeakerQueryBuilder.selectColumns("speech_id");
      // A SelectArg placeholder lets the speaker be bound after the outer query is prepared.
      SelectArg selectArg = new SelectArg();
      speechSpeakerQueryBuilder.where().eq("speaker_id", selectArg);

      Dao<Speech, Integer> speechDao = DatabaseManager
        .getInstance().getHelper().getSpeechDao();
      QueryBuilder<Speech, Integer> speechQueryBuilder =
        speechDao.queryBuilder();
      // Selects speeches whose id appears among the inner query's speech_id values; no ordering is
      // requested.
      speechQueryBuilder.where().in("id", speechSpeakerQueryBuilder);

      PreparedQuery<Speech> speechesForSpeakerQuery
        = speechQueryBuilder.prepare();
      // Index 0 is the only placeholder across both builders, and it receives this speaker as the
      // speaker_id value.
      speechesForSpeakerQuery.setArgumentHolderValue(0, this);

      speeches = speechDao.query(speechesForSpeakerQuery);

    } catch (SQLException e) {
      e.printStackTrace();
      // A failed query yields an empty list, so callers cannot tell a failure from a speaker with
      // no speeches.
      speeches = new ArrayList<>();
    }

    return speeches;
  }


}
