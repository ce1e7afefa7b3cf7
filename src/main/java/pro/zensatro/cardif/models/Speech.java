/*
 * Keeps conference speeches in the ORMLite "speeches" table and answers the app's program queries
 * from it. Speeches arrive as a JSON array. Each object becomes a Speech through the JSON
 * constructor, which also writes the speech's speaker links. setSpeeches then replaces all stored
 * rows of one event. The readers return lists sorted by start date through compareTo: by event, by
 * day with the UnfoSpeechFilter singleton's filters, by parent, or as overlapping ("parallel")
 * speeches. Schedule and reminder membership is not kept in this table; it is delegated to
 * Schedule and Reminder, keyed by the speech id.
 */
package pro.zensatro.cardif.models;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.zensatro.cardif.database.DatabaseManager;
import pro.zensatro.cardif.models.filtersearch.UnfoSpeechFilter;
import pro.zensatro.cardif.models.relations.SpeechSpeaker;
import pro.zensatro.cardif.zensaTroApp;
import pro.zensatro.cardif.utils.DateUtils;

/**
 * Rows map to the "speeches" table, and the natural order is by startDate, which every
 * list-returning method here relies on via Collections.sort.
 */
@DatabaseTable(tableName = "speeches")
public class Speech implements Comparable<Speech> {

    /**
     * The primary key is the server's "id" and is not generated locally; it also keys Schedule,
     * Reminder, the speaker links and other rows' parentSpeach.
     */
    @DatabaseField(id = true)
    private int id;

    /**
     * This is not read from the JSON; the constructor fills it from the app's branding event or
     * the user's current event.
     */
    @DatabaseField(dataType = DataType.INTEGER)
    private int eventId;

    @DatabaseField(dataType = DataType.STRING)
    private String name;

    /**
     * This is the upper-cased copy of name that the day query's search filter matches with LIKE.
     */
    @DatabaseField(dataType = DataType.STRING)
    private String nameUpperCase;

    @DatabaseField(dataType = DataType.STRING)
    private String desc;

    /**
     * This is filled from "startDateTime" and is the sort key for compareTo, so it must not be
     * null when lists are sorted.
     */
    @DatabaseField(dataType = DataType.DATE)
    private Date startDate;

    @DatabaseField(dataType = DataType.DATE)
    private Date finishDate;

    /**
     * This holds the id of the enclosing speech, or 0 for a top-level one; the day listing only
     * returns rows with 0 here.
     */
    @DatabaseField(dataType = DataType.INTEGER)
    private int parentSpeach;

    @DatabaseField(dataType = DataType.INTEGER)
    private int ratingYour;

    @DatabaseField(dataType = DataType.STRING)
    private String rating;

    /**
     * Place, hall and section ids are each compared with the filter's values, where a filter value
     * of 0 means "no restriction".
     */
    @DatabaseField(dataType = DataType.INTEGER)
    private int placeId;

    @DatabaseField(dataType = DataType.INTEGER)
    private int hallId;

    @DatabaseField(dataType = DataType.INTEGER)
    private int sectionId;

    /**
     * Parsing runs first; an empty or unparseable array returns before anything is deleted.
     * Otherwise all rows of the given eventId are deleted and every parsed speech is inserted. The
     * delete uses the argument, while each new speech takes its eventId from app state in the
     * constructor. Exceptions are only printed.
     */
    public static void setSpeeches(JSONArray jsonArray, final int eventId) {
        final ArrayList<Speech> speeches = Speech.speechesFromJsonArray(jsonArray);
        if (null != speeches && speeches.size() > 0) {
            try {
                final Dao<Speech, Integer> speechDao = DatabaseManager.getInstance().getHelper().getSpeechDao();

                for (Speech speech : speeches) {
                    // The lookup runs before the delete, so it only finds ids already stored; new
                    // ids get no schedule call here.
                    Speech currentSpeech = speechDao.queryForId(speech.getId());
                    if (currentSpeech != null) {
                        speech.setInMyShedule(currentSpeech.isInMyShedule());
                    }
                }

                DeleteBuilder<Speech, Integer> deleteBuilder = speechDao.deleteBuilder();

                deleteBuilder.where().eq("eventId", eventId);
                deleteBuilder.prepare();
                deleteBuilder.delete();

                // All creates run as one ORMLite batch; a duplicate id in the array makes create
                // throw, which the catch below prints.
                speechDao.callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        for (Speech speech : speeches) {
                            speechDao.create(speech);
                        }
                        return null;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parsing stops at the first element that is not an object and returns what was built so far.
     * Note that each Speech constructed here already writes its speaker links to the database.
     */
    private static ArrayList<Speech> speechesFromJsonArray(JSONArray jsonArray) {
        ArrayList<Speech> result = new ArrayList<>();
        try {

            for (int i = 0; i < jsonArray.length(); ++i) {
                result.add(new Speech(jsonArray.getJSONObject(i)));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * This writes all mapped fields to the row with the same id.
     */
    public static void update(Speech speech) {

        try {
            Dao<Speech, Integer> speechDao = DatabaseManager.getInstance().getHelper().getSpeechDao();
            speechDao.update(speech);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * This returns null when no row has the id, and an empty Speech (id 0) when the query throws.
     */
    public static Speech getSpeech(int id) {
        Speech result = null;

        try {
            Dao<Speech, Integer> speechDao = DatabaseManager.getInstance().getHelper().getSpeechDao();
            result = speechDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
            result = new Speech();
        }

        return result;
    }

    /**
     * The result includes child speeches (any parentSpeach) and is sorted by start date; an SQL
     * error yields an empty list.
     */
    public static List<Speech> getSpeeches(int eventId) {
        List<Speech> result = null;

        try {
            Dao<Speech, Integer> speechDao = DatabaseManager.getInstance().getHelper().getSpeechDao();

            QueryBuilder<Speech, Integer> queryBuilder = speechDao.queryBuilder();

            Where<Speech, Integer> where = queryBuilder.where();

            where.eq("eventId", eventId);

            PreparedQuery<Speech> preparedQuery = queryBuilder.prepare();

            result = speechDao.query(preparedQuery);


        } catch (SQLException e) {
            result = new ArrayList<>();
            e.printStackTrace();
        }

        Collections.sort(result);


        return result;
    }

    /**
     * This returns the top-level speeches of one event on the calendar day of date, narrowed by
     * the UnfoSpeechFilter settings and sorted by start time. An SQL error yields an empty list.
     */
    public static List<Speech> getSpeeches(int eventId, Date date) {
        List<Speech> result = null;

        try {
            Dao<Speech, Integer> speechDao = DatabaseManager.getInstance().getHelper().getSpeechDao();

            QueryBuilder<Speech, Integer> queryBuilder = speechDao.queryBuilder();

            // The window starts at local midnight of the given day, e.g. a date of 14:30 on day D
            // gives D 00:00:00.000.
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(date);
            startCalendar.set(Calendar.HOUR_OF_DAY, 0);
            startCalendar.set(Calendar.MINUTE, 0);
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);

            Calendar finishCalendar = Calendar.getInstance();
            finishCalendar.setTime(date);
            // The day is advanced before the time is cleared, so 14:30 on D becomes D+1
            // 00:00:00.000. BETWEEN is inclusive, so a speech starting exactly at that midnight
            // also falls in this day.
            finishCalendar.add(Calendar.DAY_OF_MONTH, 1);
            finishCalendar.set(Calendar.HOUR_OF_DAY, 0);
            finishCalendar.set(Calendar.MINUTE, 0);
            finishCalendar.set(Calendar.SECOND, 0);
            finishCalendar.set(Calendar.MILLISECOND, 0);

            // Each filter below is appended with and() onto this single WHERE chain, so all
            // conditions must hold together.
            Where<Speech, Integer> where = queryBuilder.where();

            where.eq("eventId", eventId).and().eq("parentSpeach", 0).and().between("startDate", startCalendar.getTime(), finishCalendar.getTime());

            // filter places
            if(UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).getHall() != 0) {
                where.and().eq("hallId", UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).getHall());
            }

            // A place of 0 in the filter adds no condition, the same rule as for hall above and
            // section below.
            if(UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).getPlace() != 0) {
                where.and().eq("placeId", UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).getPlace());
            }

            if(UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).getSection() != 0) {
                where.and().eq("sectionId", UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).getSection());
            }

            // With the "current" filter set, only speeches running at this moment remain: started
            // at or before now and finishing at or after now.
            if(UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).isCurrent() == true) {
                where.and().le("startDate", Calendar.getInstance().getTime());
                where.and().ge("finishDate", Calendar.getInstance().getTime());
            }

            // A non-empty search text is wrapped in % wildcards and matched anywhere inside
            // nameUpperCase.
            if(!UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).getSearch().equals("")) {
                where.and().like("nameUpperCase", "%" + UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).getSearch() + "%");
            }

            PreparedQuery<Speech> preparedQuery = queryBuilder.prepare();

            result = speechDao.query(preparedQuery);


        } catch (SQLException e) {
            result = new ArrayList<>();
            e.printStackTrace();
        }

        Collections.sort(result);

        // Each returned speech's hall id is written to the error log.
        for(Speech speech : result){
            Log.e("SPEECH HALL", "ID: " + speech.getHallId());
        }


        return result;
    }

    /**
     * ORMLite uses this no-argument constructor to build rows read from the table.
     */
    public Speech() {

    }

    /**
     * Each field is read in its own try block, so a missing or mistyped key only defaults that one
     * field (0, "" or the current time) and prints the exception.
     */
    public Speech(JSONObject jsonObject) {
        try {
            setId(jsonObject.getInt("id"));
        } catch (JSONException e) {
            setId(0);
            e.printStackTrace();
        }

        // A positive branding event id takes precedence; otherwise the current event of UnfoUser
        // is used.
        if(zensaTroApp.getInstance().getBrendingEventId() > 0) {
            setEventId(zensaTroApp.getInstance().getBrendingEventId());
        } else {
            setEventId(UnfoUser.getInstance(zensaTroApp.getInstance().getBaseContext()).getCurrentEvent());
        }

        try {
            setName(jsonObject.getString("name"));
        } catch (JSONException e) {
            setName("");
            e.printStackTrace();
        }

        try {
            // The upper-case copy uses the default locale's toUpperCase and is derived from the
            // same "name" key as name.
            setNameUpperCase(jsonObject.getString("name").toUpperCase());
        } catch (JSONException e) {
            setNameUpperCase("");
            e.printStackTrace();
        }

        try {
            setDesc(jsonObject.getString("description"));
        } catch (JSONException e) {
            setDesc("");
            e.printStackTrace();
        }

        try {
            // A missing "startDateTime" falls back to the moment of parsing.
            setStartDate(DateUtils.getDateAndTimeForString(jsonObject.getString("startDateTime")));
        } catch (JSONException e) {
            setStartDate(new Date());
            e.printStackTrace();
        }

        try {
            setFinishDate(DateUtils.getDateAndTimeForString(jsonObject.getString("finishDateTime")));
        } catch (JSONException e) {
            setFinishDate(new Date());
            e.printStackTrace();
        }

        try {
            setParentSpeach(jsonObject.getInt("parentSpeach"));
        } catch (JSONException e) {
            setParentSpeach(0);
            e.printStackTrace();
        }

        try {
            setRatingYour(jsonObject.getInt("ratingYour"));
        } catch (JSONException e) {
            setRatingYour(0);
            e.printStackTrace();
        }

        try {
            setRating(jsonObject.getString("rating"));
        } catch (JSONException e) {
            setRating("");
            e.printStackTrace();
        }

        try {
            setPlaceId(jsonObject.getInt("placeId"));
        } catch (JSONException e) {
            setPlaceId(0);
            e.printStackTrace();
        }

        try {
            setHallId(jsonObject.getInt("hallId"));
        } catch (JSONException e) {
            setHallId(0);
            e.printStackTrace();
        }

        try {
            setSectionId(jsonObject.getInt("sectionId"));
        } catch (JSONException e) {
            setSectionId(0);
            e.printStackTrace();
        }

        // Non-numeric entries become 0 through optInt. Each id is resolved with
        // Speaker.getSpeaker, and the links are saved at once through SpeechSpeaker, during
        // parsing and before this speech's own row exists.
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("speakersIds");
            if(null != jsonArray) {
                int[] speakersIds = new int[jsonArray.length()];
                for(int i = 0; i < jsonArray.length(); ++i) {
                    speakersIds[i] = jsonArray.optInt(i);
                }

                ArrayList<Speaker> speakers = new ArrayList<>();
                for (int i = 0; i < speakersIds.length; ++i) {
                    speakers.add(Speaker.getSpeaker(speakersIds[i]));
                }
                SpeechSpeaker.setSpeechSpeakers(this, speakers);
            }
        } catch (JSONException e) {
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

    public String getNameUpperCase() {
        return nameUpperCase;
    }

    public void setNameUpperCase(String nameUpperCase) {
        this.nameUpperCase = nameUpperCase;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(Date finishDate) {
        this.finishDate = finishDate;
    }

    public int getParentSpeach() {
        return parentSpeach;
    }

    public void setParentSpeach(int parentSpeach) {
        this.parentSpeach = parentSpeach;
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

    public int getPlaceId() {
        return placeId;
    }

    public void setPlaceId(int placeId) {
        this.placeId = placeId;
    }

    /**
     * This looks up the Place by placeId on every call.
     */
    public String getPlaceName() {
        return Place.getPlace(this.getPlaceId()).getName();
    }

    /**
     * This logs the place id before each lookup.
     */
    public String getPlaceNameShort() {
        Log.e("PLACE", "ID" + this.getPlaceId());
        return Place.getPlace(this.getPlaceId()).getNameShort();
    }

    public int getHallId() {
        return hallId;
    }

    public void setHallId(int hallId) {
        this.hallId = hallId;
    }

    public String getHallName() {
        return Hall.getHall(this.getHallId()).getName();
    }

    public int getSectionId() {
        return sectionId;
    }

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

    public String getSectionName() {
        return Section.getSection(this.getSectionId()).getName();
    }

    /**
     * This is true when at least one row names this speech's id as its parentSpeach; an SQL error
     * gives false without logging.
     */
    public boolean isParentSpeech() {
        boolean result = false;

        try {
            Dao<Speech, Integer> speechDao = DatabaseManager.getInstance().getHelper().getSpeechDao();

            QueryBuilder<Speech, Integer> queryBuilder = speechDao.queryBuilder();

            Where<Speech, Integer> where = queryBuilder.where();

            where.eq("parentSpeach", this.getId());

            PreparedQuery<Speech> preparedQuery = queryBuilder.prepare();

            if (speechDao.query(preparedQuery).size() > 0) {
                result = true;
            }


        } catch (SQLException e) {

        }

        return result;
    }

    /**
     * This returns the speeches whose parentSpeach is this id, sorted by start time; an SQL error
     * gives an empty list.
     */
    public List<Speech> getChildrenSpeeches() {
        List<Speech> result = null;
        try {
            Dao<Speech, Integer> speechDao = DatabaseManager.getInstance().getHelper().getSpeechDao();

            QueryBuilder<Speech, Integer> queryBuilder = speechDao.queryBuilder();

            Where<Speech, Integer> where = queryBuilder.where();

            where.eq("parentSpeach", this.getId());

            PreparedQuery<Speech> preparedQuery = queryBuilder.prepare();

            result = speechDao.query(preparedQuery);

        } catch (SQLException e) {
            result = new ArrayList<>();
            e.printStackTrace();
        }

        Collections.sort(result);

        return result;
    }

    /**
     * Overlap is found by two one-minute-trimmed ranges. For this speech 10:00–11:00, another
     * starting within 10:00–10:59 or finishing within 10:01–11:00 matches. A speech running
     * 9:00–10:00 only touches the start, so it is excluded. Rows of other events and this row are
     * left out.
     */
    public List<Speech> getParallelSpeeches() {

        List<Speech> selectedSpeeches = null;

        try {
            Dao<Speech, Integer> speechDao = DatabaseManager.getInstance().getHelper().getSpeechDao();
            QueryBuilder<Speech, Integer> queryBuilder = speechDao.queryBuilder();

            Where<Speech, Integer> where = queryBuilder.where();
            where.and(
                    where.eq("eventId", this.getEventId()),
                    where.ne("id", this.getId()),
                    where.or(
                            where.between("startDate", this.getStartDate(), DateUtils.datePlusMinutes(this.getFinishDate(), -1)),
                            where.between("finishDate", DateUtils.datePlusMinutes(this.getStartDate(), 1), this.getFinishDate())
                    )
            );
            PreparedQuery<Speech> preparedQuery = queryBuilder.prepare();

            selectedSpeeches = speechDao.query(preparedQuery);

        } catch (SQLException e) {
            selectedSpeeches = new ArrayList<>();
            e.printStackTrace();
        }

        ArrayList<Speech> speeches = new ArrayList<>();

        for (int i = 0; i < selectedSpeeches.size(); ++i) {
            // Children of this speech are removed, so only speeches outside it remain.
            if (selectedSpeeches.get(i).getParentSpeach() != this.getId()) {
                speeches.add(selectedSpeeches.get(i));
            }
        }

        Collections.sort(speeches);

        return speeches;
    }

    /**
     * The speakers are loaded with a subquery, "id IN (SELECT speaker_id FROM the link table WHERE
     * speech_id = ?)". For a parent speech, its children's speakers are then appended recursively;
     * no duplicates are removed.
     */
    public List<Speaker> getSpeakers() {
        List<Speaker> speakers = new ArrayList<>();

        try {
            // определим колонки из таблицы связей, которые нас интересуют
            Dao<SpeechSpeaker, Integer> speechSpeakerDao = DatabaseManager.getInstance().getHelper().getSpeechSpeakerDao();
            QueryBuilder<SpeechSpeaker, Integer> inner = speechSpeakerDao.queryBuilder();
            inner.selectColumns("speaker_id");
            SelectArg speechSelectArg = new SelectArg();
            // вызовите " WHERE speech_id = <speech_id>" в QueryBuilder
            inner.where().eq("speech_id", speechSelectArg);

            Dao<Speaker, Integer> speakerDao = DatabaseManager.getInstance().getHelper().getSpeakerDao();
            QueryBuilder<Speaker, Integer> outer = speakerDao.queryBuilder();
            // вызовите " WHERE id" IN
            outer.where().in("id", inner);
            PreparedQuery<Speaker> preparedQuery = outer.prepare();
            // The SelectArg is the only placeholder, hence index 0, and is bound to this speech
            // object after prepare.
            preparedQuery.setArgumentHolderValue(0, this);
            // вернуть Speaker где их id были в связях
            speakers.addAll(speakerDao.query(preparedQuery));

        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (this.isParentSpeech() == true) {
            List<Speech> childrenSpeeches = this.getChildrenSpeeches();
            for (Speech speech : childrenSpeeches) {
                speakers.addAll(speech.getSpeakers());
            }
        }

        return speakers;
    }

    /**
     * Membership is stored by id in Schedule and not in this row.
     */
    public void setInMyShedule(boolean inShedule) {
        if (inShedule == true) {
            Schedule.addToSchedule(this.id);
        } else {
            Schedule.removeFromSchedule(this.id);
        }
    }

    public boolean isInMyShedule() {
        return Schedule.isInMySchedule(this.id);
    }

    /**
     * deltaTime is passed on only when adding; removal uses the id alone.
     */
    public void setInMyReminder(boolean inReminder, int deltaTime) {
        if (inReminder == true) {
            Reminder.addToReminder(this.id, deltaTime);
        } else {
            Reminder.removeFromReminder(this.id);
        }
    }

    public boolean isInMyReminder() {
        return Reminder.isInMyReminder(this.id);
    }

    /**
     * A place prefix is used only when the event has more than one place and a short place name
     * exists. For example, 2 places with "B1" and "Hall A" give "B1, Hall A", and "B1" alone if
     * the hall name is empty. Otherwise only the hall name is returned.
     */
    public String getLocationForProgram() {
        String location = "";
        if (Place.getPlaces(this.eventId).size() > 1 && !this.getPlaceNameShort().equals("")) {

            if(this.getPlaceNameShort().equals("")) {
                location = this.getHallName();
            } else {
                if(this.getHallName().equals("")) {
                    location = this.getPlaceNameShort();
                } else {
                    // otherwise place and hall name
                    location = this.getPlaceNameShort() + ", " + this.getHallName();
                }
            }

        } else {
            location = this.getHallName();
        }
        return location;
    }

    /**
     * This orders speeches by start date, earliest first; both startDates must be non-null.
     */
    @Override
    public int compareTo(Speech o) {
        return this.getStartDate().compareTo(o.getStartDate());
    }
}
