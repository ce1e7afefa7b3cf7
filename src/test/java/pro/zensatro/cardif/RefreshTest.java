/*
 * Checks the main screen's periodic reload using Robolectric's paused main looper. Each test logs
 * in afresh and opens the main screen. It then deletes one speech and every map from the local
 * ORMLite database and advances the looper clock. The rows must stay gone at nine minutes and
 * return once ten minutes have passed.
 */
package pro.zensatro.cardif;

import android.os.Looper;

import com.j256.ormlite.dao.Dao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import pro.zensatro.cardif.database.DatabaseManager;
import pro.zensatro.cardif.models.Map;
import pro.zensatro.cardif.models.Speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J40 background refresh: the main screen reloads speeches and maps every 10 minutes, the first time after 10 minutes. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        Steps.loginToMain(host, "ivan@example.org", "ivan123");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void mainScreenReloadsSpeechesAndMapsAfterTenMinutes() throws Exception {
        Dao<Speech, Integer> speeches = DatabaseManager.getInstance().getHelper().getDao(Speech.class);
        Dao<Map, Integer> maps = DatabaseManager.getInstance().getHelper().getDao(Map.class);
        // Waits for the first load to store both maps before deleting, so that this load cannot be
        // what restores them later.
        host.until(() -> maps.countOf() == 2);
        speeches.deleteById(17);
        maps.deleteBuilder().delete();

        // Nine minutes is still short of the reload interval, so nothing may have been fetched
        // again yet.
        shadowOf(Looper.getMainLooper()).idleFor(9, TimeUnit.MINUTES);
        host.settle();
        assertNull(speeches.queryForId(17));
        assertEquals(0, maps.countOf());

        // The tenth minute reaches the interval, and the reload must bring back speech 17 and both
        // maps.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
        host.until(() -> speeches.queryForId(17) != null && maps.countOf() == 2);
    }
}
