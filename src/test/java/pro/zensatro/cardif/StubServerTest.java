/*
 * Registers a user through the app's own HTTP client, then logs in with the right password and
 * with a wrong one, and checks that the refusal reaches the user as dialog text. Each client call
 * reports through a recorder callback into an AtomicReference, and the test waits on the host
 * until those references are filled, so the assertions run only after the callbacks have fired.
 * The activity launched in setUp is the context for every call and shows the error dialog.
 */
package pro.zensatro.cardif;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import pro.zensatro.cardif.activities.PolicyPDNActivity;
import pro.zensatro.cardif.models.UserInfo;
import pro.zensatro.cardif.network.UnfoHTTPClient;
import pro.zensatro.cardif.network.callback.OperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The backend stand-in answers the app's own client from what earlier requests stored. */
@RunWith(RobolectricTestRunner.class)
public class StubServerTest {

    private AppHost host;
    private PolicyPDNActivity owner;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        owner = host.launch(PolicyPDNActivity.class);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void registeredPasswordLogsInAndAWrongOneIsRefusedWithTheServersMessage() {
        final AtomicReference<Object> registered = new AtomicReference<>(), login = new AtomicReference<>(), wrong = new AtomicReference<>();
        UnfoHTTPClient.getInstance().registerUser(owner, "Вера Тестова", "vera@example.org", "vera-pass", recorder(registered));
        // The logins wait for registration to finish, since the server can only check a password
        // that an earlier request has stored.
        host.until(() -> registered.get() != null);
        UnfoHTTPClient.getInstance().loginUser(owner, "vera@example.org", "vera-pass", recorder(login));
        UnfoHTTPClient.getInstance().loginUser(owner, "vera@example.org", "other", recorder(wrong));
        // Both logins are in flight at once and may finish in either order, so the wait needs both
        // references set.
        host.until(() -> login.get() != null && wrong.get() != null);

        // Equal ids show that the login found the registered account.
        assertEquals(((UserInfo) registered.get()).getId(), ((UserInfo) login.get()).getId());
        assertTrue(wrong.get() instanceof APIError);
        owner.showErrorMessage((APIError) wrong.get());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Неверный пароль.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * Results and every kind of failure land in the same reference, so a non-null value only means
     * the call ended; its type tells which path ran.
     */
    private static OperationCallback<UserInfo> recorder(final AtomicReference<Object> into) {
        return new OperationCallback<UserInfo>() {
            @Override
            protected void onCompleted(UserInfo result) { into.set(result); }

            @Override
            protected void onError(Exception error) { into.set(error); }

            @Override
            protected void onJsonError(APIError error) { into.set(error); }
        };
    }
}
