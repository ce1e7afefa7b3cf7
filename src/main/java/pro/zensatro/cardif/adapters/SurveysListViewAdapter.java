/*
 * Lists the surveys of the user's current event, each row showing the survey name and a coloured
 * state label. The list is loaded once, in the constructor, through Survey.getSurveys with the
 * current event id and a null second argument.
 */
package pro.zensatro.cardif.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.models.Survey;
import pro.zensatro.cardif.models.UnfoUser;

public class SurveysListViewAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Survey> surveys;
    /**
     * Used to read the state strings and colours in getView.
     */
    private Context context;

    public SurveysListViewAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        surveys = Survey.getSurveys(UnfoUser.getInstance(context).getCurrentEvent(), null);
    }

    @Override
    public int getCount() {
        return surveys.size();
    }

    @Override
    public Object getItem(int position) {
        return surveys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return surveys.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Views are looked up once for a new row and reused from the tag when the row is recycled.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_survey, parent, false);
            holder = new ViewHolder();

            holder.textViewName          = (TextView)convertView.findViewById(R.id.text_name);
            holder.textViewState         = (TextView)convertView.findViewById(R.id.text_state);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textViewName.setText(surveys.get(position).getName());
        // State text and colour follow the raw state: "going" and "waiting" get their own string
        // and colour, and any other value, including an unknown one, is shown as stopped. Text and
        // colour are set in every branch so a recycled row never keeps the previous survey's look.
        if (surveys.get(position).getState().equals("going")) {
            holder.textViewState.setText(context.getString(R.string.surveys_state_going));
            holder.textViewState.setTextColor(context.getResources().getColor(R.color.surveys_state_going));
        } else if (surveys.get(position).getState().equals("waiting")) {
            holder.textViewState.setText(context.getString(R.string.surveys_state_waiting));
            holder.textViewState.setTextColor(context.getResources().getColor(R.color.surveys_state_waiting));
        } else {
            holder.textViewState.setText(context.getString(R.string.surveys_state_stopped));
            holder.textViewState.setTextColor(context.getResources().getColor(R.color.surveys_state_stopped));
        }

        return convertView;
    }


    private static class ViewHolder {
        TextView textViewName;
        TextView textViewState;
    }
}
