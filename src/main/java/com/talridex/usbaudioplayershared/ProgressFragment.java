/*
 * Shows folder-scan progress from LibraryDatabase.progressPercent. onCreateView reuses one
 * inflated root view, and onViewCreated starts a poll that reruns every second while the scanner
 * is not ready. When it is ready, the fragment shows the finished text and navigates through
 * onHomeSelected with pageIndex. onDestroyView cancels the pending poll.
 */
package com.talridex.usbaudioplayershared;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class ProgressFragment extends Fragment {
	private View rootView;
    private ProgressBar progressBar;
    private TextView progressText;
    private Handler handler = new Handler();
    private LibraryDatabase scanner;
    private int pageIndex = 12;

    /**
     * Leaves scanner null, so the text is never set and the first poll does nothing and does not
     * repost.
     */
    public ProgressFragment()
    {
    }

    public ProgressFragment(LibraryDatabase scanner, int pageIndex) {
        this.scanner = scanner;
        this.pageIndex = pageIndex;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ViewGroup parent;
        // The root view survives view recreation; it must leave its previous parent before being
        // returned, because an Android view can have only one parent.
        if (rootView != null) {
            parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                try {
                    parent.removeView(rootView);
                } catch (NullPointerException e) {
                    // Nothing to worry about
                }
        } else {
            rootView = inflater.inflate(LayoutIds2.progressFragment,
                    container, false);
        }
        
        progressText = (TextView) rootView.findViewById(ResourceIds.progressText);
        if (scanner != null)
            progressText.setText("Scanning folders: " + LibraryDatabase.progressPercent + "% ready");
        progressBar = (ProgressBar) rootView.findViewById(ResourceIds.progressBar);
        if (this.progressBar != null) {
            this.progressBar.setIndeterminate(false);
            this.progressBar.setMax(100);
            this.progressBar.setProgress(0);
        } else {

            Logger.logError("m_bar is null!");
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)    // Called by Android immediately after onCreateView() method
    {
        super.onViewCreated(view, savedInstanceState);

        // Removing first keeps repeated calls from running two polling chains at once.
        handler.removeCallbacks(progressRunnable);
        handler.postDelayed(progressRunnable, 1000);
    }

    @Override
    public void onDestroyView()
    {
        // Stops polling once the views are gone, so the runnable does not update detached widgets.
        handler.removeCallbacks(progressRunnable);
        super.onDestroyView();
    }

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (scanner != null) 
                {
                    if (!scanner.isReady())
                    {
                        progressText.setText("Scanning folders: " + LibraryDatabase.progressPercent + "% ready");
                        progressBar.setProgress(LibraryDatabase.progressPercent);                        
                        handler.postDelayed(progressRunnable, 1000);
                    } else {
                        progressText.setText(getString(StringResources.scanFinished));
                        progressBar.setProgress(100);
                        // Navigation is skipped when the fragment is no longer attached to an
                        // activity, and it goes through the static m_activity reference.
                        if (getActivity() != null)
                            ScreenSlidePagerActivity.m_activity.onHomeSelected(pageIndex);

                    }
                }
            } catch (Exception e) {
                // Any exception ends the polling, because no repost happens after the catch.
                Logger.logError("Exception " + e.getMessage() + " in m_progressRunnable UAPPDBProgressFragment");
            }
        }
    };


}
