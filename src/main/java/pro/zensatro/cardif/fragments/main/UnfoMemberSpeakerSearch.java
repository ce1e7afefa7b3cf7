/*
 * Keeps the speaker search text and sort index in one process-wide instance backed by the private
 * SharedPreferences file "member_speaker_search". Each getInstance call rebinds the preferences to
 * the given context and reloads both values, replacing the in-memory state. Each setter writes
 * both values back.
 */
package pro.zensatro.cardif.fragments.main;

import android.content.Context;
import android.content.SharedPreferences;

public class UnfoMemberSpeakerSearch {
    private static UnfoMemberSpeakerSearch uniqueInstance;
    private SharedPreferences sharedPreferences;
    private final static String MEMBER_SPEAKER_SEARCH = "member_speaker_search";
    private final static String SEARCH = "search";
    private final static String SORT = "sort";
    private String search;
    private int sort;

    private UnfoMemberSpeakerSearch() {

    }

    public static synchronized UnfoMemberSpeakerSearch getInstance(Context context) {
        if (uniqueInstance == null) {
            uniqueInstance = new UnfoMemberSpeakerSearch();
        }

        uniqueInstance.sharedPreferences = context.getSharedPreferences(MEMBER_SPEAKER_SEARCH, Context.MODE_PRIVATE);
        uniqueInstance.load();

        return uniqueInstance;
    }
    private void load() {
        // Missing keys fall back to an empty search and sort 0.
        search = sharedPreferences.getString(SEARCH, "");
        sort = sharedPreferences.getInt(SORT, 0);
    }

    private void save() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SEARCH, search);
        editor.putInt(SORT, sort);
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        editor.apply();
    }

    public String getSearch() {
        // The raw text is stored, and only this getter upper-cases it, so "ab" is returned as
        // "AB".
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

    public void clear() {
        // Each setter saves, so clear writes the preferences twice.
        setSearch("");
        setSort(0);
    }
}
