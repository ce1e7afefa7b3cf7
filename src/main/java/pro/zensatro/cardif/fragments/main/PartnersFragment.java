/*
 * Lists the event's partners and refreshes them from the server when the view opens and on each
 * swipe-to-refresh. The list adapter is built from just the activity, and its count is read at
 * once, so it takes its items when constructed. After getPartners completes, a new adapter is made
 * to show the downloaded data. An empty-state layout appears whenever the adapter has no rows.
 * Tapping a row opens PartnerActivity for that partner.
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
import pro.zensatro.cardif.activities.BaseActivity;
import pro.zensatro.cardif.activities.PartnerActivity;
import pro.zensatro.cardif.adapters.PartnersListViewAdapter;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

public class PartnersFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listViewPartners;
    private LinearLayout llEmpty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_partners, null);

        // The toolbar is shared with the program screen, which leaves its hall spinner there.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        //убираем спиннер для ЭтажСпинер
        Spinner spinnerHall = (Spinner) toolbar.findViewWithTag("spinner_hall");
        if (spinnerHall != null) {
            toolbar.removeView(spinnerHall);
        }

        // list
        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        listViewPartners = (ListView) root.findViewById(R.id.list_view_partners);
        PartnersListViewAdapter partnersListViewAdapter = new PartnersListViewAdapter(getActivity

                ());
        listViewPartners.setAdapter(partnersListViewAdapter);
        listViewPartners.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), PartnerActivity.class);
                // The row id, narrowed to int, is the partner's id passed under the "id" extra.
                intent.putExtra("id", (int) id);
                startActivity(intent);
            }
        });

        llEmpty = (LinearLayout) root.findViewById(R.id.llEmpty);
        // The count comes from partners already held before the download. INVISIBLE hides the
        // empty view but still keeps its space in the layout, unlike GONE.
        if(partnersListViewAdapter.getCount() == 0){
            llEmpty.setVisibility(View.VISIBLE);
        } else {
            llEmpty.setVisibility(View.INVISIBLE);
        }


        loadPartners();

        return root;
    }

    @Override
    public void onRefresh() {
        // The swipe already shows the indicator; setting it here keeps the state explicit before
        // loading.
        swipeRefreshLayout.setRefreshing(true);
        loadPartners();
    }

    private void loadPartners() {
        // Offline, only the indicator is stopped and the current list stays.
        if (!Utils.isOnlineApp(this)) {
            swipeRefreshLayout.setRefreshing(false);
        } else {
            // запрос
            UnfoHTTPClient.getInstance().getPartners((BaseActivity) getActivity(), new
                    VoidOperationCallback() {
                @Override
                protected void onCompleted() {
                    try {
                        // A fresh adapter reads the partners just stored by getPartners; reusing
                        // the old one would keep the stale rows.
                        PartnersListViewAdapter partnersListViewAdapter = new PartnersListViewAdapter
                                (getActivity());
                        listViewPartners.setAdapter(partnersListViewAdapter);
                        swipeRefreshLayout.setRefreshing(false);
                        if(partnersListViewAdapter.getCount() > 0){
                            llEmpty.setVisibility(View.INVISIBLE);
                        } else {
                            llEmpty.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                protected void onError(Exception error) {
                    // On any failure only the indicator stops, and the list and empty view stay as
                    // they were.
                    try {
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
    }
}
