/*
 * Shows the floor plan for one partner: it removes the hall spinner from the toolbar when present,
 * looks up the partner's map through MapStand, and places a MapsFragment with map_id and
 * partner_id arguments in main_content_frame.
 */
package pro.zensatro.cardif.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.widget.Spinner;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.fragments.main.MapsFragment;
import pro.zensatro.cardif.models.MapStand;

public class MapActivity extends BaseActivity {
    @Override
    protected int getLayoutResource() {
        return R.layout.activity_map;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Remove spinner
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Spinner spinnerHall = (Spinner) toolbar.findViewWithTag("spinner_hall");
        if (spinnerHall != null) {
            // The hall picker is dropped so the plan stays on the partner's own map.
            toolbar.removeView(spinnerHall);
        }
        setTitle(getString(R.string.menu_floorplan));
        // A missing partner_id extra gives 0, and that 0 is passed on to the map lookup and the
        // fragment.
        int partnerId = getIntent().getIntExtra("partner_id", 0);
        int mapId = MapStand.getMapIdForPartner(partnerId);
        MapsFragment fragment = new MapsFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("map_id", mapId);
        arguments.putInt("partner_id", partnerId);
        fragment.setArguments(arguments);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.main_content_frame, fragment).commit();
    }
}
