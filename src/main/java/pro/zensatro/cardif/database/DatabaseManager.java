package pro.zensatro.cardif.database;

import android.content.Context;

/**
 * Holds the one database helper of the process. zensaTroApp.onCreate calls init before any
 * screen or service reads the database.
 */
public class DatabaseManager {

    private static volatile DatabaseManager instance;

    private final DatabaseHelper helper;

    private DatabaseManager(Context context) {
        helper = new DatabaseHelper(context.getApplicationContext());
    }

    public static void init(Context context) {
        instance = new DatabaseManager(context);
    }

    public static DatabaseManager getInstance() {
        return instance;
    }

    public DatabaseHelper getHelper() {
        return helper;
    }
}
