/*
 * Sorting base for a list that adapters display: subclasses map each option id to an ordering in
 * sortBy, and this class stores and restores the choice. The option index is kept in default
 * preferences under prefKey, and the descending flag under prefKey + "Descending". showSortOptions
 * builds one radio button per option, with the option's index as its id. The Go button stores the
 * choice, sorts and notifies the listener. sort() reapplies the stored option, and
 * sortByOriginalOrder restores the order the items had at load time.
 */
package com.talridex.usbaudioplayershared;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

public abstract class BaseSortDecorator<T> {
    String prefKey;
    ArrayList<T> items;
    /**
     * Snapshot copy of the items taken at construction and extended by addOriginal;
     * sortByOriginalOrder copies it back into items.
     */
    ArrayList<T> originals;
    boolean sorted = false;
    boolean descending = false;
    boolean resetRequested = false;

    public BaseSortDecorator(String i_prefKey, ArrayList<T> i_items)
    {
        prefKey = i_prefKey;
        items = i_items;

        if (i_items != null)
            originals = new ArrayList<>(i_items);
        else
            originals = new ArrayList<>();
    }

    /**
     * Appends newly loaded items so the saved original order stays complete as the list grows.
     */
    void addOriginal(ArrayList<T> addict)
    {
        originals.addAll(addict);
    }

    abstract void addSortOptions(Context context, ActionListener listener);
    abstract void sortBy(int id);
    int defaultOption() {return 0;}
    boolean defaultDescending() {return false;}
    boolean isDescending() {return descending;}
    boolean isAlphaEnabled() {return sorted;}
    int getCount() {return items != null ? items.size() : 0;}

    /**
     * Falls back to defaultOption when there is no activity or the preference read throws, for
     * example when a non-int value is stored under the key.
     */
    int getSortOption() {
        if (ScreenSlidePagerActivity.m_activity != null)
        {
            try {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ScreenSlidePagerActivity.m_activity);
                return preferences.getInt(prefKey, defaultOption());
            } catch (Exception e) {
                Progress.appendErrorLog("Exception in getSortOption! " + e);
            }
        }
        return defaultOption();
    }

    boolean isReversed() {
        if (ScreenSlidePagerActivity.m_activity != null)
        {
            try {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ScreenSlidePagerActivity.m_activity);
                return preferences.getBoolean(prefKey+"Descending", defaultDescending());
            } catch (Exception e) {
                Progress.appendErrorLog("Exception in getSortOptionDescending! " + e);
            }
        }
        return defaultDescending();
    }

    /**
     * Only the items reference changes; originals is left as it was.
     */
    void setItems(ArrayList<T> addict)
    {
        items = addict;
    }

    void showSortOptions(Context context, ActionListener listener, ArrayList<String> options) {
        View dialogLayout = LayoutInflater.from(context).inflate(LayoutIds2.sortDialogLayout, null);

        AlertDialog.Builder alertadd = new AlertDialog.Builder(context);
        alertadd.setTitle(StringResources.sortTitle);

        RadioGroup radioGroup = dialogLayout.findViewById(ResourceIds.sortRadioGroup);
        final CheckBox descendingBox = dialogLayout.findViewById(ResourceIds.descendingCheckBox);
        descendingBox.setChecked(isReversed());

        //the RadioGroup layout parameters
        //the parameters must be like the LinearLayout params since the RadioGroup extends it
        for (int i = 0; i < options.size(); i++)
        {
            RadioButton rb = new RadioButton(context);
            rb.setText(options.get(i));
            // The id equals the option index, so getCheckedRadioButtonId returns the index
            // directly: for example, picking the third option yields 2 and sortBy(2).
            rb.setId(i);
            // Exactly the button at the stored index starts checked; an out-of-range stored value
            // leaves every button unchecked.
            if (i == getSortOption())
            {
                rb.setChecked(true);
            }
            radioGroup.addView(rb, new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT));
        }

        alertadd.setView(dialogLayout);

        final AlertDialog dialog = alertadd.create();

        Button goButton = dialogLayout.findViewById(ResourceIds.goButton);

        //if button is clicked, close the custom dialog
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // With no button checked this is -1, which is stored and passed to sortBy
                    // unchanged.
                    int chosenId = radioGroup.getCheckedRadioButtonId();

                    // The choice is saved before sortBy runs, so the stored option and descending
                    // flag are already current during the sort.
                    storeSortOption(chosenId, descendingBox.isChecked());
                    sortBy(chosenId);
                    dialog.dismiss();
                    if (listener != null)
                        listener.onAction();

                } catch (Exception e) {
                    Progress.logE("showSortOptions", e);
                }
            }
        });

        dialog.show();
    }

    public void sort()
    {
        sortBy(getSortOption());
    }

    void sortByOriginalOrder()
    {
        // A size mismatch is only logged; items is still replaced entirely by the originals.
        if (originals.size() != items.size())
            Progress.appendErrorLog("sortByOriginalOrder with different sizes!");

        // Clears and refills the same list object rather than assigning a new one, so anything
        // holding the items reference sees the restored order.
        items.clear();
        items.addAll(originals);
    }

    void storeSortOption(int selectedId, boolean isDescending) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ScreenSlidePagerActivity.m_activity);
        SharedPreferences.Editor editor = preferences.edit();

        try {
            editor.putInt(prefKey, selectedId);
            editor.putBoolean(prefKey+"Descending", isDescending);

            editor.apply();
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in storeTrackSortOption! " + e);
        }
    }
}
