/*
 * Runs the app under Robolectric against StubSite on port 8321 and checks what the user would see.
 * Volley answers on background threads, so each test waits with waitFor, which idles the main
 * looper until a condition holds or fails after 500 rounds. row binds a detached row so checks do
 * not depend on layout or scrolling. pull calls the swipe-refresh listener directly. Tests change
 * StubSite.data to alter answers, and stop the site to simulate being offline. Session reads the
 * app's own preferences, so city and index set here are what MainActivity sees.
 */
package com.sytelor.app.charsoogh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sytelor.app.charsoogh.activity.MainActivity;
import com.sytelor.app.charsoogh.activity.SearchActivity;
import com.sytelor.app.charsoogh.adapters.TopNavAdapter;
import com.sytelor.app.charsoogh.fragment.HomeFragment;
import com.sytelor.app.charsoogh.utils.Session;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import site.StubSite;

/** The app as a user runs it: MainActivity against the stub site. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    Session session;

    @Before
    public void setUp() throws Exception {
        StubSite.start(8321);
        // Uses the same preference file as the app, so setCity and setIndex here prepare what the
        // activity reads.
        session = new Session(RuntimeEnvironment.getApplication());
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round advances the main looper's clock 20 ms and sleeps 10 ms of real time, so
        // Volley's threads can post their answers.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // Fails the test if the condition is still false after the last round.
        assertTrue(done.getAsBoolean());
    }

    static HomeFragment home(MainActivity activity) {
        return (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Starts the activity for the city and waits until its home feed is built. */
    <T extends MainActivity> T start(Class<T> type, String city) throws InterruptedException {
        // topStripTitlesAndTaps expects this saved name in the city chip.
        session.setCity(city, "تهران");
        // setup runs create, start and resume, so getIndex has already been sent when this
        // returns.
        T activity = Robolectric.buildActivity(type).setup().get();
        // The fragment's adapter is set only once the feed has been built, which makes it a sign
        // the first load is done.
        waitFor(() -> home(activity) != null && home(activity).adapter != null);
        return activity;
    }

    MainActivity start(String city) throws InterruptedException {
        return start(MainActivity.class, city);
    }

    static List<String> visibleTexts(View view, List<String> into) {
        // isShown also checks every ancestor, so text inside hidden containers is skipped.
        if (view instanceof TextView && view.isShown()) {
            into.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            visibleTexts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    /** A list's row, bound as the list binds it. */
    static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Builds and binds a fresh holder outside the list; its click listeners work, but it is
        // not attached to the list.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Also the README's start command: prints what the home screen shows. */
    @Test
    public void start() throws Exception {
        MainActivity activity = start("1");
        // Lets pending layout and posted work finish before texts are read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        List<String> shown = visibleTexts(activity.getWindow().getDecorView(), new ArrayList<>());
        System.out.println("Home screen shows: " + shown);
        // containsAll, so the order and any other texts on screen do not matter.
        assertTrue(shown.containsAll(List.of("تخفیف", "خودرو 1", "آپارتمان 2")));
    }

    @Test
    public void startWithNoSiteShowsTheCachedIndex() throws Exception {
        // With no site, the first getIndex fails and the activity must draw from the index saved
        // here.
        StubSite.stop();
        session.setIndex("{\"feed\": [{\"id\": 7, \"title\": \"cached\"}]}");
        // Row 0 is the post itself, since the cached index has no slider.
        assertEquals("cached", text(row(start("1").findViewById(R.id.recycler_main), 0)));
        session.setIndex("{}");
        // Nothing is cached now; the site is started again only after launch, so the pull that
        // follows must bring the list into view.
        MainActivity activity = start("1");
        StubSite.start(8321);
        pull(activity);
        waitFor(() -> activity.findViewById(R.id.recycler_main).isShown());
    }

    @Test
    public void languageFollowsDefaultLang() throws Exception {
        Configuration persian = start("1").getResources().getConfiguration();
        assertEquals(View.LAYOUT_DIRECTION_RTL, persian.getLayoutDirection());
        assertEquals("fa", persian.getLocales().get(0).getLanguage());
        // EnglishActivity changes only DEFULT_LANG, so the direction and locale flip must come
        // from that one string.
        Configuration english = start(EnglishActivity.class, "1").getResources().getConfiguration();
        assertEquals(View.LAYOUT_DIRECTION_LTR, english.getLayoutDirection());
        assertEquals("en", english.getLocales().get(0).getLanguage());
    }

    /** MainActivity whose DEFULT_LANG reads "en". */
    public static class EnglishActivity extends MainActivity {
        Resources english;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            if (english == null) {
                // Built once from the base assets, metrics and configuration, then reused, so
                // every lookup goes through the override.
                english = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.DEFULT_LANG ? "en" : super.getString(id);
                    }
                };
            }
            return english;
        }
    }

    @Test
    public void feedShowsSliderThenPostsAndEmptyFeedShowsNoItem() throws Exception {
        RecyclerView list = start("1").findViewById(R.id.recycler_main);
        // Row 0 is the slider row; one child means one slide in city 1's index.
        assertEquals(1, ((ViewGroup) row(list, 0)).getChildCount());
        assertEquals("خودرو 1", text(row(list, 1)));
        // City 9 starts with no posts, so the empty-feed view shows in place of the list.
        MainActivity activity = start("9");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_no_item).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.recycler_main).getVisibility());
        // Giving city 9 a post and pulling must swap the empty-feed view back for the list.
        StubSite.data.getJSONArray("posts").put(new JSONObject("{id: 99, title: t, city: 9}"));
        pull(activity);
        waitFor(() -> activity.findViewById(R.id.recycler_main).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_no_item).getVisibility());
    }

    /** Starts city 1 and scrolls down its feed until page 2, once failed with no site, is appended. */
    MainActivity startAndLoadPage2() throws Exception {
        MainActivity activity = start("1");
        RecyclerView list = activity.findViewById(R.id.recycler_main);
        StubSite.stop();
        // Scrolling near the end asks for page 2 while the site is down; the wait ends once that
        // failure logs under tag "aaaa".
        list.scrollToPosition(10);
        waitFor(() -> !ShadowLog.getLogsForTag("aaaa").isEmpty());
        StubSite.start(8321);
        waitFor(() -> {
            // Each nudge fires the scroll listener again, so the failed page is requested anew
            // once the site is back.
            list.scrollBy(0, -1);
            // 21 rows are the slider row plus two pages of 10 posts.
            return home(activity).adapter.getItemCount() == 21;
        });
        return activity;
    }

    static void pull(MainActivity activity) throws Exception {
        // SwipeRefreshLayout keeps its listener in a private field; reading it by reflection runs
        // the refresh without a gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipeRefreshLayout))).onRefresh();
    }

    @Test
    public void loadMoreAppendsPagesUntilAShortOne() throws Exception {
        MainActivity activity = startAndLoadPage2();
        RecyclerView list = activity.findViewById(R.id.recycler_main);
        // Position 20 is the twentieth post, after the slider row, and its id is 20.
        assertEquals(20, home(activity).adapter.getItemId(20));
        list.scrollToPosition(20);
        waitFor(() -> list.getAdapter().getItemCount() == 26); // 25 posts, a slider row, no loading row
    }

    @Test
    public void pullReloadsPageOneAndStories() throws Exception {
        MainActivity activity = startAndLoadPage2();
        RecyclerView list = activity.findViewById(R.id.recycler_main);
        // Both changes are made before the pull, so the refresh must fetch them anew.
        StubSite.data.getJSONArray("posts").getJSONObject(0).put("title", "تازه");
        StubSite.data.getJSONObject("index").getJSONArray("stories").put(new JSONObject("{title: t, link: l}"));
        pull(activity);
        RecyclerView stories = activity.findViewById(R.id.story_recycler);
        // Three stories are the two from before plus the one just added.
        waitFor(() -> stories.getAdapter().getItemCount() == 3);
        // page 1 replaced the rows; Paginate then loads page 2 again, as the list is short
        waitFor(() -> home(activity).adapter.getItemCount() == 21);
        // Row 1 is the first post, after the slider row.
        assertEquals("تازه", text(row(list, 1)));
    }

    @Test
    public void districtFilter() throws Exception {
        MainActivity activity = start("1");
        TextView label = activity.findViewById(R.id.filter_district_tv);
        activity.findViewById(R.id.card_filter_district).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView districts = dialog.findViewById(R.id.recyclerDistrict);
        EditText field = dialog.findViewById(R.id.editText_dialog);
        // Row 0 is the entry that clears the filter; picking it at the end brings back the full
        // page.
        assertEquals("همه", text(row(districts, 0)));
        assertEquals(3, districts.getAdapter().getItemCount());
        // The dialog's text field filters the rows as it changes: typing a district's name leaves
        // 1 row, and clearing it restores all 3.
        field.setText("ونک");
        assertEquals(1, districts.getAdapter().getItemCount());
        field.setText("");
        assertEquals(3, districts.getAdapter().getItemCount());

        row(districts, 1).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("محله : ونک ", label.getText().toString());
        // 10 rows are the slider row plus the 9 posts of that district.
        waitFor(() -> home(activity).adapter.getItemCount() == 10);
        for (int i = 1; i < 10; i++) {
            // By the inline note, StubSite gives district 11 the posts whose id leaves remainder 1
            // when divided by 3.
            assertEquals(1, home(activity).adapter.getItemId(i) % 3); // district 11's posts
        }
        activity.findViewById(R.id.card_filter_district).performClick();
        row(ShadowDialog.getLatestDialog().findViewById(R.id.recyclerDistrict), 0).performClick();
        assertEquals("محله : همه", label.getText().toString());
        // 11 rows are the slider row plus a full page of 10.
        waitFor(() -> home(activity).adapter.getItemCount() == 11);
    }

    @Test
    public void topStripTitlesAndTaps() throws Exception {
        MainActivity activity = start("1");
        RecyclerView strip = activity.findViewById(R.id.top_home_recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < strip.getAdapter().getItemCount(); i++) {
            titles.add(text(row(strip, i).findViewById(R.id.title_tv)));
        }
        assertEquals(List.of("املاک-فروش", "نقشه کامل", "وبلاگ", "شهر : تهران", "راهنما"), titles);
        TopNavAdapter adapter = (TopNavAdapter) strip.getAdapter();
        JSONObject index = new JSONObject(session.getIndex());
        // With full_name the title is kept whole; with single_name a chr_cat link keeps only the
        // text after the last dash, while other links keep the whole title.
        session.setIndex(index.put("top_nav_title_style", "full_name").toString());
        assertEquals("A-B-C", adapter.makeTopNavTitle("A-B-C", "chr_cat://1"));
        session.setIndex(index.put("top_nav_title_style", "single_name").toString());
        assertEquals("C", adapter.makeTopNavTitle("A-B-C", "chr_cat://1"));
        assertEquals("A-B-C", adapter.makeTopNavTitle("A-B-C", "http://x"));

        row(strip, 0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("chr_cat://5", intent.getDataString());
        // The first chip opens its chr_cat link in a fixed package; a web chip (row 4) opens with
        // no package, leaving the choice to the system.
        assertEquals("com.donyaayesaaz.app.android", intent.getPackage());
        row(strip, 4).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void cityChipPicksACity() throws Exception {
        MainActivity activity = start("1");
        // Row 3 is the city chip; item 1 in its dialog is the second city, whose id is "2".
        row(activity.findViewById(R.id.top_home_recycler), 3).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("2", session.getCity());
        assertEquals("شیراز", session.getCityName());
        waitFor(() -> home(activity).adapter != null && home(activity).adapter.getItemCount() == 4);
        // The category filter row is hidden for that city.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_top_filter_cat).getVisibility());
    }

    @Test
    public void fixedSearchBar() throws Exception {
        MainActivity activity = start("1");
        // While the fixed search bar shows, the header search button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.search_btn).getVisibility());
        CardView button = activity.findViewById(R.id.goForSearch);
        assertEquals(Color.parseColor("#1976D2"), button.getCardBackgroundColor().getDefaultColor());
        EditText field = activity.findViewById(R.id.search_edt);
        field.setText("موبایل");
        // The button and the keyboard's search action each start SearchActivity, hence two intents
        // below.
        button.performClick();
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        for (int i = 0; i < 2; i++) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("موبایل", intent.getStringExtra("term"));
            assertEquals("true", intent.getStringExtra("force"));
        }
        // Turning fixed_search off and launching again must show the header button in place of the
        // bar.
        StubSite.data.getJSONObject("index").put("fixed_search", "off");
        activity = start("1");
        assertEquals(View.GONE, activity.findViewById(R.id.ll_fix_search).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_btn).getVisibility());
    }

    @Test
    public void searchListsMatchingTitles() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra("term", "موبایل").putExtra("force", "true");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.search_list);
        // No slider row, so the first match sits at position 0.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
        assertEquals("موبایل 3", text(row(list, 0)));
        EditText field = activity.findViewById(R.id.search_term);
        field.setText("nothing");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A term with no match leaves an empty list, not the previous rows.
        waitFor(() -> list.getAdapter().getItemCount() == 0);
    }
}
