package com.talridex.usbaudioplayershared;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Helper class that relays a call along a chain of helpers
 */
public class ChainedActivityHelper {
    private ChainedActivityHelper next = null;
    protected AppCompatActivity activity;

    public ChainedActivityHelper(AppCompatActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Propagate call to next class
     */
    public void propagate()
    {
        // Only the direct next helper is called; the chain continues only if that helper's
        // onRelease calls propagate itself.
        if (next != null)
            next.onRelease();
    }

    public void setNext(ChainedActivityHelper n)
    {
        next = n;
    }

    /**
     * Does nothing by default; subclasses add their release work here.
     */
    public void onRelease()
    {

    }
}
