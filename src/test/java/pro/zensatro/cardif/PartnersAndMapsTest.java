/*
 * Checks the partners list, the floor plans and the exhibition map screen, each reached from a
 * drawer row of the main screen that host.enterEvent() returns. The partners test opens a partner
 * and then its stand through MapActivity. The floor plan tests load the plan images afresh through
 * openFloorPlans, then send taps with tap. tap converts a point in bitmap pixels to view
 * coordinates, so the intended stand is hit whatever scaling the image view applies. The map test
 * checks the WebView's loaded URL and settings through its shadow.
 */
package pro.zensatro.cardif;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.squareup.picasso.Picasso;

import java.time.Duration;

import pro.zensatro.cardif.activities.MainActivity;
import pro.zensatro.cardif.activities.MapActivity;
import pro.zensatro.cardif.activities.PartnerActivity;
import pro.zensatro.cardif.models.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J31 partners, J34 floor plans, J35 exhibition map: from the drawer of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PartnersAndMapsTest {

    private AppHost host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        main = host.enterEvent();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void partnersUnderGroupHeadersOpenAPartnerAndItsStandOnTheMap() {
        NewsTest.drawerRow(main, "Партнёры").performClick();
        // Nine rows are expected, group headers included.
        host.until(() -> main.findViewById(R.id.list_view_partners) != null && ((ListView) main.findViewById(R.id.list_view_partners)).getCount() == 9);
        ListView list = (ListView) main.findViewById(R.id.list_view_partners);
        // Row 3 is a group header: it shows the group name and is not enabled, so a click on it
        // selects nothing.
        View header = list.getAdapter().getView(3, null, list);
        assertEquals("Партнёры", ((TextView) header.findViewById(R.id.textViewName)).getText().toString());
        assertFalse(list.getAdapter().isEnabled(3));
        // Row 5 is a partner without a phone, so ll_phone is hidden on its page.
        list.performItemClick(null, 5, list.getItemIdAtPosition(5));
        PartnerActivity partner = (PartnerActivity) host.follow();
        assertEquals("ООО «Цифровая гавань»", partner.getSupportActionBar().getTitle());
        assertTrue(AppHost.shows(partner, "team@gavan.example") && AppHost.shows(partner, "Цифровые модели городов."));
        assertEquals(View.GONE, partner.findViewById(R.id.ll_phone).getVisibility());
        partner.findViewById(R.id.partner_map_button).performClick();
        MapActivity map = (MapActivity) host.follow();
        // The map counts as ready once the stand code shows; the pager then sits on item 1, the
        // second plan.
        host.until(() -> AppHost.shows(map, "B2"));
        assertEquals(1, ((ViewPager) map.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(AppHost.shows(map, "ООО «Цифровая гавань»"));
    }

    @Test
    public void floorPlanTabsAStandTapShowsItsPartnerAndThePanelOpensIt() {
        ImageView image = openFloorPlans();
        assertTrue(AppHost.shows(main, "Конгресс-центр, 1 этаж") && AppHost.shows(main, "Павильон «Берег»"));
        // A tap at bitmap point 280,75 lands on stand A2: the marker appears, and the panel shows
        // the stand's partner and group.
        tap(image, 280, 75);
        assertTrue(main.findViewById(R.id.map_marker).getVisibility() == View.VISIBLE && AppHost.shows(main, "A2"));
        assertTrue(AppHost.shows(main, "Банк «Гранит»") && AppHost.shows(main, "Генеральные партнёры"));
        main.findViewById(R.id.map_info_layout).performClick();
        PartnerActivity partner = (PartnerActivity) host.follow();
        assertEquals("Банк «Гранит»", partner.getSupportActionBar().getTitle());
    }

    @Test
    public void aStandWithoutPartnerOpensNothingAndATapOutsideEveryStandHidesThePanel() {
        ImageView image = openFloorPlans();
        // This stand has no partner: the panel shows its name but hides map_info_button, and
        // tapping the panel starts nothing.
        tap(image, 200, 230);
        assertTrue(AppHost.shows(main, "Информационная стойка"));
        assertEquals(View.GONE, main.findViewById(R.id.map_info_button).getVisibility());
        main.findViewById(R.id.map_info_layout).performClick();
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        // A point outside every stand hides the panel and makes the marker INVISIBLE rather than
        // GONE.
        tap(image, 10, 290);
        assertEquals(View.GONE, main.findViewById(R.id.map_info_layout).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.map_marker).getVisibility());
    }

    @Test
    public void exhibitionMapLoadsTheCodesPageAndRefreshReloadsIt() {
        NewsTest.drawerRow(main, "Карта выставки").performClick();
        host.settle();
        WebView web = (WebView) main.findViewById(R.id.exhibit_map_web_view);
        assertEquals("https://events.example/goods/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled() && shadowOf(web).didClearCacheIncludeDiskFiles());
        // Another page is loaded first, so the refresh has to bring the WebView back to the start
        // page.
        web.loadUrl("https://events.example/goods/item");
        shadowOf(main).clickMenuItem(R.id.action_refresh_map);
        assertEquals("https://events.example/goods/", shadowOf(web).getLastLoadedUrl());
    }

    private ImageView openFloorPlans() {
        // The plans' images have left the memory cache, so they download, and memory is collected meanwhile.
        for (Map map : Map.getEventMaps(135)) Picasso.with(main).invalidate(zensaTroApp.getBaseUrl() + "/" + map.getImage());
        NewsTest.drawerRow(main, "Схема площадки").performClick();
        // The first wait is only for the image view to exist, so System.gc() runs while the images
        // are still loading.
        host.reach(() -> main.findViewById(R.id.map_image) != null);
        System.gc();
        // Each check idles the main looper for 100 ms before looking, and passes once map_image
        // has a drawable.
        host.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the image loader hands on its results after a delay
            View image = main.findViewById(R.id.map_image);
            return image != null && ((ImageView) image).getDrawable() != null;
        });
        return (ImageView) main.findViewById(R.id.map_image);
    }

    /** A finger tap at a point of the map bitmap, where the image is shown now. */
    private void tap(ImageView image, float x, float y) {
        BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
        // Intrinsic size over bitmap size undoes the drawable's density scaling. For example, a
        // 400-pixel-wide bitmap with an intrinsic width of 800 turns x 280 into 560 before the
        // image matrix maps it.
        float[] p = {x * drawable.getIntrinsicWidth() / drawable.getBitmap().getWidth(), y * drawable.getIntrinsicHeight() / drawable.getBitmap().getHeight()};
        // mapPoints applies the view's current scale and translation, so the event lands where
        // that bitmap point is drawn.
        image.getImageMatrix().mapPoints(p);
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at the same point 50 ms apart make a tap; the 500 ms idle then lets the main
        // looper run whatever the tap posted.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
