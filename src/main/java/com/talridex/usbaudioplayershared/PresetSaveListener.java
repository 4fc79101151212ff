/*
 * Handles a pick in the save-preset list. Item 0 opens a text prompt whose answer reaches
 * PresetNameCallback, and any later item saves again under the name of an existing preset in v.
 */
package com.talridex.usbaudioplayershared;

import android.content.DialogInterface;

import java.util.Vector;

class PresetSaveListener implements android.content.DialogInterface.OnClickListener {
    TB_EQViewer viewer;
    boolean tenBand;
    Vector v;

    PresetSaveListener(TB_EQViewer viewer, boolean tenBand, Vector v)
    {
        this.viewer = viewer;
        this.tenBand = tenBand;
        this.v = v;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void onClick(DialogInterface dialog, int i) {
        try {
            if (i == 0) {
                ErrorReporter.showTextInputDialog(viewer.getResources().getString(StringIds.presetNamePrompt),
                        "", ScreenSlidePagerActivity.m_activity,
                        new PresetNameCallback(this),
                        new FileNameInputFilter());
            }
            else if (i>=1)
                viewer.savePreset(((LabeledFloatList) v.get(i - 1)).getName(), tenBand);

        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in savePreset", e, true);
        }
    }
}
