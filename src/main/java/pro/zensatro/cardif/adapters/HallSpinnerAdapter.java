package pro.zensatro.cardif.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.models.Hall;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.models.filtersearch.UnfoSpeechFilter;
import pro.zensatro.cardif.zensaTroApp;

/**
 * Hall choice for the toolbar spinner: "all halls" (id 0) and the halls of the current event,
 * only those of the filtered place when a place is set. The item id is the hall id; the event's
 * id-0 "no hall" entry is left out, since id 0 is "all".
 */
public class HallSpinnerAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<Hall> halls;

    public HallSpinnerAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        halls = loadHalls();
    }

    private List<Hall> loadHalls() {
        int place = UnfoSpeechFilter.getInstance(zensaTroApp.getInstance().getBaseContext()).getPlace();
        List<Hall> result = new ArrayList<>();
        for (Hall hall : Hall.getHalls(UnfoUser.getInstance(context).getCurrentEvent())) {
            if (hall.getId() != 0 && (place == 0 || hall.getPlaceId() == place))
                result.add(hall);
        }
        return result;
    }

    @Override
    public int getCount() {
        return halls.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? null : halls.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position == 0 ? 0 : halls.get(position - 1).getId();
    }

    /**
     * The closed spinner sits on the toolbar, so its text is white.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) getDropDownView(position, convertView, parent);
        textView.setTextColor(context.getResources().getColor(R.color.ui_white));
        return textView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_hall, parent, false);
        }
        TextView textView = (TextView) convertView;
        textView.setText(position == 0 ? context.getString(R.string.hall_all) : halls.get(position - 1).getName());
        return textView;
    }

    public void update() {
        halls = loadHalls();
        notifyDataSetChanged();
    }
}
