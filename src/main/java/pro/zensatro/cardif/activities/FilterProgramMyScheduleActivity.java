/*
 * Lets the user edit a speech filter made of a place, a section and a current-speeches switch,
 * stored in the UnfoSpeechFilter singleton. onCreate copies the stored values into three fields,
 * initUI shows them and wires the rows, switch and buttons, and the two select dialogs change only
 * those fields and their labels. Nothing is stored until OK writes all three fields back. Clear
 * instead calls clear() on the stored filter and drops the pending edits, and both buttons then
 * finish the activity. A place or section id of 0 means no restriction and is shown with the all
 * label.
 */
package pro.zensatro.cardif.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.models.Place;
import pro.zensatro.cardif.models.Section;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.models.filtersearch.UnfoSpeechFilter;
import pro.zensatro.cardif.zensaTroApp;

public class FilterProgramMyScheduleActivity extends BaseActivity {
  /**
   * Pending filter values; they can differ from the stored filter only until OK copies them back.
   */
  private boolean currentSpeeches;
  private int place;
  private int section;

  private LinearLayout linearLayoutPlace, linearLayoutSection;
  private TextView textViewPlace, textViewSection;
  private Switch switchCurrent;
  private Button buttonClear, buttonOk;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setTitle(getString(R.string.filter_filter));

    // Read before initUI, so OK writes back the unchanged stored value for anything the user
    // doesn't touch.
    place = UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).getPlace();
    section = UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).getSection();
    currentSpeeches = UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).isCurrent();

    initUI();
  }

  private void initUI() {
    linearLayoutPlace = (LinearLayout)findViewById(R.id.ll_select_place);
    textViewPlace = (TextView)findViewById(R.id.text_place);

    List<String> places = Place.getPlacesAsStrings(UnfoUser.getInstance(this).getCurrentEvent());
    // With no places for the current event the row is hidden, so the dialog, which would have no
    // items, can't be opened.
    if (places.size() == 0)
      linearLayoutPlace.setVisibility(View.GONE);

    linearLayoutPlace.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showSelectPlaceDialog();
      }
    });

    // The label reads the stored filter rather than the field; the two agree here because onCreate
    // has just copied it. Id 0 shows the all label instead of looking up a place.
    if (UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).getPlace() == 0)
      textViewPlace.setText(getString(R.string.filter_all));
    else
      textViewPlace.setText(Place.getPlace(UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).getPlace()).getName());

    linearLayoutSection = (LinearLayout)findViewById(R.id.ll_select_section);
    textViewSection = (TextView)findViewById(R.id.text_section);

    List<String> sections = Section.getSectionsAsStrings(UnfoUser.getInstance(this).getCurrentEvent());
    if (sections.size() == 0)
      linearLayoutSection.setVisibility(View.GONE);

    linearLayoutSection.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showSelectSectionDialog();
      }
    });

    // Same rule as the place label: section id 0 shows the all label, and any other id is looked
    // up through Section.getSection.
    if (UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).getSection() == 0)
      textViewSection.setText(getString(R.string.filter_all));
    else
    textViewSection.setText(Section.getSection(UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).getSection()).getName());


    switchCurrent = (Switch)findViewById(R.id.switch_current_speech);
    switchCurrent.setChecked(UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).isCurrent());
    switchCurrent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Only the pending field changes; the stored flag waits for OK.
        currentSpeeches = isChecked;
      }
    });

    buttonClear = (Button)findViewById(R.id.button_clear);
    buttonOk = (Button)findViewById(R.id.button_ok);

    buttonClear.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // clear() resets the stored filter directly, and the pending place, section and switch
        // values are dropped unsaved.
        UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).clear();

        finish();
      }
    });

    buttonOk.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).setPlace(place);
        UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).setSection(section);
        UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).setCurrent(currentSpeeches);

        finish();
      }
    });
  }

  @Override
  protected int getLayoutResource() {
    return R.layout.activity_filter_program_my_schedule;
  }

  @Override
  public void setTitle(CharSequence title) {
    // Sends the title to the support action bar, so the setTitle call in onCreate needs that bar
    // to exist by then.
    getSupportActionBar().setTitle(title);
  }

  private void showSelectPlaceDialog() {
    List<String> places = Place.getPlacesAsStrings(UnfoUser.getInstance(this).getCurrentEvent());

    final String[] items = places.toArray(new String[places.size()]);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.filter_select_place));

    // -1 leaves no item checked, whatever the current choice is.
    builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        List<Place> places = Place.getPlaces(UnfoUser.getInstance(FilterProgramMyScheduleActivity.this).getCurrentEvent());
        // The tapped index is applied to Place.getPlaces, so this depends on it listing places in
        // the same order as getPlacesAsStrings; for example, tapping the third name takes the id
        // of the third Place.
        place = places.get(item).getId();
        textViewPlace.setText(places.get(item).getName());
        dialog.dismiss();
      }
    });
    builder.show();
  }

  private void showSelectSectionDialog() {
    List<String> sections = Section.getSectionsAsStrings(UnfoUser.getInstance(this).getCurrentEvent());

    final String[] items = sections.toArray(new String[sections.size()]);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.filter_select_section));

    builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        List<Section> sections = Section.getSections(UnfoUser.getInstance(FilterProgramMyScheduleActivity.this).getCurrentEvent());
        // Same index mapping as the place dialog, here between getSections and
        // getSectionsAsStrings.
        section = sections.get(item).getId();
        textViewSection.setText(sections.get(item).getName());
        dialog.dismiss();
      }
    });
    builder.show();
  }
}
