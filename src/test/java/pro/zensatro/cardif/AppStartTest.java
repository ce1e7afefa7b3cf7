/*
 * Runs the app from its launcher under Robolectric with a fresh AppHost per test, stopped after
 * each. The test launches SplashActivity and then follows each activity the app starts in turn,
 * screenshotting every screen. The loop ends when follow() returns null, and the test asserts that
 * the last screen is EventActivity showing the forum title.
 */
package pro.zensatro.cardif;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pro.zensatro.cardif.activities.EventActivity;
import pro.zensatro.cardif.activities.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start (README): the launcher activity under Robolectric against the stub server, a PNG of each screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startShowsSplashThenTheEventPage() {
        Activity screen = host.launch(SplashActivity.class);
        host.screenshot(screen);
        // The loop's final follow() writes null into screen, so last keeps the final real activity
        // for the assertions.
        Activity last = screen;
        while ((screen = host.follow()) != null) {
            host.screenshot(screen);
            last = screen;
        }
        assertEquals(EventActivity.class, last.getClass());
        assertTrue(AppHost.shows(last, "Форум «Новые горизонты»"));
    }
}
