/*
 * Shows one member's profile and offers actions on it; the member is loaded by the integer "id"
 * extra through Member.getMember. onCreate binds the views, wires the chat and add-contact
 * buttons, then calls initUI, which fills the views from the same member field. The click handlers
 * read that field later, so it must be set before initUI runs. Each contact row is hidden when its
 * member value is an empty string, and each social icon switches to an "off" image when its link
 * is empty. Taps go to other screens or apps through intents: chat, photo viewer, dialer, mail
 * chooser, contact editor and browser.
 */
package pro.zensatro.cardif.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.squareup.picasso.Picasso;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.models.Member;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.zensaTroApp;
import pro.zensatro.cardif.utils.AvatarGenerator;
import pro.zensatro.cardif.utils.transformations.CircleTransform;

public class MemberActivity extends BaseActivity {

    private ImageView imageViewAvatar;
    private TextView textViewName;
    private TextView textViewTitle;
    private TextView textViewCompany;
    private TextView textViewPhone;
    private TextView textViewEmail;
    private TextView textViewSkype;
    private LinearLayout linearLayoutPhone;
    private LinearLayout linearLayoutEmail;
    private LinearLayout linearLayoutSkype;
    private TextView textViewDesc;
    private Button buttonStartChat;
    private Button buttonAddContact;
    /**
     * Profile shown by this screen; assigned once in onCreate and read by initUI and by every
     * click handler afterwards.
     */
    private Member member;
    private ImageView imageViewButtonGooglePlus;
    private ImageView imageViewButtonFB;
    private ImageView imageViewButtonTwitter;
    private ImageView imageViewButtonVK;
    private RelativeLayout rlCaption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra yields 0, which is passed to Member.getMember unchanged; the id is final
        // so the chat button handler can capture it and send it as "chatmateId".
        final int id = getIntent().getIntExtra("id", 0);
        member = Member.getMember(id);

        setTitle(getString(R.string.profile_profile_member));
        imageViewAvatar = (ImageView) findViewById(R.id.image_avatar);
        textViewName = (TextView) findViewById(R.id.text_name);
        textViewTitle = (TextView)findViewById(R.id.text_position);
        textViewCompany = (TextView) findViewById(R.id.text_organization);
        textViewPhone = (TextView) findViewById(R.id.text_phone);
        textViewEmail = (TextView) findViewById(R.id.text_email);
        textViewSkype = (TextView) findViewById(R.id.text_skype);
        textViewDesc = (TextView) findViewById(R.id.text_about_me);
        linearLayoutPhone = (LinearLayout) findViewById(R.id.ll_phone);
        linearLayoutEmail = (LinearLayout) findViewById(R.id.ll_email);
        linearLayoutSkype = (LinearLayout) findViewById(R.id.ll_skype);
        imageViewButtonGooglePlus = (ImageView)findViewById(R.id.image_google_plus);
        imageViewButtonFB = (ImageView)findViewById(R.id.image_fb);
        imageViewButtonTwitter = (ImageView)findViewById(R.id.image_twitter);
        imageViewButtonVK = (ImageView)findViewById(R.id.image_vk);
        rlCaption = (RelativeLayout) findViewById(R.id.rl_caption);

        buttonStartChat = (Button)findViewById(R.id.button_chat);
        buttonStartChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MemberActivity.this, ChatRoomActivity.class);
                intent.putExtra("chatmateId", id);
                startActivity(intent);
            }
        });

        // Chat is hidden in two cases: the shown member is the current UnfoUser, or the current
        // user's id is 0 or below. For example, a current id of 0 hides chat on every profile,
        // while user 5 viewing member 7 keeps the button.
        if (id == UnfoUser.getInstance(MemberActivity.this).getId() || UnfoUser.getInstance(MemberActivity.this).getId() <= 0) {
            buttonStartChat.setVisibility(View.GONE);
        }

        buttonAddContact = (Button)findViewById(R.id.button_add_contact);
        buttonAddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_INSERT with the contacts content type opens the system contact editor
                // prefilled with the member's name, phone, email, company and job title, where the
                // user finishes saving.
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.NAME, member.getName());
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, member.getPhone());
                intent.putExtra(ContactsContract.Intents.Insert.EMAIL, member.getEmail());
                intent.putExtra(ContactsContract.Intents.Insert.COMPANY, member.getCompany());
                intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, member.getTitle());
                startActivity(intent);
            }
        });

        // Runs last so that member and every view field are already assigned when initUI reads
        // them.
        initUI();
    }

    private void initUI() {
        //Avatar
        TextDrawable avatarDrawable = AvatarGenerator.getInstance(this).getAvatar(member, AvatarGenerator.SIZE_BIG);
        // The generated TextDrawable is both the placeholder while Picasso fetches the avatar URL
        // and the image kept if that fetch fails; the fetched image passes through CircleTransform
        // first.
        Picasso.with(this).load(member.getAvatar()).transform(new CircleTransform()).placeholder(avatarDrawable).error(avatarDrawable).into(imageViewAvatar);
        imageViewAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The viewer opens only when the avatar string differs from
                // zensaTroApp.getBaseUrl(); PhotoActivity also closes at once if it receives an
                // empty string.
                if (!member.getAvatar().equals(zensaTroApp.getBaseUrl())) {
                    Intent intent = new Intent(MemberActivity.this, PhotoActivity.class);
                    intent.putExtra("photo", member.getAvatar());
                    startActivity(intent);
                }
            }
        });

        //Basic info
        if (!member.getName().equals("")) {
            // Name, title and company share one rule: shown with the value when non-empty, GONE
            // otherwise, so empty fields take no room in the layout.
            textViewName.setVisibility(View.VISIBLE);
            textViewName.setText(member.getName());
        } else {
            textViewName.setVisibility(View.GONE);
        }

        if (!member.getTitle().equals("")) {
            textViewTitle.setVisibility(View.VISIBLE);
            textViewTitle.setText(member.getTitle());
        } else {
            textViewTitle.setVisibility(View.GONE);
        }

        if (!member.getCompany().equals("")) {
            textViewCompany.setVisibility(View.VISIBLE);
            textViewCompany.setText(member.getCompany());
        } else {
            textViewCompany.setVisibility(View.GONE);
        }

        if (!member.getPhone().equals("")) {
            linearLayoutPhone.setVisibility(View.VISIBLE);
            textViewPhone.setText(member.getPhone());
            linearLayoutPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_DIAL only opens the dialer with the number filled in, e.g. phone
                    // "12345" becomes tel:12345; the user still places the call.
                    Uri number = Uri.parse("tel:" + member.getPhone());
                    Intent intent = new Intent(Intent.ACTION_DIAL, number);
                    startActivity(intent);
                }
            });
        } else {
            linearLayoutPhone.setVisibility(View.GONE);
        }

        if (!member.getEmail().equals("")) {
            linearLayoutEmail.setVisibility(View.VISIBLE);
            textViewEmail.setText(member.getEmail());
            linearLayoutEmail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Uri.fromParts builds a mailto URI from the address, ACTION_SENDTO limits the
                    // chooser to apps that take mailto, and the null chooser title leaves the
                    // system default.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", member.getEmail(), null));
                    startActivity(Intent.createChooser(emailIntent, null));
                }
            });
        } else {
            linearLayoutEmail.setVisibility(View.GONE);
        }

        // Skype is only displayed; unlike phone and email, its row gets no click handler.
        if (!member.getSkype().equals("")) {
            linearLayoutSkype.setVisibility(View.VISIBLE);
            textViewSkype.setText(member.getSkype());
        } else {
            linearLayoutSkype.setVisibility(View.GONE);
        }

        // An empty description hides both its caption and the text; otherwise only the text is set
        // and both keep their layout visibility.
        if (member.getDesc().isEmpty()){
            findViewById(R.id.text_caption_about_me).setVisibility(View.GONE);
            textViewDesc.setVisibility(View.GONE);
        } else {
            textViewDesc.setText(member.getDesc());
        }


        // Each social icon shows its "_off" drawable when the link is empty; the listeners below
        // test the same condition again, so an off icon does nothing when tapped.
        if (member.getSocGoogle().equals(""))
            imageViewButtonGooglePlus.setImageResource(R.drawable.logo_google_plus_off);
        else
            imageViewButtonGooglePlus.setImageResource(R.drawable.logo_google_plus);

        if (member.getSocFb().equals(""))
            imageViewButtonFB.setImageResource(R.drawable.logo_fb_off);
        else
            imageViewButtonFB.setImageResource(R.drawable.logo_fb);

        if (member.getSocTwitter().equals(""))
            imageViewButtonTwitter.setImageResource(R.drawable.logo_twitter_off);
        else
            imageViewButtonTwitter.setImageResource(R.drawable.logo_twitter);

        if (member.getSocVk().equals(""))
            imageViewButtonVK.setImageResource(R.drawable.logo_vk_off);
        else
            imageViewButtonVK.setImageResource(R.drawable.logo_vk);

        imageViewButtonGooglePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening also needs Utils.isOnlineApp to return true; when it returns false the
                // tap is ignored without feedback, and the other three icons work the same way.
                if (!member.getSocGoogle().equals("") && (Utils.isOnlineApp(MemberActivity.this)))
                    openURL(member.getSocGoogle());
            }
        });

        imageViewButtonFB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!member.getSocFb().equals("") && (Utils.isOnlineApp(MemberActivity.this)))
                    openURL(member.getSocFb());
            }
        });

        imageViewButtonTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!member.getSocTwitter().equals("") && (Utils.isOnlineApp(MemberActivity.this)))
                    openURL(member.getSocTwitter());
            }
        });

        imageViewButtonVK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!member.getSocVk().equals("") && (Utils.isOnlineApp(MemberActivity.this)))
                    openURL(member.getSocVk());
            }
        });
    }

    private void openURL(String url) {
        // The URL is parsed exactly as stored, with no scheme added, so the app that handles it
        // depends on the link's own form.
        Intent next = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(next);
    }

    @Override
    protected int getLayoutResource() { return R.layout.activity_member; }

    @Override
    public void setTitle(CharSequence title) {
        // Overrides without calling super, so only the support action bar title changes.
        getSupportActionBar().setTitle(title);
    }

}
