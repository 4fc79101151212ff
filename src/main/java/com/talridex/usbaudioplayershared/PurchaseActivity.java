/*
 * Explains a failed license check, chosen by an integer code in the starting intent's
 * "StartingDirectory" extra, and offers close and email-support buttons. Codes 1 to 9 append a
 * contact note naming the code, and 11 or 12 append a note about the device clock. Code 1411
 * queries installed services answering a licensing intent. If none answer, the text is replaced
 * with a battery-restriction explanation. If several answer, up to two with positive priority are
 * listed, each with a button opening its system app-details screen. The email button attaches the
 * log file and closes this screen.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import codec.SettingsCodec;

/**
 * This purchase activity shows the user what is going wrong and what to do about it
 *
 */
public class PurchaseActivity extends Activity
    {
    @Override
    public void onCreate(Bundle savedInstanceState) 
        {
        super.onCreate(savedInstanceState);
 
        this.setContentView(LayoutIds.purchase);  
        
        this.setTitle("License validation");
        
        // Get extras from starting intent if it exists
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        	{
        	// getInt returns 0 when the key is absent, and 0 matches no branch, so the layout's
        	// text stays as it is.
        	int error = extras.getInt("StartingDirectory");

        	TextView errorTV = (TextView)findViewById(ViewIds.errorText);
        	if (errorTV != null)
        		{
        		String currentText = errorTV.getText().toString();
        		
        		// Codes from 1 to 9 append a note to the layout text; error 4 yields a note ending
        		// with code 4.
        		if (error > 0 & error < 10)
        			{
        			errorTV.setText(currentText + "\nNOTE: an application error occurred: please contact support@audioapp.example mentioning error code " + error + " if you have legally purchased this app!\n");
        			}
        		else if (error == 11 || error == 12)
        			{
        			errorTV.setText(currentText + "\nNOTE: it seems the date, time or time zone on your device is wrong! Please correct this in the Android settings and try again.\n");
        			}
        		else if (error == 1411)
        			{
        			try
						{
						// The intent's action comes from a SettingsCodec-decoded string; exactly
						// one matching service is the expected case and leaves the text unchanged.
						List<ResolveInfo> list = getPackageManager().queryIntentServices
						        ( new Intent( new String(SettingsCodec.decodeText("Y29tLmFuZHJvaWQudmVuZGluZy5saWNlbnNpbmcuSUxpY2Vuc2luZ1NlcnZpY2U=")) ), 0 );

						if (list.size() != 1)
							{
							if (list.size() == 0)
								{
								// With no matching service the text is replaced rather than
								// appended to.
								errorTV.setText("This app can only run when a licensed Play Store is installed. If that is the case, please make sure the Play Store is not put to deep sleep mode. You can test this by opening the Play Store, finding USB Audio Player PRO and then pressing Open. If the app opens without problems, you need to take the Google Play Store app out of deep sleep mode. You can do this in either of two ways:\n\n" +
										"1) long-tap the Google Play Store icon and press the i button at the top right, select Battery and change from Restricted to Optimized\n\n" +
										"2) open the Android Settings app, select Battery and device care, Battery, Background usage limits, Deep sleeping apps, long-tap on the Google Play Store and select Remove (this won't remove the app, but sets the battery optimisation to 'Optimized'" +
										"For questions, please contact us at support@audioapp.example.\n\n");
								}
							else
								{
								// The title and body are joined here and shown and logged only
								// after the rows are filled.
								String platformString = getString(StringIds.licenseServicesTitle) + getString(StringIds.licenseServicesText);
	
								LinearLayout licenseInstalledTable = (LinearLayout)findViewById(ViewIds.licenseServicesTable);
								licenseInstalledTable.setVisibility(View.VISIBLE);
								
								// row counts services already shown; the layout has only rows 0
								// and 1, so a third match increments row but sets nothing.
								int row = 0;
								for(final ResolveInfo ri : list)
									{  
									
									if (ri != null && ri.serviceInfo != null && ri.serviceInfo.applicationInfo != null)
										{
										boolean isPlayServices = false;
										
										// Only services with a priority above zero are shown;
										// others take no row.
										if (ri.priority > 0)
											{
											isPlayServices = true;
											}
										
										if (isPlayServices)
											{
	                                        if (row == 0)
												{
												TextView t0 = (TextView)findViewById(ViewIds.firstServiceLabel);
												t0.setText(ri.serviceInfo.applicationInfo.nonLocalizedLabel);
												
												// Copied to a final local so the click listener can
												// use it to open this package's app-details screen.
												final String packageName = ri.serviceInfo.packageName;
												Button b0 = (Button)findViewById(ViewIds.firstServiceButton);
												b0.setOnClickListener(new View.OnClickListener()
													{
													@Override
													public void onClick(View v)
														{
														try
															{
															Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
													        intent.setData(Uri.parse("package:" + packageName));
													        startActivity(intent);
														    }
														catch(Exception e)
															{
															Progress.appendLog("Exception " + e);
															}
														}
													});
												}
											else if (row == 1)
												{
												TextView t1 = (TextView)findViewById(ViewIds.secondServiceLabel);
												t1.setText(ri.serviceInfo.applicationInfo.nonLocalizedLabel);

												final String packageName = ri.serviceInfo.packageName;
												Button b1 = (Button)findViewById(ViewIds.secondServiceButton);
												b1.setOnClickListener(new View.OnClickListener()
													{
													@Override
													public void onClick(View v)
														{
														try
															{
															Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
															intent.setData(Uri.parse("package:" + packageName));
															startActivity(intent);
														    }
														catch(Exception e)
															{
															Progress.appendLog("Exception " + e);
															}
														}
													});
												}	
											row++;
	                                        }
										}
									}
								// With exactly one service shown, the second row is hidden; with
								// none shown, both rows stay as laid out.
								if (row == 1)
									{
									LinearLayout l1 = (LinearLayout)findViewById(ViewIds.secondServiceRow);
									l1.setVisibility(View.GONE);
									}
								
								Progress.appendLog(platformString);
								errorTV.setText(platformString);
								}
							}
						} 
					catch (Exception e)
						{
						// ignored
						}
        			}
        		}
        	}
        
        
        // Closing only finishes the activity and works whether or not extras were present.
        Button closeButton = (Button)findViewById(ViewIds.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() 
            {
            @Override
            public void onClick(View v) 
                {
                finish();
                }
            });
        
        // Handle email request
        Button emailButton = (Button)findViewById(ViewIds.emailButton);
        emailButton.setOnClickListener(new View.OnClickListener() 
            {
            @Override
            public void onClick(View v) 
                {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@audioapp.example"});

                // Add the log file and set the subject
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The log file is attached before the subject is set; the intent already carries
                // FLAG_ACTIVITY_NEW_TASK.
                MediaPlaybackService.addLogFileToEmailIntent(PurchaseActivity.this, emailIntent);
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "UAPP support request license failure");
                
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
                
                // The chooser is started first and then this screen closes immediately, leaving
                // the chooser open on its own.
                finish();
                }
            });

        }
    } // PurchaseActivity
