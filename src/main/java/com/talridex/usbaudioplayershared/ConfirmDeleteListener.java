/*
 * Holds the adapter's action mode callback and two lists of selected rows. When onFailure fires,
 * it runs the adapter's action on selectedItems with a DeleteItemsCallback; onReady does nothing.
 * selectedCopy is read later by RemoveItemsRunnable to take those positions out of the list.
 */
package com.talridex.usbaudioplayershared;

import java.util.ArrayList;

class ConfirmDeleteListener implements PlaybackListener {
    final AdapterActionModeCallback callback;
    final ArrayList selectedCopy;
    final ArrayList selectedItems;

    ConfirmDeleteListener(AdapterActionModeCallback callback, ArrayList selectedCopy, ArrayList selectedItems) {
        this.callback = callback;
        this.selectedCopy = selectedCopy;
        this.selectedItems = selectedItems;
    }

    @Override
    public void onReady() {

    }

    @Override
    public void onFailure() {
        try {
            callback.adapter.runAction(new DeleteItemsCallback(this), null, callback.adapter.activity, callback.adapter.database, selectedItems);
        } catch (Exception err) {
            ErrorReporter.showExceptionDialog(callback.adapter.activity, "in action_delete ESDSuperAdapter", err, true);
        }
    }
}
