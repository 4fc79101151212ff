package com.talridex.usbaudioplayershared;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

public class ProUpgradePrompt extends ChainedActivityHelper {
    public ProUpgradePrompt(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    public void onRelease() {
        ErrorReporter.askQuestionWithLinks(
                activity,
                activity.getString(StringResources.proUpgradeQuestion),
                activity.getString(StringResources.proUpgradeConfirm),
                activity.getString(StringResources.proUpgradeCancel),
                new PlaybackListener() {
                    @Override
                    public void onReady() {
                        propagate();
                    }

                    @Override
                    public void onFailure() {
                        try {
                            Intent goMarket = new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.talridex.usbaudioplayerpro"));
                            // propagate runs only after startActivity returns, so if starting the
                            // activity throws, the chain does not continue from here.
                            activity.startActivity(goMarket);
                            propagate();
                        } catch (Exception e) {
                        }
                    }
                }
        );
    }
}
