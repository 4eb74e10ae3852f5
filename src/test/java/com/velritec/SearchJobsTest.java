/*
 * Exercises SearchActivity while signed in as a seed account. openSearch builds the activity and
 * waits until the people-added list shows the expected name, so every test starts from a loaded
 * list. rows() idles the main looper and reads the visible TextView texts of the list's current
 * child views, in order. That is how the tests see section headers, entries and the no-results
 * row. The list and box fields belong to the activity under test, and the recreate test points
 * list at the new instance.
 */
package com.velritec;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velritec.search.SearchListEntryPerson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.velritec.StubSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Searching people (SearchActivity), signed in as the seed's anna, who added ben.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SearchActivity search;
    private ListView list;
    private EditText box;

    @Before
    public void openSearch() {
        StubSession.signIn(app, "anna", "anna-pass");
        search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        list = (ListView) search.findViewById(R.id.listView);
        box = (EditText) search.findViewById(R.id.searchBox);
        await(() -> rows().contains("ben"));
    }

    /** The texts the list shows. */
    private List<String> rows() {
        // Idling first lets posted adapter updates land before reading. Only laid-out children are
        // read, not every adapter item.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            collect(list.getChildAt(i), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Only the view's own visibility is checked, and the recursion also enters hidden groups,
        // so a VISIBLE TextView inside a GONE parent is still collected.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void showsThePeopleYouAdded() {
        List<String> rows = rows();
        assertEquals(app.getString(R.string.table_section_people_added), rows.get(0));
        assertTrue(rows.containsAll(Arrays.asList("ben", "Ben Example", app.getString(R.string.search_no_results))));
    }

    @Test
    public void searchesTheServerAndOpensAPersonsPage() {
        box.setText("carl");
        // The server search runs on the editor's search action, not on typing.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> rows().contains("carla"));
        // The list now holds only the results header and the single result.
        assertEquals(Arrays.asList(app.getString(R.string.table_section_search_results), "carla"), rows());

        // Position 1 is the first result, after the section header at position 0.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent page = shadowOf(search).getNextStartedActivity();
        assertEquals(InternalLinkActivity.class.getName(), page.getComponent().getClassName());
        Bundle params = page.getBundleExtra("params");
        assertEquals("https://photoshare.example/mobile_app/blog/3", params.getString("url"));
        assertEquals("carla", params.getString("name"));
    }

    @Test
    public void recreatedAfterThePeopleYouAddedFailedToLoadFetchesThemAgain() {
        // the first load fails (the network, with all its retries), so the people you added are never saved
        String drop = "/stub/drop?path=/mobile_app/following&count=";
        // count=1000 drops that many requests to the following path. A count of 0, set after the
        // failure, stops dropping before the activity is recreated.
        AppTestSupport.stub(drop + 1000);
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        View spinner = controller.get().findViewById(R.id.spinner);
        // The spinner disappearing marks the failed load as finished.
        await(() -> !spinner.isShown());
        AppTestSupport.stub(drop + 0);
        controller.recreate();
        // recreate builds a new activity instance, so the list view must be looked up again
        // because rows() reads this field.
        list = (ListView) controller.get().findViewById(R.id.listView);
        await(() -> rows().contains("ben"));
    }

    @Test
    public void aPersonWithoutAPhotoKeepsTheirId() throws Exception {
        // The JSON has a null fb_name and no photo field, yet the numeric id 7 must still come
        // through as the string "7".
        SearchListEntryPerson person = new SearchListEntryPerson(search,
                new JSONObject("{\"id\": 7, \"username\": \"dana\", \"fb_name\": null}"));
        assertEquals("dana", person.username);
        assertEquals("7", person.id);
    }

    @Test
    public void typingFiltersByUsernameOrFullName() {
        // Filtering is local and immediate, with no waiting. "EXAMPLE" still matches the entry, so
        // case is ignored.
        box.setText("EXAMPLE");
        assertTrue(rows().contains("ben"));
        box.setText("xq");
        assertFalse(rows().contains("ben"));
        // A filter that matches nothing leaves only the no-results row.
        assertEquals(Arrays.asList(app.getString(R.string.search_no_results)), rows());
    }
}
