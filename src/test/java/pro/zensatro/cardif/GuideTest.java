/*
 * Checks the organisers page and the city guide that MainActivity opens from its drawer, with rows
 * found by their shown text through NewsTest.drawerRow. The organisers tests read the WebView's
 * last loaded URL through its Robolectric shadow, and fetch that URL from the local test server to
 * check its content. The empty case sets UnfoUser's current event to 120 before the tap, then back
 * to 135 before a menu refresh. The guide test follows a reference row into RecordsActivity and
 * checks the dial intent that a phone tap starts.
 */
package pro.zensatro.cardif;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import pro.zensatro.cardif.activities.MainActivity;
import pro.zensatro.cardif.activities.RecordsActivity;
import pro.zensatro.cardif.models.UnfoUser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J32 organisers and J33 city guide, from the drawer of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    private AppHost host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Every test starts on the main screen that enterEvent returns.
        main = host.enterEvent();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void organisersPageOfTheEventIsShownFromTheServer() throws Exception {
        NewsTest.drawerRow(main, "Организаторы").performClick();
        // The null check comes first: until the organisers screen is in place, findViewById
        // returns null and the shadow call would throw.
        host.until(() -> main.findViewById(R.id.webView) != null && shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl() != null);
        WebView web = (WebView) main.findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:" + host.server.getPort() + "/api/getOrgs.php?eventId=135", url);
        // The URL is opened directly because the shadow WebView only records which URL was loaded;
        // the server page itself must name the organiser.
        try (InputStream page = new URL(url).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Светлана Миронова"));
        }
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void anEventWithoutOrganisersShowsTheEmptyView() {
        // Event 120 is set before the tap, so the organisers screen is built for an event that has
        // no organisers.
        UnfoUser.getInstance(main).setCurrentEvent(120);
        NewsTest.drawerRow(main, "Организаторы").performClick();
        host.until(() -> main.findViewById(R.id.webView) != null && main.findViewById(R.id.llEmpty).getVisibility() == View.VISIBLE);
        WebView web = (WebView) main.findViewById(R.id.webView);
        assertEquals(View.GONE, web.getVisibility());
        // No URL was loaded at all: the empty view was chosen without fetching any page.
        assertNull(shadowOf(web).getLastLoadedUrl());

        // Refreshed once the server has organisers for the event (here: back in event 135).
        UnfoUser.getInstance(main).setCurrentEvent(135);
        // action_refresh_map reloads the screen. With event 135 current again, the WebView turns
        // visible and llEmpty is hidden.
        shadowOf(main).clickMenuItem(R.id.action_refresh_map);
        host.settle();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.llEmpty).getVisibility());
    }

    @Test
    public void cityGuideListsReferencesAndARowOpensItsRecords() {
        NewsTest.drawerRow(main, "Путеводитель по городу").performClick();
        // Three references are expected, and the wait also covers the list not existing yet.
        host.until(() -> main.findViewById(R.id.list_view_references) != null && ((ListView) main.findViewById(R.id.list_view_references)).getCount() == 3);
        ListView list = (ListView) main.findViewById(R.id.list_view_references);
        // Row 1 is the transport reference; RecordsActivity must show its title and its two
        // records.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        RecordsActivity records = (RecordsActivity) host.follow();
        assertEquals("Транспорт", records.getSupportActionBar().getTitle());
        assertEquals(2, ((ListView) records.findViewById(R.id.list_view_records)).getCount());
        assertTrue(AppHost.shows(records, "Такси «Быстро»") && AppHost.shows(records, "+7 900 200-00-04") && AppHost.shows(records, "Круглосуточно."));
        assertTrue(AppHost.shows(records, "Остановка «Конгресс-центр»"));
        ListView rows = (ListView) records.findViewById(R.id.list_view_records);
        // Tapping record_phone in row 0's view starts ACTION_DIAL with a tel: URI of the shown
        // number, read from the application's started activities.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.record_phone).performClick();
        Intent dial = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+7 900 200-00-04", dial.getDataString());
    }
}
