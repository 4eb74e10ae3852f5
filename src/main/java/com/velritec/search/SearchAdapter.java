/*
 * Builds a sectioned list of people from two JSON arrays, followed people and search results,
 * filtered by a lowercase search word. Each setter rebuilds its person list, and calculateNewList
 * then regenerates the flat list of header, person and footer entries that the adapter methods
 * index. Each entry inflates and binds its own view. Its view type makes sure a recycled row only
 * goes to an entry of the same kind.
 */
package com.velritec.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velritec.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class SearchAdapter extends BaseAdapter{
    /**
     * Rows as displayed: an optional header followed by the followed people, then either a header
     * with the search results or a single footer.
     */
    private ArrayList<SearchListEntry> list = new ArrayList<SearchListEntry>();
    private ArrayList<SearchListEntryPerson> following = new ArrayList<SearchListEntryPerson>();
    private ArrayList<SearchListEntryPerson> searchResults = new ArrayList<SearchListEntryPerson>();

    /**
     * Raw arrays last passed to the setters, kept for callers.
     */
    public JSONArray storedFollowing;
    public JSONArray storedSearchResults;

    private String currentSearchWord = "";
    private Context context;

    public SearchAdapter(Context c) {
        context = c;
    }

    public void setSearchWord(String searchWord) {
        // Lowercased so that filterList can compare without regard to case.
        currentSearchWord = searchWord.toLowerCase(Locale.getDefault());
        calculateNewList();
    }
    public void setFollowing(JSONArray following) {
        storedFollowing = following;
        setListFromJSONArray(this.following, following);
    }
    public void setSearchResults(JSONArray searchResults) {
        storedSearchResults = searchResults;
        setListFromJSONArray(this.searchResults, searchResults);
    }
    /**
     * An element that is not a JSON object is skipped. The person constructor swallows errors in
     * its own fields, so a person with missing fields still gets a row.
     */
    public void setListFromJSONArray(ArrayList<SearchListEntryPerson> list, JSONArray json) {
        list.clear();
        for(int i = 0; i < json.length(); i++) {
            try {
                list.add(new SearchListEntryPerson(context, json.getJSONObject(i)));
            } catch (Exception e) {
                continue;
            }
        }
        calculateNewList();
    }

    private void calculateNewList() {
        list.clear();

        ArrayList<SearchListEntryPerson> shownFollowing, shownSearchResults;
        // With no search word, all followed people are shown and search results are hidden. For
        // example, an empty word with 3 followed people and 5 results gives a header, 3 people and
        // the footer.
        if(currentSearchWord.length() > 0) {
            shownFollowing = filterList(following);
            shownSearchResults = filterList(searchResults);
        } else {
            shownFollowing = following;
            shownSearchResults = new ArrayList<SearchListEntryPerson>();
        }

        if(shownFollowing.size() > 0) {
            list.add(new SearchListEntryHeader(context, context.getString(R.string.table_section_people_added)));
            list.addAll(shownFollowing);
        }

        if(shownSearchResults.size() > 0) {
            list.add(new SearchListEntryHeader(context, context.getString(R.string.table_section_search_results)));
            list.addAll(shownSearchResults);
        } else {
            // The footer appears whenever no search results are shown, whether or not there is a
            // search word.
            list.add(new SearchListEntryFooter(context));
        }

        notifyDataSetChanged();
    }

    private ArrayList<SearchListEntryPerson> filterList(ArrayList<SearchListEntryPerson> list) {
        ArrayList<SearchListEntryPerson> returnList = new ArrayList<SearchListEntryPerson>();

        for(SearchListEntryPerson p : list) {
            // Substring match on either name. For example, "an" matches the username "Dan".
            if(p.username.toLowerCase(Locale.getDefault()).contains(currentSearchWord) || p.fullname.toLowerCase(Locale.getDefault()).contains(currentSearchWord)) {
                returnList.add(p);
            }
        }

        return returnList;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public int getViewTypeCount() {
        // Must cover the three VIEW_TYPE values 0, 1 and 2 that entries return.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return list.get(position).getViewType();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The recycled view is safe to pass on, because getItemViewType keeps it to entries of the
        // same type.
        return list.get(i).getView(view);
    }
}
