/*
 * Maps the "eventspeaker" join table, which links events to speakers, through ORMLite.
 * setEventSpeakers always deletes an event's existing speaker rows first, then batch-inserts one
 * row per speaker with the DAO from DatabaseManager. It has no early return for an empty list, so
 * a null or empty list clears all of the event's speakers. Errors are printed and not rethrown.
 */
package pro.zensatro.cardif.models.relations;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import pro.zensatro.cardif.database.DatabaseManager;
import pro.zensatro.cardif.models.Event;
import pro.zensatro.cardif.models.Speaker;

@DatabaseTable(tableName = "eventspeaker")
public class EventSpeaker {

    public static final String EVENT_ID_FIELD_NAME = "event_id";
    public static final String SPEAKER_ID_FIELD_NAME = "speaker_id";

    /**
     * Assigned by the database when the row is created.
     */
    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField(columnName = EVENT_ID_FIELD_NAME, foreign = true)
    Event event;

    /**
     * Foreign column that holds the speaker's id.
     */
    @DatabaseField(columnName = SPEAKER_ID_FIELD_NAME, foreign = true)
    Speaker speaker;

    public static void setEventSpeakers(final Event event, final ArrayList<Speaker> speakers) {

        try {
            final Dao<EventSpeaker, Integer> eventSpeakerDao = DatabaseManager.getInstance().getHelper().getEventSpeakerDao();
            DeleteBuilder<EventSpeaker, Integer> deleteBuilder = eventSpeakerDao.deleteBuilder();
            // Matches every row for this event, compared by the event's id. It runs even when
            // speakers is null or empty.
            deleteBuilder.where().eq(EVENT_ID_FIELD_NAME, event);
            deleteBuilder.prepare();
            deleteBuilder.delete();

            // A null list skips only the inserts and leaves the event with no speakers. An empty
            // list does the same through a loop with nothing to insert.
            if (speakers != null)
                eventSpeakerDao.callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        for (Speaker speaker : speakers) {
                            eventSpeakerDao.create(new EventSpeaker(event, speaker));
                        }
                        return null;
                    }
                });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ORMLite needs this no-argument constructor to create objects for rows it reads.
     */
    public EventSpeaker() {
    }

    public EventSpeaker(Event event, Speaker speaker) {
        this.event = event;
        this.speaker = speaker;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public Speaker getSpeaker() {
        return speaker;
    }

    public void setSpeaker(Speaker speaker) {
        this.speaker = speaker;
    }

}
