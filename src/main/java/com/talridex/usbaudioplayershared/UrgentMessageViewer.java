package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.widget.TextView;

// Activity that shows an urgent message and offers to open the app's store page.
public class UrgentMessageViewer extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Important!");

        String str = getString(StringResources.urgentMessageIntro);

        // Append the message passed in the "Msg" extra, if any
        Bundle extras = getIntent().getExtras();
        // If extras exist but hold no "Msg", getString returns null and the shown text ends with
        // the word "null".
        if (extras != null) {
            String value = extras.getString("Msg");
            str += value;
        }

        // Show Dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle("Important!");

        final SpannableString s = new SpannableString(str);

        TextView tv = new TextView(this);
        // These padding values are raw pixels, not dp.
        tv.setPadding(10, 10, 10, 10);
        tv.setText(s);
        alertDialogBuilder.setView(tv);

        // set dialog buttons
        alertDialogBuilder
                .setPositiveButton(getString(StringResources.storeButtonText), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();


                        final Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("https://play.google.com/store/apps/details?id=com.talridex.usbaudioplayerpro"));
                        // Limits the view intent to the Play Store app; if it is not installed,
                        // any app that can view the link opens it.
                        goToMarket.setPackage("com.android.vending");
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            goToMarket.setPackage(null);
                            try {
                                startActivity(goToMarket);
                            } catch (ActivityNotFoundException e2) {
                            }
                        }

                        // Short pause before finishing this activity
                        try {
                            // Runs on the main thread, so the UI is held for 500 ms before
                            // finishing; an interrupt just ends the wait early.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }

                        finish();
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // Both buttons close this activity as well as the dialog.
                        finish();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

    }
}
