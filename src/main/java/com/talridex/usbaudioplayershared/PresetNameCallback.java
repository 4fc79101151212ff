/*
 * Takes the preset name typed into the prompt and, if it is non-null and non-empty, saves the
 * viewer's settings under it using the listener's ten-band flag.
 */
package com.talridex.usbaudioplayershared;

class PresetNameCallback implements StatusCallback {

    private PresetSaveListener psl;

    PresetNameCallback(PresetSaveListener psl)
    {
        this.psl = psl;
    }

    @Override
    public void onStatus(String returnVal) {
        if (returnVal != null) {
            if (returnVal.length() > 0) {
                psl.viewer.savePreset(returnVal, psl.tenBand);

            }
        }

    }

    @Override
    public void onComplete() {

    }
}
