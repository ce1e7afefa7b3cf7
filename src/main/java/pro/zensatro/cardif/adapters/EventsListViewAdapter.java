/*
 * Shows the events returned by Event.getEvents for the two flags given at construction, one row
 * each with name, date range, address, and "my event" and "private" markers. update() re-runs the
 * same query and redraws the list.
 */
package pro.zensatro.cardif.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.models.Event;
import pro.zensatro.cardif.utils.DateUtils;
import pro.zensatro.cardif.utils.EventUtil;

public class EventsListViewAdapter extends BaseAdapter {

	private List<Event> events;
	private LayoutInflater inflater;
	private boolean onlyMyEvents;
	private boolean futureEvents;

	public EventsListViewAdapter(Context context, boolean onlyMyEvents, boolean futureEvents) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.onlyMyEvents = onlyMyEvents;
		this.futureEvents = futureEvents;

		initData();
	}

	/**
	 * Builds the list from onlyMyEvents and futureEvents; update() runs the same query again.
	 */
	private void initData() {
		events = Event.getEvents(onlyMyEvents, futureEvents);
	}

	@Override
	public int getCount() {
		return events.size();
	}

	@Override
	public Object getItem(int position) {
		return events.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The event's own id serves as the row id.
		return events.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_event, parent, false);

			holder = new ViewHolder();
			holder.textViewName = (TextView) convertView.findViewById(R.id.text_name);
			holder.textViewCity = (TextView) convertView.findViewById(R.id.text_city);
			holder.textViewDate = (TextView) convertView.findViewById(R.id.text_date);
			holder.imageViewMyEvent = (ImageView) convertView.findViewById(R.id.image_my_event);
			holder.imageViewPrivate = (ImageView) convertView.findViewById(R.id.image_private_event);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.textViewName.setText(events.get(position).getName());
		holder.textViewDate.setText(DateUtils.getStringDateEventForDates(events.get(position).getStartDate(), events.get(position).getEndDate()));

		String address = EventUtil.getAddressString(events.get(position));

		// An empty address removes the city line with GONE so it takes no space, while the two
		// marker icons below use INVISIBLE and keep their space, so the row layout stays aligned.
		if (address.equals("")) {
			holder.textViewCity.setVisibility(View.GONE);
		} else {
			holder.textViewCity.setVisibility(View.VISIBLE);
			holder.textViewCity.setText(address);
		}

		if (events.get(position).isMyEvent()) {
			holder.imageViewMyEvent.setVisibility(View.VISIBLE);
		} else {
			holder.imageViewMyEvent.setVisibility(View.INVISIBLE);
		}

		if (events.get(position).isPrivate()) {
			holder.imageViewPrivate.setVisibility(View.VISIBLE);
		} else {
			holder.imageViewPrivate.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	public void update() {
		events = Event.getEvents(onlyMyEvents, futureEvents);
		notifyDataSetChanged();
	}

	private static class ViewHolder {
		TextView textViewName;
		TextView textViewCity;
		TextView textViewDate;
		ImageView imageViewMyEvent;
		ImageView imageViewPrivate;
	}
}
