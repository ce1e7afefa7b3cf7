/*
 * Exercises the speakers list on the main screen and the speaker page it leads to, by clicking
 * real views and reading their rendered text. Tests enter the event as a guest through
 * ProgrammeTest.enter and open the list with the second row of the profile menu. They then reorder
 * it with the toolbar's sort dialog, filter it with the toolbar's search view, feed it their own
 * speakers, or start it from an empty table. Activities the app starts are taken with host.follow,
 * and started intents are read from the application shadow.
 */
package pro.zensatro.cardif;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import pro.zensatro.cardif.activities.MainActivity;
import pro.zensatro.cardif.activities.PhotoActivity;
import pro.zensatro.cardif.activities.SpeakerActivity;
import pro.zensatro.cardif.activities.SpeechActivity;
import pro.zensatro.cardif.database.DatabaseManager;
import pro.zensatro.cardif.fragments.main.MyProgramFragment;
import pro.zensatro.cardif.fragments.main.SpeakersFragment;
import pro.zensatro.cardif.models.Speaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J24 and J36: the speakers list with search and sorts, a speaker's page and photo. */
@RunWith(RobolectricTestRunner.class)
public class SpeakersTest {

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
    public void aSpeakerPageWithoutItsSpeakerOpensNoContact() {
        // Launched with no speaker id in its intent, so the page has no speaker whose details
        // could go into a contact.
        SpeakerActivity speaker = host.launch(SpeakerActivity.class);
        speaker.findViewById(R.id.button_add_contact).performClick();
        // Not even an empty contact insert may be started.
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }

    @Test
    public void speakersAreSearchedSortedAndOpenTheirPagePhotoAndSpeeches() {
        MainActivity main = ProgrammeTest.enter(host, null, null);
        ((ViewGroup) main.findViewById(R.id.ll_profile_menu)).getChildAt(1).performClick();
        host.settle();
        ListView list = (ListView) main.findViewById(R.id.list_view_speakers);
        // ProgrammeTest.rows joins each row's texts, here name, job title and company, into one
        // string per row.
        assertEquals("Анна Соколова Директор по развитию ООО «Северный ветер»", ProgrammeTest.rows(list).get(0));
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_sort, 0);
        // Sort dialog rows 2 and 1 each reorder the list; only the first row that results is
        // checked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(ProgrammeTest.rows(list).get(0).endsWith("Агентство «Открытые данные»"));
        toolbar.getMenu().performIdentifierAction(R.id.action_sort, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(ProgrammeTest.rows(list).get(0).startsWith("Ольга Белова Аналитик"));
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("цифров", false);
        List<String> found = ProgrammeTest.rows(list);
        assertEquals(Arrays.asList("Дмитрий Орлов Технический директор ООО «Цифровая гавань»"), found);

        // ListView routes an item click to its listener with the adapter's id for the position, so
        // the id is read from the adapter.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        SpeakerActivity speaker = (SpeakerActivity) host.follow();
        String shown = ProgrammeTest.texts(speaker.getWindow().getDecorView(), new StringBuilder()).toString();
        // The whole page text is passed as the failure message so that a mismatch shows what was
        // rendered.
        assertTrue(shown, shown.contains("Дмитрий Орлов Технический директор ООО «Цифровая гавань»") && shown.contains("+7 900 000-00-04")
                && shown.contains("orlov@example.org") && shown.contains("dmitry.orlov") && shown.contains("Разрабатывает цифровые модели городской инфраструктуры."));
        // The titles of the speaker's speeches are listed on the same page.
        assertTrue(shown.contains("Цифровые двойники городов") && shown.contains("Умное освещение улиц"));

        speaker.findViewById(R.id.button_add_contact).performClick();
        // The add-contact button starts a contacts insert intent that carries the speaker's phone.
        Intent contact = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
        assertEquals("+7 900 000-00-04", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        speaker.findViewById(R.id.image_avatar).performClick();
        Activity photo = host.follow();
        assertEquals(PhotoActivity.class, photo.getClass());
        // The photo screen gets an absolute address: the app's base URL joined with the speaker's
        // relative photo path.
        assertEquals(zensaTroApp.getBaseUrl() + "images/speaker4.png", photo.getIntent().getStringExtra("photo"));

        ((ViewGroup) speaker.findViewById(R.id.ll_for_speeches)).getChildAt(0).performClick();
        Activity speech = host.follow();
        assertEquals(SpeechActivity.class, speech.getClass());
        assertTrue(AppHost.shows(speech, "Как модели города помогают принимать решения."));
    }

    @Test
    public void speakersWithNeitherNameNorTitleSortFirst() throws Exception {
        MainActivity main = ProgrammeTest.enter(host, null, null);
        JSONArray speakers = new JSONArray();
        for (int i = 1; i <= 32; i++) {
            boolean blank = i == 17 || i == 19;
            speakers.put(new JSONObject().put("id", i).put("name", blank ? "" : String.format("Докладчик %02d", 33 - i))
                    .put("title", blank ? "" : String.format("Должность %02d", 33 - i)).put("company", "Бюро").put("photo", "images/speaker1.png"));
        }
        // Replaces the stored speakers before the list is opened, so the screen loads these 32.
        Speaker.setSpeakers(speakers);
        ((ViewGroup) main.findViewById(R.id.ll_profile_menu)).getChildAt(1).performClick();
        host.settle();
        ListView list = (ListView) main.findViewById(R.id.list_view_speakers);
        // Blank speakers show only their company, and both must come ahead of the lowest-numbered
        // named speaker.
        assertEquals(Arrays.asList("Бюро", "Бюро", "Докладчик 01 Должность 01 Бюро"), ProgrammeTest.rows(list).subList(0, 3));
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_sort, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("бюро", false);
        // A query that every row contains keeps all 32 rows and leaves the blank speakers at the
        // head after re-sorting.
        assertEquals(Arrays.asList("Бюро", "Бюро", "Докладчик 01 Должность 01 Бюро"), ProgrammeTest.rows(list).subList(0, 3));
        assertEquals(32, list.getAdapter().getCount());
    }

    @Test
    public void pullToRefreshFillsAnEmptyListAndTheScreenMayBeLeftBeforeTheAnswer() throws Exception {
        MainActivity main = ProgrammeTest.enter(host, null, null);
        DatabaseManager.getInstance().getHelper().getEventSpeakerDao().deleteBuilder().delete(); // as before the first load
        ((ViewGroup) main.findViewById(R.id.ll_profile_menu)).getChildAt(1).performClick();
        host.settle();
        ListView list = (ListView) main.findViewById(R.id.list_view_speakers);
        SpeakersFragment speakers = (SpeakersFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        // With no speakers stored, the empty placeholder is shown instead of rows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.llEmpty).getVisibility());
        // Called directly, as the swipe-to-refresh layout would call it.
        speakers.onRefresh();
        host.settle();
        assertEquals("Анна Соколова Директор по развитию ООО «Северный ветер»", ProgrammeTest.rows(list).get(0));
        // The placeholder is hidden as INVISIBLE, not GONE, once rows arrive.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.llEmpty).getVisibility());

        // A second refresh is started and then left by switching to My programme through profile
        // row 0. Settling lets its answer arrive with the speakers screen gone, and the switch
        // must still stand.
        speakers.onRefresh();
        ((ViewGroup) main.findViewById(R.id.ll_profile_menu)).getChildAt(0).performClick();
        host.settle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof MyProgramFragment);
    }
}
