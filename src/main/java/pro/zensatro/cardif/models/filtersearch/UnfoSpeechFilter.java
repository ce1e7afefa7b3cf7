/*
 * Holds the speech list filter, made of hall, place and section ids, a "current" flag and search
 * text, in one shared instance stored in the private "speeches_filter" preferences file. Unlike
 * the other filters, storage is read only once, when the first getInstance call builds the
 * instance with that call's context. After that the in-memory fields are what callers read, and
 * each setter writes all five values back. Setting a place resets the hall to 0, and clear relies
 * on this to reset the hall as well.
 */
package pro.zensatro.cardif.models.filtersearch;

import android.content.Context;
import android.content.SharedPreferences;

public class UnfoSpeechFilter {
    private static UnfoSpeechFilter uniqueInstance;
    private static final String SPEECHES_FILTER = "speeches_filter";

    private static final String HALL = "hall";
    private static final String PLACE = "place";
    private static final String SECTION = "section";
    private static final String CURRENT = "current";
    private static final String SEARCH = "search";


    private int hall;
    private int place;
    private int section;
    private boolean current;
    private String search;


    private SharedPreferences sharedPreferences;

    /**
     * Loading in the constructor fills the fields before the instance is handed out.
     */
    private UnfoSpeechFilter(Context context){
        sharedPreferences = context.getSharedPreferences(SPEECHES_FILTER, Context.MODE_PRIVATE);
        load();
    }

    public static synchronized UnfoSpeechFilter getInstance(Context context) {
        // Contexts passed on later calls are ignored, and the preferences handle from the first
        // call is kept in the static instance.
        if (uniqueInstance == null) uniqueInstance = new UnfoSpeechFilter(context);
        return uniqueInstance;
    }

    private void load(){
        // Missing keys give 0, false and "", the same values that clear restores and isClear
        // treats as unset.
        hall = sharedPreferences.getInt(HALL, 0);
        place = sharedPreferences.getInt(PLACE, 0);
        section = sharedPreferences.getInt(SECTION, 0);
        current = sharedPreferences.getBoolean(CURRENT, false);
        search = sharedPreferences.getString(SEARCH, "");
    }

    private void save(){
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt(HALL, hall);
        editor.putInt(PLACE, place);
        editor.putInt(SECTION, section);
        editor.putBoolean(CURRENT, current);
        editor.putString(SEARCH, search);

        editor.apply();
    }

    public int getHall() {
        return hall;
    }


    public void setHall(int hall) {
        this.hall = hall;
        save();
    }

    public int getPlace() {
        return place;
    }

    public void setPlace(int place) {
        this.place = place;
        // The hall is reset every time a place is set, even to the same place. For example, with
        // hall 3 selected, setPlace(2) leaves hall 0, so the hall has to be set after the place.
        hall = 0;
        save();
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
        save();

    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
        save();
        
    }

    public String getSearch() {
        // Upper-cased on read, while the stored text keeps its original case.
        return search.toUpperCase();
    }

    public void setSearch(String search) {
        this.search = search;
        save();
    }

    /**
     * setPlace(0) also zeroes the hall, so all five values return to their defaults through four
     * setters, each of which saves.
     */
    public void clear(){
        setPlace(0);
        setSection(0);
        setCurrent(false);
        setSearch("");
    }

    public boolean isClear(){
        // Hall and search text are not checked, so a filter with only search text still counts as
        // clear.
        return place == 0 && section == 0 && current == false;
    }
}
