/*
 * Lists the speeches of one event on one date and highlights the ones running now. updateItems
 * reloads the list and records in currentItems the positions whose start-to-finish range holds the
 * current time. getView draws those rows' time text with a gradient. A row with parallel speeches
 * shows a label that opens ParallelSpeechesActivity for that speech. Each row also has a schedule
 * icon that toggles the speech's in-my-schedule flag, or, for a user whose id is not positive,
 * keeps the speech id in static fields and opens a login dialog, so that onActivityResult can do
 * the toggle once login returns RESULT_OK.
 */
package pro.zensatro.cardif.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pro.zensatro.cardif.AuthHelper;
import pro.zensatro.cardif.R;
import pro.zensatro.cardif.activities.ParallelSpeechesActivity;
import pro.zensatro.cardif.models.Speaker;
import pro.zensatro.cardif.models.Speech;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.utils.DateUtils;

public class ProgramListViewAdapter extends BaseAdapter {

    private static final int NOT_CURRENT_ITEM = Integer.MAX_VALUE;

    /**
     * Request code passed to the login dialog and checked again in onActivityResult to recognise
     * its result.
     */
    public static final int REQUEST_LOGIN = 614;
    private static int updatingItem;
    /**
     * Static, so the pending speech id is shared by every adapter instance, and whichever instance
     * receives the forwarded result can act on it. Values of 0 or below mean nothing is pending,
     * and onActivityResult sets it to -1 once used.
     */
    private static int updatingSpeechId;

    private int eventId;
    private Date date;

    private List<Speech> speeches;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Indices into speeches of the speeches running at the last updateItems call. They are stored
     * in ascending order because the scan runs from position 0 upward.
     */
    private ArrayList<Integer> currentItems;

    public ProgramListViewAdapter(Context context, int eventId, Date date) {
        this.context = context;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.eventId = eventId;
        this.date = date;
        this.currentItems = new ArrayList<Integer>();

        this.updateItems();
    }

    public void updateItems() {
        this.speeches = Speech.getSpeeches(this.eventId, this.date);
        this.currentItems.clear();
        // Both ends are inclusive: a 10:00–11:00 speech counts as current at exactly 10:00 and at
        // 11:00. At the boundary of two back-to-back speeches, both are marked.
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < this.speeches.size(); i++) {
            if (this.speeches.get(i).getStartDate().getTime() <= calendar.getTime().getTime() &&
                    calendar.getTime().getTime()<= this.speeches.get(i).getFinishDate().getTime()) {
                this.currentItems.add(i);
            }
        }
        // Makes the ListView rebind its rows against the new list and the new current positions.
        this.notifyDataSetChanged();
    }

    public int getFirstCurrentItem() {
        // Returns -1 when no speech is running, unlike getCurrentItem, which returns 0 in that
        // case.
        return (this.currentItems.size() > 0) ? this.currentItems.get(0) : -1;
    }

    @Override
    public int getCount() {
        return this.speeches.size();
    }

    @Override
    public Object getItem(int position) {
        return this.speeches.get(position);
    }

    @Override
    public long getItemId(int position) {
        return this.speeches.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_speeches, parent, false);
            holder = new ViewHolder();

            holder.textViewTime = (TextView) convertView.findViewById(R.id.text_time);
            holder.textViewParallelSpeeches = (TextView) convertView.findViewById(R.id.text_parallel_speeches);
            holder.textViewName = (TextView) convertView.findViewById(R.id.text_name);
            holder.linearLayoutSpeakers = (LinearLayout) convertView.findViewById(R.id.ll_speakers);
            holder.textViewSpeakers = (TextView) convertView.findViewById(R.id.text_speakers);
            holder.imageViewHall = (ImageView) convertView.findViewById(R.id.image_hall);
            holder.textViewHall = (TextView) convertView.findViewById(R.id.text_hall);
            holder.imageViewParent = (ImageView)convertView.findViewById(R.id.image_parent_speech);
            holder.imageViewInMyShedule = (ImageView)convertView.findViewById(R.id.image_shedule);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A new gradient is built on every bind. Current rows get it on the time and
        // parallel-speeches text, and because a paint's shader overrides its colour, no text
        // colour is set there. Other rows must clear the shader, since a recycled row may still
        // carry one, before their flat colour can show.
        Shader textShader = new LinearGradient(0, 0, 440, 0,
                new int[]{context.getResources().getColor(R.color.parallel_speeches_caption_text_start), context.getResources().getColor(R.color.parallel_speeches_caption_text_end)},
                new float[]{0, 1}, Shader.TileMode.CLAMP);
        if (isCurrentItem(position)) {
            holder.textViewTime.getPaint().setShader(textShader);
            holder.textViewParallelSpeeches.getPaint().setShader(textShader);

        } else {
            holder.textViewTime.getPaint().setShader(null);
            holder.textViewParallelSpeeches.getPaint().setShader(null);

            holder.textViewTime.setTextColor(context.getResources().getColor(R.color.speeches_time_parallel));
            holder.textViewParallelSpeeches.setTextColor(context.getResources().getColor(R.color.speeches_time_parallel));
        }

        holder.textViewTime.setText(DateUtils.getStringTimeSpeechForDates(this.speeches.get(position).getStartDate(),
                this.speeches.get(position).getFinishDate()));

        // The label shows the count of parallel speeches, for example "+ 2 " followed by the
        // localized text.
        if (this.speeches.get(position).getParallelSpeeches().size() > 0) {
            holder.textViewParallelSpeeches.setVisibility(View.VISIBLE);
            holder.textViewParallelSpeeches.setText("+ " + this.speeches.get(position).getParallelSpeeches().
                    size() + " " + context.getString(R.string.program_parallel_speechesin_other_halls));
            // The listener is replaced on every bind and removed when there are no parallel
            // speeches, so a recycled row never opens the activity for an earlier speech. The
            // activity receives the row speech's id under the extra key "id".
            holder.textViewParallelSpeeches.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ParallelSpeechesActivity.class);
                    intent.putExtra("id", speeches.get(position).getId());

                    context.startActivity(intent);
                }
            });
        } else {
            holder.textViewParallelSpeeches.setVisibility(View.GONE);
            holder.textViewParallelSpeeches.setOnClickListener(null);
        }

        holder.textViewName.setText(this.speeches.get(position).getName());

        // Same joining as elsewhere: a trailing ", " follows each name and is trimmed when the
        // list is not empty, and an empty list hides the speakers block.
        String speakers = "";
        List<Speaker> speechSpeakers = this.speeches.get(position).getSpeakers();
        for (int i = 0; i < speechSpeakers.size(); i++) {
            speakers += speechSpeakers.get(i).getName() + ", ";
        }

        if (speakers == null || speakers.length() == 0) {
            holder.linearLayoutSpeakers.setVisibility(View.GONE);
            holder.textViewSpeakers.setText("");
        } else {
            speakers = speakers.substring(0, speakers.length() - 2);
            holder.linearLayoutSpeakers.setVisibility(View.VISIBLE);
            holder.textViewSpeakers.setText(speakers);
        }

        // An empty location makes the hall icon INVISIBLE, which keeps the row's layout spacing.
        if (this.speeches.get(position).getLocationForProgram().equals("")) {
            holder.imageViewHall.setVisibility(View.INVISIBLE);
            holder.textViewHall.setText("");
        } else {
            holder.imageViewHall.setVisibility(View.VISIBLE);
            holder.textViewHall.setText(this.speeches.get(position).getLocationForProgram());
        }

        // INVISIBLE rather than GONE keeps the parent-speech icon's space, so text stays aligned
        // across rows.
        if (this.speeches.get(position).isParentSpeech()) {
            holder.imageViewParent.setVisibility(View.VISIBLE);
        } else {
            holder.imageViewParent.setVisibility(View.INVISIBLE);
        }

        // The icon's selected look marks a speech in my programme; a recycled row is reset too.
        if (this.speeches.get(position).isInMyShedule()) {
            holder.imageViewInMyShedule.setSelected(true);
        } else {
            holder.imageViewInMyShedule.setSelected(false);
        }

        // A user with id > 0 toggles the flag on the listed speech object. Otherwise the position
        // and speech id are stored for onActivityResult, and the login dialog opens.
        holder.imageViewInMyShedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UnfoUser.getInstance(context).getId() > 0) {
                    // Toggles the flag on the object held in this adapter's list and mirrors it in
                    // the icon's selected state. This path does not call Speech.update, which
                    // onActivityResult does call.
                    speeches.get(position).setInMyShedule(!speeches.get(position).isInMyShedule());
                    if (speeches.get(position).isInMyShedule()) {
                        view.setSelected(true);
                    } else {
                        view.setSelected(false);
                    }
                } else {
                    // Remember the speech so it can be toggled after login
                    updatingItem = position;
                    updatingSpeechId = speeches.get(position).getId();
                    // The result returns under REQUEST_LOGIN to the hosting activity, which
                    // passes it on to onActivityResult here.
                    AuthHelper.showLoginDialog(context, REQUEST_LOGIN);
                }
            }
        });

        // Logs the name, hall id and hall name at error level under tag "LIST" on every bind of
        // every row.
        Log.e("LIST", "SPEECH NAME: " + this.speeches.get(position).getName());
        Log.e("LIST", "HALL ID: " + this.speeches.get(position).getHallId());
        Log.e("LIST", "HALL NAME: " + this.speeches.get(position).getHallName());

        return convertView;
    }

    public int getCurrentItem() {
        // Returns 0 when no speech is running now; use getFirstCurrentItem to tell that case apart
        // from a current speech at position 0.
        return (this.currentItems.size() != 0) ? this.currentItems.get(0) : 0;
    }

    /**
     * Reloads speeches and recomputes currentItems for them, as updateItems does.
     */
    public void update() {
        this.updateItems();
    }

    /**
     * Linear scan of currentItems, which holds at most one entry per speech.
     */
    private boolean isCurrentItem(int position) {
        boolean current = false;
        for (int i = 0; i < this.currentItems.size(); i++) {
            if (position == this.currentItems.get(i)) {
                current = true;
                break;
            }
        }
        return current;
    }

    /**
     * Acts only when the result is for REQUEST_LOGIN, is RESULT_OK, and a speech id was stored. It
     * loads the speech again by id, flips its flag, saves it with Speech.update, and resets the
     * stored id to -1 so a repeated result does not flip it back. The speeches list in this
     * adapter is not reloaded here; calling update() rereads it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                if (updatingSpeechId > 0) {
                    Speech speech = Speech.getSpeech(updatingSpeechId);
                    speech.setInMyShedule(!speech.isInMyShedule());
                    Speech.update(speech);
                    updatingSpeechId = -1;
                }
            }
        }
    }

    /**
     * Caches one row's child views for reuse when the row is recycled.
     */
    private static class ViewHolder {
        TextView textViewTime;
        TextView textViewParallelSpeeches;
        TextView textViewName;
        LinearLayout linearLayoutSpeakers;
        TextView textViewSpeakers;
        ImageView imageViewHall;
        TextView textViewHall;
        ImageView imageViewParent;
        ImageView imageViewInMyShedule;
    }
}
