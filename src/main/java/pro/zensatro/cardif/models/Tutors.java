/*
 * Keeps two flags, events and speeches, in the private "tutors" preferences file behind one shared
 * instance. The constructor is private, so code must call getInstance first; it binds the file and
 * loads both flags. Each setter then writes both flags back through save().
 */
package pro.zensatro.cardif.models;

import android.content.Context;
import android.content.SharedPreferences;

public class Tutors {

    private static final String TUTORS = "tutors";

    private static final String EVENTS = "events";
    private static final String SPEECHES = "speeches";

    private static Tutors uniqueInstance;

    private SharedPreferences sharedPreferences;

    /**
     * Both read false when their key has never been written, so they stay false until a setter
     * stores true.
     */
    private boolean eventsWasShow;
    private boolean speechesWasShow;

    private Tutors() {
    }

    /**
     * Every call reloads both flags from the preferences, replacing whatever the shared instance
     * held before.
     */
    public static synchronized Tutors getInstance(Context context) {
        if (uniqueInstance == null) {
            uniqueInstance = new Tutors();
        }

        uniqueInstance.sharedPreferences = context.getSharedPreferences(TUTORS, Context.MODE_PRIVATE);
        uniqueInstance.load();

        return uniqueInstance;
    }

    private void load() {
        eventsWasShow = sharedPreferences.getBoolean(EVENTS, false);
        speechesWasShow = sharedPreferences.getBoolean(SPEECHES, false);
    }

    /**
     * Both keys are written on every change, so the file matches memory after each setter. apply()
     * updates the in-memory preferences at once and writes the disk copy in the background.
     */
    private void save() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(EVENTS, eventsWasShow);
        editor.putBoolean(SPEECHES, speechesWasShow);
        editor.apply();
    }

    public boolean isEventsWasShow() {
        return eventsWasShow;
    }

    public void setEventsWasShow(boolean eventsWasShow) {
        this.eventsWasShow = eventsWasShow;
        save();
    }

    public boolean isSpeechesWasShow() {
        return speechesWasShow;
    }

    public void setSpeechesWasShow(boolean speechesWasShow) {
        this.speechesWasShow = speechesWasShow;
        save();
    }
}
