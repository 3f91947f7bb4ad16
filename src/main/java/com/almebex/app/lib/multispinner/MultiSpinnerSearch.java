package com.almebex.app.lib.multispinner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner that lets the user pick several items: a tap opens a dialog with a checkbox per item,
 * and OK stores the choice in the items' selected flags, tells the listener and shows the selected
 * names joined by ", ". Cancel leaves the items as they were.
 */
public class MultiSpinnerSearch extends AppCompatSpinner {

    /**
     * Shown as the spinner's only entry when no item is selected.
     */
    private static final String EMPTY_TEXT = "Select";

    private List<KeyPairBoolData> items;
    private SpinnerListener listener;

    public MultiSpinnerSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the items to choose from, keeping their own selected flags. The one caller passes -1 as
     * position, so it is not used.
     */
    public void setItems(List<KeyPairBoolData> items, int position, SpinnerListener listener) {
        // The list is kept, not copied, so pressing OK writes the choice back into these same
        // objects.
        this.items = items;
        this.listener = listener;
        // Runs at once so the spinner shows the current choice. It iterates items, so items must
        // not be null.
        showSelectedText();
    }

    @Override
    public boolean performClick() {
        // Rebuilt from the items' flags each time the dialog opens, so ticks from a cancelled
        // dialog are not kept.
        CharSequence[] names = new CharSequence[items.size()];
        final boolean[] checked = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            names[i] = items.get(i).getName();
            checked[i] = items.get(i).isSelected();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // A tick changes only this array until OK is pressed.
                checked[which] = isChecked;
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // checked has the size the list had when the dialog opened, so the list must not
                // change size while the dialog is open.
                for (int i = 0; i < items.size(); i++) {
                    items.get(i).setSelected(checked[i]);
                }
                showSelectedText();
                // Sends the same list, now carrying the new flags. listener must be set before the
                // user presses OK.
                listener.onItemsSelected(items);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
        // Returns true without calling super, so the spinner's own dropdown never opens.
        return true;
    }

    /**
     * Shows the names of the selected items, or the hint when none is selected.
     */
    private void showSelectedText() {
        List<String> selectedNames = new ArrayList<>();
        for (KeyPairBoolData item : items) {
            if (item.isSelected()) {
                selectedNames.add(item.getName());
            }
        }
        String text = selectedNames.isEmpty() ? EMPTY_TEXT : TextUtils.join(", ", selectedNames);
        // A one-entry adapter makes the spinner display the text. It is rebuilt on every change.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, new String[]{text});
        setAdapter(adapter);
    }
}
