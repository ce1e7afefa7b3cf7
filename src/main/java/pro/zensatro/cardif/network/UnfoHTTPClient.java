/*
 * Gives the app one shared entry point for its server calls: each public method passes its
 * arguments, plus one of two shared HTTP clients, to the static run method of a matching request
 * class, which builds the request and reports back through the callback. Almost all calls use the
 * asynchronous client. getChatPush and the Context-only getAdverts use the synchronous client and
 * take no callback. Both clients are created and given the same timeout once, when getInstance
 * first builds the singleton, so every request shares their settings.
 */
package pro.zensatro.cardif.network;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pro.zensatro.cardif.activities.BaseActivity;
import pro.zensatro.cardif.models.Answer;
import pro.zensatro.cardif.models.Question;
import pro.zensatro.cardif.models.Result;
import pro.zensatro.cardif.models.UserInfo;
import pro.zensatro.cardif.network.api.APIAddMyShedule;
import pro.zensatro.cardif.network.api.APIAddQuestion;
import pro.zensatro.cardif.network.api.APIAdvertReaded;
import pro.zensatro.cardif.network.api.APIChangeAvatar;
import pro.zensatro.cardif.network.api.APIChangePassword;
import pro.zensatro.cardif.network.api.APIChatPost;
import pro.zensatro.cardif.network.api.APIGetAdverts;
import pro.zensatro.cardif.network.api.APIGetAdvertsForNotification;
import pro.zensatro.cardif.network.api.APIGetAuthenticationByCode;
import pro.zensatro.cardif.network.api.APIGetAuthenticationByPromo;
import pro.zensatro.cardif.network.api.APIGetAuthenticationSoc;
import pro.zensatro.cardif.network.api.APIGetChat;
import pro.zensatro.cardif.network.api.APIGetChatForNotification;
import pro.zensatro.cardif.network.api.APIGetChats;
import pro.zensatro.cardif.network.api.APIGetEventUsers;
import pro.zensatro.cardif.network.api.APIGetEvents;
import pro.zensatro.cardif.network.api.APIGetMaps;
import pro.zensatro.cardif.network.api.APIGetPartners;
import pro.zensatro.cardif.network.api.APIGetProfile;
import pro.zensatro.cardif.network.api.APIGetQuestionnaires;
import pro.zensatro.cardif.network.api.APIGetQuestions;
import pro.zensatro.cardif.network.api.APIGetReferences;
import pro.zensatro.cardif.network.api.APIGetSpeechRate;
import pro.zensatro.cardif.network.api.APIGetSpeeches;
import pro.zensatro.cardif.network.api.APIGetSurvey;
import pro.zensatro.cardif.network.api.APIGetSurveyResults;
import pro.zensatro.cardif.network.api.APIGetSurveys;
import pro.zensatro.cardif.network.api.APILikeQuestion;
import pro.zensatro.cardif.network.api.APILoginUser;
import pro.zensatro.cardif.network.api.APIOrgsIsSet;
import pro.zensatro.cardif.network.api.APIRateSpeech;
import pro.zensatro.cardif.network.api.APIRegisterUser;
import pro.zensatro.cardif.network.api.APIRemoveFromMyShedule;
import pro.zensatro.cardif.network.api.APIResetPass;
import pro.zensatro.cardif.network.api.APISetProfile;
import pro.zensatro.cardif.network.api.APIUpdateAndroidPushToken;
import pro.zensatro.cardif.network.api.APIVote;
import pro.zensatro.cardif.network.callback.OperationCallback;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;

public class UnfoHTTPClient {
    /**
     * Created lazily by getInstance; the constructor it calls is the only place that assigns the
     * two static clients below.
     */
    private static UnfoHTTPClient uniqueInstance = null;
    /**
     * Shared by every asynchronous call, so a setting changed on it applies to all requests that
     * use it.
     */
    private static AsyncHttpClient asyncHttpClient;
    /**
     * Used only by the notification calls, which run the request on the calling thread and return
     * after the response has been handled.
     */
    private static SyncHttpClient syncHttpClient;
    /**
     * 60 000 milliseconds, applied to both clients in the constructor.
     */
    private static final int TIMEOUT = 60 * 1000;

    /**
     * Private, so getInstance is the only way to reach the clients; running the constructor again
     * would replace both static clients for every caller.
     */
    private UnfoHTTPClient() {
        asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.setTimeout(TIMEOUT);
        syncHttpClient = new SyncHttpClient();
        syncHttpClient.setTimeout(TIMEOUT);
    }

    /**
     * Synchronized on the class, so two threads calling it at once still get the same instance;
     * after the first call the cached instance is returned.
     */
    public synchronized static UnfoHTTPClient getInstance() {
        if (uniqueInstance == null) {
            synchronized (UnfoHTTPClient.class) {
                uniqueInstance = new UnfoHTTPClient();
            }
        }
        return uniqueInstance;
    }

    public void registerUser(BaseActivity owner, String name, String email, String pass, final OperationCallback<UserInfo> callback) {
        APIRegisterUser.run(asyncHttpClient, owner, name, email, pass, callback);
    }

    public void loginUser(BaseActivity owner, String email, String pass, final OperationCallback<UserInfo> callback) {
        APILoginUser.run(asyncHttpClient, owner, email, pass, callback);
    }

    public void getAuthenticationSoc(BaseActivity owner, String email, String code, final OperationCallback<UserInfo> callback) {
        APIGetAuthenticationSoc.run(asyncHttpClient, owner, email, code, callback);
    }

    public void getProfile(BaseActivity owner, final VoidOperationCallback callback) {
        APIGetProfile.run(asyncHttpClient, owner, callback);
    }

    public void setProfile(BaseActivity owner, final VoidOperationCallback callback) {
        APISetProfile.run(asyncHttpClient, owner, callback);
    }

    public void changePassword(BaseActivity owner, String pass, String old, final VoidOperationCallback callback) {
        APIChangePassword.run(asyncHttpClient, owner, pass, old, callback);
    }

    public void changeAvatar(BaseActivity owner, String filePath, final VoidOperationCallback callback) {
        APIChangeAvatar.run(asyncHttpClient, owner, filePath, callback);
    }

    public void resetPass(BaseActivity owner, String email, final VoidOperationCallback callback) {
        APIResetPass.run(asyncHttpClient, owner, email, callback);
    }

    public void getAuthenticationByCode(BaseActivity owner, String code, String newPassword, final OperationCallback<UserInfo> callback) {
        APIGetAuthenticationByCode.run(asyncHttpClient, owner, code, newPassword, callback);
    }

    public void getEvents(BaseActivity owner, final VoidOperationCallback callback) {
        APIGetEvents.run(asyncHttpClient, owner, callback);
    }

    public void addMyShedule(BaseActivity owner, int eventId, String promoCode, final VoidOperationCallback callback) {
        APIAddMyShedule.run(asyncHttpClient, owner, eventId, promoCode, callback);
    }

    public void removeFromMyShedule(BaseActivity owner, int eventId, final VoidOperationCallback callback) {
        APIRemoveFromMyShedule.run(asyncHttpClient, owner, eventId, callback);
    }

    public void getSpeeches(BaseActivity owner, final VoidOperationCallback callback) {
        APIGetSpeeches.run(asyncHttpClient, owner, callback);
    }

    public void rateSpeech(BaseActivity owner, int speechId, int rate, final VoidOperationCallback callback) {
        APIRateSpeech.run(asyncHttpClient, owner, speechId, rate, callback);
    }

    public void getReferences(BaseActivity owner, final VoidOperationCallback callback) {
        APIGetReferences.run(asyncHttpClient, owner, callback);
    }

    public void getSpeechRate(BaseActivity owner, int speechId, final OperationCallback<List<String>> callback) {
        APIGetSpeechRate.run(asyncHttpClient, owner, speechId, callback);
    }

    /**
     * showErrorDialog is passed to APIGetQuestions unchanged; what it does is decided there.
     */
    public void getQuestions(BaseActivity owner, int speechId, final OperationCallback<List<Question>> callback, boolean showErrorDialog) {
        APIGetQuestions.run(asyncHttpClient, owner, speechId, callback, showErrorDialog);
    }

    public void addQuestion(BaseActivity owner, int speechId, String question, final VoidOperationCallback callback) {
        APIAddQuestion.run(asyncHttpClient, owner, speechId, question, callback);
    }

    public void likeQuestion(BaseActivity owner, int questionId, int likeValue, final VoidOperationCallback callback) {
        APILikeQuestion.run(asyncHttpClient, owner, questionId, likeValue, callback);
    }

    /**
     * Takes a plain Context rather than a BaseActivity, and passes showProgress through unchanged.
     */
    public void getEventUsers(Context owner, final VoidOperationCallback callback, boolean showProgress) {
        APIGetEventUsers.run(asyncHttpClient, owner, callback, showProgress);
    }

    public void getPartners(BaseActivity owner, final VoidOperationCallback callback) {
        APIGetPartners.run(asyncHttpClient, owner, callback);
    }

    public void getAdverts(BaseActivity owner, final VoidOperationCallback callback) {
        APIGetAdverts.run(asyncHttpClient, owner, callback);
    }

    /**
     * The chat calls accept any Context and return raw JSON rather than model objects.
     */
    public void getChats(Context context, final OperationCallback<JSONArray> callback) {
        APIGetChats.run(asyncHttpClient, context, callback);
    }

    public void getChat(Context context, final int fromMessageId, int userId, final OperationCallback<JSONObject> callback) {
        APIGetChat.run(asyncHttpClient, context, fromMessageId, userId, callback);
    }

    /**
     * Runs on the synchronous client with no callback, so it returns only after
     * APIGetChatForNotification has handled the response.
     */
    public void getChatPush(Context context, int userId) {
        APIGetChatForNotification.run(syncHttpClient, context, userId);
    }

    public void postChatMessage(BaseActivity owner, int userId, String message, final OperationCallback<Integer> callback) {
        APIChatPost.run(asyncHttpClient, owner, userId, message, callback);
    }

    /**
     * Overload of getAdverts that differs only in its parameters: it uses the synchronous client
     * and has no callback, while the BaseActivity version above is asynchronous.
     */
    public void getAdverts(Context context) {
        APIGetAdvertsForNotification.run(syncHttpClient, context);
    }

    public void advertReaded(BaseActivity owner, int advertId, final VoidOperationCallback callback) {
        APIAdvertReaded.run(asyncHttpClient, owner, advertId, callback);
    }

    public void getSurveys(final BaseActivity owner, final VoidOperationCallback callback) {
        // Passes null as the questionnaire id; APIGetSurveys takes the id before the owner, unlike
        // most run methods here.
        APIGetSurveys.run(asyncHttpClient, null, owner, callback);
    }

    /**
     * The same request with an explicit questionnaireId; the id is boxed, so it may also be null.
     */
    public void getSurveys(final BaseActivity owner, Integer questionnaireId, final VoidOperationCallback callback) {
        APIGetSurveys.run(asyncHttpClient, questionnaireId, owner, callback);
    }


    public void getQuestionnaires(final BaseActivity owner, final VoidOperationCallback callback) {
        APIGetQuestionnaires.run(asyncHttpClient, owner, callback);
    }

    public void getSurvey(BaseActivity owner, int id, final OperationCallback<ArrayList<Answer>> callback) {
        APIGetSurvey.run(asyncHttpClient, owner, id, callback);
    }

    public void vote(BaseActivity owner, int questionId, int answerId, String answerText, final VoidOperationCallback callback) {
        APIVote.run(asyncHttpClient, owner, questionId, answerId, answerText, callback);
    }

    public void getSurveyResults(final BaseActivity owner, int id, final OperationCallback<ArrayList<Result>> callback) {
        APIGetSurveyResults.run(asyncHttpClient, owner, id, callback);
    }

    public void updateAndroidPushToken(BaseActivity owner) {
        // Passes null as the callback, so the caller receives no result from this request.
        APIUpdateAndroidPushToken.run(asyncHttpClient, owner, null);
    }

    public void orgsIsSet(BaseActivity owner, final OperationCallback<JSONObject> callback) {
        APIOrgsIsSet.run(asyncHttpClient, owner, callback);
    }

    public void getMaps(BaseActivity owner, final VoidOperationCallback callback) {
        APIGetMaps.run(asyncHttpClient, owner, callback);
    }

    /**
     * secret becomes the code parameter of APIGetAuthenticationByPromo, which sends it as "promo"
     * only when it is non-empty.
     */
    public void getAuthenticationByPromo(BaseActivity owner, String secret, final OperationCallback<UserInfo> callback) {
        APIGetAuthenticationByPromo.run(asyncHttpClient, owner, secret, callback);
    }


}
