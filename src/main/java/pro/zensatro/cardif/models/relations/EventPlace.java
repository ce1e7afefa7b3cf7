/*
 * Maps the "eventplace" join table, which links events to places, as an ORMLite entity.
 * setEventPlaces rewrites the places of one event: it deletes all the event's rows first, then
 * batch-inserts one row per place with the DAO taken from DatabaseManager. Nothing changes when
 * the list is null or empty. A failure in either step is only printed, and the caller is not told.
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
import pro.zensatro.cardif.models.Place;

@DatabaseTable(tableName = "eventplace")
public class EventPlace {
    public static final String EVENT_ID_FIELD_NAME = "event_id";
    public static final String PLACE_ID_FIELD_NAME = "place_id";

    /**
     * Filled in by the database when a row is inserted.
     */
    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField(columnName = EVENT_ID_FIELD_NAME, foreign = true)
    Event event;

    /**
     * Stored as the place's id, because the field is foreign.
     */
    @DatabaseField(columnName = PLACE_ID_FIELD_NAME, foreign = true)
    Place place;

    public static void setEventPlaces(final Event event, final ArrayList<Place> places) {
        // The guard comes before the delete, so passing no places keeps the event's current links.
        if (places == null || places.size() <= 0) return;
        try {
            final Dao<EventPlace, Integer> eventPlaceDao = DatabaseManager.getInstance().getHelper().getEventPlaceDao();
            DeleteBuilder<EventPlace, Integer> deleteBuilder = eventPlaceDao.deleteBuilder();
            // Matches every row that links to this event, compared by the event's id.
            deleteBuilder.where().eq(EVENT_ID_FIELD_NAME, event);
            deleteBuilder.prepare();
            deleteBuilder.delete();

            // Inserts in ORMLite batch mode after the delete has finished. Each list entry becomes
            // its own row, so duplicates are kept.
            eventPlaceDao.callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {
                    for (Place place : places) {
                        eventPlaceDao.create(new EventPlace(event, place));
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No-argument constructor that ORMLite uses to create objects from rows.
     */
    public EventPlace() {
    }

    public EventPlace(Event event, Place place) {
        this.event = event;
        this.place = place;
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

    public Place getPlace() {
        return place;
    }

    public void setPlace(Place place) {
        this.place = place;
    }


}
