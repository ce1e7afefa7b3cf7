/*
 * Holds the member and speaker search text and a sort value in one shared instance, stored in the
 * private "member_speaker_search" preferences file. getInstance reloads both values from storage
 * on each call, and each setter saves both back at once. The defaults are an empty string and sort
 * 0.
 */
package pro.zensatro.cardif.models.filtersearch;

import android.content.Context;
import android.content.SharedPreferences;

public class UnfoMemberSpeakerSearch {

    private static UnfoMemberSpeakerSearch uniqueInstance;
    private static final String MEMBER_SPEAKER_SEARCH = "member_speaker_search";
    private static final String SEARCH = "search";
    private static final String SORT = "sort";


    private String search;
    /**
     * This 0 is overwritten by load, because getInstance always calls load before it returns the
     * instance.
     */
    private int sort = 0;

    private SharedPreferences sharedPreferences;

    private UnfoMemberSpeakerSearch() {
    }

    public static synchronized UnfoMemberSpeakerSearch getInstance(Context context) {

        if (uniqueInstance == null) uniqueInstance = new UnfoMemberSpeakerSearch();
        uniqueInstance.sharedPreferences = context.getSharedPreferences(MEMBER_SPEAKER_SEARCH, Context.MODE_PRIVATE);
        uniqueInstance.load();

        return uniqueInstance;
    }

    private void load() {
        search = this.sharedPreferences.getString(SEARCH, "");
        sort = this.sharedPreferences.getInt(SORT, 0);
    }

    private void save() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SEARCH, search);
        editor.putInt(SORT, sort);
        editor.apply();
    }

    public String getSearch() {
        // Upper-cased only on read, so stored "ann" is returned as "ANN".
        return search.toUpperCase();
    }

    public void setSearch(String search) {
        this.search = search;
        save();
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
        save();
    }

    /**
     * Restores the same values that load uses as defaults, saving after each one.
     */
    public void clear() {
        setSearch("");
        setSort(0);
    }
}
