/*
 * Shows the maps in a tabbed pager after asking the server for fresh partners and maps.
 * onCreateView removes the hall spinner from the host activity's toolbar and starts both loads.
 * The map load always ends in initPager, whether the request succeeds, fails or is skipped
 * offline. The isBusy flag is set before a map request and cleared at the end of initPager, so a
 * refresh tap while a request is out does nothing. A map_id argument chooses the starting page,
 * but only on the first pager build.
 */
package pro.zensatro.cardif.fragments.main;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.activities.BaseActivity;
import pro.zensatro.cardif.adapters.MapsTabStatePagerAdapter;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

public class MapsFragment extends Fragment {


    //имеется ли статус отработки метода (взаимоблокировка)
    private boolean isBusy;

    /**
     * Cleared after the first pager build that used the arguments, so later refreshes rebuild the
     * pager without jumping back to the map that was passed in.
     */
    private boolean firstLoading = true;
    private MapsTabStatePagerAdapter adapter;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private View empty;

    public MapsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_maps, null);
        setHasOptionsMenu(true);

        // The toolbar belongs to the host activity and outlives this fragment, so any view on it
        // tagged spinner_hall is removed for this screen.
        Toolbar topToolBar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        Spinner spinnerHall = (Spinner) topToolBar.findViewWithTag("spinner_hall");
        if (spinnerHall != null) {
            topToolBar.removeView(spinnerHall);
        }

        empty = rootView.findViewById(R.id.map_empty);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);

        loadPartners();
        loadMaps();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.exhibit_map, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    private void initPager() {
        // An answer that arrives after the screen was left has no pager to build, nor a later load
        // to let through.
        if (getActivity() == null) {
            return;
        }
        //при первой загрузке с аргументами открываем карту с переданным id
        int position = -1;
        if (getArguments() != null && firstLoading) {
            // getInt gives 0 when map_id is absent. The adapter turns the id into a page index,
            // and only a non-negative index moves the pager below.
            int mapId = getArguments().getInt("map_id");
            adapter = new MapsTabStatePagerAdapter(getChildFragmentManager(), getActivity(), getArguments());
            position = adapter.getMapPositionById(mapId);
            firstLoading = false;
        } else {
            adapter = new MapsTabStatePagerAdapter(getChildFragmentManager(), getActivity());
        }

        // Zero maps show only the empty view. One map hides the tab strip, since a single tab has
        // nothing to switch to. Two or more maps show the tabs.
        if (adapter.getCount() == 0) {
            tabLayout.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
        } else {
            empty.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            if (adapter.getCount() == 1) {
                tabLayout.setVisibility(View.GONE);
            } else {
                tabLayout.setVisibility(View.VISIBLE);
            }

        }

        viewPager.setAdapter(adapter);
        // Passing true lets the tabs rebuild themselves when the adapter's data changes.
        tabLayout.setupWithViewPager(viewPager, true);
        if (position >= 0) {
            viewPager.setCurrentItem(position);
        }

        // Releases the lock taken in loadMaps, so the refresh action can start another request.
        isBusy = false;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_refresh_map:
                // Ignored while a request is pending; when offline, it only rebuilds the pager
                // from the stored maps.
                loadMaps();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadPartners() {

        // Partners are fetched only when online, and the result is not used here, because all
        // three callbacks are empty.
        if (Utils.isOnlineApp(this)) {
            //загрузить партнёров
            UnfoHTTPClient.getInstance().getPartners((BaseActivity) getActivity(), new VoidOperationCallback() {

                @Override
                protected void onCompleted() {
                }

                @Override
                protected void onError(Exception exception) {

                }

                @Override
                protected void onJsonError(APIError error) {

                }
            });
        }
    }

    /**
     * Requests maps from the server and rebuilds the pager when the answer comes. It is called
     * when the view is first created and from the refresh action.
     */
    private void loadMaps() {

        //если выполняется метод (взаимоблокировка) или мы отключены от сети
        if (isBusy || !Utils.isOnlineApp(this)) {
            // Offline, the pager is still built from the stored maps.
            if (!isBusy) {
                initPager();
            }
            return;
        }

        isBusy = true;
        UnfoHTTPClient.getInstance().getMaps((BaseActivity) getActivity(), new VoidOperationCallback() {

            // Success, an I/O error and an API error all rebuild the pager from whatever maps the
            // adapter can read. The lock is therefore released in every case unless the fragment
            // has already left its activity.
            @Override
            protected void onCompleted() {

                initPager();
            }

            @Override
            protected void onError(Exception exception) {
                initPager();
            }

            @Override
            protected void onJsonError(APIError error) {
                initPager();
            }
        });
    }
}
