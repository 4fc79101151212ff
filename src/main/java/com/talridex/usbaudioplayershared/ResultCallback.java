package com.talridex.usbaudioplayershared;

import java.util.ArrayList;

/**
 * Collects results of type T; onResult does nothing unless overridden.
 */
public abstract class ResultCallback<T> {
    ArrayList<T> results;

    public ResultCallback()
    {
        results = new ArrayList<>();
    }

    protected void onResult(ArrayList<T> newResults)
    {

    }
}
