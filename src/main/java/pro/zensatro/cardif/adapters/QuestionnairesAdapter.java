/*
 * Lists the questionnaires of the current user's current event. Each row shows a name and an
 * indicator image that is visible only when the questionnaire's isEnd() is true. The list is read
 * in the constructor and read again by update(), which also makes the ListView rebind.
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
import pro.zensatro.cardif.models.Questionnaire;
import pro.zensatro.cardif.models.UnfoUser;

public class QuestionnairesAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;

    private List<Questionnaire> questionnaires;

    public QuestionnairesAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.questionnaires = Questionnaire.getQuestionnaires(UnfoUser.getInstance(context).getCurrentEvent());
    }

    public void update() {
        // The event id is read from UnfoUser on each call, so an update also picks up a change of
        // current event.
        this.questionnaires = Questionnaire.getQuestionnaires(UnfoUser.getInstance(context).getCurrentEvent());
        this.notifyDataSetChanged();
    }

    public List<Questionnaire> getQuestionnaires() {
        // Returns the same list reference that getView reads; after update() it is a different
        // list.
        return questionnaires;
    }

    @Override
    public int getCount() {
        return this.questionnaires.size();
    }

    @Override
    public Object getItem(int position) {
        return this.questionnaires.get(position);
    }

    @Override
    public long getItemId(int position) {
        return this.questionnaires.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_questionnaire, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.indicatorImage = (ImageView) view.findViewById(R.id.questionnaire_indicator);
            viewHolder.titleTextView = (TextView) view.findViewById(R.id.questionnaire_name);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        Questionnaire questionnaire = (Questionnaire) getItem(position);
        viewHolder.titleTextView.setText(questionnaire.getName());
        // Visibility is set both ways on every bind, so a recycled row never keeps an earlier
        // questionnaire's indicator.
        viewHolder.indicatorImage.setVisibility(questionnaire.isEnd() ? View.VISIBLE : View.GONE);

        return view;
    }

    /**
     * Caches the indicator and title views of one inflated row.
     */
    private static class ViewHolder {
        ImageView indicatorImage;
        TextView titleTextView;
    }
}
