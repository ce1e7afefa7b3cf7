/*
 * Maps the "eventmember" join table, one row per link between an event and a member, through
 * ORMLite. setEventMember swaps an event's member links: it deletes every row for the event, then
 * creates one row per member in a batch using the DAO from DatabaseManager. A null or empty list
 * makes it return before changing anything. Exceptions are printed and not passed on, so callers
 * cannot tell whether the links were replaced.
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
import pro.zensatro.cardif.models.Member;

@DatabaseTable(tableName = "eventmember")
public class EventMember {

    public static final String EVENT_ID_FIELD_NAME = "event_id";
    public static final String MEMBER_ID_FIELD_NAME = "member_id";

    /**
     * Generated by the database on insert.
     */
    @DatabaseField(generatedId = true)
    int id;

    /**
     * As a foreign field, the column stores only the event's id, and a row read back holds an
     * Event that may carry little more than that id.
     */
    @DatabaseField(columnName = EVENT_ID_FIELD_NAME, foreign = true)
    Event event;

    @DatabaseField(columnName = MEMBER_ID_FIELD_NAME, foreign = true)
    Member member;

    public static void setEventMember(final Event event, final ArrayList<Member> members) {
        // Returns before the delete, so an empty list keeps the old members instead of clearing
        // them.
        if (members == null || members.size() <= 0) return;
        try {
            final Dao<EventMember, Integer> eventMemberDao = DatabaseManager.getInstance().getHelper().getEventMemberDao();
            DeleteBuilder<EventMember, Integer> deleteBuilder = eventMemberDao.deleteBuilder();
            // Selects every existing link whose event_id matches this event's id.
            deleteBuilder.where().eq(EVENT_ID_FIELD_NAME, event);
            deleteBuilder.prepare();
            deleteBuilder.delete();

            // Creates the new rows in one batch, one row for each element, so a repeated member
            // becomes two rows.
            eventMemberDao.callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {
                    for (Member member : members) {
                        eventMemberDao.create(new EventMember(event, member));
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ORMLite needs this no-argument constructor to build rows it reads.
     */
    public EventMember() {
    }

    public EventMember(Event event, Member member) {
        this.event = event;
        this.member = member;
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

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

}
