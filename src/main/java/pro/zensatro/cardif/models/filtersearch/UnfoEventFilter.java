/*
 * Keeps the event list filter (city, date and search text) in one shared instance backed by the
 * private "events_filter" preferences file. getInstance re-reads all three values from that file
 * on every call, so callers get what was last saved. Each setter writes the whole set back with an
 * asynchronous apply. Unsaved values default to empty strings.
 */
package pro.zensatro.cardif.models.filtersearch;

import android.content.Context;
import android.content.SharedPreferences;

public class UnfoEventFilter {
    private static UnfoEventFilter uniqueInstance;

    private static final String EVENTS_FILTER = "events_filter";
    private static final String CITY = "city";
    private static final String DATE = "date";
    private static final String SEARCH = "search";

    private String city;
    private String date;
    private String search;


    private SharedPreferences sharedPreferences;

    private UnfoEventFilter() {
    }

    /**
     * The instance is created only once, but on each call its preferences handle is fetched again
     * from the given context and load overwrites the in-memory fields with the stored ones.
     */
    public static synchronized UnfoEventFilter getInstance(Context context) {

        if (uniqueInstance == null) uniqueInstance = new UnfoEventFilter();
        uniqueInstance.sharedPreferences = context.getSharedPreferences(EVENTS_FILTER, Context.MODE_PRIVATE);
        uniqueInstance.load();

        return uniqueInstance;
    }

    private void load() {
        city = this.sharedPreferences.getString(CITY, "");
        date = this.sharedPreferences.getString(DATE, "");
        search = this.sharedPreferences.getString(SEARCH, "");
    }

    private void save() {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(CITY, city);
        editor.putString(DATE, date);
        editor.putString(SEARCH, search);

        // apply writes to disk in the background, but the fields already hold the new values, so a
        // read right after a setter sees them.
        editor.apply();
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
        save();
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
        save();
    }

    public String getSearch() {
        // The stored value keeps its case and only the returned copy is upper-cased, e.g. stored
        // "rome" is returned as "ROME".
        return search.toUpperCase();
    }

    public void setSearch(String search) {
        this.search = search;
        save();
    }

    /**
     * Each setter saves on its own, so clearing writes the preferences three times.
     */
    public void clear(){
        setCity("");
        setDate("");
        setSearch("");
    }

    public boolean isClear() {
        // Search text is not checked, so a filter with only search text still counts as clear.
        return city.equals("") && date.equals("");
    }
}
