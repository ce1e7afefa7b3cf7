/*
 * Robolectric tests that drive the account screens and the HTTP client against the server,
 * checking both what the screens show and what the server keeps. Each test gets a new AppHost in
 * setUp and stops it in tearDown; the host launches screens, follows the activities they start,
 * and waits for asynchronous replies with until or settle. Screen flows are checked by clicking
 * views and reading dialogs and toasts. Calls with no screen go through call and voidCall, which
 * wrap a callback that records whichever outcome arrives. Shared state lives in the UnfoUser
 * singleton, so several tests blank or seed its fields before checking what a server reload writes
 * back.
 */
package pro.zensatro.cardif;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pro.zensatro.cardif.activities.BaseActivity;
import pro.zensatro.cardif.activities.ImageCropActivity;
import pro.zensatro.cardif.activities.LoginActivity;
import pro.zensatro.cardif.activities.LoginDialogActivity;
import pro.zensatro.cardif.activities.MyProfileActivity;
import pro.zensatro.cardif.activities.PolicyPDNActivity;
import pro.zensatro.cardif.activities.RegisterActivity;
import pro.zensatro.cardif.activities.SpeechActivity;
import pro.zensatro.cardif.activities.ResetPasswordActivity;
import pro.zensatro.cardif.activities.ResetPasswordConfirmActivity;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.models.UserInfo;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.OperationCallback;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;
import ru.ulogin.sdk.UloginAuthActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pro.zensatro.cardif.StartAndNavigationTest.deliver;
import static pro.zensatro.cardif.StartAndNavigationTest.logIn;

/** J04 log in, J03 register, J07 reset password, J08 profile, J09 avatar, J10 password, and the calls with no screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static UnfoUser user() {
        return UnfoUser.getInstance(AppHost.app());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns null both when no dialog was ever shown and when the latest one is closed, so
     * waiting on a non-null message waits for a dialog that is actually on screen.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The latest dialog must be a platform AlertDialog for the cast to hold; the settle afterwards
     * lets the work started by the answer run before the test goes on.
     */
    private void answerYes() {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    /** Calls the client with a callback that records the result, or the APIError, and waits for it. */
    private Object call(java.util.function.Consumer<OperationCallback<UserInfo>> request) {
        // The first callback to fire fills the reference; a null result from onCompleted would
        // leave it empty and the wait would not end.
        final AtomicReference<Object> got = new AtomicReference<>();
        request.accept(new OperationCallback<UserInfo>() {
            @Override protected void onCompleted(UserInfo result) { got.set(result); }
            @Override protected void onError(Exception ex) { got.set(ex); }
            @Override protected void onJsonError(APIError error) { got.set(error); }
        });
        host.until(() -> got.get() != null);
        return got.get();
    }

    /**
     * Works like call for status-only requests; success is recorded as the string "ok", since a
     * Void result carries no value.
     */
    private Object voidCall(java.util.function.Consumer<VoidOperationCallback> request) {
        final AtomicReference<Object> got = new AtomicReference<>();
        request.accept(new VoidOperationCallback() {
            @Override protected void onCompleted() { got.set("ok"); }
            @Override protected void onError(Exception ex) { got.set(ex); }
            @Override protected void onJsonError(APIError error) { got.set(error); }
        });
        host.until(() -> got.get() != null);
        return got.get();
    }

    /**
     * Goes straight through UnfoHTTPClient.loginUser rather than a screen and returns the UserInfo
     * on success or the APIError on refusal.
     */
    private Object login(BaseActivity owner, String email, String pass) {
        return call(cb -> UnfoHTTPClient.getInstance().loginUser(owner, email, pass, cb));
    }

    @Test
    public void logInFromTheDialogLoadsTheProfile() {
        Activity dialog = host.launch(LoginDialogActivity.class);
        dialog.findViewById(R.id.button_login).performClick();
        // The dialog screen's login button opens LoginActivity, which closes itself once the
        // server accepts the credentials.
        Activity login = host.follow();
        type(login, R.id.edit_text_email, "ivan@example.org");
        type(login, R.id.edit_text_pass, "ivan123");
        login.findViewById(R.id.button_login).performClick();
        host.until(login::isFinishing);
        assertEquals("Иван Смирнов", user().getName());
        assertEquals("ivan@example.org", user().getEmail());
        assertEquals("ivan123", user().getPassword());
        // The password is kept for getPassword, but no entry in the user_saved preferences holds
        // it as a plain value.
        assertFalse(AppHost.app().getSharedPreferences("user_saved", 0).getAll().containsValue("ivan123"));
        // After deliver hands the finished login's result to the dialog screen, that screen must
        // finish as well and report RESULT_OK.
        deliver(host, dialog, login);
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
    }

    @Test
    public void loginAndRegistrationRefuseBadInput() {
        Activity login = host.launch(LoginActivity.class);
        type(login, R.id.edit_text_email, "ivan@example.org");
        type(login, R.id.edit_text_pass, "wrong");
        login.findViewById(R.id.button_login).performClick();
        // With a wrong password the server's message appears in a dialog, the screen stays open
        // and no user id is set.
        host.until(() -> dialogMessage() != null);
        assertEquals("Неверный пароль.", dialogMessage());
        assertFalse(login.isFinishing());
        assertTrue(user().getId() <= 0);

        Activity register = host.launch(RegisterActivity.class);
        type(register, R.id.edit_text_email, "vera@example");
        register.findViewById(R.id.button_register).performClick();
        // The malformed address is refused on the screen itself, so the message is read at once
        // with no wait for a reply.
        assertEquals(register.getString(R.string.dialog_email_valid_error), dialogMessage());
        type(register, R.id.edit_text_email, "olga@example.org");
        type(register, R.id.edit_text_pass, "x");
        register.findViewById(R.id.button_register).performClick();
        // An address that is already registered, with a one-letter password: the server's
        // duplicate-address error is awaited and the screen stays open.
        host.until(() -> "Этот e-mail уже зарегистрирован.".equals(dialogMessage()));
        assertFalse(register.isFinishing());
    }

    @Test
    public void registerLinksToLoginAndThePolicy() {
        Activity register = host.launch(RegisterActivity.class);
        register.findViewById(R.id.text_more).performClick();
        // The text below the form opens the policy screen, and the login link then opens
        // LoginActivity.
        assertEquals(PolicyPDNActivity.class, host.follow().getClass());
        register.findViewById(R.id.text_button_login).performClick();
        Activity login = host.follow();
        assertEquals(LoginActivity.class, login.getClass());
        type(login, R.id.edit_text_email, "petr@example.org");
        type(login, R.id.edit_text_pass, "petr123");
        login.findViewById(R.id.button_login).performClick();
        host.until(login::isFinishing);
        deliver(host, register, login);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        // A login started from registration also returns RESULT_OK to the registration screen, and
        // the stored user becomes id 3.
        assertEquals(3, user().getId());
    }

    @Test
    public void guestWhoRatesASpeechRegistersFirstAndTheRatingIsSentAfter() {
        host.launch(pro.zensatro.cardif.activities.SplashActivity.class);
        // Splash first, then the screen it leads to, so the app runs with no logged-in user.
        host.next();
        SpeechActivity speech = host.launch(SpeechActivity.class, new Intent(AppHost.app(), SpeechActivity.class).putExtra("id", 3));
        RatingBar bar = (RatingBar) speech.findViewById(R.id.rating_bar);
        // Rating with no account opens a choice dialog instead of sending; its item 0 starts
        // registration.
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 4, true);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // register
        host.settle();
        Activity register = StartAndNavigationTest.register(host);
        assertEquals(RegisterActivity.class, register.getClass());
        // The register helper from StartAndNavigationTest completes sign-up, after which the
        // stored email belongs to the new account.
        assertEquals("vera@example.org", user().getEmail());
        // Delivering the registration result back to the speech screen sends the rating that was
        // held, so the server then reports 4 as this user's rate for speech 3.
        deliver(host, speech, register);
        final AtomicReference<Object> rate = new AtomicReference<>();
        OperationCallback<java.util.List<String>> got = new OperationCallback<java.util.List<String>>() {
            @Override protected void onCompleted(java.util.List<String> result) { rate.set(result); }
            // Transport errors are ignored here, so only a parsed result or an APIError ends the
            // wait.
            @Override protected void onError(Exception ex) { }
            @Override protected void onJsonError(APIError error) { rate.set(error); }
        };
        UnfoHTTPClient.getInstance().getSpeechRate(speech, 3, got);
        host.until(() -> rate.get() != null);
        assertEquals("4", ((java.util.List<?>) rate.get()).get(1)); // your rate
        // Cleared so the next wait needs the second reply instead of passing at once on the first.
        rate.set(null);
        UnfoHTTPClient.getInstance().getSpeechRate(speech, 999, got); // a speech the server no longer has
        host.until(() -> rate.get() != null);
        assertTrue(rate.get() instanceof APIError);
    }

    @Test
    public void resetPasswordWithTheCodeFromTheServerLogLogsIn() {
        Activity login = host.launch(LoginActivity.class);
        type(login, R.id.edit_text_email, "olga@example.org");
        login.findViewById(R.id.text_forgot_password).performClick();
        Activity reset = host.follow();
        assertEquals("olga@example.org", ((TextView) reset.findViewById(R.id.reset_password_edit_email)).getText().toString());
        // The server prints the reset code to System.out; output is captured only for the click
        // and restored in finally, so a failed wait cannot leave it redirected.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            reset.findViewById(R.id.reset_password_send_mail).performClick();
            // The wait ends once the reset screen starts the confirmation screen.
            host.until(() -> shadowOf(AppHost.app()).peekNextStartedActivity() != null);
        } finally {
            System.setOut(out);
        }
        // The digits after this prefix are the code typed into the confirmation screen below and
        // reused at the end.
        Matcher code = Pattern.compile("code for olga@example.org: (\\d+)").matcher(log.toString());
        assertTrue(code.find());
        Activity confirm = host.follow();
        assertEquals(ResetPasswordConfirmActivity.class, confirm.getClass());
        type(confirm, R.id.reset_password_edit_code, code.group(1));
        type(confirm, R.id.reset_password_edit_new_pass, "olga-new");
        // A confirmation that differs is refused on the screen and sends nothing: the code still works below.
        type(confirm, R.id.reset_password_edit_new_pass_confirm, "olga-nwe");
        confirm.findViewById(R.id.reset_password_send_confirm).performClick();
        host.settle();
        assertEquals("Пароли не совпадают", dialogMessage());
        assertFalse(confirm.isFinishing());
        type(confirm, R.id.reset_password_edit_new_pass_confirm, "olga-new");
        confirm.findViewById(R.id.reset_password_send_confirm).performClick();
        host.until(confirm::isFinishing);
        // Each finished screen's result goes to the one that opened it, confirmation to reset and
        // reset to login, after which login finishes too.
        deliver(host, reset, confirm);
        assertTrue(reset.isFinishing());
        deliver(host, login, reset);
        host.until(login::isFinishing);
        // A completed reset logs the user in, as id 2 with the account's stored name.
        assertEquals(2, user().getId());
        assertEquals("Ольга Кузнецова", user().getName());

        BaseActivity owner = (BaseActivity) login;
        // After the reset the old password is refused, the new one works, and the used code cannot
        // log in a second time.
        assertTrue(login(owner, "olga@example.org", "olga123") instanceof APIError);
        assertTrue(login(owner, "olga@example.org", "olga-new") instanceof UserInfo);
        Object reused = call(cb -> UnfoHTTPClient.getInstance().getAuthenticationByCode(owner, code.group(1), "again", cb));
        assertEquals("Код восстановления пароля указан неверно или уже использован.", ((APIError) reused).getDescription());
    }

    @Test
    public void profileEditsSwitchesAndSocialLinksAreSavedOnTheServer() {
        logIn(host, "olga@example.org", "olga123");
        MyProfileActivity profile = host.launch(MyProfileActivity.class);
        // The first click on the edit button opens editing and the second saves the typed position
        // and skype fields.
        profile.findViewById(R.id.image_button_edit).performClick();
        type(profile, R.id.edit_position, "Арт-директор");
        type(profile, R.id.edit_skype, "olga.k");
        profile.findViewById(R.id.image_button_edit).performClick();
        host.settle();
        // The switch turns off showing the email, which isShowEmail reports as false after the
        // reload.
        profile.findViewById(R.id.switch_email).performClick();
        host.settle();

        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        profile.findViewById(R.id.image_fb).performClick();
        // Confirms the dialog opened by the fb icon, which leads to the social login screen.
        answerYes();
        Activity ulogin = host.follow();
        assertEquals(UloginAuthActivity.class, ulogin.getClass());
        // This form holds an email field, a profile link field and a group whose first child
        // submits.
        ViewGroup form = (ViewGroup) ((ViewGroup) ulogin.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("olga@example.org");
        ((EditText) form.getChildAt(1)).setText("https://facebook.com/olga.k");
        ((ViewGroup) form.getChildAt(2)).getChildAt(0).performClick();
        // The social screen's result goes back to the profile, which saves the link on the server.
        deliver(host, profile, ulogin);
        host.settle();

        // The title is blanked locally so only a server reload can restore it; the getProfile call
        // then shows each edit reached the server.
        user().setTitle("");
        assertEquals("ok", voidCall(cb -> UnfoHTTPClient.getInstance().getProfile(profile, cb)));
        assertEquals("Арт-директор", user().getTitle());
        assertEquals("olga.k", user().getSkype());
        assertFalse(user().isShowEmail());
        assertEquals("https://facebook.com/olga.k", user().getSocFb());

        // A second click on the linked icon, once confirmed, removes the link.
        profile.findViewById(R.id.image_fb).performClick();
        answerYes();
        host.settle();
        // A dummy local value, so the empty value after the reload shows the server cleared the
        // link.
        user().setSocFb("x");
        voidCall(cb -> UnfoHTTPClient.getInstance().getProfile(profile, cb));
        assertEquals("", user().getSocFb());

        // An expired session: saving and loading the profile report the server's error, and no progress stays up.
        user().setSessionId("expired");
        // With a session the server does not know, edit then save; the server's session-not-found
        // message must appear.
        profile.findViewById(R.id.image_button_edit).performClick();
        profile.findViewById(R.id.image_button_edit).performClick();
        host.until(() -> "Войдите в приложение: сессия не найдена.".equals(dialogMessage()));
        // No ProgressDialog may still be showing, so each failing path closed its dialog.
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown instanceof android.app.ProgressDialog && shown.isShowing());
        // Loading the profile with the same bad session reports the server's APIError as well.
        assertTrue(voidCall(cb -> UnfoHTTPClient.getInstance().getProfile(profile, cb)) instanceof APIError);
    }

    /** Picks an item of the profile's avatar menu: 1 choose an image, 2 remove (when there is an avatar). */
    private Intent avatarMenu(MyProfileActivity profile, int item) {
        // Item 0 of this menu is used below to take a photo; getNextStartedActivity removes the
        // intent it returns, so a later read gives the next one or null.
        profile.findViewById(R.id.image_avatar).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        host.settle();
        return shadowOf(AppHost.app()).getNextStartedActivity();
    }

    /** Rotates and crops in ImageCropActivity, then waits for the upload. */
    private void cropAndUpload(MyProfileActivity profile) {
        // The old value is kept so the wait below needs a new upload path, not just any avatar
        // already stored.
        String before = user().getAvatar();
        Activity crop = host.follow();
        assertEquals(ImageCropActivity.class, crop.getClass());
        // Rotates once and presses Done; the crop screen must finish before its result is
        // delivered to the profile.
        crop.findViewById(R.id.btn_rotate_right).performClick();
        crop.findViewById(R.id.btn_done).performClick();
        host.until(crop::isFinishing);
        deliver(host, profile, crop);
        host.until(() -> user().getAvatar().contains("uploads/avatar3-") && !user().getAvatar().equals(before));
    }

    @Test
    public void avatarFromTheGalleryIsCroppedUploadedAndRemoved() throws Exception {
        logIn(host, "petr@example.org", "petr123");
        MyProfileActivity profile = host.launch(MyProfileActivity.class);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 300x240 PNG is encoded in memory and then registered under a content Uri, so the
        // profile can read it as the picked image.
        Bitmap.createBitmap(300, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);

        Intent pick = avatarMenu(profile, 1);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(profile.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        // receiveResult answers the pick intent with that Uri, as a gallery would.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        cropAndUpload(profile);

        // The menu is reopened until it lists four items, which happens once an avatar is set;
        // each try with fewer items is dismissed.
        host.until(() -> {
            profile.findViewById(R.id.image_avatar).performClick();
            android.app.AlertDialog shown = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            boolean full = shown.getListView().getCount() == 4;
            if (full) shown.getListView().performItemClick(null, 2, 2); // remove
            else shown.dismiss();
            return full;
        });
        // After removal the stored avatar is exactly getBaseUrl(), with no image path after it.
        host.until(() -> user().getAvatar().equals(zensaTroApp.getBaseUrl()));
    }

    @Test
    public void aCropThatCannotBeWrittenIsNotReturnedAsDone() {
        logIn(host, "petr@example.org", "petr123");
        MyProfileActivity profile = host.launch(MyProfileActivity.class);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(300, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(profile.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(profile).receiveResult(avatarMenu(profile, 1), Activity.RESULT_OK, new Intent().setData(picked));
        Activity crop = host.follow();
        // A folder now stands where the cropped image is to be written.
        File file = new File(crop.getIntent().getData().getPath());
        assertTrue(file.delete() && file.mkdir());
        // Done must finish the crop at once with RESULT_CANCELED instead of reporting a result
        // that has no file behind it.
        crop.findViewById(R.id.btn_done).performClick();
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
    }

    @Test
    public void takingAPhotoAsksForStorageAndStartsNoCameraWithoutAFile() throws Exception {
        logIn(host, "petr@example.org", "petr123");
        MyProfileActivity profile = host.launch(MyProfileActivity.class);
        // The storage has a file where the photos' folder would go.
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".temp").createNewFile());
        // Item 0, taking a photo, first asks for storage permission.
        avatarMenu(profile, 0);
        ShadowActivity.PermissionsRequest asked = shadowOf(profile).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Granting it continues the flow, but the blocking file means no camera intent is started
        // and the file error is shown as a toast.
        profile.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        assertEquals(profile.getString(R.string.profile_photo_file_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changePasswordNeedsTheOldOneAndASocialAccountCreatesOne() throws Exception {
        logIn(host, "ivan@example.org", "ivan123");
        MyProfileActivity profile = host.launch(MyProfileActivity.class);
        TextView button = (TextView) profile.findViewById(R.id.button_reset_pass);
        // An account that has a password gets the change-password label.
        assertEquals(profile.getString(R.string.profile_change_password), button.getText().toString());
        button.performClick();
        host.settle();
        AlertDialog change = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) change.findViewById(R.id.editTextOldPassword)).setText("nope");
        ((EditText) change.findViewById(R.id.editTextNewPassword)).setText("ivan-new");
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wrong old password brings the server's message and leaves the stored password as it
        // was.
        host.until(() -> "Старый пароль указан неверно.".equals(dialogMessage()));
        assertEquals("ivan123", user().getPassword());
        button.performClick();
        host.settle();
        change = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) change.findViewById(R.id.editTextOldPassword)).setText("ivan123");
        ((EditText) change.findViewById(R.id.editTextNewPassword)).setText("ivan-new");
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The right old password updates the stored password, shows the changed toast, and the new
        // password then works for login.
        host.until(() -> "ivan-new".equals(user().getPassword()));
        assertEquals(profile.getString(R.string.dialog_password_changed), ShadowToast.getTextOfLatestToast());
        assertTrue(login(profile, "ivan@example.org", "ivan-new") instanceof UserInfo);

        // nina has only a social account: the two-step social login, then a new password
        Method md5 = BaseActivity.class.getDeclaredMethod("getHashMD5", String.class);
        md5.setAccessible(true);
        // The first step, with a null secret, returns a session whose id is part of the hashed
        // input for the second step.
        UserInfo first = (UserInfo) call(cb -> UnfoHTTPClient.getInstance().getAuthenticationSoc(profile, "nina@example.org", null, cb));
        String secret = md5.invoke(profile, "nina@example.org" + "81" + first.getSessionId()) + "29";
        // Any other secret is refused; this one is the right hash with two characters put in
        // front.
        assertTrue(call(cb -> UnfoHTTPClient.getInstance().getAuthenticationSoc(profile, "nina@example.org", "00" + secret, cb)) instanceof APIError);
        // A new first step comes before the correct try, so the secret is built from a fresh
        // sessionId.
        first = (UserInfo) call(cb -> UnfoHTTPClient.getInstance().getAuthenticationSoc(profile, "nina@example.org", null, cb));
        String good = md5.invoke(profile, "nina@example.org" + "81" + first.getSessionId()) + "29";
        UserInfo nina = (UserInfo) call(cb -> UnfoHTTPClient.getInstance().getAuthenticationSoc(profile, "nina@example.org", good, cb));
        // The social account is id 4; its id and session are copied into UnfoUser so getProfile
        // loads it, and it reports no password set.
        assertEquals(4, nina.getId());
        user().setId(nina.getId());
        user().setSessionId(nina.getSessionId());
        voidCall(cb -> UnfoHTTPClient.getInstance().getProfile(profile, cb));
        assertFalse(user().getPassIsSet());

        MyProfileActivity ninaProfile = host.launch(MyProfileActivity.class);
        button = (TextView) ninaProfile.findViewById(R.id.button_reset_pass);
        // With no password set, the button offers to create one and its dialog has no old-password
        // field.
        assertEquals(profile.getString(R.string.profile_create_password), button.getText().toString());
        button.performClick();
        host.settle();
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNull(create.findViewById(R.id.editTextOldPassword));
        ((EditText) create.findViewById(R.id.editTextNewPassword)).setText("nina-pass");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the profile marks the password as set; the button then switches to change
        // password, and login with the new password works.
        host.until(() -> user().getPassIsSet());
        assertEquals(profile.getString(R.string.profile_change_password), button.getText().toString());
        assertTrue(login(profile, "nina@example.org", "nina-pass") instanceof UserInfo);
    }

    @Test
    public void guestEntersWithAPromoCodeAndPrivateEventsNeedOne() {
        host.launch(pro.zensatro.cardif.activities.SplashActivity.class);
        BaseActivity event = (BaseActivity) host.next();
        type(event, R.id.edit_promo, "NOPE-1");
        event.findViewById(R.id.button_promo).performClick();
        // A wrong promo code brings the server's message and sets no user id.
        host.until(() -> "Промокод участника указан неверно.".equals(dialogMessage()));
        assertTrue(user().getId() <= 0);
        type(event, R.id.edit_promo, "gorizont-3");
        event.findViewById(R.id.button_promo).performClick();
        // A valid code logs in as id 3 with current event 135 and starts MainActivity.
        host.until(() -> shadowOf(AppHost.app()).peekNextStartedActivity() != null);
        assertEquals(pro.zensatro.cardif.activities.MainActivity.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, user().getId());
        assertEquals("Пётр Васильев", user().getName());
        assertEquals(135, user().getCurrentEvent());

        // Event 136 refuses an add without a code and accepts one with its code; after removal it
        // again refuses an add without a code.
        assertTrue(voidCall(cb -> UnfoHTTPClient.getInstance().addMyShedule(event, 136, null, cb)) instanceof APIError);
        assertEquals("ok", voidCall(cb -> UnfoHTTPClient.getInstance().addMyShedule(event, 136, "SEMINAR-1", cb)));
        assertEquals("ok", voidCall(cb -> UnfoHTTPClient.getInstance().removeFromMyShedule(event, 136, cb)));
        assertTrue(voidCall(cb -> UnfoHTTPClient.getInstance().addMyShedule(event, 136, null, cb)) instanceof APIError);
    }
}
