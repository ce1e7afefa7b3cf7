/*
 * Shows one speaker's profile, looked up by the "id" int extra of the starting intent. onCreate
 * binds the views and the add-contact button, then calls initUI. initUI fills the header, hides
 * empty fields, sets the social icons and the tap actions, and ends by calling initSpeeches, which
 * builds one row per speech. Every listener reads the shared speaker field. When the lookup yields
 * null, the views stay as inflated and no listener besides the add-contact button is set.
 */
package pro.zensatro.cardif.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.squareup.picasso.Picasso;

import java.util.List;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.models.Speaker;
import pro.zensatro.cardif.models.Speech;
import pro.zensatro.cardif.zensaTroApp;
import pro.zensatro.cardif.utils.AvatarGenerator;
import pro.zensatro.cardif.utils.DateUtils;
import pro.zensatro.cardif.utils.transformations.CircleTransform;

public class SpeakerActivity extends BaseActivity {

    /**
     * May be null if no speaker matches the id; every use in this class sits behind a null check
     * in initUI or the add-contact listener.
     */
    private Speaker              speaker;

    private ImageView            imageViewAvatar;

    private TextView             textViewName;
    private TextView             textViewTitle;
    private TextView             textViewCompany;
    private TextView             textViewPhone;
    private TextView             textViewEmail;
    private TextView             textViewSkype;
    private TextView             textViewDesc;

    private LinearLayout         linearLayoutPhone;
    private LinearLayout         linearLayoutEmail;
    private LinearLayout         linearLayoutSkype;
    private Button               buttonAddContact;
    private ImageView            imageViewButtonGooglePlus;
    private ImageView            imageViewButtonFB;
    private ImageView            imageViewButtonTwitter;
    private ImageView            imageViewButtonVK;
    private RelativeLayout rlCaption;

    /**
     * Assigned only inside initUI, before initSpeeches runs, so initSpeeches must not be called
     * from anywhere that skips that assignment.
     */
    private LayoutInflater       layoutInflater;

    @Override protected int getLayoutResource() {
        return R.layout.activity_speaker;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra yields 0, which is passed to the lookup like any other id.
        speaker = Speaker.getSpeaker(getIntent().getIntExtra("id", 0));

        // Goes through the setTitle override below, so the text lands on the support action bar.
        setTitle(getString(R.string.profile_profile_speaker));

        // These lookups depend on the layout named by getLayoutResource being in place once
        // super.onCreate returns; otherwise they return null and the setters in initUI fail.
        imageViewAvatar = (ImageView) findViewById(R.id.image_avatar);
        textViewName = (TextView) findViewById(R.id.text_name);
        textViewTitle = (TextView) findViewById(R.id.text_position);
        textViewCompany = (TextView) findViewById(R.id.text_organization);
        textViewPhone = (TextView) findViewById(R.id.text_phone);
        textViewEmail = (TextView) findViewById(R.id.text_email);
        textViewSkype = (TextView) findViewById(R.id.text_skype);
        textViewDesc = (TextView) findViewById(R.id.text_about_me);

        linearLayoutPhone = (LinearLayout) findViewById(R.id.ll_phone);
        linearLayoutEmail = (LinearLayout) findViewById(R.id.ll_email);
        linearLayoutSkype = (LinearLayout) findViewById(R.id.ll_skype);

        imageViewButtonGooglePlus = (ImageView) findViewById(R.id.image_google_plus);
        imageViewButtonFB = (ImageView) findViewById(R.id.image_fb);
        imageViewButtonTwitter = (ImageView) findViewById(R.id.image_twitter);
        imageViewButtonVK = (ImageView) findViewById(R.id.image_vk);

        rlCaption = (RelativeLayout) findViewById(R.id.rl_caption);

        buttonAddContact = (Button) findViewById(R.id.button_add_contact);

        buttonAddContact.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View view) {
                // This opens the contacts app's editor for a new contact, prefilled with the
                // speaker's fields. The user decides whether to save. Without a speaker it does
                // nothing.
                if (speaker == null) return;
                Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

                intent.putExtra(ContactsContract.Intents.Insert.NAME, speaker.getName());
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, speaker.getPhone());
                intent.putExtra(ContactsContract.Intents.Insert.EMAIL, speaker.getEmail());
                intent.putExtra(ContactsContract.Intents.Insert.COMPANY, speaker.getCompany());
                intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, speaker.getTitle());
                // The avatar URL is sent under a raw extra key rather than a ContactsContract
                // constant; what the contacts editor does with it is up to that app.
                intent.putExtra("com.android.contacts.action.ATTACH_IMAGE", speaker.getAvatar());

                startActivity(intent);
            }
        });
        initUI();
    }

    // UI

    private void initUI() {
        // Guards the whole screen: with no speaker, nothing is filled and initSpeeches is never
        // reached.
        if (speaker != null) {
            layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            TextDrawable avatarDrawable = AvatarGenerator.getInstance(this).getAvatar(speaker, AvatarGenerator.SIZE_BIG);

            // Loads the avatar URL through Picasso, cropped by CircleTransform. The generated
            // letter avatar is shown while the load runs and stays if the load fails, so the image
            // view is never left blank.
            Picasso.with(this).load(speaker.getAvatar()).transform(new CircleTransform()).placeholder(avatarDrawable).error(avatarDrawable).into(imageViewAvatar);

            imageViewAvatar.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // An avatar equal to the bare base URL means the speaker has no photo
                    if (!speaker.getAvatar().equals(zensaTroApp.getBaseUrl())) {
                        Intent intent = new Intent(SpeakerActivity.this, PhotoActivity.class);

                        intent.putExtra("photo", speaker.getAvatar());
                        startActivity(intent);
                    }
                }
            });

            // Each text field follows the same rule: an empty string hides the view with GONE, so
            // the layout closes the gap; otherwise the view is shown and filled. The calls assume
            // that the getters return non-null strings.
            if (!speaker.getName().equals("")) {
                textViewName.setVisibility(View.VISIBLE);
                textViewName.setText(speaker.getName());
            } else {
                textViewName.setVisibility(View.GONE);
            }

            if (!speaker.getTitle().equals("")) {
                textViewTitle.setVisibility(View.VISIBLE);
                textViewTitle.setText(speaker.getTitle());
            } else {
                textViewTitle.setVisibility(View.GONE);
            }

            if (!speaker.getCompany().equals("")) {
                textViewCompany.setVisibility(View.VISIBLE);
                textViewCompany.setText(speaker.getCompany());
            } else {
                textViewCompany.setVisibility(View.GONE);
            }

            if (!speaker.getPhone().equals("")) {
                linearLayoutPhone.setVisibility(View.VISIBLE);
                textViewPhone.setText(speaker.getPhone());
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to place the call.
                linearLayoutPhone.setOnClickListener(new View.OnClickListener() {

                    @Override public void onClick(View v) {
                        Uri number = Uri.parse("tel:" + speaker.getPhone());
                        Intent dialIntent = new Intent(Intent.ACTION_DIAL, number);

                        startActivity(dialIntent);
                    }
                });
            } else {
                linearLayoutPhone.setVisibility(View.GONE);
            }

            if (!speaker.getEmail().equals("")) {
                linearLayoutEmail.setVisibility(View.VISIBLE);
                textViewEmail.setText(speaker.getEmail());
                linearLayoutEmail.setOnClickListener(new View.OnClickListener() {

                    @Override public void onClick(View v) {
                        // SENDTO with a mailto URI limits the choice to email apps. The chooser
                        // with a null title asks the user to pick an app each time.
                        Intent emailIntent  = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", speaker.getEmail(), null));
                        startActivity(Intent.createChooser(emailIntent, null));
                    }
                });
            } else {
                linearLayoutEmail.setVisibility(View.GONE);
            }

            // The Skype row only displays the handle; no click listener is set on it.
            if (!speaker.getSkype().equals("")) {
                linearLayoutSkype.setVisibility(View.VISIBLE);
                textViewSkype.setText(speaker.getSkype());
            } else {
                linearLayoutSkype.setVisibility(View.GONE);
            }

            // The caption and the text are hidden together, so there is no "about me" heading with
            // nothing under it.
            if (speaker.getDesc().isEmpty()) {
                findViewById(R.id.text_caption_about_me).setVisibility(View.GONE);
                textViewDesc.setVisibility(View.GONE);
            } else {
                textViewDesc.setText(speaker.getDesc());
            }

            // An empty social link shows the "off" icon. The button stays clickable, but its
            // listener below ignores the tap.
            if (speaker.getSocGoogle().equals("")) {
                imageViewButtonGooglePlus.setImageResource(R.drawable.logo_google_plus_off);
            } else {
                imageViewButtonGooglePlus.setImageResource(R.drawable.logo_google_plus);
            }

            if (speaker.getSocFb().equals("")) {
                imageViewButtonFB.setImageResource(R.drawable.logo_fb_off);
            } else {
                imageViewButtonFB.setImageResource(R.drawable.logo_fb);
            }

            if (speaker.getSocTwitter().equals("")) {
                imageViewButtonTwitter.setImageResource(R.drawable.logo_twitter_off);
            } else {
                imageViewButtonTwitter.setImageResource(R.drawable.logo_twitter);
            }

            if (speaker.getSocVk().equals("")) {
                imageViewButtonVK.setImageResource(R.drawable.logo_vk_off);
            } else {
                imageViewButtonVK.setImageResource(R.drawable.logo_vk);
            }

            imageViewButtonGooglePlus.setOnClickListener(new View.OnClickListener() {

                @Override public void onClick(View view) {
                    // Opens the link only when it is non-empty and Utils.isOnlineApp returns true
                    // for this activity. Otherwise the tap does nothing.
                    if (!speaker.getSocGoogle().equals("") && Utils.isOnlineApp(SpeakerActivity.this)) {
                        openURL(speaker.getSocGoogle());
                    }
                }
            });
            imageViewButtonFB.setOnClickListener(new View.OnClickListener() {

                @Override public void onClick(View view) {
                    if (!speaker.getSocFb().equals("") && Utils.isOnlineApp(SpeakerActivity.this)) {
                        openURL(speaker.getSocFb());
                    }
                }
            });
            imageViewButtonTwitter.setOnClickListener(new View.OnClickListener() {

                @Override public void onClick(View view) {
                    if (!speaker.getSocTwitter().equals("") && Utils.isOnlineApp(SpeakerActivity.this)) {
                        openURL(speaker.getSocTwitter());
                    }
                }
            });
            imageViewButtonVK.setOnClickListener(new View.OnClickListener() {

                @Override public void onClick(View view) {
                    if (!speaker.getSocVk().equals("") && Utils.isOnlineApp(SpeakerActivity.this)) {
                        openURL(speaker.getSocVk());
                    }
                }
            });

            initSpeeches();
        }
    }

    private void initSpeeches() {
        // The speeches are read from the speaker, and rows are built in list order.
        final List<Speech> speeches = speaker.getSpeeches();

        LinearLayout linearLayoutForSpeeches = (LinearLayout) findViewById(R.id.ll_for_speeches);

        // Clears earlier rows, so a repeat call rebuilds the list instead of appending duplicates.
        linearLayoutForSpeeches.removeAllViews();
        LinearLayout linearLayoutItem;

        View viewDivider;
        TextView textViewTime, textViewName, textViewSpeakers, textViewHall;
        LinearLayout linearLayoutSpeakers;
        ImageView imageViewHall;

        for (int i = 0; i < speeches.size(); i++) {
            // Passing the container lets the row's layout parameters be resolved against it. With
            // attachToRoot false the row is not added yet; addView at the end of the loop adds it
            // exactly once.
            linearLayoutItem = (LinearLayout) layoutInflater.inflate(R.layout.list_item_speaker_speeches, linearLayoutForSpeeches,
                false);

            viewDivider = linearLayoutItem.findViewById(R.id.view_divider);
            textViewTime = (TextView) linearLayoutItem.findViewById(R.id.text_time);
            textViewName = (TextView) linearLayoutItem.findViewById(R.id.text_name);
            linearLayoutSpeakers = (LinearLayout) linearLayoutItem.findViewById(R.id.ll_speakers);
            textViewSpeakers = (TextView) linearLayoutItem.findViewById(R.id.text_speakers);
            imageViewHall = (ImageView) linearLayoutItem.findViewById(R.id.image_hall);
            textViewHall = (TextView) linearLayoutItem.findViewById(R.id.text_hall);

            // Only the first row hides its divider, so dividers appear only between rows, never
            // above the first.
            if (i == 0) {
                viewDivider.setVisibility(View.GONE);
            }

            textViewTime.setText(DateUtils.getStringTimeSpeechForDates(speeches.get(i).getStartDate(), speeches.get(i).getFinishDate()));
            textViewName.setText(speeches.get(i).getName());

            // The names are joined with ", " after each one. For "Ann" and "Bo" this gives "Ann,
            // Bo, " (9 chars), and cutting 2 chars leaves "Ann, Bo". With no speakers the string
            // stays empty and the row's speaker line is hidden.
            String speakers = "";
            List<Speaker> speechSpeakers = speeches.get(i).getSpeakers();
            for (int j = 0; j < speechSpeakers.size(); j++) {
                speakers += speechSpeakers.get(j).getName() + ", ";
            }
            if (speakers != null && speakers.length() != 0) {
                // drop the trailing ", "
                speakers = speakers.substring(0, speakers.length() - 2);
                linearLayoutSpeakers.setVisibility(View.VISIBLE);
                textViewSpeakers.setText(speakers);
            } else {
                linearLayoutSpeakers.setVisibility(View.GONE);
                textViewSpeakers.setText("");
            }
            // INVISIBLE, not GONE, keeps the hall icon's space, so rows line up whether or not
            // they have a hall. In that case the hall text keeps whatever the inflated layout
            // holds.
            if (speeches.get(i).getLocationForProgram().equals("")) {
                imageViewHall.setVisibility(View.INVISIBLE);
            } else {
                imageViewHall.setVisibility(View.VISIBLE);
                textViewHall.setText(speeches.get(i).getLocationForProgram());
            }

            // The id is copied into a final local, so each row's listener keeps its own speech
            // rather than reading the loop variable.
            final int speechId = speeches.get(i).getId();
            linearLayoutItem.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent intent = new Intent(SpeakerActivity.this, SpeechActivity.class);

                    // Uses the same "id" key that this activity reads, so SpeechActivity is
                    // expected to look up its speech the same way.
                    intent.putExtra("id", speechId);
                    startActivity(intent);
                }
            });

            linearLayoutForSpeeches.addView(linearLayoutItem);
        }
    }

    /**
     * Sends every title, including the one set in onCreate, to the action bar from
     * getSupportActionBar instead of the default window title.
     */
    @Override public void setTitle(CharSequence title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Parses the stored string as is and hands it to any app that handles ACTION_VIEW. The social
     * listeners call this only for non-empty links.
     */
    private void openURL(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }
}
