/*
 * Shows a fixed message screen with a close button; when the starting intent's "R" extra is 1, the
 * error text is replaced with a note that only the latest app version may run.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * This activity tells the user that a newer version of the app is required
 *
 */
public class RetryServerActivity extends Activity
    {
    @Override
    public void onCreate(Bundle savedInstanceState) 
        {
        super.onCreate(savedInstanceState);

        this.setContentView(LayoutIds.retryServer);  
        
        Button closeButton = (Button)findViewById(ViewIds.retryCloseButton);
        
        // Get extras from starting intent if it exists
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            {
            // A missing "R" extra reads as 0, which leaves the layout's text unchanged.
            int reason = extras.getInt("R");
            
            TextView t = (TextView)findViewById(ViewIds.errorText);
            if (t != null)
                {
                if (reason == 1)
                    t.setText("\nA newer version of the app is available. Only the latest version may run!\n");
                }
            }
        
        closeButton.setOnClickListener(new View.OnClickListener() 
            {
            @Override
            public void onClick(View v) 
                {
                finish();
                }
            });
 
        }
    }
