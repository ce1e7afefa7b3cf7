/*
 * Lists events through an EventsListViewAdapter built with the flags true and false, and shows the
 * llEmpty placeholder whenever the adapter has no rows. Pull-to-refresh asks
 * UnfoHTTPClient.getEvents to refetch, and on success it calls update, which reloads the adapter
 * and re-evaluates the placeholder. onResume reloads after super.onResume without a network call.
 * update needs the adapter from onCreate and llEmpty from onCreateView, so an outside caller going
 * through UpdateList must wait until the view exists.
 */
package pro.zensatro.cardif.fragments.events;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.activities.BaseActivity;
import pro.zensatro.cardif.activities.EventActivity;
import pro.zensatro.cardif.adapters.EventsListViewAdapter;
import pro.zensatro.cardif.fragments.interfaces.UpdateList;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

public class HistoryMyEventsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, UpdateList {

	
	private ListView listViewEvents;
	private SwipeRefreshLayout swipeRefreshLayout;
	private EventsListViewAdapter eventsListViewAdapter;
	private LinearLayout llEmpty;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The activity is already attached at onCreate. Building the adapter here lets
		// onCreateView attach it and read its count at once.
		eventsListViewAdapter = new EventsListViewAdapter(getActivity(), true, false);
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_events_list, null);
	
		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
		swipeRefreshLayout.setOnRefreshListener(this);
		
		listViewEvents = (ListView) view.findViewById(R.id.list_events);
		listViewEvents.setAdapter(eventsListViewAdapter);
		listViewEvents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				
				Intent intent = new Intent(getActivity(), EventActivity.class);
				// The long row id is cast to int, so ids beyond the int range would wrap. Request
				// code 11 identifies the result.
				intent.putExtra("id", (int) id);
				startActivityForResult(intent, 11);
			}
		});
		
		llEmpty = (LinearLayout) view.findViewById(R.id.llEmpty);


		if (eventsListViewAdapter.getCount() > 0) {
			// INVISIBLE keeps the placeholder's space in the layout, whereas GONE would take it
			// out.
			llEmpty.setVisibility(View.INVISIBLE);
		} else {
			llEmpty.setVisibility(View.VISIBLE);
		}
		
		return view;
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// This reloads from the adapter on each return to the screen, for example after
		// EventActivity closes, without a server call.
		update();
	}
	
	@Override
	public void onRefresh() {
		// The spinner is turned on here, and loadEvents turns it off whatever the outcome,
		// offline, success or error.
		swipeRefreshLayout.setRefreshing(true);
		loadEvents();
	}
	
	private void loadEvents() {
		if (!Utils.isOnlineApp(this)) {
			swipeRefreshLayout.setRefreshing(false);
		} else {
			UnfoHTTPClient.getInstance().getEvents((BaseActivity) getActivity(), new VoidOperationCallback() {
				@Override
				protected void onCompleted() {
					// An exception from stopping the spinner or from reloading is caught so that
					// it never leaves the network callback.
					try {
						swipeRefreshLayout.setRefreshing(false);
						update();
					} catch (Exception e) {
					}
				}
				@Override
				protected void onJsonError(APIError error) {
					try {
						// On an API or transport error only the spinner stops, and the adapter's
						// existing rows remain.
						swipeRefreshLayout.setRefreshing(false);
					} catch (Exception e) {
					}
				}
				@Override
				protected void onError(Exception error) {
					try {
						swipeRefreshLayout.setRefreshing(false);
					} catch (Exception e) {
					}
				}
			});
		}
	}

	@Override
	public void update() {
		// The adapter is null before onCreate, and in that case nothing is updated.
		if (eventsListViewAdapter != null) {
			eventsListViewAdapter.update();

			if (eventsListViewAdapter.getCount() > 0) {
				llEmpty.setVisibility(View.INVISIBLE);
			} else {
				llEmpty.setVisibility(View.VISIBLE);
			}
		}
	}
}
