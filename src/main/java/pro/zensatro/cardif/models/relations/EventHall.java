/*
 * Maps the "eventhall" join table, one row per link between an event and a hall, through ORMLite
 * annotations. setEventHalls replaces an event's hall links: it deletes the event's existing rows,
 * then inserts one row per hall in a batch through the DAO from DatabaseManager. A null or empty
 * list leaves the existing links as they are. Database errors are printed and not rethrown, so the
 * caller gets no sign of failure.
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
import pro.zensatro.cardif.models.Hall;

@DatabaseTable(tableName = "eventhall")
public class EventHall {
    public static final String EVENT_ID_FIELD_NAME = "event_id";
    public static final String HALL_ID_FIELD_NAME = "hall_id";

    /**
     * The database assigns this key when the row is created.
     */
    @DatabaseField(generatedId = true)
    int id;

    /**
     * As a foreign field, this column stores only the referenced event's id.
     */
    @DatabaseField(columnName = EVENT_ID_FIELD_NAME, foreign = true)
    Event event;

    @DatabaseField(columnName = HALL_ID_FIELD_NAME, foreign = true)
    Hall hall;

    public static void setEventHalls(final Event event, final ArrayList<Hall> halls) {
        // Returns before the delete, so this method cannot remove every hall from an event.
        if (halls == null || halls.size() <= 0) return;
        try {
            final Dao<EventHall, Integer> eventHallDao = DatabaseManager.getInstance().getHelper().getEventHallDao();
            DeleteBuilder<EventHall, Integer> deleteBuilder = eventHallDao.deleteBuilder();
            // Matches rows whose event_id column holds the given event's id.
            deleteBuilder.where().eq(EVENT_ID_FIELD_NAME, event);
            deleteBuilder.prepare();
            deleteBuilder.delete();

            // The inserts run in ORMLite batch mode, after the delete has finished as a separate
            // step. A hall listed twice gets two rows, because nothing here checks for repeats.
            eventHallDao.callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {

                    for (Hall hall : halls) {
                        eventHallDao.create(new EventHall(event, hall));
                    }

                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ORMLite uses this no-argument constructor to build objects when it reads rows.
     */
    public EventHall() {
    }

    public EventHall(Event event, Hall hall) {
        this.event = event;
        this.hall = hall;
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

    public Hall getHall() {
        return hall;
    }

    public void setHall(Hall hall) {
        this.hall = hall;
    }

}
