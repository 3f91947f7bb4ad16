package com.almebex.app.lib.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A list dialog with a search box: typing keeps only the items whose text contains the query,
 * ignoring case, and a tap hands the tapped item and its position in the filtered list to the
 * listener, then closes the dialog. Because the position refers to the filtered list, callers look
 * the item up again in their own list.
 *
 * The items travel in the arguments Bundle; the title and the listener are plain fields, so they
 * are not restored when the system recreates the dialog.
 */
public class SearchableListDialog extends DialogFragment {

    private static final String ITEMS = "items";

    private String mTitle;
    private SearchableItem mSearchableItem;

    /**
     * Every item of the dialog, in the caller's order; the adapter shows the filtered part.
     */
    private ArrayList<Object> mAllItems = new ArrayList<>();
    private ArrayAdapter<Object> mListAdapter;

    /**
     * items must be non-null, since the ArrayList copy throws otherwise. The items must also be
     * Serializable for the arguments Bundle to be saved.
     */
    public static SearchableListDialog newInstance(List items) {
        SearchableListDialog searchableListDialog = new SearchableListDialog();

        Bundle args = new Bundle();
        // A copy, so the dialog is not affected when the caller changes its list later.
        args.putSerializable(ITEMS, new ArrayList<Object>(items));
        searchableListDialog.setArguments(args);

        return searchableListDialog;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setOnSearchableItemClickListener(SearchableItem searchableItem) {
        this.mSearchableItem = searchableItem;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Rebuilt from the arguments each time the dialog is created, so a repeated call does not
        // append the items twice.
        mAllItems.clear();
        mAllItems.addAll((List<?>) getArguments().getSerializable(ITEMS));

        Context context = getActivity();
        int padding = dpToPx(context, 16);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding / 2, padding, 0);

        EditText searchBox = new EditText(context);
        searchBox.setHint("Search");
        searchBox.setSingleLine(true);
        searchBox.setInputType(InputType.TYPE_CLASS_TEXT);
        layout.addView(searchBox, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ListView listView = new ListView(context);
        // The adapter gets its own copy. filterItems clears the adapter, and that would otherwise
        // empty mAllItems too, since ArrayAdapter edits the list it is given.
        mListAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>(mAllItems));
        listView.setAdapter(mListAdapter);
        layout.addView(listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke filters from the full list, so deleting characters brings items
                // back.
                filterItems(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taken from the adapter, so item and position both refer to the filtered list.
                Object item = mListAdapter.getItem(position);
                if (mSearchableItem != null) {
                    mSearchableItem.onSearchableItemClicked(item, position);
                }
                // Dismissed even when no listener is set.
                dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        builder.setTitle(mTitle);
        // A null listener makes Close only dismiss the dialog.
        builder.setNegativeButton("Close", null);
        return builder.create();
    }

    /**
     * Shows the items whose text contains the query, ignoring case; an empty query shows them all.
     */
    private void filterItems(String query) {
        // Trimmed, so a query of spaces shows everything, and " App " matches "Pineapple".
        String q = query.trim().toLowerCase(Locale.getDefault());
        ArrayList<Object> filtered = new ArrayList<>();
        for (Object item : mAllItems) {
            // Matching uses each item's String.valueOf text, so a null item is searched as "null".
            if (q.isEmpty() || String.valueOf(item).toLowerCase(Locale.getDefault()).contains(q)) {
                filtered.add(item);
            }
        }
        // Notifications are held off so that clear and addAll do not each redraw the list.
        // ArrayAdapter's notifyDataSetChanged turns them back on.
        mListAdapter.setNotifyOnChange(false);
        mListAdapter.clear();
        mListAdapter.addAll(filtered);
        mListAdapter.notifyDataSetChanged();
    }

    private static int dpToPx(Context context, int dp) {
        // 16 dp at density 2.0 gives 32 px. The top padding is half of that.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Called with the tapped item and its position in the list as filtered at that moment.
     */
    public interface SearchableItem<T> extends Serializable {
        void onSearchableItemClicked(T item, int position);
    }
}
