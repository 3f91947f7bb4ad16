/*
 * Lets the user tick filter values group by group and returns the edited groups. Tapping a group
 * in the left RecyclerView sets selectedGroup, and showValues rebuilds the right ListView from
 * that group's values, restoring each tick from the value's selected flag. Ticking a value writes
 * the checked state straight into its FilterValue, so switching groups keeps earlier ticks. Apply
 * wraps filterGroupList in a new FilterData as the result.
 */
package com.almebex.app.lib.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.almebex.app.lib.R;
import com.almebex.app.lib.adapter.FilterGroupAdapter;
import com.almebex.app.lib.helper.RecyclerTouchListener;
import com.almebex.app.lib.model.FilterData;
import com.almebex.app.lib.model.FilterGroup;
import com.almebex.app.lib.model.FilterValue;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

/**
 * The product list's filter screen: the groups of the "filterData" extra on the left, the values
 * of the picked group on the right to tick. Apply returns RESULT_OK with the groups, ticks
 * included, as "filterData"; Back returns nothing, so the list keeps its filters.
 */
public class FilterActivity extends AppCompatActivity {

    private Context mContext;
    private ArrayList<FilterGroup> filterGroupList;
    private FilterGroupAdapter filterGroupAdapter;
    private ListView valueListView;
    /**
     * Index into filterGroupList. It starts at 0, so the extra must hold at least one group
     * because showValues reads index 0 straight away.
     */
    private int selectedGroup = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        mContext = this;

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.browse_filter);

        // A list of its own, so the caller's list (which it clears on the result) is not this one.
        FilterData filterData = (FilterData) getIntent().getSerializableExtra("filterData");
        filterGroupList = new ArrayList<>(filterData.getFilterGroupList());

        RecyclerView groupRecyclerView = findViewById(R.id.groupRecyclerView);
        groupRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        filterGroupAdapter = new FilterGroupAdapter(filterGroupList, mContext);
        groupRecyclerView.setAdapter(filterGroupAdapter);
        groupRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(mContext, groupRecyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Set before showValues, which reads it to choose the group to show.
                selectedGroup = position;
                // Moves the highlight in the group list to the tapped row.
                filterGroupAdapter.setSelectedPosition(position);
                showValues();
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        valueListView = findViewById(R.id.valueListView);
        // Multiple choice lets several values within one group be ticked at once.
        valueListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        valueListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list showValues built the names from, so it maps
                // one-to-one onto the group's values. isItemChecked already reflects the toggle
                // from this click.
                filterGroupList.get(selectedGroup).getFilterValues().get(position)
                        .setSelected(valueListView.isItemChecked(position));
            }
        });
        showValues();

        Button btnApply = findViewById(R.id.btnApply);
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // Takes the edited groups, including ticks made in every group visited, not only
                // the group currently shown.
                data.putExtra("filterData", new FilterData(filterGroupList));
                setResult(Activity.RESULT_OK, data);
                finish();
                overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
            }
        });
    }

    private void showValues() {
        ArrayList<FilterValue> values = filterGroupList.get(selectedGroup).getFilterValues();
        ArrayList<String> names = new ArrayList<>();
        for (FilterValue value : values) {
            names.add(value.getName());
        }
        // A new adapter clears the list's checked states, so the loop below restores them from
        // each value's selected flag.
        valueListView.setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < values.size(); i++) {
            valueListView.setItemChecked(i, values.get(i).isSelected());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The home arrow also comes here, so both ways of leaving slide the screen down and return
        // no data.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }
}
