/*
 * Opens the SQLite file through ORMLite and keeps its schema in step with the model classes listed
 * in TABLES. The first open creates one table per listed class. A change of version number drops
 * every listed table, which discards all stored rows, then creates the tables again. The typed
 * getters hand out ORMLite DAOs with each model's key type; models without a getter here, such as
 * Event or Partner, call getDao directly.
 */
package pro.zensatro.cardif.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import pro.zensatro.cardif.models.Advert;
import pro.zensatro.cardif.models.Chat;
import pro.zensatro.cardif.models.ChatMessage;
import pro.zensatro.cardif.models.Event;
import pro.zensatro.cardif.models.Hall;
import pro.zensatro.cardif.models.Map;
import pro.zensatro.cardif.models.MapStand;
import pro.zensatro.cardif.models.Member;
import pro.zensatro.cardif.models.Partner;
import pro.zensatro.cardif.models.Place;
import pro.zensatro.cardif.models.Questionnaire;
import pro.zensatro.cardif.models.Record;
import pro.zensatro.cardif.models.Reference;
import pro.zensatro.cardif.models.Reminder;
import pro.zensatro.cardif.models.Schedule;
import pro.zensatro.cardif.models.Section;
import pro.zensatro.cardif.models.Speaker;
import pro.zensatro.cardif.models.Speech;
import pro.zensatro.cardif.models.Survey;
import pro.zensatro.cardif.models.relations.EventHall;
import pro.zensatro.cardif.models.relations.EventMember;
import pro.zensatro.cardif.models.relations.EventPlace;
import pro.zensatro.cardif.models.relations.EventSection;
import pro.zensatro.cardif.models.relations.EventSpeaker;
import pro.zensatro.cardif.models.relations.SpeechSpeaker;

/**
 * Every table is server data or a local choice tied to it, so an upgrade drops and recreates
 * them all.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "cardif.db";
    /**
     * Raising this number makes onUpgrade run on the next open, which wipes every table in TABLES.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Both creation and dropping walk this array in order; a model class left out of it gets no
     * table, so queries on it throw SQLException.
     */
    private static final Class<?>[] TABLES = {Advert.class, Chat.class, ChatMessage.class, Event.class,
            Hall.class, Map.class, MapStand.class, Member.class, Partner.class, Place.class,
            Questionnaire.class, Record.class, Reference.class, Reminder.class, Schedule.class,
            Section.class, Speaker.class, Speech.class, Survey.class, EventHall.class, EventMember.class,
            EventPlace.class, EventSection.class, EventSpeaker.class, SpeechSpeaker.class};

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // Runs only on a fresh database or after onUpgrade has dropped everything. createTable
            // is called without an if-not-exists check, so the tables must not exist yet.
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
        } catch (SQLException e) {
            // The override cannot declare the checked SQLException, so it is wrapped; opening the
            // database then fails instead of going on with a partial schema.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // The true flag ignores errors, so a table that is already missing does not stop
                // the remaining drops.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // Recreation starts only after every drop, so no rows from the old schema survive the
        // upgrade.
        onCreate(database, connectionSource);
    }

    /**
     * The second type argument must match the id field type of the model; Chat is the only model
     * here keyed by a String.
     */
    public Dao<Advert, Integer> getAdvertDao() throws SQLException {
        return getDao(Advert.class);
    }

    public Dao<Chat, String> getChatDao() throws SQLException {
        return getDao(Chat.class);
    }

    public Dao<ChatMessage, Integer> getChatMessageDao() throws SQLException {
        return getDao(ChatMessage.class);
    }

    public Dao<Hall, Integer> getHallDao() throws SQLException {
        return getDao(Hall.class);
    }

    public Dao<Member, Integer> getMemberDao() throws SQLException {
        return getDao(Member.class);
    }

    public Dao<Place, Integer> getPlaceDao() throws SQLException {
        return getDao(Place.class);
    }

    public Dao<Questionnaire, Integer> getQuestionnaireDao() throws SQLException {
        return getDao(Questionnaire.class);
    }

    public Dao<Record, Integer> getRecordDao() throws SQLException {
        return getDao(Record.class);
    }

    public Dao<Reference, Integer> getReferenceDao() throws SQLException {
        return getDao(Reference.class);
    }

    public Dao<Reminder, Integer> getReminderDao() throws SQLException {
        return getDao(Reminder.class);
    }

    public Dao<Schedule, Integer> getScheduleDao() throws SQLException {
        return getDao(Schedule.class);
    }

    public Dao<Section, Integer> getSectionDao() throws SQLException {
        return getDao(Section.class);
    }

    public Dao<Speaker, Integer> getSpeakerDao() throws SQLException {
        return getDao(Speaker.class);
    }

    public Dao<Speech, Integer> getSpeechDao() throws SQLException {
        return getDao(Speech.class);
    }

    public Dao<SpeechSpeaker, Integer> getSpeechSpeakerDao() throws SQLException {
        return getDao(SpeechSpeaker.class);
    }

    public Dao<Survey, Integer> getSurveyDao() throws SQLException {
        return getDao(Survey.class);
    }

    /**
     * These relation DAOs serve the event-to-member and event-to-speaker subqueries, among others,
     * that are keyed by event_id.
     */
    public Dao<EventHall, Integer> getEventHallDao() throws SQLException {
        return getDao(EventHall.class);
    }

    public Dao<EventMember, Integer> getEventMemberDao() throws SQLException {
        return getDao(EventMember.class);
    }

    public Dao<EventPlace, Integer> getEventPlaceDao() throws SQLException {
        return getDao(EventPlace.class);
    }

    public Dao<EventSection, Integer> getEventSectionDao() throws SQLException {
        return getDao(EventSection.class);
    }

    public Dao<EventSpeaker, Integer> getEventSpeakerDao() throws SQLException {
        return getDao(EventSpeaker.class);
    }
}
