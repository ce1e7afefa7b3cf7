/*
 * Shows and edits the signed-in user's profile, held in the UnfoUser singleton, and keeps it in
 * step with the server through UnfoHTTPClient. Each change goes into UnfoUser first: text fields,
 * visibility switches, linked social accounts and the avatar. setProfile then uploads, its success
 * runs getProfile, and that success reruns initUI so every view is rebound from the refreshed
 * user. Avatars come from the camera or a gallery pick, pass through ImageCropActivity, and are
 * uploaded by changeAvatar; social accounts are linked through the uLogin SDK activity. Results of
 * launched activities and permission prompts come back through onActivityResult and
 * onRequestPermissionsResult, told apart by request codes.
 */
package pro.zensatro.cardif.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import pro.zensatro.cardif.R;
import pro.zensatro.cardif.Utils;
import pro.zensatro.cardif.fragments.dialogs.ChangePasswordDialogFragment;
import pro.zensatro.cardif.fragments.dialogs.NewPasswordDialogFragment;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;
import pro.zensatro.cardif.utils.AvatarGenerator;
import pro.zensatro.cardif.utils.PermissionsUtils;
import pro.zensatro.cardif.utils.transformations.CircleTransform;

import ru.ulogin.sdk.UloginAuthActivity;

/**
 * State shared between callbacks lives in fields: the camera output Uri, the network being linked,
 * whether an avatar loaded, the last cropped path and the edit mode.
 */
public class MyProfileActivity extends BaseActivity {

    /**
     * Ids for the platform's managed dialogs built in onCreateDialog; showDialog reuses the built
     * dialog for an id until removeDialog discards it.
     */
    private static final int ID_DIALOG_AVATAR = 11;
    private static final int ID_DIALOG_RESET_PASS = 12;
    private ActionBarDrawerToggle drawerToggle;

    private ImageView imageViewAvatar;
    private TextView textViewEmail;
    private ImageView imageViewButtonEdit;

    private ImageView imageViewButtonGooglePlus;
    private ImageView imageViewButtonFB;
    private ImageView imageViewButtonTwitter;
    private ImageView imageViewButtonVK;

    private EditText editTextName;
    private EditText editTextTitle;
    private EditText editTextCompany;
    private EditText editTextPhone;
    private EditText editTextSkype;
    private EditText editTextDesc;

    private Switch switchPhone;
    private Switch switchEmail;
    private Switch switchSkype;
    private Switch switchGooglePlus;
    private Switch switchFacebook;
    private Switch switchTwitter;
    private Switch switchVkontakte;
    private Switch switchPrivateChat;
    private Button buttonResetPass;

    private CharSequence title;
    /**
     * Request codes for startActivityForResult, all routed through one switch in onActivityResult,
     * so they must differ from each other and from ImageCropActivity.REQUEST_CROP.
     */
    private static final int REQUEST_FOTO = 41;
    private static final int REQUEST_OPEN_IMAGE = 42;
    private static final int REQUEST_ULOGIN = 43;
    /**
     * Content Uri of the last gallery pick, kept only while it is decoded into the local avatar
     * file.
     */
    private Uri sourceUri;
    /**
     * One capture intent reused for every camera launch; each launch overwrites its EXTRA_OUTPUT
     * with the new temporary file's Uri.
     */
    private Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    /**
     * Where the camera was told to write; onActivityResult hands this Uri, not the returned data,
     * to the crop screen, which is why it is saved across recreation.
     */
    private Uri mImageUri;
    private File photo;
    /**
     * True after the server avatar loaded into the view, false when Picasso fell back to the
     * generated one; it decides whether the avatar dialog offers removal.
     */
    private boolean hasAvatar;
    /**
     * Local path of the last cropped image; cleared after a successful upload or when editing is
     * abandoned with back.
     */
    private String newAvatar;

    /**
     * Provider keys passed to uLogin and compared to choose which UnfoUser link field and which
     * icon to change.
     */
    private static final String GOOGLE = "google";
    private static final String FACEBOOK = "facebook";
    private static final String TWITTER = "twitter";
    private static final String VKONTAKTE = "vkontakte";

    /**
     * Permission request codes, handled in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITING_PERMISSIONS = 101;
    private static final int REQUEST_READ_PHONE_STATE_PERMISSIONS = 102;

    /**
     * Network whose login is in progress, set by addSoc and read when the uLogin result arrives;
     * it starts empty so no provider branch matches before a login.
     */
    private String currentSoc = "";

    /**
     * Network waiting on the phone-state permission prompt; null when nothing is pending.
     */
    private String requestSoc;

    /**
     * Whether the text fields are in edit mode; flipped by the edit button and reset by back.
     */
    private boolean editProfile = false;
    private RelativeLayout rlLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views looked up below belong to the layout named by getLayoutResource, so the
        // lookups follow super.onCreate.
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.profile_my_profile));

        newAvatar = "";

        imageViewAvatar = (ImageView) findViewById(R.id.image_avatar);
        textViewEmail = (TextView) findViewById(R.id.text_email);
        imageViewButtonEdit = (ImageView) findViewById(R.id.image_button_edit);
        editTextName = (EditText) findViewById(R.id.edit_name);
        editTextTitle = (EditText) findViewById(R.id.edit_position);
        editTextCompany = (EditText) findViewById(R.id.edit_organization);
        editTextPhone = (EditText) findViewById(R.id.edit_phone);
        editTextSkype = (EditText) findViewById(R.id.edit_skype);
        editTextDesc = (EditText) findViewById(R.id.edit_about_me);


        imageViewButtonGooglePlus = (ImageView) findViewById(R.id.image_google_plus);
        imageViewButtonFB = (ImageView) findViewById(R.id.image_fb);
        imageViewButtonTwitter = (ImageView) findViewById(R.id.image_twitter);
        imageViewButtonVK = (ImageView) findViewById(R.id.image_vk);

        switchPhone = (Switch) findViewById(R.id.switch_phone);
        switchEmail = (Switch) findViewById(R.id.switch_email);
        switchSkype = (Switch) findViewById(R.id.switch_skype);
        switchGooglePlus = (Switch) findViewById(R.id.switch_google_plus);
        switchFacebook = (Switch) findViewById(R.id.switch_facebook);
        switchTwitter = (Switch) findViewById(R.id.switch_twitter);
        switchVkontakte = (Switch) findViewById(R.id.switch_vkontakte);
        switchPrivateChat = (Switch) findViewById(R.id.switch_chat);

        buttonResetPass = (Button) findViewById(R.id.button_reset_pass);
        // The label reads change when the account already has a password and create when it does
        // not; updateButtonChangePass repeats the same check.
        if (UnfoUser.getInstance(this).getPassIsSet()) {
            buttonResetPass.setText(R.string.profile_change_password);
        } else {
            buttonResetPass.setText(R.string.profile_create_password);
        }
        buttonResetPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Password state is reread on every click instead of being captured at creation,
                // so the dialog chosen matches any change made since the screen opened.
                if (UnfoUser.getInstance(MyProfileActivity.this).getPassIsSet()) {
                    ChangePasswordDialogFragment dialogFragment = new ChangePasswordDialogFragment();
                    dialogFragment.show(getSupportFragmentManager(), null);
                } else {
                    NewPasswordDialogFragment dialogFragment = new NewPasswordDialogFragment();
                    dialogFragment.show(getSupportFragmentManager(), null);
                }
            }
        });

        rlLayout = (RelativeLayout) findViewById(R.id.rl_caption);


        // Binds all views from UnfoUser; initUI also runs after each successful profile refresh,
        // so its steps must stay safe to repeat.
        initUI();
        setNotEditableProfile();
    }

    /**
     * Refreshes the button label with the same rule as onCreate, without rebinding the rest of the
     * screen.
     */
    public void updateButtonChangePass() {
        if (UnfoUser.getInstance(this).getPassIsSet()) {
            buttonResetPass.setText(R.string.profile_change_password);
        } else {
            buttonResetPass.setText(R.string.profile_create_password);
        }
    }

    /**
     * Copies every value from UnfoUser into the views and attaches all listeners. It runs at
     * start, after each getProfile success and when back cancels editing, so text not yet saved is
     * replaced by the stored values.
     */
    private void initUI() {
        setNotEditableProfile();

        UnfoUser user = UnfoUser.getInstance(this);
        // The generated letter avatar serves twice: as the first image while the view is empty and
        // as Picasso's error image.
        TextDrawable defaultAvatar = AvatarGenerator.getInstance(this).getAvatar(user, AvatarGenerator.SIZE_BIG);
        // On later runs the view still shows the last loaded avatar, which then serves as
        // placeholder, so the picture does not fall back to letters while it reloads.
        if(imageViewAvatar.getDrawable()==null) {
            imageViewAvatar.setImageDrawable(defaultAvatar);
        }
        // Loads the server avatar cropped to a circle; the callback records the outcome in
        // hasAvatar for the avatar dialog.
        Picasso.with(this)
                .load(UnfoUser.getInstance(this).getAvatar())
                .transform(new CircleTransform()).placeholder(imageViewAvatar.getDrawable())
                .error(defaultAvatar).into(imageViewAvatar, new Callback() {
            @Override
            public void onSuccess() {
                hasAvatar= true;
            }
            @Override
            public void onError() {
                hasAvatar=false;
            }
        });
        imageViewAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the managed avatar dialog, whose items depend on hasAvatar at the moment
                // onCreateDialog built it.
                showDialog(ID_DIALOG_AVATAR);
            }
        });

        textViewEmail.setText(UnfoUser.getInstance(this).getEmail());

        imageViewButtonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit mode toggles only when online, because leaving it uploads. Trace: first tap
                // turns false into true and unlocks the fields; second tap turns true into false,
                // locks them and calls saveProfile.
                if (isOnline()) {
                    editProfile = !editProfile;

                    setEditProfile(editProfile);
                }
            }
        });

        // The text fields show UnfoUser values; saveProfile is the only place they are read back.
        editTextName.setText(UnfoUser.getInstance(this).getName());
        editTextTitle.setText(UnfoUser.getInstance(this).getTitle());
        editTextCompany.setText(UnfoUser.getInstance(this).getCompany());
        editTextPhone.setText(UnfoUser.getInstance(this).getPhone());
        editTextSkype.setText(UnfoUser.getInstance(this).getSkype());
        editTextDesc.setText(UnfoUser.getInstance(this).getDesc());

        // An empty link string means the network is not linked and shows the "_off" logo;
        // disableSoc writes exactly this empty value.
        if (UnfoUser.getInstance(this).getSocGoogle().equals("")) {
            imageViewButtonGooglePlus.setImageResource(R.drawable.logo_google_plus_off);
        } else {
            imageViewButtonGooglePlus.setImageResource(R.drawable.logo_google_plus);
        }
        if (UnfoUser.getInstance(this).getSocFb().equals("")) {
            imageViewButtonFB.setImageResource(R.drawable.logo_fb_off);
        } else {
            imageViewButtonFB.setImageResource(R.drawable.logo_fb);
        }
        if (UnfoUser.getInstance(this).getSocTwitter().equals("")) {
            imageViewButtonTwitter.setImageResource(R.drawable.logo_twitter_off);
        } else {
            imageViewButtonTwitter.setImageResource(R.drawable.logo_twitter);
        }
        if (UnfoUser.getInstance(this).getSocVk().equals("")) {
            imageViewButtonVK.setImageResource(R.drawable.logo_vk_off);
        } else {
            imageViewButtonVK.setImageResource(R.drawable.logo_vk);
        }

        // Each icon opens the same dialog; whether it offers linking or unlinking is decided from
        // the stored link at click time, not when the listener was attached.
        imageViewButtonGooglePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UnfoUser.getInstance(MyProfileActivity.this).getSocGoogle().equals("")) {
                    showAddRemoveSocDialog(GOOGLE, true);
                } else {
                    showAddRemoveSocDialog(GOOGLE, false);
                }
            }
        });
        imageViewButtonFB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UnfoUser.getInstance(MyProfileActivity.this).getSocFb().equals("")) {
                    showAddRemoveSocDialog(FACEBOOK, true);
                } else {
                    showAddRemoveSocDialog(FACEBOOK, false);
                }
            }
        });
        imageViewButtonTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UnfoUser.getInstance(MyProfileActivity.this).getSocTwitter().equals("")) {
                    showAddRemoveSocDialog(TWITTER, true);
                } else {
                    showAddRemoveSocDialog(TWITTER, false);
                }
            }
        });
        imageViewButtonVK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UnfoUser.getInstance(MyProfileActivity.this).getSocVk().equals("")) {
                    showAddRemoveSocDialog(VKONTAKTE, true);
                } else {
                    showAddRemoveSocDialog(VKONTAKTE, false);
                }
            }
        });

        // Each switch is set from UnfoUser before its listener is attached, so the initial value
        // sends nothing; setChecked notifies a listener only when the state actually changes.
        switchPhone.setChecked(UnfoUser.getInstance(this).isShowPhone());
        switchPhone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Offline, the switch is flipped back so it keeps showing the stored value, and
                // isOnline has already shown its Toast. CompoundButton does not notify again while
                // it is already notifying, so the revert starts no second callback. Example:
                // turning phone visibility on while offline leaves it off and UnfoUser unchanged.
                if (!isOnline()) {
                    switchPhone.setChecked(!isChecked);
                } else {
                    // The new flag is stored in UnfoUser before setProfile, which receives no
                    // field values as arguments.
                    UnfoUser.getInstance(MyProfileActivity.this).setShowPhone(isChecked);
                    setProfile();
                }
            }
        });
        switchEmail.setChecked(UnfoUser.getInstance(this).isShowEmail());
        switchEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isOnline()) {
                    switchEmail.setChecked(!isChecked);
                } else {
                    UnfoUser.getInstance(MyProfileActivity.this).setShowEmail(isChecked);
                    setProfile();
                }
            }
        });
        switchSkype.setChecked(UnfoUser.getInstance(this).isShowSkype());
        switchSkype.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isOnline()) {
                    switchSkype.setChecked(!isChecked);
                } else {
                    UnfoUser.getInstance(MyProfileActivity.this).setShowSkype(isChecked);
                    setProfile();
                }
            }
        });
        switchGooglePlus.setChecked(UnfoUser.getInstance(this).isShowGooglePlus());
        switchGooglePlus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isOnline()) {
                    switchGooglePlus.setChecked(!isChecked);
                } else {
                    UnfoUser.getInstance(MyProfileActivity.this).setShowGooglePlus(isChecked);
                    setProfile();
                }
            }
        });
        switchFacebook.setChecked(UnfoUser.getInstance(this).isShowFacebook());
        switchFacebook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isOnline()) {
                    switchFacebook.setChecked(!isChecked);
                } else {
                    UnfoUser.getInstance(MyProfileActivity.this).setShowFacebook(isChecked);
                    setProfile();
                }
            }
        });
        switchTwitter.setChecked(UnfoUser.getInstance(this).isShowTwitter());
        switchTwitter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isOnline()) {
                    switchTwitter.setChecked(!isChecked);
                } else {
                    UnfoUser.getInstance(MyProfileActivity.this).setShowTwitter(isChecked);
                    setProfile();
                }
            }
        });
        switchVkontakte.setChecked(UnfoUser.getInstance(this).isShowVkontakte());
        switchVkontakte.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isOnline()) {
                    switchVkontakte.setChecked(!isChecked);
                } else {
                    UnfoUser.getInstance(MyProfileActivity.this).setShowVkontakte(isChecked);
                    setProfile();
                }
            }
        });
        switchPrivateChat.setChecked(UnfoUser.getInstance(this).isChatNotify());
        switchPrivateChat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isOnline()) {
                    switchPrivateChat.setChecked(!isChecked);
                } else {
                    UnfoUser.getInstance(MyProfileActivity.this).setChatNotify(isChecked);
                    setProfile();
                }
            }
        });

        // The listeners are attached by now; reapplying the stored flags sends nothing, because
        // each value equals what was set just before its listener was attached.
        switchPhone.setChecked(UnfoUser.getInstance(this).isShowPhone());
        switchEmail.setChecked(UnfoUser.getInstance(this).isShowEmail());
        switchSkype.setChecked(UnfoUser.getInstance(this).isShowSkype());
        switchGooglePlus.setChecked(UnfoUser.getInstance(this).isShowGooglePlus());
        switchFacebook.setChecked(UnfoUser.getInstance(this).isShowFacebook());
        switchTwitter.setChecked(UnfoUser.getInstance(this).isShowTwitter());
        switchVkontakte.setChecked(UnfoUser.getInstance(this).isShowVkontakte());
        switchPrivateChat.setChecked(UnfoUser.getInstance(this).isChatNotify());
    }


    /**
     * Asks before linking (isAdd true) or unlinking a network. Nothing is shown when
     * Utils.isOnlineApp reports offline.
     */
    private void showAddRemoveSocDialog(final String soc, final boolean isAdd) {
        if (Utils.isOnlineApp(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (isAdd) {
                builder.setTitle(getString(R.string.profile_add_account));
            } else {
                builder.setTitle(getString(R.string.profile_disable_account));
            }
            // The message joins start text, network name and end text with spaces. For example,
            // unlinking Twitter gives the disable start string, a space, the Twitter name, a
            // space, then the disable end string. An unknown key leaves only the start and end
            // parts.
            String message;
            if (isAdd) {
                message = getString(R.string.profile_about_add_account_start) + " ";
            } else {
                message = getString(R.string.profile_about_disable_account_start) + " ";
            }
            if (soc.equals(GOOGLE)) {
                message = message + getString(R.string.profile_private_google_plus) + " ";
            }
            if (soc.equals(FACEBOOK)) {
                message = message + getString(R.string.profile_private_facebook) + " ";
            }
            if (soc.equals(TWITTER)) {
                message = message + getString(R.string.profile_private_twitter) + " ";
            }
            if (soc.equals(VKONTAKTE)) {
                message = message + getString(R.string.profile_private_vkontakte) + " ";
            }

            if (isAdd) {
                message += getString(R.string.profile_about_add_account_end);
            } else {
                message += getString(R.string.profile_about_disable_account_end);
            }

            builder.setMessage(message);

            builder.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (isAdd) {
                        // From API 23 linking needs READ_PHONE_STATE granted at runtime. When it
                        // is missing, the network is parked in requestSoc and
                        // onRequestPermissionsResult resumes addSoc after a grant. Unlinking needs
                        // no permission.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// Marshmallow+
                            if (PermissionsUtils.checkPhoneStatePermission(MyProfileActivity.this)) {
                                addSoc(soc);
                            } else {
                                requestSoc = soc;
                                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE_PERMISSIONS);
                            }
                        } else {
                            addSoc(soc);
                        }
                    } else {
                        disableSoc(soc);
                    }
                    // The dialog closes at once; linking continues in the uLogin activity and
                    // unlinking in the upload started by disableSoc.
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
    }

    /**
     * True unlocks the fields; false locks them and saves, so every exit from edit mode through
     * the button uploads the current text.
     */
    private void setEditProfile(boolean editProfile) {
        if (editProfile) {
            setEditableProfile();
        } else {
            setNotEditableProfile();
            saveProfile();

        }
    }

    /**
     * Copies all six text fields into UnfoUser, then uploads; empty fields are stored as empty
     * strings, not skipped.
     */
    private void saveProfile() {
        UnfoUser.getInstance(this).setName(editTextName.getText().toString());
        UnfoUser.getInstance(this).setTitle(editTextTitle.getText().toString());
        UnfoUser.getInstance(this).setCompany(editTextCompany.getText().toString());
        UnfoUser.getInstance(this).setPhone(editTextPhone.getText().toString());
        UnfoUser.getInstance(this).setSkype(editTextSkype.getText().toString());
        UnfoUser.getInstance(this).setDesc(editTextDesc.getText().toString());
        setProfile();
    }

    /**
     * Restores the edit-text background and both focus flags so the fields take input; the done
     * icon on the edit button marks that the next tap saves.
     */
    private void setEditableProfile() {
        imageViewButtonEdit.setImageResource(R.drawable.btn_profile_done);
        editTextName.setBackgroundResource(R.drawable.apptheme_edit_text_holo_light);
        editTextName.setFocusable(true);
        editTextName.setFocusableInTouchMode(true);
        editTextName.setClickable(true);
        editTextTitle.setBackgroundResource(R.drawable.apptheme_edit_text_holo_light);
        editTextTitle.setFocusable(true);
        editTextTitle.setFocusableInTouchMode(true);
        editTextTitle.setClickable(true);
        editTextCompany.setBackgroundResource(R.drawable.apptheme_edit_text_holo_light);
        editTextCompany.setFocusable(true);
        editTextCompany.setFocusableInTouchMode(true);
        editTextCompany.setClickable(true);
        editTextPhone.setBackgroundResource(R.drawable.apptheme_edit_text_holo_light);
        editTextPhone.setFocusable(true);
        editTextPhone.setFocusableInTouchMode(true);
        editTextPhone.setClickable(true);
        editTextSkype.setBackgroundResource(R.drawable.apptheme_edit_text_holo_light);
        editTextSkype.setFocusable(true);
        editTextSkype.setFocusableInTouchMode(true);
        editTextSkype.setClickable(true);
        editTextDesc.setBackgroundResource(R.drawable.apptheme_edit_text_holo_light);
        editTextDesc.setFocusable(true);
        editTextDesc.setFocusableInTouchMode(true);
        editTextDesc.setClickable(true);
    }

    /**
     * Makes the fields look and act like labels: transparent background (color 0), no focus and no
     * clicks. setFocusable(false) also turns off focus in touch mode, which is why
     * setEditableProfile sets both flags back.
     */
    private void setNotEditableProfile() {
        Log.d("SPARTA",String.valueOf(UnfoUser.getInstance(this).getId()));
        imageViewButtonEdit.setImageResource(R.drawable.btn_profile_edit);
        editTextName.setBackgroundColor(0);
        editTextName.setFocusable(false);
        editTextName.setClickable(false);
        editTextTitle.setBackgroundColor(0);
        editTextTitle.setFocusable(false);
        editTextTitle.setClickable(false);
        editTextCompany.setBackgroundColor(0);
        editTextCompany.setFocusable(false);
        editTextCompany.setClickable(false);
        editTextPhone.setBackgroundColor(0);
        editTextPhone.setFocusable(false);
        editTextPhone.setClickable(false);
        editTextSkype.setBackgroundColor(0);
        editTextSkype.setFocusable(false);
        editTextSkype.setClickable(false);
        editTextDesc.setBackgroundColor(0);
        editTextDesc.setFocusable(false);
        editTextDesc.setClickable(false);
    }

    /**
     * Lets any app that returns an image answer; the result comes back as REQUEST_OPEN_IMAGE. With
     * no such app installed the exception is swallowed and nothing happens.
     */
    private void selectAvatar() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_OPEN_IMAGE);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Reuses changeAvatar with a null path; on success the usual refresh chain redraws the avatar
     * through initUI.
     */
    private void removeAvatar() {
        changeAvatar(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This local intent shadows the camera field; it only carries the image on to the crop
        // screen.
        Intent intent = null;
        switch (requestCode) {
            case REQUEST_FOTO:
                // The camera wrote to mImageUri, given in captureImageFromCamera, so the returned
                // data is not needed here.
                if (resultCode == Activity.RESULT_OK) {
                    intent = new Intent(this, ImageCropActivity.class);
                    intent.setData(mImageUri);
                    startActivityForResult(intent, ImageCropActivity.REQUEST_CROP);
                }
                break;
            case REQUEST_OPEN_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getData() != null) {
                        // The picked image is decoded and rewritten as a JPEG in the app's own
                        // files dir, so the crop screen gets a file Uri rather than the picker's
                        // content Uri.
                        sourceUri = data.getData();

                        try
                        {
                            OutputStream outputStream = null;
                            String filePath = getAvatarPath();

                            File parent = new File(filePath).getParentFile();
                            // Creates the temp folder on first use; a failure here goes to the
                            // outer catch, which only logs.
                            if (!parent.exists() && !parent.mkdirs()) {
                                throw new IOException("Path to file could not be created.");
                            }

                            outputStream = new FileOutputStream(filePath);

                            Bitmap bmImg = null;
                            try {
                                bmImg = MediaStore.Images.Media.getBitmap(getContentResolver(), sourceUri);
                                if (bmImg == null) throw new IOException("Image could not be decoded.");

                                // JPEG at quality 90. Every pick overwrites the same avatar.jpg,
                                // so only one local copy exists at a time.
                                bmImg.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);

                                // The bitmap is freed at once, since its pixels are now on disk.
                                if(!bmImg.isRecycled()) bmImg.recycle();
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(this, R.string.crop__loading_error, Toast.LENGTH_SHORT).show();
                                // When decoding fails, the Toast is shown and no crop starts; the
                                // finally block still closes the stream before returning.
                                return;
                            } finally {
                                outputStream.close();
                            }
                            File avatar = new File(filePath);
                            intent = new Intent(this, ImageCropActivity.class);
                            intent.setData(Uri.fromFile(avatar));
                            startActivityForResult(intent, ImageCropActivity.REQUEST_CROP);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case REQUEST_ULOGIN:
                // The SDK returns the user data as a map in this extra, read before the result
                // code because both branches use it.
                HashMap<String, String> userdata = (HashMap<String, String>) data.getSerializableExtra("com.ulogin.sdk.userdata");
                switch (resultCode) {
                    case RESULT_OK:
                        // The user has successfully logged in and his data is now available
                        Log.e("KEYS", userdata.keySet().toString());

                        // Linking requires a non-empty email from the network; without one nothing
                        // is stored and an error is shown. currentSoc picks the field: after
                        // addSoc("vkontakte"), only the VK link gets the returned "profile" value
                        // and only the VK icon turns on.
                        if (userdata.get("email") != null && !userdata.get("email").toString().equals("")) {
                            if (currentSoc.equals(GOOGLE)) {
                                UnfoUser.getInstance(this).setSocGoogle(userdata.get("profile").toString());
                                imageViewButtonGooglePlus.setImageResource(R.drawable.logo_google_plus);
                            }
                            if (currentSoc.equals(FACEBOOK)) {
                                UnfoUser.getInstance(this).setSocFb(userdata.get("profile").toString());
                                imageViewButtonFB.setImageResource(R.drawable.logo_fb);
                            }
                            if (currentSoc.equals(TWITTER)) {
                                UnfoUser.getInstance(this).setSocTwitter(userdata.get("profile").toString());
                                imageViewButtonTwitter.setImageResource(R.drawable.logo_twitter);
                            }
                            if (currentSoc.equals(VKONTAKTE)) {
                                UnfoUser.getInstance(this).setSocVk(userdata.get("profile").toString());
                                imageViewButtonVK.setImageResource(R.drawable.logo_vk);
                            }
                            // One upload after storing the link; its success chain reloads the
                            // whole screen.
                            setProfile();
                        } else {
                            showErrorMessage(getString(R.string.login_soc_email_not_exist));
                        }
                        break;
                    case RESULT_CANCELED:
                        // The user cancelled the authorisation process
                        if (userdata.get("error").equals("canceled")) { // Check if the user cancelled the authorisation
                            Toast.makeText(this, "Cancelled", Toast.LENGTH_SHORT).show();
                        } else {
                            // Error
                            Toast.makeText(this, "Error: " + userdata.get("error"), Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
                break;
            case ImageCropActivity.REQUEST_CROP:
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null) {
                        Toast.makeText(this, "intent is null", Toast.LENGTH_SHORT);
                        return;
                    }
                    // The crop screen returns its file as a Uri under "output"; only its path is
                    // kept for the upload.
                    Uri cropedUri = (Uri) data.getExtras().get("output");
                    if (cropedUri == null) {
                        Toast.makeText(this, "uri is null", Toast.LENGTH_SHORT);
                        return;
                    }
                    // newAvatar holds the path until the upload succeeds.
                    newAvatar = cropedUri.getPath();
                    changeAvatar(newAvatar);

                }
                break;

        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_my_profile;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Keeps the title and shows it in the support action bar; onCreate calls this after
        // super.onCreate.
        this.title = title;
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void onBackPressed() {
        // Back while editing cancels the edit: initUI rereads the stored values, dropping unsaved
        // text, and no upload runs. Back leaves the screen only when not editing.
        if (editProfile) {
            initUI();
            setNotEditableProfile();
            editProfile = false;
            newAvatar="";
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Uploads when online. On success getProfile fetches the server copy and initUI redraws, so
     * the screen ends up showing what the server returned. API errors are shown to the user; the
     * onError callback takes no action.
     */
    private void setProfile() {
        if (isOnline()) {
            UnfoHTTPClient.getInstance().setProfile(this, new VoidOperationCallback() {

                @Override
                protected void onError(Exception error) {

                }

                @Override
                protected void onJsonError(APIError error) {
                    showErrorMessage(error);
                }

                @Override
                protected void onCompleted() {
                    getProfile();
                }
            });
        }
    }

    /**
     * Uploads the given path, or null from removeAvatar. Every outcome calls removeDialog, so the
     * avatar dialog is rebuilt next time with the current hasAvatar. Success also clears newAvatar
     * and runs setProfile, whose chain reloads the avatar through initUI.
     */
    private void changeAvatar(String avatarPhoto) {
        if (isOnline()) {
            UnfoHTTPClient.getInstance().changeAvatar(this, avatarPhoto, new VoidOperationCallback() {

                @Override
                protected void onError(Exception error) {
                    removeDialog(ID_DIALOG_AVATAR);
                }

                @Override
                protected void onJsonError(APIError error) {
                    removeDialog(ID_DIALOG_AVATAR);
                    showErrorMessage(error);
                }

                @Override
                protected void onCompleted() {
                    newAvatar="";
                    removeDialog(ID_DIALOG_AVATAR);
                    setProfile ();
                }
            });
        }
    }

    /**
     * Fetches the profile and reruns initUI on success; on an API error the message is shown and
     * the views stay as they are.
     */
    private void getProfile() {
        if (isOnline()) {
            UnfoHTTPClient.getInstance().getProfile(this, new VoidOperationCallback() {

                @Override
                protected void onError(Exception error) {

                }

                @Override
                protected void onJsonError(APIError error) {
                    showErrorMessage(error);
                }

                @Override
                protected void onCompleted() {
                    initUI();
                }
            });
        }
    }

    /**
     * On success the local user is signed out through exitUser and the activity closes.
     */
    private void resetPass(String email) {
        if (isOnline()) {
            UnfoHTTPClient.getInstance().resetPass(this, email, new VoidOperationCallback() {

                @Override
                protected void onError(Exception error) {

                }

                @Override
                protected void onJsonError(APIError error) {
                    showErrorMessage(error);
                }

                @Override
                protected void onCompleted() {
                    UnfoUser.getInstance(MyProfileActivity.this).exitUser();
                    finish();
                }
            });
        }
    }

    /**
     * True only for an active, connected network. A false result also shows a long Toast, so
     * callers that stop when offline need no message of their own.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = cm.getActiveNetworkInfo();
        if (nInfo != null && nInfo.isConnected()) {
            return true;
        } else {
            Toast.makeText(this, R.string.profile_for_edit_profile, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Stores the network in currentSoc for the result handler, then opens uLogin for just that
     * provider and asks for email as an optional field, which the handler requires.
     */
    private void addSoc(String soc) {
        currentSoc = soc;
        Intent i = new Intent(getApplicationContext(), UloginAuthActivity.class);
        String[] provider = {soc};
        String[] optional = {"email"};
        // The lists are wrapped in ArrayList so they go into the intent as Serializable extras.
        i.putExtra("com.ulogin.sdk.providers", new ArrayList<>(Arrays.asList(provider)));
        i.putExtra("com.ulogin.sdk.optional", new ArrayList<>(Arrays.asList(optional)));

        i.putExtra("com.ulogin.sdk.app_id", "YOUR_ULOGIN_APP_ID");
        i.putExtra("com.ulogin.sdk.secret_key", "YOUR_ULOGIN_SECRET_KEY");
        startActivityForResult(i, REQUEST_ULOGIN);
    }

    /**
     * Writes the empty string that initUI and the click handlers treat as unlinked, switches the
     * icon at once, then uploads.
     */
    private void disableSoc(String soc) {
        if (soc.equals(GOOGLE)) {
            UnfoUser.getInstance(this).setSocGoogle("");
            imageViewButtonGooglePlus.setImageResource(R.drawable.logo_google_plus_off);
        }
        if (soc.equals(FACEBOOK)) {
            UnfoUser.getInstance(this).setSocFb("");
            imageViewButtonFB.setImageResource(R.drawable.logo_fb_off);
        }
        if (soc.equals(TWITTER)) {
            UnfoUser.getInstance(this).setSocTwitter("");
            imageViewButtonTwitter.setImageResource(R.drawable.logo_twitter_off);
        }
        if (soc.equals(VKONTAKTE)) {
            UnfoUser.getInstance(this).setSocVk("");
            imageViewButtonVK.setImageResource(R.drawable.logo_vk_off);
        }

        setProfile();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    /**
     * showDialog calls this once per id; the avatar items stay fixed by hasAvatar at that moment
     * until removeDialog discards the dialog. Example: without an avatar the items are photo,
     * pick, cancel (0 to 2); with one, remove sits at 2 and cancel moves to 3.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch (id) {
            case ID_DIALOG_AVATAR:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.profile_edit_avatar));
                if (!hasAvatar) {
                    final CharSequence[] items = {getString(R.string.profile_do_foto), getString(R.string.profile_select_image), getString(R.string.dialog_cancel)};
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            switch (item) {
                                case 0:
                                    // The camera path goes through the permission wrapper first.
                                    captureImageFromWrapper();
                                    break;
                                case 1:
                                    selectAvatar();
                                    break;
                                default:
                                    dialog.cancel();
                                    break;
                            }
                        }
                    });
                } else {
                    final CharSequence[] items = {getString(R.string.profile_do_foto), getString(R.string.profile_select_image), getString(R.string.profile_remove_image), getString(R.string.dialog_cancel)};
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            switch (item) {
                                case 0:
                                    captureImageFromWrapper();
                                    break;
                                case 1:
                                    selectAvatar();
                                    break;
                                case 2:
                                    removeAvatar();
                                    break;
                                default:
                                    dialog.cancel();
                                    break;
                            }
                        }
                    });
                }
                dialog = builder.create();
                break;
            case ID_DIALOG_RESET_PASS:
                builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.profile_for_reset_pass));
                builder.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Confirming resets using the stored email; resetPass signs the user out
                        // after a success.
                        resetPass(UnfoUser.getInstance(MyProfileActivity.this).getEmail());
                        dialog.cancel();
                    }
                });
                builder.setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                dialog = builder.create();
                break;
            default:
                // An unknown id yields no dialog.
                dialog = null;
                break;
        }
        return dialog;
    }

    private String getAvatarPath() {
        // The internal files dir plus temp/avatar.jpg: one fixed name reused for every gallery
        // pick.
        return getFilesDir() + "/temp" + "/avatar.jpg";
    }

    /**
     * Below API 23 the permission comes with installation. From 23 on, the permission is requested;
     * when the system reports that a rationale should be shown, as after a denial, only the
     * denied dialog appears.
     */
    public void captureImageFromWrapper() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            captureImageFromCamera();
        } else {
            // The camera output goes to external storage, so WRITE_EXTERNAL_STORAGE is checked
            // before launching.
            int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.profile_storage_permission_denied_title))
                            .setMessage(getString(R.string.profile_storage_permission_denied))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .create()
                            .show();
                } else {
                    // The answer arrives in onRequestPermissionsResult under
                    // REQUEST_WRITING_PERMISSIONS, which starts the camera after a grant.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_WRITING_PERMISSIONS);
                }

            } else {
                captureImageFromCamera();
            }
        }
    }

    /**
     * The temporary file is deleted right after creation so only its unique name is kept, and the
     * camera creates the file there. If creation throws, the camera is not started.
     */
    public void captureImageFromCamera() {
        try {
            photo = createTemporaryFile("picture", ".jpg");
            photo.delete();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.profile_photo_file_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // The file Uri goes to the camera as EXTRA_OUTPUT; onActivityResult passes this same Uri
        // to the crop screen.
        mImageUri = Uri.fromFile(photo);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

        startActivityForResult(intent, REQUEST_FOTO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITING_PERMISSIONS:
                // An empty result array, as when the prompt is interrupted, counts as denied and
                // nothing happens.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    captureImageFromCamera();
                }
                break;
            case REQUEST_READ_PHONE_STATE_PERMISSIONS:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && requestSoc != null) {
                    // requestSoc is cleared after use, so a later grant does not relink an earlier
                    // choice.
                    addSoc(requestSoc);
                    requestSoc = null;
                }

                break;
        }
    }

    /**
     * Makes a hidden .temp folder at the external storage root and creates a file there named
     * "picture", then random characters, then ".jpg". If the folder cannot be made, createTempFile
     * throws, and captureImageFromCamera shows its error Toast.
     */
    private File createTemporaryFile(String part, String ext) throws Exception {
        File tempDir = Environment.getExternalStorageDirectory();
        tempDir = new File(tempDir.getAbsolutePath() + "/.temp/");
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        return File.createTempFile(part, ext, tempDir);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // keep the camera output uri across recreation
        if (mImageUri != null)
            outState.putString("cameraImageUri", mImageUri.toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the camera Uri saved in onSaveInstanceState, so a camera result that arrives
        // after recreation can still be cropped.
        if (savedInstanceState.containsKey("cameraImageUri")) {
            mImageUri = Uri.parse(savedInstanceState.getString("cameraImageUri"));
        }
    }

}
