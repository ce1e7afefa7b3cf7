/*
 * Shows a single speech looked up by the "id" intent extra, with its time, date, section, name,
 * hall, overall and personal rating, description, child speeches and speakers, plus a floating
 * menu for reminder, schedule and question actions. onCreate only loads the model. initUI rebuilds
 * every view from it, and it runs on each resume and again after every change so labels, colours
 * and lists match the model. When the app has a branding event id above zero and the user id is
 * not above zero, the rating, reminder and schedule actions first open a register dialog. The
 * request code then carries the pending action to onActivityResult. Ratings are sent to the
 * server, and the overall value is fetched back asynchronously.
 */
package pro.zensatro.cardif.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.List;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.models.Speaker;
import pro.zensatro.cardif.models.Speech;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.OperationCallback;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;
import pro.zensatro.cardif.notifications.NotificationHelper;
import pro.zensatro.cardif.zensaTroApp;
import pro.zensatro.cardif.utils.AvatarGenerator;
import pro.zensatro.cardif.utils.DateUtils;
import pro.zensatro.cardif.utils.transformations.CircleTransform;

public class SpeechActivity extends BaseActivity {

    /**
     * Request codes for RegisterActivity results. Each one names the action to resume in
     * onActivityResult after registration returns RESULT_OK.
     */
    private static final int REQUEST_AUTH_RATE = 478;
    private static final int REQUEST_AUTH_SHEDULE = 500;
    private static final int REQUEST_AUTH_REMIND = 501;

    /**
     * The model behind every view. It is loaded once in onCreate and then changed in place by the
     * schedule, reminder and rating actions before each redraw.
     */
    private Speech speech;
    private LayoutInflater layoutInflater;
    private FloatingActionMenu floatingActionMenu;
    private FloatingActionButton floatingActionButtonReminder;
    private FloatingActionButton floatingActionButtonSchedule;
    private FloatingActionButton floatingActionButtonQuestion;

    private RatingBar ratingBar;
    /**
     * Star value the user picked while the login gate was active. It is held here so
     * onActivityResult can send it once registration succeeds.
     */
    private int rating;
    private TextView textViewRating;
    private TextView textViewNoRating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.speech_speech));

        Intent intent = getIntent();
        // Falls back to 0 when the extra is absent. Child-speech rows set this extra when they
        // open a nested SpeechActivity.
        int id = intent.getIntExtra("id", 0);
        speech = Speech.getSpeech(id);
    }

    @Override
    protected void onResume() {
        // The UI is built on every resume rather than in onCreate, so returning from
        // QuestionsActivity, RegisterActivity or a child speech redraws from the current model.
        initUI();
        super.onResume();
    }

    private void initUI() {

        // The fetch starts before the views below are bound. Its callback writes to ratingBar,
        // textViewRating and textViewNoRating, which are assigned further down in this method.
        getSpeechRate(speech.getId());

        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // date, time
        TextView textViewTime = (TextView) findViewById(R.id.text_time);
        textViewTime.setText(DateUtils.getStringTimeSpeechForDates(speech.getStartDate(), speech.getFinishDate()));
        TextView textViewDate = (TextView) findViewById(R.id.text_date);
        textViewDate.setText(DateUtils.getStringDateEventForDates(speech.getStartDate(), speech.getFinishDate()));

        // section
        TextView textViewSection = (TextView) findViewById(R.id.text_section);
        // An empty section name hides the label instead of leaving a blank line.
        if (!speech.getSectionName().equals("")) {
            textViewSection.setText(speech.getSectionName());
        } else {
            textViewSection.setVisibility(View.GONE);
        }

        // name
        TextView textViewName = (TextView) findViewById(R.id.text_name);
        textViewName.setText(speech.getName());

        // hall
        if (speech.getHallName().equals("")) {
            ImageView imageViewHall = (ImageView) findViewById(R.id.image_hall);
            imageViewHall.setVisibility(View.INVISIBLE);
        }
        TextView textViewLocation = (TextView) findViewById(R.id.text_location);
        textViewLocation.setText(speech.getHallName());

        // rating
        textViewRating = (TextView) findViewById(R.id.text_rating);
        textViewNoRating = (TextView) findViewById(R.id.text_no_rating);
        // The overall rating is a String, and "0" means nothing to show, so the no-rating label
        // replaces the number.
        if (!speech.getRating().equals("0")) {
            textViewRating.setText(speech.getRating());
            textViewRating.setVisibility(View.VISIBLE);
            textViewNoRating.setVisibility(View.GONE);
        } else {
            textViewRating.setVisibility(View.GONE);
            textViewNoRating.setVisibility(View.VISIBLE);
        }

        ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        // The personal rating is restored only when there is no branding event or the user is
        // logged in. For example, with branding event id 3 and user id 0, the bar keeps its
        // current value.
        if (zensaTroApp.getInstance().getBrendingEventId() <= 0 || UnfoUser.getInstance(this).getId() > 0) {
            ratingBar.setRating(speech.getRatingYour());
        }
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // setRating calls in this class also fire this listener. The fromUser check keeps
                // those programmatic updates from being sent back to the server as new votes.
                if (fromUser) {
                    if (zensaTroApp.getInstance().getBrendingEventId() > 0 && UnfoUser.getInstance(SpeechActivity.this).getId() <= 0) {
                        // The bar is reset because nothing has been sent yet. The chosen stars are
                        // cast to int and kept for onActivityResult, so 3.5 would become 3.
                        ratingBar.setRating(0);
                        SpeechActivity.this.rating = (int) rating;
                        showLoginDialog(REQUEST_AUTH_RATE);
                    } else {
                        rateSpeech(speech.getId(), (int) rating);
                    }
                }
            }
        });

        // children speeches
        if (speech.isParentSpeech()) {
            initChildrenSpeeches();
        }

        // description
        if (speech.getDesc().equals("")) {
            findViewById(R.id.view_divider_caption_decs_1).setVisibility(View.GONE);
            findViewById(R.id.view_divider_caption_decs_2).setVisibility(View.GONE);
            findViewById(R.id.view_caption_decs).setVisibility(View.GONE);
            findViewById(R.id.text_description).setVisibility(View.GONE);
        } else {
            TextView textViewDescription = (TextView) findViewById(R.id.text_description);
            textViewDescription.setText(speech.getDesc());
        }

        // speakers
        if (speech.getSpeakers().size() > 0) {
            initSpeakers();
        } else {
            findViewById(R.id.ll_speech_rating).setVisibility(View.GONE);
            findViewById(R.id.ll_speech_rating).setVisibility(View.GONE);
        }

        // The buttons are set up last because their labels and colours depend on reminder and
        // schedule flags that earlier actions may have changed.
        initFloatingActionButtons();
    }

    private void initChildrenSpeeches() {

        findViewById(R.id.view_divider_speech_rating).setVisibility(View.VISIBLE);
        findViewById(R.id.view_divider_caption_children_speeches_1).setVisibility(View.VISIBLE);
        findViewById(R.id.view_divider_caption_children_speeches_2).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_caption_children_speeches).setVisibility(View.VISIBLE);

        TextView textViewCaptionChildrenSpeeches = (TextView) findViewById(R.id.text_caption_children_speeches);
        List<Speech> speeches = speech.getChildrenSpeeches();
        // The caption suffix depends on the count. A count of 1 or less uses end_1, 2 to 4 use
        // end_2, and 5 or more use end_5, because the later checks overwrite the earlier ones. For
        // example, 3 gives end_2 and 7 gives end_5.
        String caption = getString(R.string.speech_caption_children_start) + " " + speeches.size() + " " + getString(R.string.speech_caption_children_end_1);
        if (speeches.size() > 1) {
            caption = getString(R.string.speech_caption_children_start) + " " + speeches.size() + " " + getString(R.string.speech_caption_children_end_2);
        }
        if (speeches.size() > 4) {
            caption = getString(R.string.speech_caption_children_start) + " " + speeches.size() + " " + getString(R.string.speech_caption_children_end_5);
        }
        textViewCaptionChildrenSpeeches.setText(caption);

        LinearLayout linearLayoutForChildrenSpeeches = (LinearLayout) findViewById(R.id.ll_for_children_speeches);
        // Old rows are cleared because initUI runs repeatedly. Without this, every resume or
        // redraw would append a second copy of the list.
        linearLayoutForChildrenSpeeches.removeAllViews();
        for (int i = 0; i < speeches.size(); i++) {
            LinearLayout linearLayoutItem = (LinearLayout) layoutInflater.inflate(R.layout.list_item_children_speeches, linearLayoutForChildrenSpeeches, false);
            final View viewDivider = linearLayoutItem.findViewById(R.id.view_divider);
            TextView textViewTime = (TextView) linearLayoutItem.findViewById(R.id.text_time);
            final TextView textViewName = (TextView) linearLayoutItem.findViewById(R.id.text_name);
            LinearLayout linearLayoutSpeakers = (LinearLayout) linearLayoutItem.findViewById(R.id.ll_speakers);
            TextView textViewSpeakers = (TextView) linearLayoutItem.findViewById(R.id.text_speakers);
            ImageView imageViewHall = (ImageView) linearLayoutItem.findViewById(R.id.image_hall);
            TextView textViewHall = (TextView) linearLayoutItem.findViewById(R.id.text_location);

            // The first row hides its top divider so the list does not open with a line.
            if (i == 0) {
                viewDivider.setVisibility(View.GONE);
            }
            textViewTime.setText(DateUtils.getStringTimeSpeechForDates(speeches.get(i).getStartDate(), speeches.get(i).getFinishDate()));
            textViewName.setText(speeches.get(i).getName());
            String speakers = "";

            List<Speaker> speechSpeakers = speeches.get(i).getSpeakers();
            for (int j = 0; j < speechSpeakers.size(); j++) {
                // Each name is followed by ", ", so the joined string always ends with two extra
                // characters while the list is non-empty.
                speakers = speakers + speechSpeakers.get(j).getName() + ", ";
            }

            // An empty string here means the child speech has no speakers, so the speakers row is
            // hidden.
            if (speakers == null || speakers.length() == 0) {
                linearLayoutSpeakers.setVisibility(View.GONE);
                textViewSpeakers.setText("");
            } else {
                // Drops the trailing ", ". For example, "Ann, Bob, " becomes "Ann, Bob".
                speakers = speakers.substring(0, speakers.length() - 2);
                linearLayoutSpeakers.setVisibility(View.VISIBLE);
                textViewSpeakers.setText(speakers);
            }
            // Child rows use getLocationForProgram rather than the hall name used for the main
            // speech.
            if (speeches.get(i).getLocationForProgram().equals("")) {
                imageViewHall.setVisibility(View.INVISIBLE);
            } else {
                imageViewHall.setVisibility(View.VISIBLE);
                textViewHall.setText(speeches.get(i).getLocationForProgram());
            }

            // The id is copied into a final local so each row's listener captures its own speech.
            // A click stacks a new SpeechActivity for that child on top of this one.
            final int speechId = speeches.get(i).getId();
            linearLayoutItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SpeechActivity.this, SpeechActivity.class);
                    intent.putExtra("id", speechId);
                    startActivity(intent);
                }
            });

            linearLayoutForChildrenSpeeches.addView(linearLayoutItem);
        }
    }

    private void initSpeakers() {

        findViewById(R.id.view_divider_caption_speakers_1).setVisibility(View.VISIBLE);
        findViewById(R.id.view_divider_caption_speakers_2).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_caption_speakers).setVisibility(View.VISIBLE);

        List<Speaker> speakers = speech.getSpeakers();

        LinearLayout linearLayoutForSpeakers = (LinearLayout) findViewById(R.id.ll_for_speakers);
        // Cleared for the same reason as the child list, since this runs on every initUI call.
        linearLayoutForSpeakers.removeAllViews();
        for (int i = 0; i < speakers.size(); i++) {
            Speaker speaker = speakers.get(i);
            LinearLayout linearLayoutItem = (LinearLayout) layoutInflater.inflate(R.layout.list_item_speech_speakers, linearLayoutForSpeakers, false);
            final View viewDivider = linearLayoutItem.findViewById(R.id.view_divider);
            final TextView textViewName = (TextView) linearLayoutItem.findViewById(R.id.text_name);
            final TextView textViewTitle = (TextView) linearLayoutItem.findViewById(R.id.text_title);
            final TextView textViewCompany = (TextView) linearLayoutItem.findViewById(R.id.text_company);
            final ImageView imageViewAvatar = (ImageView) linearLayoutItem.findViewById(R.id.image_avatar);

            if (i == 0) {
                viewDivider.setVisibility(View.GONE);
            }
            textViewName.setText(speaker.getName());
            textViewTitle.setText(speaker.getTitle());
            textViewCompany.setText(speaker.getCompany());

            // Each field is shown or hidden explicitly, so a speaker with only a name shows no
            // empty title or company lines.
            if (speaker.getName().equals("")) {
                textViewName.setVisibility(View.GONE);
            } else {
                textViewName.setVisibility(View.VISIBLE);
            }
            if (speaker.getTitle().equals("")) {
                textViewTitle.setVisibility(View.GONE);
            } else {
                textViewTitle.setVisibility(View.VISIBLE);
            }
            if (speaker.getCompany().equals("")) {
                textViewCompany.setVisibility(View.GONE);
            } else {
                textViewCompany.setVisibility(View.VISIBLE);
            }

            // Avatar
            TextDrawable avatarDrawable = AvatarGenerator.getInstance(this).getAvatar(speaker, AvatarGenerator.SIZE_MEDIUM);
            // The generated letter avatar is the placeholder while the image loads and the
            // fallback if it fails. CircleTransform crops the downloaded picture to a circle.
            Picasso.with(this)
                    .load(speaker.getAvatar())
                    .transform(new CircleTransform())
                    .placeholder(avatarDrawable)
                    .error(avatarDrawable)
                    .into(imageViewAvatar);

            linearLayoutForSpeakers.addView(linearLayoutItem);
        }
    }

    private void initFloatingActionButtons() {

        floatingActionMenu = (FloatingActionMenu) findViewById(R.id.multiple_actions);
        floatingActionMenu.setClosedOnTouchOutside(true);
        floatingActionButtonReminder = (FloatingActionButton) findViewById(R.id.action_reminder);
        floatingActionButtonSchedule = (FloatingActionButton) findViewById(R.id.action_schedule);
        floatingActionButtonQuestion = (FloatingActionButton) findViewById(R.id.action_question);

        // A positive parent id marks a child speech. Child speeches have no schedule button.
        if (speech.getParentSpeach() > 0) {
            floatingActionButtonSchedule.setVisibility(View.GONE);
        }

        // Questions are addressed to speakers, so the question button is hidden when there are
        // none.
        if (speech.getSpeakers().size() == 0) {
            floatingActionButtonQuestion.setVisibility(View.GONE);
        }

        // Orange marks the remove action and green the add action. Normal and pressed colours are
        // the same, so pressing does not change the shade.
        if (speech.isInMyReminder()) {
            floatingActionButtonReminder.setLabelText(getString(R.string.speech_delete_reminder));
            floatingActionButtonReminder.setColorNormal(getResources().getColor(R.color.speech_action_button_orange));
            floatingActionButtonReminder.setColorPressed(getResources().getColor(R.color.speech_action_button_orange));
        } else {
            floatingActionButtonReminder.setLabelText(getString(R.string.speech_set_reminder));
            floatingActionButtonReminder.setColorNormal(getResources().getColor(R.color.speech_action_button_green));
            floatingActionButtonReminder.setColorPressed(getResources().getColor(R.color.speech_action_button_green));
        }
        if (speech.isInMyShedule()) {
            floatingActionButtonSchedule.setLabelText(getString(R.string.speech_delete_for_my_schedule));
            floatingActionButtonSchedule.setColorNormal(getResources().getColor(R.color.speech_action_button_orange));
            floatingActionButtonSchedule.setColorPressed(getResources().getColor(R.color.speech_action_button_orange));
        } else {
            floatingActionButtonSchedule.setLabelText(getString(R.string.speech_add_my_schedule));
            floatingActionButtonSchedule.setColorNormal(getResources().getColor(R.color.speech_action_button_green));
            floatingActionButtonSchedule.setColorPressed(getResources().getColor(R.color.speech_action_button_green));
        }

        floatingActionButtonQuestion.setLabelText(getString(R.string.speech_question_for_speaker));

        floatingActionButtonReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same login gate as the rating bar. The reminder toggle is deferred to
                // onActivityResult under REQUEST_AUTH_REMIND.
                if (zensaTroApp.getInstance().getBrendingEventId() > 0 && UnfoUser.getInstance(SpeechActivity.this).getId() <= 0) {
                    showLoginDialog(REQUEST_AUTH_REMIND);
                } else {
                    // When a reminder exists, the click cancels its notification and redraws.
                    // Otherwise the user is asked to pick a lead time.
                    if (speech.isInMyReminder()) {
                        NotificationHelper notificationHelper = new NotificationHelper(SpeechActivity.this);
                        notificationHelper.cancelNotification(speech);
                        initUI();
                    } else {
                        showReminderDialog();
                    }
                }
            }
        });
        floatingActionButtonSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (zensaTroApp.getInstance().getBrendingEventId() > 0 && UnfoUser.getInstance(SpeechActivity.this).getId() <= 0) {
                    showLoginDialog(REQUEST_AUTH_SHEDULE);
                } else {
                    // Flips the schedule flag on the model, then redraws so the button label and
                    // colour follow the new state.
                    speech.setInMyShedule(!speech.isInMyShedule());
                    initUI();
                }
            }
        });
        floatingActionButtonQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the questions screen for this speech, passing its id under the same "id"
                // key.
                Intent intent = new Intent(SpeechActivity.this, QuestionsActivity.class);
                intent.putExtra("id", speech.getId());
                startActivity(intent);
            }
        });
    }

    private void showReminderDialog() {

        Date currentDate = new Date();
        Date speechDate = speech.getStartDate();
        Date speechDateEnd = speech.getFinishDate();

        // Order matters. A finished speech is rejected first, then any speech starting within 5
        // minutes, which also covers speeches already running because the difference is negative.
        // For example, a start 3 minutes away gives the second toast.
        if (speechDateEnd.getTime() < currentDate.getTime()) {
            Toast.makeText(this, R.string.speech_finished, Toast.LENGTH_LONG).show();
        } else if (speechDate.getTime() - currentDate.getTime() <= 5 * 60 * 1000) {
            Toast.makeText(this, R.string.speech_you_can_not_set_reminder, Toast.LENGTH_LONG).show();
        } else {
            final String[] items;
            // Only lead times shorter than the remaining time are offered. For example, 45 minutes
            // left gives 5, 15 and 30. Exactly 60 minutes is not more than 60, so it also gives
            // three options, and 10 minutes left gives only 5.
            if (speechDate.getTime() - currentDate.getTime() > 60 * 60 * 1000) {
                items = new String[]{
                        getString(R.string.speech_time_5_min),
                        getString(R.string.speech_time_15_min),
                        getString(R.string.speech_time_30_min),
                        getString(R.string.speech_time_1_hour)
                };
            } else if (speechDate.getTime() - currentDate.getTime() > 30 * 60 * 1000) {
                items = new String[]{
                        getString(R.string.speech_time_5_min),
                        getString(R.string.speech_time_15_min),
                        getString(R.string.speech_time_30_min)
                };
            } else if (speechDate.getTime() - currentDate.getTime() > 15 * 60 * 1000) {
                items = new String[]{
                        getString(R.string.speech_time_5_min),
                        getString(R.string.speech_time_15_min)
                };
            } else {
                items = new String[]{
                        getString(R.string.speech_time_5_min)
                };
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.speech_time_for_reminder));
            builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // The index follows the items order: 0 is 5, 1 is 15, 2 is 30 and 3 is 60
                    // minutes. Shorter arrays simply never produce the higher indexes.
                    switch (item) {
                        case 0:
                            speech.setInMyReminder(true, 5);
                            // The model is marked first, so the redraw that follows shows the
                            // remove-reminder label in orange.
                            setNotification(5);
                            initUI();
                            break;
                        case 1:
                            speech.setInMyReminder(true, 15);
                            setNotification(15);
                            initUI();
                            break;
                        case 2:
                            speech.setInMyReminder(true, 30);
                            setNotification(30);
                            initUI();
                            break;
                        case 3:
                            speech.setInMyReminder(true, 60);
                            setNotification(60);
                            initUI();
                            break;
                    }
                    // A single-choice list does not close on selection, so the dialog is dismissed
                    // after any pick.
                    dialog.dismiss();
                }
            });
            builder.show();
        }

    }

    private void setNotification(int time) {
        // Hands the speech and the chosen lead time in minutes to NotificationHelper.
        NotificationHelper notificationHelper = new NotificationHelper(this);
        notificationHelper.setNotification(speech, time);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_speech;
    }

    @Override
    public void setTitle(CharSequence title) {
        // The title goes to the support action bar. onCreate calls this after super.onCreate, so
        // the action bar must exist by then.
        getSupportActionBar().setTitle(title);
    }

    private void rateSpeech(int speechId, int rate) {
        // Nothing is sent when the app is offline.
        if(Utils.isOnlineApp(this)) {
            UnfoHTTPClient.getInstance().rateSpeech(this, speechId, rate, new VoidOperationCallback() {
                @Override
                protected void onCompleted() {
                    // The personal rating is stored only after the server accepts it. The overall
                    // rating is then fetched again to show the new value. A request that fails on
                    // the way puts the bar back to the stored rating.
                    speech.setRatingYour(rate);
                    // Speech.update persists the personal rating locally, so a later initUI
                    // restores it on the bar.
                    Speech.update(speech);
                    ratingBar.setRating(rate);
                    // Fetches the overall rating again, which now includes this vote.
                    getSpeechRate(SpeechActivity.this.speech.getId());
                }

                @Override
                protected void onError(final Exception error) {
                    ratingBar.setRating(speech.getRatingYour());
                    showErrorMessage(getString(R.string.utils_network_error));
                }

                @Override
                protected void onJsonError(APIError error) {
                    // A server-side rejection shows the API error message.
                    showErrorMessage(error);
                }
            });
        }
    }

    private void getSpeechRate(int speechId) {
        if(Utils.isOnlineApp(this)) {
            UnfoHTTPClient.getInstance().getSpeechRate(this, speechId, new OperationCallback<List<String>>() {
                @Override
                protected void onCompleted(List<String> result) {
                    // Index 0 holds the overall rating string and index 1 the user's own rating,
                    // which is parsed as an integer for the bar.
                    speech.setRating(result.get(0));
                    Speech.update(speech);
                    ratingBar.setRating(Integer.parseInt(result.get(1)));

                    // Same visibility rule as initUI, applied again because this callback can
                    // arrive after the initial render.
                    if (!speech.getRating().equals("0")) {
                        textViewRating.setText(speech.getRating());
                        textViewRating.setVisibility(View.VISIBLE);
                        textViewNoRating.setVisibility(View.GONE);
                    } else {
                        textViewRating.setVisibility(View.GONE);
                        textViewNoRating.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                protected void onError(final Exception error) {
                }

                @Override
                protected void onJsonError(APIError error) {
                    showErrorMessage(error);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each pending action resumes only when registration returns RESULT_OK. A cancelled
        // registration leaves the speech unchanged.
        if (requestCode == REQUEST_AUTH_RATE && resultCode == RESULT_OK) {
            // Sends the star value stored by the rating listener before the login dialog opened.
            rateSpeech(speech.getId(), rating);
        }
        if (requestCode == REQUEST_AUTH_SHEDULE && resultCode == RESULT_OK) {
            speech.setInMyShedule(!speech.isInMyShedule());
            initUI();
        }
        if (requestCode == REQUEST_AUTH_REMIND && resultCode == RESULT_OK) {
            // Toggles the reminder as the button click would. This path also clears the model's
            // reminder flag before cancelling the notification.
            if (speech.isInMyReminder()) {
                speech.setInMyReminder(false, 0);
                NotificationHelper notificationHelper = new NotificationHelper(SpeechActivity.this);
                notificationHelper.cancelNotification(speech);
                initUI();
            } else {
                showReminderDialog();
            }
        }
    }

    //============================ LOGIN/REGISTER DIALOGS ===============================================================================================

    private void showLoginDialog(final int code) {
        // Offers register or cancel. The code passed in identifies which action resumes after a
        // successful registration.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.event_register_brending));
        String[] items = {getString(R.string.login_register_register), getString(R.string.dialog_cancel)};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        // The request code is forwarded so onActivityResult knows which action to
                        // finish.
                        startActivityForResult(new Intent(SpeechActivity.this, RegisterActivity.class), code);
                        break;
                    default:
                        dialog.cancel();
                        break;
                }
            }
        });
        // Back and outside taps cannot dismiss the dialog, so it closes only through one of its
        // two items.
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }
}
