/*
 * Maps the "eventsection" join table, which links events to sections, with ORMLite annotations.
 * setEventSections replaces one event's section links in two steps: it deletes the event's
 * existing rows, then inserts a row for each section in a batch through the DAO from
 * DatabaseManager. A null or empty list skips both steps. Exceptions are printed and not rethrown,
 * so a failed insert after the delete gives the caller no signal.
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
import pro.zensatro.cardif.models.Section;

@DatabaseTable(tableName = "eventsection")
public class EventSection {

    public static final String EVENT_ID_FIELD_NAME = "event_id";
    public static final String SECTION_ID_FIELD_NAME = "section_id";

    /**
     * Key generated by the database on create.
     */
    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField(columnName = EVENT_ID_FIELD_NAME, foreign = true)
    Event event;

    /**
     * Foreign column that stores only the section's id.
     */
    @DatabaseField(columnName = SECTION_ID_FIELD_NAME, foreign = true)
    Section section;

    public static void setEventSections(final Event event, final ArrayList<Section> sections) {
        // Checked before the delete, so an empty list cannot be used to drop an event's sections.
        if (sections == null || sections.size() <= 0) return;
        try {
            final Dao<EventSection, Integer> eventSectionDao = DatabaseManager.getInstance().getHelper().getEventSectionDao();
            DeleteBuilder<EventSection, Integer> deleteBuilder = eventSectionDao.deleteBuilder();
            // Matches rows whose event_id equals this event's id.
            deleteBuilder.where().eq(EVENT_ID_FIELD_NAME, event);
            deleteBuilder.prepare();
            deleteBuilder.delete();

            // Runs the inserts in ORMLite batch mode. Each section in the list gets its own row,
            // with no check for repeats.
            eventSectionDao.callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {
                    for (Section section : sections) {
                        eventSectionDao.create(new EventSection(event, section));
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ORMLite calls this no-argument constructor when it builds objects from rows.
     */
    public EventSection() {
    }

    public EventSection(Event event, Section section) {
        this.event = event;
        this.section = section;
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

    public Section getSection() {
        return section;
    }

    public void setSection(Section section) {
        this.section = section;
    }

}
