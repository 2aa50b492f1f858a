package com.galnovio.gfan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovio.gfan.ui.activity.ProductDetailActivity;
import com.galnovio.gfan.ui.activity.SearchActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Browse jobs (GUIDE jobs 7-16): search, app detail, comments, related, share, lists, campaigns. */
public class BrowseJobsTest extends AppTest {

    /**
     * Starts the activity as start() does, but holds the app's requests until its window is shown:
     * on a device no reply is handled before the first layout, while the test's lifecycle steps
     * would otherwise let one reach a page that is not visible yet (which drops it).
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        T activity;
        try {
            activity = Robolectric.buildActivity(type, intent).setup().get();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        idle();
        return activity;
    }

    /** Starts the activity that the given activity started last, as the system would. */
    static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return open(type, next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static String screen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    static boolean shows(Activity activity, String text) {
        return waitUntil(() -> screen(activity).contains(text));
    }

    static void click(AdapterView<?> list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
    }

    private static SearchActivity openSearch() {
        Intent intent = new Intent(context(), SearchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("intent_title", context().getString(R.string.label_search));
        return open(SearchActivity.class, intent);
    }

    // ---- 7. search apps ----

    @Test
    public void searchAppsByHotWordThenHistoryAndSuggestions() {
        SearchActivity search = openSearch();
        assertTrue(shows(search, "大家都在搜"));
        AdapterView<?> hot = search.findViewById(R.id.search_app_gv);
        assertEquals("天气", ((TextView) hot.getChildAt(1).findViewById(R.id.tv)).getText().toString());
        assertTrue(screen(search).contains("消消乐"));

        click(hot, 1);
        assertTrue(shows(search, "晴空天气"));
        assertTrue(screen(search).contains("精准预报，出行无忧"));

        search.onBackPressed();
        assertTrue(shows(search, "大家都在搜"));
        AdapterView<?> history = search.findViewById(R.id.search_app_his);
        assertTrue(waitUntil(() -> history.getCount() > 0 && history.isShown()));
        assertEquals("天气", history.getItemAtPosition(0));

        ((EditText) search.findViewById(R.id.search_et)).setText("便签");
        AdapterView<?> suggestions = search.findViewById(R.id.key_lv);
        assertTrue(waitUntil(() -> suggestions.isShown() && suggestions.getChildCount() > 0));
        assertTrue(screen(search).contains("云朵便签"));
        click(suggestions, 0);
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1001", detail.getStringExtra("extra.key.pid"));
    }

    @Test
    public void searchWithEmptyOrUnknownKeyword() {
        SearchActivity search = openSearch();
        assertTrue(shows(search, "大家都在搜"));
        EditText input = search.findViewById(R.id.search_et);
        // the search button does nothing on an empty field
        search.findViewById(R.id.search_btn).performClick();
        idle();
        assertNull(search.getSupportFragmentManager().findFragmentByTag(SearchActivity.SEARCH_RESULT_FRAGMENT));

        input.setText("不存在的应用");
        search.findViewById(R.id.search_btn).performClick();
        assertTrue(shows(search, "没有找到相关结果"));
        search.onBackPressed();
        assertTrue(shows(search, "大家都在搜"));
        assertEquals("不存在的应用", ((AdapterView<?>) search.findViewById(R.id.search_app_his)).getItemAtPosition(0));
    }
}
