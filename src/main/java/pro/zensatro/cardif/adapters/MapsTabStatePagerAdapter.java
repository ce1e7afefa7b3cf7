/*
 * Supplies one MapFragment page per map of the user's current event, and the maps are looked up
 * once when the adapter is built. Each page gets its map id as an argument. An optional bundle
 * passed to the second constructor carries a map_id and a partner_id, and getItem passes the
 * partner_id only to the first page it creates for that map. Pages are tracked by position in
 * registeredFragments while they exist, and getMapPositionById turns a map id back into a tab
 * index.
 */
package pro.zensatro.cardif.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import pro.zensatro.cardif.fragments.main.MapFragment;
import pro.zensatro.cardif.models.Map;
import pro.zensatro.cardif.models.UnfoUser;

public class MapsTabStatePagerAdapter extends FragmentStatePagerAdapter {

    private List<Map> maps;
    private Context context;
    protected SparseArray<Fragment> registeredFragments;
    /**
     * Holds the pending map_id and partner_id until they are delivered, then is set to null, so
     * later pages get only their map_id, even a recreated page for the same map.
     */
    private Bundle bundle;

    public MapsTabStatePagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        maps = new ArrayList<Map>();
        this.context = context;
        registeredFragments = new SparseArray<Fragment>();
        int event_id = UnfoUser.getInstance(context).getCurrentEvent();
        maps = Map.getEventMaps(event_id);
    }

    public MapsTabStatePagerAdapter(FragmentManager fm, Context context, Bundle bundle) {
        super(fm);
        maps = new ArrayList<Map>();
        this.context = context;
        this.bundle = bundle;
        registeredFragments = new SparseArray<Fragment>();
        int event_id = UnfoUser.getInstance(context).getCurrentEvent();
        maps = Map.getEventMaps(event_id);
    }

    @Override
    public Fragment getItem(final int position) {
        Fragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putInt("map_id", maps.get(position).getId());
        if (bundle != null) {
            int map_id = bundle.getInt("map_id");
            // Example: a bundle with map_id 5 and partner_id 12, and maps with ids 3 and 5. Page 1
            // gets both values and the bundle is dropped, while page 0 gets only map_id 3.
            if (maps.get(position).getId() == map_id){
                int partner_id = bundle.getInt("partner_id");
                args.putInt("partner_id", partner_id);
                bundle = null;
            }
        }
        fragment.setArguments(args);
        // Filled here and cleared in destroyItem, so it holds only the pages that currently exist.
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        registeredFragments.remove(position);
    }

    @Override
    public int getCount() {
        return maps.size();
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        return maps.get(position).getName();
    }

    public int getMapPositionById(final int map_id) {
        for (int position = 0; position < maps.size(); position++) {
            if (maps.get(position).getId() == map_id) {
                return position;
            }
        }
        // Returns -1 when no map of the event has that id; if several maps match, the first one
        // wins.
        return -1;
    }

}
