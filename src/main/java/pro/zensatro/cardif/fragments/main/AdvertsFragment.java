/*
 * Shows the list of adverts in a pull-to-refresh list, with a placeholder layout when there are
 * none, and opens an advert screen when a row is tapped. On view creation it removes the hall
 * spinner from the host activity's toolbar, wires the list and the swipe listener, then starts a
 * network fetch. The fetch callback builds a new adapter and sets the placeholder from its count,
 * while both failure callbacks only stop the refresh indicator. Each onResume also sets a fresh
 * adapter, so the list is rebuilt every time the screen comes back.
 */
package pro.zensatro.cardif.fragments.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.activities.AdvertActivity;
import pro.zensatro.cardif.activities.BaseActivity;
import pro.zensatro.cardif.adapters.AdvertsListViewAdapter;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

/**
 * Фрагмент рекламных материалов
 */
public class AdvertsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listViewAdverts;
    private LinearLayout llEmpty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_adverts, null);
        //region Убрать спинер из Thoolbar
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // The lookup is by tag, so when the toolbar holds no such spinner the removal is simply
        // skipped.
        Spinner spinner = (Spinner) toolbar.findViewWithTag("spinner_hall");
        if (spinner != null) toolbar.removeView(spinner);
        //endregion
        //region свайп
        swipeRefreshLayout = (SwipeRefreshLayout) viewGroup.findViewById(R.id.refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        //endregion
        //region Initialize ListView
        listViewAdverts = (ListView) viewGroup.findViewById(R.id.list_view_adverts);
        AdvertsListViewAdapter advertsListViewAdapter = new AdvertsListViewAdapter(getActivity());
        listViewAdverts.setAdapter(new AdvertsListViewAdapter(getActivity()));
        listViewAdverts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //region переход на просмотр рекламы
                Intent intent = new Intent(getActivity(), AdvertActivity.class);
                // The adapter's row id is narrowed to int and passed as the advert id extra, so an
                // id outside the int range would wrap.
                intent.putExtra("id", (int) id);
                startActivity(intent);
                //endregion
            }
        });
        //endregion
        //region Отображать заглушку, если нет объявлений
        llEmpty = (LinearLayout) viewGroup.findViewById(R.id.llEmpty);
        // The placeholder is VISIBLE only for a count of 0; otherwise it is INVISIBLE, which still
        // keeps its layout space.
        if (advertsListViewAdapter.getCount() == 0) {
            llEmpty.setVisibility(View.VISIBLE);
        } else {
            llEmpty.setVisibility(View.INVISIBLE);
        }
        //endregion
        //region обновление списка из сети
        loadAdverts();
        //endregion
        return viewGroup;
    }

    @Override
    public void onResume() {
        // A new adapter is set on every resume, so returning from an advert screen redraws the
        // list; the placeholder visibility is not recomputed here.
        listViewAdverts.setAdapter(new AdvertsListViewAdapter(getActivity()));
        super.onResume();
    }

    //region обновление списка из сети
    private void loadAdverts() {
        // When offline, the indicator is stopped at once and no request is made, so a swipe still
        // ends cleanly.
        if (!Utils.isOnlineApp(this)) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        // The host activity is cast to BaseActivity, so this fragment must be attached to one.
        UnfoHTTPClient.getInstance().getAdverts((BaseActivity) getActivity(), new VoidOperationCallback() {
            @Override
            protected void onCompleted() {
                try {
                    // On success the adapter is replaced rather than updated, and the placeholder
                    // follows the new count; any exception while touching the views is caught and
                    // dropped.
                    AdvertsListViewAdapter advertsListViewAdapter = new AdvertsListViewAdapter(getActivity());
                    swipeRefreshLayout.setRefreshing(false);
                    listViewAdverts.setAdapter(advertsListViewAdapter);
                    if (advertsListViewAdapter.getCount() > 0) {
                        llEmpty.setVisibility(View.INVISIBLE);
                    } else {
                        llEmpty.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            protected void onError(Exception error) {
                try {
                    // Both error paths only end the refresh animation and leave the current list
                    // and placeholder as they were.
                    swipeRefreshLayout.setRefreshing(false);
                } catch (Exception e) {
                }
            }

            @Override
            protected void onJsonError(APIError error) {
                try {
                    swipeRefreshLayout.setRefreshing(false);
                } catch (Exception e) {
                }
            }
        });
    }
    //endregion

    @Override
    public void onRefresh() {
        // The indicator is switched on explicitly here; loadAdverts or one of its callbacks is
        // what switches it off.
        swipeRefreshLayout.setRefreshing(true);
        loadAdverts();
    }
}
