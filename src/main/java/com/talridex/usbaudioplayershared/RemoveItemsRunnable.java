/*
 * Runs on the UI thread after the files are deleted. It removes the selected positions from the
 * adapter's list and then refreshes every row; any exception shows an error dialog.
 */
package com.talridex.usbaudioplayershared;

class RemoveItemsRunnable implements Runnable {
    final DeleteItemsCallback owner;

    RemoveItemsRunnable(DeleteItemsCallback callback) {
        this.owner = callback;
    }

    @Override
    public void run() {
        try {
            // remove from the highest position down so the remaining positions stay valid
            if (owner.owner.selectedCopy.size() > 0)
                for (int i = owner.owner.selectedCopy.size() - 1; i >= 0; i--) {
                    // The cast to int selects remove by index; an Integer argument would remove a
                    // matching value instead.
                    owner.owner.callback.adapter.items.remove((int) owner.owner.selectedCopy.get(i));
                }

            owner.owner.callback.adapter.notifyDataSetChanged();
        } catch (Exception err) {
            ErrorReporter.showExceptionDialog(owner.owner.callback.adapter.activity, "in action_delete ESDSuperAdapter2", err, true);
        }
    }
}
