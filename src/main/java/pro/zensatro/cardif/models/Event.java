/*
 * Maps one event row for ORMLite and runs the queries behind the event screens. Static methods
 * replace, fetch and filter the events table. Instance methods read the members, speakers, chats
 * and messages linked to this event through the relation and chat tables. Filter and search values
 * come from the UnfoEventFilter and UnfoMemberSpeakerSearch singletons and are read at query time.
 * Each public query method catches SQLException and returns null or an empty list rather than
 * throwing.
 */
package pro.zensatro.cardif.models;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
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

import org.json.JSONObject;

import pro.zensatro.cardif.database.DatabaseManager;
import pro.zensatro.cardif.models.filtersearch.UnfoEventFilter;
import pro.zensatro.cardif.models.filtersearch.UnfoMemberSpeakerSearch;
import pro.zensatro.cardif.models.relations.EventMember;
import pro.zensatro.cardif.models.relations.EventSpeaker;
import pro.zensatro.cardif.utils.DateUtils;
import pro.zensatro.cardif.zensaTroApp;

/**
 * Rows are keyed by the server id. setEvents replaces the whole list; the relation tables point
 * here through their event_id column.
 */
@DatabaseTable(tableName = "events")
public class Event {

    /**
     * Marked as the id but not generated, so the server's value is stored as is; two events with
     * the same id cannot both be created.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField(dataType = DataType.STRING)
    private String name;

    /**
     * Upper-case copy of name, set in the JSON constructor; getEvents matches the filter's search
     * text against it.
     */
    @DatabaseField(dataType = DataType.STRING)
    private String nameUpperCase;

    @DatabaseField(dataType = DataType.DATE)
    private Date startDate;

    @DatabaseField(dataType = DataType.DATE)
    private Date endDate;

    @DatabaseField(dataType = DataType.STRING)
    private String city;

    @DatabaseField(dataType = DataType.STRING)
    private String address;

    @DatabaseField(dataType = DataType.STRING)
    private String place;

    @DatabaseField(dataType = DataType.STRING)
    private String icon;

    /**
     * True when the server sent isMyEvent as 1; getEvents can limit the list to these rows.
     */
    @DatabaseField(dataType = DataType.BOOLEAN)
    private boolean myEvent;

    @DatabaseField(dataType = DataType.BOOLEAN)
    private boolean privateEvent;

    /**
     * Replaces every stored event with the given list in one batch.
     */
    public static void setEvents(final ArrayList<Event> events) {
        try {
            final Dao<Event, Integer> eventDao = DatabaseManager.getInstance().getHelper().getDao(Event.class);
            // The delete and all the inserts run inside one batch call. Any exception thrown
            // inside reaches the outer catch and is only printed.
            eventDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // Removes every row, not only the events in the new list.
                    eventDao.deleteBuilder().delete();
                    for (Event event : events) {
                        // Uses create, not createOrUpdate, so a duplicate id in the list throws
                        // and ends the loop.
                        eventDao.create(event);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no row has this id or the query fails.
     */
    public static Event getEvent(int id) {
        Event event = null;
        try {
            Dao<Event, Integer> eventDao = DatabaseManager.getInstance().getHelper().getDao(Event.class);
            // Looks the row up by its primary key, the server id.
            event = eventDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return event;
    }

    /**
     * Future events end today or later (soonest first), the others ended before today (latest
     * first). UnfoEventFilter narrows the list by city, by a day inside the event and by a part of
     * the name. A failed query gives an empty list.
     */
    public static List<Event> getEvents(boolean onlyMyEvents, boolean futureEvents) {
        List<Event> events;
        try {
            UnfoEventFilter filter = UnfoEventFilter.getInstance(zensaTroApp.getInstance().getBaseContext());
            // Midnight today in local time is the split point. At 15:30, an event whose endDate
            // falls on today at 00:00 still passes ge and counts as future.
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);

            Dao<Event, Integer> eventDao = DatabaseManager.getInstance().getHelper().getDao(Event.class);
            QueryBuilder<Event, Integer> queryBuilder = eventDao.queryBuilder();
            Where<Event, Integer> where = queryBuilder.where();
            if (futureEvents)
                where.ge("endDate", today.getTime());
            else
                where.lt("endDate", today.getTime());
            if (onlyMyEvents)
                where.and().eq("myEvent", true);
            // SelectArg binds the value as a parameter, so quotes in a city name cannot break the
            // SQL.
            if (!filter.getCity().equals(""))
                where.and().eq("city", new SelectArg(filter.getCity()));
            if (!filter.getDate().equals("")) {
                // Keeps events that cover the chosen day: startDate <= date <= endDate.
                Date date = DateUtils.getDateForString(filter.getDate());
                where.and().le("startDate", date).and().ge("endDate", date);
            }
            // The search is wrapped in % so any part of the name matches. It is compared with
            // nameUpperCase as typed, without being changed to upper case here.
            if (!filter.getSearch().equals(""))
                where.and().like("nameUpperCase", new SelectArg("%" + filter.getSearch() + "%"));
            // Ascending for future events and descending for past ones.
            queryBuilder.orderBy("startDate", futureEvents);
            events = queryBuilder.query();
        } catch (SQLException e) {
            events = new ArrayList<>();
            e.printStackTrace();
        }
        return events;
    }

    public Event() {
    }

    /**
     * Missing keys fall back to defaults: 0, "", today for the dates, false for the flags. The
     * dates are days ("dd.MM.yyyy"), the icon a path below the base URL (none when empty).
     */
    public Event(JSONObject jsonObject) {
        id = jsonObject.optInt("id");
        name = jsonObject.optString("name");
        // Upper-cased with the default locale of the device.
        nameUpperCase = name.toUpperCase();
        startDate = DateUtils.getDateForString(jsonObject.optString("startDate"));
        endDate = DateUtils.getDateForString(jsonObject.optString("endDate"));
        city = jsonObject.optString("city");
        address = jsonObject.optString("address");
        place = jsonObject.optString("place");
        String iconPath = jsonObject.optString("icon");
        // The base URL and the path are joined as they stand; an empty path leaves icon null.
        icon = iconPath.equals("") ? null : zensaTroApp.getBaseUrl() + iconPath;
        // Only the value 1 sets a flag; any other value, or a missing key, gives false.
        myEvent = jsonObject.optInt("isMyEvent") == 1;
        privateEvent = jsonObject.optInt("isPrivate") == 1;
    }

    /**
     * The event's members, narrowed by the search of UnfoMemberSpeakerSearch.
     */
    public List<Member> getMembers() {
        try {
            QueryBuilder<EventMember, Integer> links = DatabaseManager.getInstance().getHelper().getEventMemberDao().queryBuilder();
            // Subquery that selects the member ids of the relation rows whose event_id points at
            // this event.
            links.selectColumns(EventMember.MEMBER_ID_FIELD_NAME).where().eq(EventMember.EVENT_ID_FIELD_NAME, this);
            return searchPeople(DatabaseManager.getInstance().getHelper().getMemberDao(), links);
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * The event's speakers, narrowed by the search of UnfoMemberSpeakerSearch.
     */
    public List<Speaker> getSpeakers() {
        try {
            QueryBuilder<EventSpeaker, Integer> links = DatabaseManager.getInstance().getHelper().getEventSpeakerDao().queryBuilder();
            // The same subquery on the speaker relation table.
            links.selectColumns(EventSpeaker.SPEAKER_ID_FIELD_NAME).where().eq(EventSpeaker.EVENT_ID_FIELD_NAME, this);
            return searchPeople(DatabaseManager.getInstance().getHelper().getSpeakerDao(), links);
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Rows whose id is selected by links and, when a search is set, whose name, title or company
     * contains it.
     */
    private static <T> List<T> searchPeople(Dao<T, Integer> dao, QueryBuilder<?, Integer> links) throws SQLException {
        // The search is read again on each call, so a change to it shows on the next query.
        String search = UnfoMemberSpeakerSearch.getInstance(zensaTroApp.getInstance().getBaseContext()).getSearch();
        Where<T, Integer> where = dao.queryBuilder().where();
        // With no search, every linked row is returned.
        if (search.equals("")) {
            where.in("id", links);
        } else {
            // For example, the search IVAN becomes %IVAN% and matches wherever it appears in the
            // upper-case name, title or company column.
            String pattern = "%" + search + "%";
            where.and(where.in("id", links), where.or(where.like("nameUpperCase", new SelectArg(pattern)),
                    where.like("titleUpperCase", new SelectArg(pattern)), where.like("companyUpperCase", new SelectArg(pattern))));
        }
        // The queried model needs an id column and the three upper-case columns whenever a search
        // is set.
        return where.query();
    }

    /**
     * The user's chats in this event plus the general chat, general chat first and then the latest
     * message first.
     */
    public List<Chat> getChats(int userId) {
        List<Chat> chats;
        try {
            Dao<Chat, String> chatDao = DatabaseManager.getInstance().getHelper().getChatDao();
            Where<Chat, String> where = chatDao.queryBuilder().where();
            where.and(where.eq(Chat.FIELD_EVENT_ID, id), where.or(where.eq(Chat.FIELD_RECEIVER_ID, 0),
                    where.eq(Chat.FIELD_SENDER_ID, userId), where.eq(Chat.FIELD_RECEIVER_ID, userId)));
            chats = where.query();
        } catch (SQLException e) {
            chats = new ArrayList<>();
            e.printStackTrace();
        }
        // Each chat works out its chatmate from the user id before the sort uses Chat's own
        // ordering.
        for (Chat chat : chats) {
            chat.setChatmateIdFromUserId(userId);
        }
        Collections.sort(chats);
        return chats;
    }

    /**
     * Messages of the general chat (chatmate 0) or between the user and the chatmate, in either
     * direction, oldest first.
     */
    public List<ChatMessage> getChatMessages(int chatmateId, int userId) {
        List<ChatMessage> chatMessages;
        try {
            Dao<ChatMessage, Integer> chatMessageDao = DatabaseManager.getInstance().getHelper().getChatMessageDao();
            QueryBuilder<ChatMessage, Integer> queryBuilder = chatMessageDao.queryBuilder();
            Where<ChatMessage, Integer> where = queryBuilder.where();
            // Chatmate 0 selects the general chat, whose messages all have receiver 0 whoever sent
            // them.
            if (chatmateId == 0) {
                where.eq(ChatMessage.FIELD_EVENT_ID, id).and().eq(ChatMessage.FIELD_RECEIVER_ID, 0);
            } else {
                where.and(where.eq(ChatMessage.FIELD_EVENT_ID, id),
                        where.or(where.and(where.eq(ChatMessage.FIELD_SENDER_ID, userId), where.eq(ChatMessage.FIELD_RECEIVER_ID, chatmateId)),
                                where.and(where.eq(ChatMessage.FIELD_SENDER_ID, chatmateId), where.eq(ChatMessage.FIELD_RECEIVER_ID, userId))));
            }
            // The order comes from the message id alone, ascending.
            queryBuilder.orderBy(ChatMessage.FIELD_ID, true);
            chatMessages = queryBuilder.query();
        } catch (SQLException e) {
            chatMessages = new ArrayList<>();
            e.printStackTrace();
        }
        return chatMessages;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getCity() {
        return city;
    }

    public String getAddress() {
        return address;
    }

    public String getPlace() {
        return place;
    }

    /**
     * Null when the server sent no icon.
     */
    public String getIcon() {
        return icon;
    }

    public boolean isMyEvent() {
        return myEvent;
    }

    public boolean isPrivate() {
        return privateEvent;
    }
}
