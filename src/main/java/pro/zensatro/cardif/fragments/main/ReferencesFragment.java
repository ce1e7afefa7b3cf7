/*
 * Shows a pull-to-refresh list of references and opens RecordsActivity for the tapped entry,
 * passing its id and name. Each view creation and each swipe requests the references through
 * UnfoHTTPClient. On success the adapter's update() reloads the list, and on either kind of error
 * only the refresh indicator stops.
 */
package pro.zensatro.cardif.fragments.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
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
import pro.zensatro.cardif.activities.RecordsActivity;
import pro.zensatro.cardif.adapters.ReferencesListViewAdapter;
import pro.zensatro.cardif.models.Reference;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

public class ReferencesFragment
        extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener
{
	private ListView listViewReferences;
	private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout llEmpty;
	
	ReferencesListViewAdapter referencesListViewAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
	                         ViewGroup container,
	                         Bundle savedInstanceState)
	{
		ViewGroup v = (ViewGroup)inflater.inflate(R.layout.fragment_references, null);

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // Removes the hall spinner that ProgramFragment added to the shared toolbar, found by its
        // tag.
        Spinner spinnerHall = (Spinner) toolbar.findViewWithTag("spinner_hall");
        if(spinnerHall != null) {
            toolbar.removeView(spinnerHall);
        }

        toolbar.setTitle(getString(R.string.menu_city_guide_in));

		swipeRefreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.refresh);
		swipeRefreshLayout.setOnRefreshListener(this);
		
		listViewReferences = (ListView)v.findViewById(R.id.list_view_references);
		
		referencesListViewAdapter = new ReferencesListViewAdapter(getActivity());
		listViewReferences.setAdapter(referencesListViewAdapter);
		listViewReferences.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The entry is taken by position for its name, while the list's item id, narrowed
				// to int, is sent as reference_id.
				Reference reference = (Reference)referencesListViewAdapter.getItem(position);
				Intent intent = new Intent(getActivity(), RecordsActivity.class);
				intent.putExtra("reference_id", (int)id);
                intent.putExtra("title", reference.getName());

				startActivity(intent);
			}
		});

		// Runs on each view creation, so each return to this screen requests the list again.
		loadReferences();
		
		return v;
	}
	
	@Override
	public void onRefresh()
	{
		swipeRefreshLayout.setRefreshing(true);
		loadReferences();
	}
	
	private void loadReferences()
	{
		// When offline, only the refresh spinner is stopped and the list keeps what it has.
		if (!Utils.isOnlineApp(ReferencesFragment.this))
		{
			swipeRefreshLayout.setRefreshing(false);
		}
		else
		{
			// The cast requires the host activity to be a BaseActivity.
			UnfoHTTPClient.getInstance().getReferences((BaseActivity) getActivity(), new VoidOperationCallback()
			{
				@Override
				protected void onCompleted()
				{

					try
					{
						swipeRefreshLayout.setRefreshing(false);
						// Reloads the list after the request completes; an exception here is
						// logged and the list keeps its old content.
						referencesListViewAdapter.update();
					} catch (Exception e)
					{
						Log.e("TAAAG", e.toString());
					}
				}

				@Override
				protected void onError(Exception e)
				{
					try
					{
						// On a failed request only the spinner stops, and any exception from it is
						// swallowed.
						swipeRefreshLayout.setRefreshing(false);
					}catch(Exception ex)
					{
						//Ничего не происходит
					}
				}

				@Override
				protected void onJsonError(APIError err)
				{
					try
					{
						swipeRefreshLayout.setRefreshing(false);
					} catch (Exception e)
					{
						//Ничего не происходит
					}
				}
			});
		}
	}
}
