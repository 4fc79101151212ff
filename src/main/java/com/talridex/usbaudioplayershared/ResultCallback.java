package com.talridex.usbaudioplayershared;

import java.util.ArrayList;

/**
 * Collects results of type T; onResults does nothing unless overridden.
 */
public abstract class ResultCallback<T> {
    ArrayList<T> results;

    public ResultCallback()
    {
        results = new ArrayList<>();
    }

    protected void onResults(ArrayList<T> newResults)
    {

    }
}
