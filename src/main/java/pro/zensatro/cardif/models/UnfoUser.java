/*
 * Keeps the signed-in user's profile, visibility switches and app settings as fields of one shared
 * instance, mirrored into a private preferences file. The constructor is private, so every caller
 * goes through getInstance, which binds that file and reloads the fields before any getter or
 * setter runs. A missing key loads as an empty string, zero or false. exitUser() clears the
 * profile through the same setters that normal edits use, and isEntered() judges sign-in state
 * from the session id alone.
 */
package pro.zensatro.cardif.models;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import pro.zensatro.cardif.Utils;

/**
 * Holds the signed-in user's profile and settings in the "user_saved" preferences file. Every
 * setter calls save(), which rewrites every field, not just the one that changed. The password is
 * the one exception: it is kept in memory only and never written to the file.
 */
public class UnfoUser {

    public static final String LANG_CODE_EN = "en";
    public static final String LANG_CODE_RU = "ru";

    /**
     * Name of the preferences file that both load() and save() use; MODE_PRIVATE limits it to this
     * app.
     */
    private static final String USER_SAVED = "user_saved";
    private static final String ID = "id";
    private static final String EMAIL = "email";
    private static final String PASSWORD = "password";
    private static final String SESSION_ID = "session_id";
    private static final String PASS_IS_SET = "pass_is_set";
    private static final String NAME = "name";
    private static final String TITLE = "title";
    private static final String COMPANY = "company";
    private static final String DESC = "desc";
    private static final String AVATAR = "avatar";
    private static final String PHONE = "phone";
    private static final String WWW = "www";
    private static final String SKYPE = "skype";
    private static final String SOC_VK = "soc_vk";
    private static final String SOC_FB = "soc_fb";
    private static final String SOC_TWITTER = "soc_twitter";
    private static final String SOC_GOOGLE = "soc_google";
    private static final String SHOW_EMAIL = "show_email";
    private static final String SHOW_PHONE = "show_phone";
    private static final String SHOW_SKYPE = "show_skype";
    private static final String SHOW_GOOGLE_PLUS = "show_google_plus";
    private static final String SHOW_FACEBOOK = "show_facebook";
    private static final String SHOW_TWITTER = "show_twitter";
    private static final String SHOW_VKONTAKTE = "show_vkontakte";
    private static final String CHAT_NOTIFY = "chat_notify";
    private static final String ANDROID_PUSH = "android_push";
    private static final String CURRENT_EVENT = "current_event";
    private static final String SELECTED_ITEM = "selected_item";
    private static final String LANG_CODE = "lang_code";

    /**
     * Created once and reused for the life of the process; getInstance is synchronized, so two
     * threads cannot each create one.
     */
    private static UnfoUser uniqueInstance;

    /**
     * Replaced on every getInstance call with the file from the caller's context; load() and
     * save() use whichever was bound last.
     */
    private SharedPreferences sharedPreferences;

    private int id;
    private String email;
    /**
     * Starts empty rather than null, so load() has a non-null fallback for the password key and
     * getPassword() returns "" before any setPassword call.
     */
    private String password = "";
    private String sessionId;
    /**
     * Kept as an int; getPassIsSet() counts only the value 1 as true.
     */
    private int passIsSet;
    private String name;
    private String title;
    private String company;
    private String desc;
    private String avatar;
    private String phone;
    private String www;
    private String skype;
    private String socVk;
    private String socFb;
    private String socTwitter;
    private String socGoogle;
    private boolean showEmail;
    private boolean showPhone;
    private boolean showSkype;
    private boolean showGooglePlus;
    private boolean showFacebook;
    private boolean showTwitter;
    private boolean showVkontakte;
    private boolean chatNotify;
    private String androidPush;
    /**
     * Both load as 0 when absent, and exitUser() sets them back to 0.
     */
    private int currentEvent;
    private int selectedItem;
    private String langCode;

    private UnfoUser() {
    }

    /**
     * load() uses the in-memory password as the fallback for its key, so calling this again keeps
     * a password set earlier in the process. Every other field is overwritten from the file.
     */
    public static synchronized UnfoUser getInstance(Context context) {
        if (uniqueInstance == null) {
            uniqueInstance = new UnfoUser();
        }

        uniqueInstance.sharedPreferences = context.getSharedPreferences(USER_SAVED, Context.MODE_PRIVATE);
        uniqueInstance.load();

        return uniqueInstance;
    }

    private void load() {
        // Absent keys give 0 for ints, "" for strings and false for booleans, so a fresh install
        // reads as signed out because sessionId comes back empty.
        id = sharedPreferences.getInt(ID, 0);
        email = sharedPreferences.getString(EMAIL, "");
        // A password is found in the file only if an older version wrote it there; save() drops it.
        password = sharedPreferences.getString(PASSWORD, password);
        sessionId = sharedPreferences.getString(SESSION_ID, "");
        passIsSet = sharedPreferences.getInt(PASS_IS_SET, 0);
        name = sharedPreferences.getString(NAME, "");
        title = sharedPreferences.getString(TITLE, "");
        company = sharedPreferences.getString(COMPANY, "");
        desc = sharedPreferences.getString(DESC, "");
        avatar = sharedPreferences.getString(AVATAR, "");
        phone = sharedPreferences.getString(PHONE, "");
        www = sharedPreferences.getString(WWW, "");
        skype = sharedPreferences.getString(SKYPE, "");
        socVk = sharedPreferences.getString(SOC_VK, "");
        socFb = sharedPreferences.getString(SOC_FB, "");
        socTwitter = sharedPreferences.getString(SOC_TWITTER, "");
        socGoogle = sharedPreferences.getString(SOC_GOOGLE, "");
        showEmail = sharedPreferences.getBoolean(SHOW_EMAIL, false);
        showPhone = sharedPreferences.getBoolean(SHOW_PHONE, false);
        showSkype = sharedPreferences.getBoolean(SHOW_SKYPE, false);
        showGooglePlus = sharedPreferences.getBoolean(SHOW_GOOGLE_PLUS, false);
        showFacebook = sharedPreferences.getBoolean(SHOW_FACEBOOK, false);
        showTwitter = sharedPreferences.getBoolean(SHOW_TWITTER, false);
        showVkontakte = sharedPreferences.getBoolean(SHOW_VKONTAKTE, false);
        chatNotify = sharedPreferences.getBoolean(CHAT_NOTIFY, false);
        androidPush = sharedPreferences.getString(ANDROID_PUSH, "");
        currentEvent = sharedPreferences.getInt(CURRENT_EVENT, 0);
        selectedItem = sharedPreferences.getInt(SELECTED_ITEM, 0);
        // When no language was saved, the device locale's language is used; for example, a device
        // set to Russian yields "ru". That value reaches the file only once some setter triggers
        // save().
        langCode = sharedPreferences.getString(LANG_CODE, Locale.getDefault().getLanguage());
    }

    private void save() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(ID, id);
        editor.putString(EMAIL, email);
        // Removing the key, rather than writing a value, clears any copy left in the file each
        // time any setter runs.
        editor.remove(PASSWORD);
        editor.putString(SESSION_ID, sessionId);
        editor.putInt(PASS_IS_SET, passIsSet);
        editor.putString(NAME, name);
        editor.putString(TITLE, title);
        editor.putString(COMPANY, company);
        editor.putString(DESC, desc);
        editor.putString(AVATAR, avatar);
        editor.putString(PHONE, phone);
        editor.putString(WWW, www);
        editor.putString(SKYPE, skype);
        editor.putString(SOC_VK, socVk);
        editor.putString(SOC_FB, socFb);
        editor.putString(SOC_TWITTER, socTwitter);
        editor.putString(SOC_GOOGLE, socGoogle);
        editor.putBoolean(SHOW_EMAIL, showEmail);
        editor.putBoolean(SHOW_PHONE, showPhone);
        editor.putBoolean(SHOW_SKYPE, showSkype);
        editor.putBoolean(SHOW_GOOGLE_PLUS, showGooglePlus);
        editor.putBoolean(SHOW_FACEBOOK, showFacebook);
        editor.putBoolean(SHOW_TWITTER, showTwitter);
        editor.putBoolean(SHOW_VKONTAKTE, showVkontakte);
        editor.putBoolean(CHAT_NOTIFY, chatNotify);
        editor.putString(ANDROID_PUSH, androidPush);
        editor.putInt(CURRENT_EVENT, currentEvent);
        editor.putInt(SELECTED_ITEM, selectedItem);
        editor.putString(LANG_CODE, langCode);
        // apply() updates the in-memory preferences at once and writes the file in the background,
        // so a later getInstance load sees the new values even before the disk write finishes.
        editor.apply();
    }

    public String getEmail() {
        return email;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
        save();
    }

    public void setEmail(String email) {
        this.email = email;
        save();
    }

    public String getPassword() {
        return password;
    }

    /**
     * save() only removes the password key, so the value given here is not stored and is gone once
     * the process ends.
     */
    public void setPassword(String password) {
        this.password = password;
        save();
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        save();
    }

    /**
     * Only a stored 1 counts as set; 0, 2 and -1 all return false.
     */
    public boolean getPassIsSet() {
        return passIsSet == 1;
    }

    /**
     * Stores the int as given, with no range check; 2 is saved as 2 and later reads as false from
     * getPassIsSet().
     */
    public void setPassIsSet(int passIsSet) {
        this.passIsSet = passIsSet;
        save();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // The profile text setters from here through setSocGoogle pass their value through
        // Utils.checkNull before storing it. setEmail, setSessionId, setAndroidPush and
        // setLangCode store their argument as given.
        this.name = Utils.checkNull(name);
        save();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = Utils.checkNull(title);
        save();
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = Utils.checkNull(company);
        save();
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = Utils.checkNull(desc);
        save();
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = Utils.checkNull(avatar);
        save();
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = Utils.checkNull(phone);
        save();
    }

    public String getWww() {
        return www;
    }

    public void setWww(String www) {
        this.www = Utils.checkNull(www);
        save();
    }

    public String getSkype() {
        return skype;
    }

    public void setSkype(String skype) {
        this.skype = Utils.checkNull(skype);
        save();
    }

    public String getSocVk() {
        return socVk;
    }

    public void setSocVk(String socVk) {
        this.socVk = Utils.checkNull(socVk);
        save();
    }

    public String getSocFb() {
        return socFb;
    }

    public void setSocFb(String socFb) {
        this.socFb = Utils.checkNull(socFb);
        save();
    }

    public String getSocTwitter() {
        return socTwitter;
    }

    public void setSocTwitter(String socTwitter) {
        this.socTwitter = Utils.checkNull(socTwitter);
        save();
    }

    public String getSocGoogle() {
        return socGoogle;
    }

    public void setSocGoogle(String socGoogle) {
        this.socGoogle = Utils.checkNull(socGoogle);
        save();
    }

    public boolean isShowEmail() {
        return showEmail;
    }

    public void setShowEmail(boolean showEmail) {
        this.showEmail = showEmail;
        save();
    }

    /**
     * The int overloads map 0 to false and any other value to true, so 1, 2 and -1 all turn the
     * switch on. This differs from getPassIsSet(), where only 1 counts.
     */
    public void setShowEmail(int showEmail) {
        if (showEmail == 0) {
            this.showEmail = false;
        } else {
            this.showEmail = true;
        }
        save();
    }

    public boolean isShowPhone() {
        return showPhone;
    }

    public void setShowPhone(boolean showPhone) {
        this.showPhone = showPhone;
        save();
    }

    public void setShowPhone(int showPhone) {
        if (showPhone == 0) {
            this.showPhone = false;
        } else {
            this.showPhone = true;
        }
        save();
    }

    public boolean isShowSkype() {
        return showSkype;
    }

    public void setShowSkype(boolean showSkype) {
        this.showSkype = showSkype;
        save();
    }

    public void setShowSkype(int showSkype) {
        if (showSkype == 0) {
            this.showSkype = false;
        } else {
            this.showSkype = true;
        }
        save();
    }

    public boolean isShowGooglePlus() {
        return showGooglePlus;
    }

    public void setShowGooglePlus(boolean showGooglePlus) {
        this.showGooglePlus = showGooglePlus;
        save();
    }

    public void setShowGooglePlus(int showGooglePlus) {
        if (showGooglePlus == 0) {
            this.showGooglePlus = false;
        } else {
            this.showGooglePlus = true;
        }
        save();
    }

    public boolean isShowFacebook() {
        return showFacebook;
    }

    public void setShowFacebook(boolean showFacebook) {
        this.showFacebook = showFacebook;
        save();
    }

    public void setShowFacebook(int showFacebook) {
        if (showFacebook == 0) {
            this.showFacebook = false;
        } else {
            this.showFacebook = true;
        }
        save();
    }

    public boolean isShowTwitter() {
        return showTwitter;
    }

    public void setShowTwitter(boolean showTwitter) {
        this.showTwitter = showTwitter;
        save();
    }

    public void setShowTwitter(int showTwitter) {
        if (showTwitter == 0) {
            this.showTwitter = false;
        } else {
            this.showTwitter = true;
        }
        save();
    }

    public boolean isShowVkontakte() {
        return showVkontakte;
    }

    public void setShowVkontakte(boolean showVkontakte) {
        this.showVkontakte = showVkontakte;
        save();
    }

    public void setShowVkontakte(int showVkontakte) {
        if (showVkontakte == 0) {
            this.showVkontakte = false;
        } else {
            this.showVkontakte = true;
        }
        save();
    }

    public boolean isChatNotify() {
        return chatNotify;
    }

    public void setChatNotify(boolean chatNotify) {
        this.chatNotify = chatNotify;
        save();
    }

    /**
     * Same mapping as the other int overloads: 0 clears chatNotify, and any other value sets it.
     */
    public void setChatNotify(int chatNotify) {
        if (chatNotify == 0) {
            this.chatNotify = false;
        } else {
            this.chatNotify = true;
        }
        save();
    }

    public String getAndroidPush() {
        return androidPush;
    }

    public void setAndroidPush(String androidPush) {
        this.androidPush = androidPush;
        save();
    }

    public int getCurrentEvent() {
        return currentEvent;
    }

    /**
     * Stored as given; 0 is both the value load() gives a missing key and the value exitUser()
     * restores.
     */
    public void setCurrentEvent(int currentEvent) {
        this.currentEvent = currentEvent;
        save();
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
        save();
    }

    public String getLangCode() {
        return langCode;
    }

    /**
     * Any string is stored, including codes other than LANG_CODE_EN and LANG_CODE_RU. Once saved,
     * it replaces the locale-based fallback load() would otherwise use.
     */
    public void setLangCode(String langCode) {
        this.langCode = langCode;
        save();
    }

    /**
     * Sign-in state rests only on a non-empty session id. exitUser() empties it second, so this
     * turns false before the rest of the profile is cleared.
     */
    public boolean isEntered() {
        return !sessionId.equals("");
    }

    /**
     * Each setter called here runs save(), so the sequence issues one apply() per field, and the
     * last one leaves the file holding all cleared values.
     */
    public void exitUser() {
        // -1 differs from the 0 that load() gives a missing id, so a signed-out user and a
        // never-saved id stay distinguishable by id.
        setId(-1);
        setSessionId("");
        // passIsSet and langCode are not among the fields reset here, so they keep their values
        // after sign-out.
        setEmail("");
        setPassword("");
        setName("");
        setTitle("");
        setCompany("");
        setDesc("");
        setAvatar("");
        setPhone("");
        setWww("");
        setSkype("");
        setSocVk("");
        setSocFb("");
        setSocTwitter("");
        setSocGoogle("");
        setShowEmail(false);
        setShowPhone(false);
        setShowSkype(false);
        setShowGooglePlus(false);
        setShowFacebook(false);
        setShowTwitter(false);
        setShowVkontakte(false);
        setChatNotify(false);
        setAndroidPush("");
        setCurrentEvent(0);
        setSelectedItem(0);
    }
}
