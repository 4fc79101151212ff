/*
 * Tests a first launch of the trial app. The first test covers the three startup dialogs in order
 * (what's new, the upgrade offer and an Android 11 notice) and then the library page with its
 * drawer and bottom sheet. The second test checks that choosing to upgrade opens the store page
 * and then still goes on to the next dialog.
 */
package com.talridex.usbaudioplayerprotrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.talridex.usbaudioplayershared.DatabaseViewPagerFragment;
import com.talridex.usbaudioplayershared.ResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartTest extends OnThePhone {

    @Test
    public void launcherIntentShowsTheStartupDialogsThenTheLibraryWithDrawerAndSheet() {
        Activity activity = Phone.launch();

        assertTrue(Phone.texts(Phone.topWindow(activity)).contains("What's new in version v7.0.2.2?"));
        assertTrue(Phone.click(activity, "OK"));
        // the trial edition offers the full version; not now goes on without the store
        shadowOf(activity).clearNextStartedActivities();
        assertTrue(Phone.click(activity, "Not now"));
        // "Not now" starts no activity; clearing before it keeps earlier launches from being read
        // here.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(Phone.texts(Phone.topWindow(activity)).contains("Android 11"));
        assertTrue(Phone.click(activity, "OK"));
        // No dialog is left after the third OK.
        assertNull(Phone.shownDialog());

        assertTrue(((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(ResourceIds.fragmentContainer) instanceof DatabaseViewPagerFragment);

        DrawerLayout drawer = activity.findViewById(ResourceIds.drawerLayout);
        Toolbar toolbar = activity.findViewById(ResourceIds.toolbar);
        // The toolbar's navigation button has no id here, so each ImageButton child is clicked;
        // the drawer opening is the result checked.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        Phone.settle();
        assertTrue(drawer.isDrawerOpen(activity.findViewById(ResourceIds.navigationView)));

        View sheet = activity.findViewById(ResourceIds.bottomSheet);
        // Expanding the sheet in code fires the behaviour's state callback as a drag would.
        BottomSheetBehavior.from(sheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        Phone.settle();
        // the app's sheet callback hides the mini player once the sheet is open
        assertEquals(View.INVISIBLE, activity.findViewById(ResourceIds.miniPlayerCard).getVisibility());
    }

    @Test
    public void upgradeInTheTrialsPromptOpensTheStorePageThenGoesOn() {
        Activity activity = Phone.launch();
        assertTrue(Phone.click(activity, "OK"));
        // Clearing first makes the next started activity the one from the Upgrade tap.
        shadowOf(activity).clearNextStartedActivities();
        assertTrue(Phone.click(activity, "Upgrade"));
        // Upgrade sends a store intent for the full edition's package.
        assertEquals("market://details?id=com.talridex.usbaudioplayerpro", shadowOf(activity).getNextStartedActivity().getDataString());
        // After the store intent, the startup flow goes on to the Android 11 dialog.
        assertTrue(Phone.texts(Phone.topWindow(activity)).contains("Android 11"));
    }
}
