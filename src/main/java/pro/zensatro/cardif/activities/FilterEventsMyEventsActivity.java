/*
 * Lets the user pick a city from the stored events and a date from a date picker, and holds both
 * in fields until OK copies them into UnfoEventFilter. Leaving with back drops any pending choice.
 * An empty string in either field means no restriction and is shown with the "all" label. Each
 * pick refreshes the labels through showValues.
 */
package pro.zensatro.cardif.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import java.util.Calendar;
import java.util.Locale;
import java.util.TreeSet;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.database.DatabaseManager;
import pro.zensatro.cardif.models.Event;
import pro.zensatro.cardif.models.filtersearch.UnfoEventFilter;
import pro.zensatro.cardif.utils.DateUtils;
import pro.zensatro.cardif.zensaTroApp;

/**
 * Event filter: city and date are staged here and written to UnfoEventFilter only on OK; Clear
 * resets the stored filter. The date is kept as DateUtils.DEFAULT_DATE_FORMAT ("dd.MM.yyyy").
 */
public class FilterEventsMyEventsActivity extends BaseActivity {
    /**
     * Empty string means no city restriction; must not be null, since showValues calls equals on
     * it.
     */
    private String city;
    /**
     * Empty or "dd.MM.yyyy"; must not be null for the same reason as city.
     */
    private String date;

    private TextView textViewCity, textViewDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getString(R.string.filter_filter));

        // Seeded from the stored filter, so reopening the screen shows the choice already in
        // force.
        city = UnfoEventFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).getCity();
        date = UnfoEventFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).getDate();

        textViewCity = (TextView) findViewById(R.id.text_city);
        textViewDate = (TextView) findViewById(R.id.text_date);
        // Fills both labels before any choice, so the stored values are visible at once.
        showValues();

        findViewById(R.id.ll_select_city).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectCityDialog();
            }
        });
        findViewById(R.id.ll_select_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectDateDialog();
            }
        });
        findViewById(R.id.button_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UnfoEventFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).clear();
                finish();
            }
        });
        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both values are written, so a city picked with no date stores the empty date and
                // lifts any earlier date.
                UnfoEventFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).setCity(city);
                UnfoEventFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).setDate(date);
                finish();
            }
        });
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_filter_events_my_events;
    }

    private void showValues() {
        // The dialogs only ever set a concrete value, so only Clear brings back the "all" label.
        textViewCity.setText(city.equals("") ? getString(R.string.filter_all) : city);
        textViewDate.setText(date.equals("") ? getString(R.string.filter_all) : date);
    }

    /**
     * Offers the cities of all stored events, sorted and without repeats.
     */
    private void showSelectCityDialog() {
        // A TreeSet orders by String.compareTo, which is case-sensitive, and drops duplicates, so
        // two events in the same city give one entry.
        TreeSet<String> cities = new TreeSet<>();
        try {
            Dao<Event, Integer> eventDao = DatabaseManager.getInstance().getHelper().getDao(Event.class);
            for (Event event : eventDao.queryForAll()) {
                // Kept as stored: Event.getEvents matches the city exactly.
                if (event.getCity() != null && !event.getCity().trim().equals(""))
                    cities.add(event.getCity());
            }
        } catch (Exception e) {
            // If the query fails, the dialog still opens with whatever was collected, possibly an
            // empty list.
            e.printStackTrace();
        }
        final String[] items = cities.toArray(new String[cities.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.filter_select_city));
        // -1 leaves no item checked, so the current city is not highlighted in the list.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                city = items[item];
                showValues();
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void showSelectDateDialog() {
        // With no stored date the picker opens on today.
        Calendar calendar = Calendar.getInstance();
        if (!date.equals(""))
            calendar.setTime(DateUtils.getDateForString(date));
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The picker's month is zero-based, hence month + 1: month 0 with day 7 gives
                // "07.01." followed by the four-digit year. Locale.ENGLISH keeps ASCII digits on
                // any device locale.
                date = String.format(Locale.ENGLISH, "%02d.%02d.%04d", dayOfMonth, month + 1, year);
                showValues();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
