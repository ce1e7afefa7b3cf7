/*
 * Caches members in the "members" table, keyed on id, with upper-cased copies of name, title and
 * company kept next to the originals. setMembers parses a JSON array. When at least one member was
 * parsed, it upserts them in one batch and then links them to the current event through
 * EventMember. No rows are deleted first, so members missing from newer data stay in the table.
 * getMember reads a single row by id.
 */
package pro.zensatro.cardif.models;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.zensatro.cardif.database.DatabaseManager;
import pro.zensatro.cardif.models.relations.EventMember;
import pro.zensatro.cardif.zensaTroApp;

@DatabaseTable(tableName = "members")
public class Member {

    /**
     * Primary key; createOrUpdate and queryForId both match on it.
     */
    @DatabaseField(dataType = DataType.INTEGER,id = true)
    private int id;

    @DatabaseField(dataType = DataType.STRING)
    private String email;

    @DatabaseField(dataType = DataType.STRING)
    private String name;

    /**
     * Upper-case copy of name, made with String.toUpperCase in the default locale when parsed from
     * JSON.
     */
    @DatabaseField(dataType = DataType.STRING)
    private String nameUpperCase;

    @DatabaseField(dataType = DataType.STRING)
    private String title;

    /**
     * Upper-case copy of title, made the same way as nameUpperCase.
     */
    @DatabaseField(dataType = DataType.STRING)
    private String titleUpperCase;

    @DatabaseField(dataType = DataType.STRING)
    private String company;

    /**
     * Upper-case copy of company, made the same way as nameUpperCase.
     */
    @DatabaseField(dataType = DataType.STRING)
    private String companyUpperCase;

    /**
     * Holds zensaTroApp.getBaseUrl() joined to the JSON "avatarUrl", or "" when that key is
     * missing.
     */
    @DatabaseField(dataType = DataType.STRING)
    private String avatar;

    @DatabaseField(dataType = DataType.STRING)
    private String desc;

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
     * An empty array, or one whose first element fails to parse, gives an empty list. Nothing is
     * then written and EventMember is not called. The null check never fails, because
     * membersFromJsonArray always returns a list.
     */
    public static void setMembers(JSONArray data){
        final ArrayList<Member> members = Member.membersFromJsonArray(data);
        if (members != null && members.size()>0) {
            try {
                final Dao<Member, Integer> memberDao = DatabaseManager.getInstance().getHelper().getMemberDao();
                // One batch of upserts keyed on id: a member already stored is overwritten, and a
                // repeated id in the array keeps the last copy.
                memberDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (Member member : members) {
                            memberDao.createOrUpdate(member);
                        }
                        return null;
                    }
                });

            } catch (Exception e) {
                // Batch failures are printed and dropped; the EventMember step below still runs
                // with the parsed list.
                e.printStackTrace();
            }

            // The Event is looked up from the user's current event id at the time of the call.
            Event event = Event.getEvent(UnfoUser.getInstance(zensaTroApp.getInstance()).getCurrentEvent());
            EventMember.setEventMember(event, members);
        }

    }

    /**
     * Parsing stops at the first element that is not an object; the members read before it are
     * returned.
     */
    public static ArrayList<Member> membersFromJsonArray(JSONArray data) {
        ArrayList<Member> members = new ArrayList<Member>();
        try {
            for (int idx=0; idx<data.length(); idx++) {
                members.add(new Member(data.getJSONObject(idx)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return  members;
    }

    /**
     * Null when no member has this id or when the query fails.
     */
    public static Member getMember(int id){
        Member member = null;

        try {
            Dao<Member, Integer> memberDao = DatabaseManager.getInstance().getHelper().getMemberDao();
            member = memberDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return member;
    }

    public Member(){

    }

    /**
     * Each field falls back on its own when its key is missing or has the wrong type, so one bad
     * field never discards the member.
     */
    public Member(JSONObject jsonObject){

        try {
            this.setId(jsonObject.getInt("id"));
        } catch (JSONException e) {
            // A missing id becomes 1, not 0, and nothing is printed. Two members without ids both
            // get id 1 and end up as a single row after the upsert.
            this.setId(1);
        }

        try {
            this.setEmail(jsonObject.getString("email"));
        } catch (JSONException e) {
            this.setEmail("");
            e.printStackTrace();
        }

        try {
            this.setName(jsonObject.getString("name"));
        } catch (JSONException e) {
            this.setName("");
            e.printStackTrace();
        }

        try {
            // Reads "name" a second time, so nameUpperCase falls back to "" exactly when name
            // does. For example, the name "anna" is stored with the upper-case copy "ANNA".
            this.setNameUpperCase(jsonObject.getString("name").toUpperCase());
        } catch (JSONException e) {
            this.setNameUpperCase("");
            e.printStackTrace();
        }

        try {
            this.setTitle(jsonObject.getString("title"));
        } catch (JSONException e) {
            this.setTitle("");
            e.printStackTrace();
        }

        try {
            // Same pattern as nameUpperCase, applied to "title".
            this.setTitleUpperCase(jsonObject.getString("title").toUpperCase());
        } catch (JSONException e) {
            this.setTitleUpperCase("");
            e.printStackTrace();
        }

        try {
            this.setCompany(jsonObject.getString("company"));
        } catch (JSONException e) {
            this.setCompany("");
            e.printStackTrace();
        }

        try {
            // Same pattern as nameUpperCase, applied to "company".
            this.setCompanyUpperCase(jsonObject.getString("company").toUpperCase());
        } catch (JSONException e) {
            this.setCompanyUpperCase("");
            e.printStackTrace();
        }

        try {
            this.setDesc(jsonObject.getString("desc"));
        } catch (JSONException e) {
            this.setDesc("");
            e.printStackTrace();
        }

        try {
            // The base URL is joined only on success. For example, the avatarUrl "img/1.png" is
            // stored as the base URL followed by "img/1.png", while a missing key stores "" with
            // no prefix.
            this.setAvatar(zensaTroApp.getBaseUrl()+jsonObject.getString("avatarUrl"));
        } catch (JSONException e) {
            this.setAvatar("");
            e.printStackTrace();
        }

        try {
            this.setPhone(jsonObject.getString("phone"));
        } catch (JSONException e) {
            this.setPhone("");
            e.printStackTrace();
        }

        try {
            this.setSkype(jsonObject.getString("skype"));
        } catch (JSONException e) {
            this.setSkype("");
            e.printStackTrace();
        }

        try {
            // The social fields use snake_case JSON keys ("soc_vk", "soc_fb", "soc_twitter",
            // "soc_google"), mapped to camelCase fields.
            this.setSocVk(jsonObject.getString("soc_vk"));
        } catch (JSONException e) {
            this.setSocVk("");
            e.printStackTrace();
        }

        try {
            this.setSocFb(jsonObject.getString("soc_fb"));
        } catch (JSONException e) {
            this.setSocFb("");
            e.printStackTrace();
        }

        try {
            this.setSocTwitter(jsonObject.getString("soc_twitter"));
        } catch (JSONException e) {
            this.setSocTwitter("");
            e.printStackTrace();
        }

        try {
            this.setSocGoogle(jsonObject.getString("soc_google"));
        } catch (JSONException e) {
            this.setSocGoogle("");
            e.printStackTrace();
        }


    }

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
}
