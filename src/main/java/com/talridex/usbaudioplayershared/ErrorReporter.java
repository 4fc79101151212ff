/*
 * Static helpers that build and show the app's toasts, dialogs and help overlay, plus a shared
 * color table and a file-size formatter. The toast, showTextBlock, error and exception helpers
 * return at once on a null Activity and post their work with runOnUiThread, so they may be called
 * from any thread. The input, yes/no, link-question, help-overlay and show-once helpers build
 * their dialogs on the calling thread. Question dialogs report the positive button through
 * PlaybackListener.onFailure and the negative button through onReady. Shared static state is
 * density, refreshed by askQuestionOnUiThread and read by dpToPx, and colorPalette, which stays
 * null until initColorPalette runs; the show-once helpers keep their flags in default
 * SharedPreferences under a caller-given key.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Locale;

import org.acra.ACRA;

public class ErrorReporter
{
	/**
	 * Display density that dpToPx uses to turn dp into pixels; it stays 1.0 until
	 * askQuestionOnUiThread copies the main activity's display density into it, so earlier dpToPx
	 * calls return unscaled values.
	 */
	public static float density = 1.0f;
	
	public static int dpToPx(float dp) 
	{
	    // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative results: 16
	    // dp at density 2.75 is 44.0 + 0.5, giving 44, and 5 dp is 13.75 + 0.5 = 14.25, giving 14.
	    return (int)(dp * density + 0.5);
	}
	
	/**
	 * Resolves the string resource on the calling thread, then hands the text to the String
	 * overload, which shows it on the UI thread; a null activity returns before the lookup.
	 */
	public static void showShortToast(final Activity activity, final int stringId)
	{
		if (activity == null)
			return;
		
		final String text = activity.getString(stringId);
		showShortToast(activity, text);
	}
	
	public static void showShortToast(final Activity activity, final String message)
	{
		if (activity == null)
			return;
		
		// runOnUiThread runs the toast at once when already on the UI thread and otherwise posts
		// it, so callers on worker threads are covered.
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static void showLongToast(final Activity activity, final int stringId)
	{
		if (activity == null)
			return;
		
		final String text = activity.getString(stringId);
		showLongToast(activity, text);
	}
	
	public static void showLongToast(final Activity activity, final String message)
	{
		if (activity == null)
			return;
		
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Shows a dialog with a numeric field pre-filled with value; OK parses the field and passes
	 * the number to cb, while Cancel only hides the keyboard. There is no null check, so context
	 * and cb must be non-null, and the call must come from the UI thread because the dialog is
	 * built and shown here without runOnUiThread.
	 */
	public static void showNumberInputDialog(Context context, String message, double value, ValueCallback cb)
	{
	    AlertDialog.Builder alert = new AlertDialog.Builder(context);

	    final EditText input = new EditText(context);
	    // A null Locale means no localization, so the text always uses '.' as the decimal point,
	    // the form Double.parseDouble accepts; 3.14159 becomes "3.14".
	    input.setText(String.format((Locale) null, "%.2f", value));
	    input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
	    alert.setView(input);
        alert.setMessage(message);
	    
	    // Focus is asked for here and again in onShow, where the field is attached to the shown
	    // window and showSoftInput can open the keyboard for it.
	    input.setFocusableInTouchMode(true);
        input.requestFocus();

	    
	    alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
	    {
	    public void onClick(DialogInterface dialog, int whichButton) 
	    {
	    	// Parse failures, such as an empty field or a lone minus sign, and any exception from
	    	// cb land in the empty catch: the dialog still closes, cb gets nothing and this
	    	// handler does not hide the keyboard.
	    	try
	    	{
		    	double newVal = Double.parseDouble(input.getText().toString());
		    	cb.onValue(newVal);

		    	InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(input.getApplicationWindowToken(), 0);
	    	}
	    	catch(Exception e)
	    	{
	    		
	    	}
	    }
	    });

	    alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int whichButton) 
	      {
	    	  InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		      imm.hideSoftInputFromWindow(input.getApplicationWindowToken(), 0);
	      }
	    });
	    // The dialog is created rather than shown from the builder so the OnShowListener can be
	    // attached before show().
	    Dialog dlg = alert.create();
	    dlg.setOnShowListener(new Dialog.OnShowListener() 
	    {

	        @Override
	        public void onShow(DialogInterface arg0) 
	        {
	            input.requestFocus();
	            InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	            mgr.showSoftInput(input, 0);
	        }

	    });
	    dlg.show();
	}
	
	/**
	 * Text prompt whose field starts with message and capitalizes each word; OK hides the
	 * keyboard, dismisses and passes the text, possibly empty, to callback.onStatus, while Cancel
	 * calls only callback.onComplete. Closing the dialog with back or an outside touch calls
	 * neither, since no cancel listener is set.
	 */
	public static void showTextInputDialog(final String title, final String message, final Activity activity, final StatusCallback callback, final InputFilter mFilter)
    {
        // Set up the input
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setText(message);

        // An optional single filter replaces the field's filter list; null leaves the default
        // filters in place.
        if (null != mFilter)
        	input.setFilters(new InputFilter[]{mFilter});
        
        // This sets the soft-input mode on the activity's own window, not the dialog's, and it
        // stays in force after the dialog closes.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                String m_Text = input.getText().toString();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                dialog.dismiss();
                callback.onStatus(m_Text);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromInputMethod(input.getWindowToken(), 0);
                callback.onComplete();
            }
        });

        Dialog dlg = builder.create();
        
        dlg.setOnShowListener(new Dialog.OnShowListener() 
	   	{
	
	           @Override
	           public void onShow(DialogInterface arg0) 
	           {
	               input.requestFocus();
	               InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	               mgr.showSoftInput(input, 0);
	           }
	
	    });
        dlg.show();
        
    }
	
	/**
	 * Shows main with every link type Linkify finds, mapping the positive button (failureText) to
	 * onFailure and the negative button (readyText) to onReady. It runs on the calling thread, and
	 * any exception while building or showing the dialog is logged, not thrown.
	 */
	public static void askQuestionWithLinks(Context context, String main, String failureText, String readyText, final PlaybackListener callback)
    {
        try
        {
            SpannableString mainSpanned = new SpannableString(main);
	        Linkify.addLinks(mainSpanned, Linkify.ALL);
            
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        builder.setMessage(mainSpanned)
	               .setPositiveButton(failureText, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   callback.onFailure();
	                   }
	               });   
	        builder.setNegativeButton(readyText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
             	   callback.onReady();
                }
            });
	        
            Dialog alertDialog = builder.create();

            // The message TextView is looked up only after show(), once the dialog's content view
            // exists; setting LinkMovementMethod on it is what makes the linkified spans respond
            // to taps.
            alertDialog.show();
            ((TextView)alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }
        catch (Exception e) 
    	{
            Logger.logError("Exception in askQuestion " + e);
    	}
    }
	
	/**
	 * Uses the same button-to-callback mapping as askQuestionWithLinks, but with plain text and no
	 * exception handling. It does not post to the UI thread.
	 */
	public static void askYesNo(Context context, String main, String failureText, String readyText, final PlaybackListener callback)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(main)
               .setPositiveButton(failureText, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   callback.onFailure();
                   }
               });   
        builder.setNegativeButton(readyText, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
        	   callback.onReady();
           }
        });
        builder.create().show();
    }
	
	/**
	 * Posts a question dialog to the main activity's UI thread and does nothing when
	 * ScreenSlidePagerActivity.m_activity is null; the dialog itself is built with the given
	 * context. The message is a white 18 dip TextView in place of the standard message, and each
	 * button dismisses the dialog before calling its callback.
	 */
	public static void askQuestionOnUiThread(final Context context, final String main, final String failureText, final String readyText, final PlaybackListener callback)
    {
        if (null != ScreenSlidePagerActivity.m_activity)
        {	
        	// density is refreshed before the Runnable runs so the dpToPx padding below uses the
        	// real screen scale: at density 2.0 the padding becomes 32, 24, 10 and 10 pixels.
        	ErrorReporter.density = ScreenSlidePagerActivity.m_activity.getResources().getDisplayMetrics().density; 
        	
        	ScreenSlidePagerActivity.m_activity.runOnUiThread(new Runnable()
        	{
        		public void run()
        		{
                    try
                    {
                    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    	
            			SpannableString ss1 = new SpannableString(main);

        		        TextView newTextView = new TextView(context);
        		        newTextView.setPadding(ErrorReporter.dpToPx(16), ErrorReporter.dpToPx(12), ErrorReporter.dpToPx(5), ErrorReporter.dpToPx(5));
        		        newTextView.setText(ss1);
        		        newTextView.setTextColor(Color.rgb(255,255,255));
        		        newTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        		        builder.setView(newTextView);
        		        
        		        builder.setPositiveButton(failureText, new DialogInterface.OnClickListener() {
        	                  public void onClick(DialogInterface dialog, int id) {
        	                	  dialog.dismiss();
        	                	  callback.onFailure();
        	                  }
        	              });
                
                        // An empty readyText leaves the dialog with only the failure button; a
                        // null readyText throws here and is reported through the exception dialog
                        // below.
                        if (readyText.length() > 0)
                        {
                            builder.setNegativeButton(readyText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                	 dialog.dismiss();
                                	 callback.onReady();
                                }
                            });
                        }

                        builder.create().show();
                        
                    }
        	        catch (Exception e)
                    {
            			showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in askQuestion", e, true);
                    }
        		}
        	});
        }
    }
    
    /**
     * Shows the help layout full-screen on a transparent, title-less dialog that closes on an
     * outside tap or on the OK view; for the FLUVIUS device type it returns without showing
     * anything.
     */
    static public void showHelpOverlay(Context context, int helpId)
    {
    	if (AppConfig.listener.getDeviceType() == ProductType.DeviceType.FLUVIUS)
    		return;
    	
    	final Dialog dialog = new Dialog(context);  
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    	dialog.setContentView(LayoutIds.helpOverlayDialog);  
    	dialog.setCanceledOnTouchOutside(true);
    	
    	WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    	// Copying the dialog window's current attributes keeps its other settings; only width and
    	// height change to MATCH_PARENT, and they are applied after show().
    	lp.copyFrom(dialog.getWindow().getAttributes());
    	lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    	lp.height = WindowManager.LayoutParams.MATCH_PARENT;
    	
    	// setHelp runs only when the layout holds this view; the OK view below has no such check,
    	// so the layout must contain it.
    	TransparentView v = (TransparentView)dialog.findViewById(ViewIds.resourceIdLowerC5);
    	if (null != v)
    		v.setHelp(helpId);
    	View ok = dialog.findViewById(ViewIds.resourceIdLowerA2);
    	ok.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) 
				{
		    		dialog.dismiss();					
				}});
    	dialog.show();
    	dialog.getWindow().setAttributes(lp);
    }
	
	/**
	 * Shared color table, null until initColorPalette fills it with 41 entries at indexes 0 to 40;
	 * callers index it directly.
	 */
	public static int[] colorPalette;
	
	public static void initColorPalette()
	{
        // Each call allocates a new array and replaces the static reference; arrays fetched
        // earlier by callers keep their old contents.
        colorPalette = new int[41];

		colorPalette[0] = Color.rgb(170, 162, 170);
		colorPalette[1] = Color.rgb(0,0,0);
		colorPalette[2] = Color.rgb(255,255,255);
		colorPalette[3] = Color.rgb(101, 138, 186);
		colorPalette[4] = Color.rgb(186, 174, 186);
		colorPalette[5] = Color.rgb(255,255,0);
		colorPalette[6] = Color.rgb(101, 101, 101);
		colorPalette[7] = Color.rgb(0,255,0);
		colorPalette[8] = Color.rgb(81,81,81);
		colorPalette[9] = Color.rgb(113,113,113);
		colorPalette[10] = Color.rgb(146,146,146);
		colorPalette[11] = Color.rgb(206,206,206);
		colorPalette[12] = Color.rgb(0,0,255);
		colorPalette[13] = Color.rgb(255, 129, 133);
		colorPalette[14] = Color.rgb(178, 206, 214);
		colorPalette[15] = Color.rgb(223,223,0);
		colorPalette[16] = Color.rgb(0,223,223);
		colorPalette[17] = Color.rgb(121,0,0);
		colorPalette[18] = Color.rgb(77,227,77);
		colorPalette[19] = Color.rgb(255,20,20);
		colorPalette[20] = Color.rgb(0,150,0);
		colorPalette[21] = Color.rgb(136,136,136);
		colorPalette[22] = Color.rgb(39,148,255);
		colorPalette[23] = Color.rgb(3,219,255);
		colorPalette[24] = Color.rgb(107,252,255);
		colorPalette[25] = Color.rgb(44,255,0);
		colorPalette[26] = Color.rgb(116,255,74);
		colorPalette[27] = Color.rgb(163,255,133);
		
		// Indexes 28 to 31 step up in grey from 190 to 255, and 32 to 34 form a red ramp of
		// growing lightness.
		colorPalette[28] = Color.rgb(190,190,190);
		colorPalette[29] = Color.rgb(215,215,215);
		colorPalette[30] = Color.rgb(240,240,240);
		colorPalette[31] = Color.rgb(255,255,255);

		colorPalette[32] = Color.rgb(211, 37, 37);
		colorPalette[33] = Color.rgb(228, 74, 74);
		colorPalette[34] = Color.rgb(246, 112, 112);
		
		colorPalette[35] = Color.rgb(49,49,49);

		colorPalette[36] = Color.rgb(181,0,0);
		
		colorPalette[37] = Color.rgb(51, 130, 122);
		colorPalette[38] = Color.rgb(110, 127, 198);
		
		colorPalette[39] = Color.rgb(55,55,55);
		colorPalette[40] = Color.rgb(69, 72, 74);
	}

    /**
     * Formats a byte count with 1024-based units: digitGroups is the whole part of log base 1024
     * of size, and size is divided by 1024 to that power. For 1536 the log is about 1.058, so 1536
     * / 1024 = 1.5 and the result is "1.5 KB"; 1023 gives group 0 and "1,023 B".
     */
    static public String formatFileSize(long size) 
    {
    	// Zero and negative sizes return "0" with no unit, which also keeps Math.log10 away from
    	// zero and negative input.
    	if (size <= 0) 
	    	return "0";
	    
	    final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
	    // Sizes of 1024^5 bytes and above give a group of 5 or more, past the five units, and the
	    // lookup below throws ArrayIndexOutOfBoundsException.
	    int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
	    // One optional fraction digit, rounded in DecimalFormat's default HALF_EVEN mode; grouping
	    // and decimal separators follow the default locale.
	    DecimalFormat df = new DecimalFormat("#,##0.#");
	    String sizeStr = df.format(size / Math.pow(1024, digitGroups));
	    return sizeStr + " " + units[digitGroups];
    }
	
	/**
	 * Shows text under a fixed resource title the first time key is seen: a missing key reads as
	 * true, and false is stored once the dialog has been posted.
	 */
	public static void showTextBlockOnce(Activity activity, String key, String text)
	{
		if (null == activity)
			return;
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean bValue = pref.getBoolean(key, true);
		if (bValue)
		{
			showTextBlock(activity, activity.getString(StringIds.stringCapP1), text);
			// The flag is stored right after posting, not when the user closes the dialog, so a
			// dialog that fails to show is not retried; apply() writes asynchronously.
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(key, false); 
			editor.apply();
		}
	}
	
	/**
	 * Same one-time logic as showTextBlockOnce with a caller-given title, but without the null
	 * check, so activity must be non-null.
	 */
	public static void showTitledTextBlockOnce(Activity activity, String key, String text, String title)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean bValue = pref.getBoolean(key, true);
		if (bValue)
		{
			showTextBlock(activity, title, text);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(key, false); 
			editor.apply();
		}
	}
	
	/**
	 * Shows text inside the inflated text-block layout with web URLs linkified, and passes the
	 * title through setMessage so it appears above that view; the OK button's null listener only
	 * closes the dialog. Failures are logged without the exception details.
	 */
	public static void showTextBlock(final Activity activity, final String title, final String text)
	{
		if (null == activity)
			return;
		
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					LayoutInflater inflater = LayoutInflater.from(activity);
					View textBlockView = inflater.inflate(LayoutIds.textBlockDialog, null);
					TextView textView = (TextView)textBlockView.findViewById(ViewIds.resourceIdO0);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					textView.setText(text);
					Linkify.addLinks(textView, Linkify.WEB_URLS);
					builder.setView(textBlockView);
					builder.setMessage(title);
					builder.setPositiveButton(android.R.string.ok, null);
					builder.create().show();					
				}
		        catch (Exception e)
		        {
		        	Logger.logError("Exception in showTextBlock");
		        }				
			}
		});
	}
	
	/**
	 * Like showTextBlock, but the OK button calls callback.onAction when callback is non-null;
	 * closing by back or an outside tap does not call it.
	 */
	public static void showTextBlockWithCallback(final Activity activity, final String title, final String text, final ActionListener callback)
	{
		if (null == activity)
			return;
		
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					LayoutInflater inflater = LayoutInflater.from(activity);
					View textBlockView = inflater.inflate(LayoutIds.textBlockDialog, null);
					TextView textView = (TextView)textBlockView.findViewById(ViewIds.resourceIdO0);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					textView.setText(text);
					Linkify.addLinks(textView, Linkify.WEB_URLS);
					builder.setView(textBlockView);
					builder.setMessage(title);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                	if (callback != null)
		                		callback.onAction();
		                }
		            });
					builder.create().show();		
				}
		        catch (Exception e)
		        {
		        	Logger.logError("Exception in showTextBlock");
		        }				
			}
		});
	}
	
    /**
     * Offers to send e as a crash report: the dialog names where and says whether the program
     * continues, and only the report button passes the exception to ACRA along with both values as
     * custom data. Nothing is shown for a null or finishing activity.
     */
    public static void showExceptionDialog(final Activity activity, final String where, final Exception e, boolean programContinues)
    {
        if (null == activity || activity.isFinishing())
        {
            return;
        }

        // Final copy that the anonymous Runnable and click listener capture.
        final boolean programContinuesF = programContinues;
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
            	// Any failure while building or showing the dialog is swallowed by the empty catch
            	// without logging.
            	try
            	{
            		// Checked again because the activity can begin finishing between the post and
            		// this Runnable running, and showing a dialog on a finishing activity can
            		// fail.
            		if (null == activity || activity.isFinishing())
            			return;
            		
	                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	
	                builder.setTitle("Exception " + where);
	                // The message joins a resource string, e.toString() and a blank line, then one
	                // of two resource sentences picked by programContinues, then a closing
	                // resource sentence, each ending in a period and newline.
	                String msg = activity.getString(StringIds.stringLowA0) + ":\n" + e.toString() + "\n\n";
	
	                if (!programContinuesF)
	                {
	                    msg += (activity.getString(StringIds.stringLowO1) + ".\n");
	                }
	                else
	                	msg += activity.getString(StringIds.stringLowK0) + ".\n";
	                
	                msg += (activity.getString(StringIds.stringLowD4) + ".\n");
	
	                builder.setMessage(msg);
	                builder.setPositiveButton(StringIds.stringLowR4, new DialogInterface.OnClickListener()
	                {
	                    public void onClick(DialogInterface dialog, int id)
	                    {
	                    	dialog.dismiss();
	                        // Custom data is set before handleException so it goes with this
	                        // report; Context holds where and Program continues holds yes or no.
	                        ACRA.getErrorReporter().putCustomData("Context", where);
	                        ACRA.getErrorReporter().putCustomData("Program continues", programContinuesF ? "yes" : "no");
	                        ACRA.getErrorReporter().handleException(e);
	                    }
	                });
	
	                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
	                {
	                    public void onClick(DialogInterface dialog, int id)
	                    {
	                    	dialog.dismiss();
	                    }
	                });
	                builder.create().show();
            	}
            	catch(Exception e2)
            	{
            		
            	}
            }
        });
    }
	
	/**
	 * Shows message with every Linkify link type under the title Error and a single OK button
	 * whose null listener just closes the dialog; failures are logged. The movement method is set
	 * after show() for the same reason as in askQuestionWithLinks.
	 */
	public static void showErrorDialog(final Activity activity, final String message)
    {
        if (null == activity)
            return;

        activity.runOnUiThread(new Runnable() 
        {        
            public void run() 
            {
                try
                {
		        	SpannableString ss1 = null;
		        	ss1 = new SpannableString(message);
    		        Linkify.addLinks(ss1, Linkify.ALL);
                	
	                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
	                alertDialog.setTitle("Error");
	                alertDialog.setMessage(ss1);
	                alertDialog.setButton("OK", (DialogInterface.OnClickListener) null);
	                alertDialog.show();
	                ((TextView)alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());	           
                }
                catch (Exception err)
                {
                	Logger.logError("Exception in ShowErrorDialog " + err);
                }
            }
        });
    }
    
    /**
     * Asks once and can remember the answer: the key's presence in default SharedPreferences means
     * a stored choice, true for the enabler and false for the disabler. The enabler button calls
     * onFailure and the disabler onReady; with the checkbox unchecked nothing is stored, so the
     * dialog returns next time. For example, the enabler with the box ticked stores true, and
     * later calls go straight to onFailure.
     */
    public static void showDialogOnce(Context context, String message, String enablerText, String disablerText, String preferenceKey, final PlaybackListener callback)
    {
        if (null == context)
            return;

    	final String key = preferenceKey;
    	final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    	
    	if (!mPrefs.contains(key))
    	{
            LayoutInflater li = LayoutInflater.from(context);
            View promptsView = li.inflate(LayoutIds.showOnceDialog, null);
            final CheckBox neverShowAgain = (CheckBox)promptsView.findViewById(ViewIds.resourceIdLowerW1);
            TextView userDialog = (TextView)promptsView.findViewById(ViewIds.resourceIdK4);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            userDialog.setText(message);
            builder.setView(promptsView);
            
            builder.setPositiveButton(enablerText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) 
                {
                	if (neverShowAgain.isChecked())
            		{
                		SharedPreferences.Editor editor = mPrefs.edit();
                        editor.putBoolean(key, true);
                        editor.apply();
            		}
                	
                	if (null != callback)
                		callback.onFailure();
                }
            });
            
            // A null disablerText leaves only the enabler button, so this dialog can never store
            // false for the key.
            if (null != disablerText)
            {
	            builder.setNegativeButton(disablerText, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	if (neverShowAgain.isChecked())
	                	{
	                		SharedPreferences.Editor editor = mPrefs.edit();
	                        editor.putBoolean(key, false);
	                        editor.apply();
	                	}
	                	
	            		if (null != callback)
	                		callback.onReady();
	                }
	            });
            }
            
            Dialog dlg = builder.create();            
            dlg.show();
    		
    	}
    	else
    	{
    		// The choice was stored earlier: answer without asking
    		if (null != callback)
    		{
    			// The default true is never used here because contains() was checked above.
    			boolean bValue = mPrefs.getBoolean(key, true); 
    			if (bValue)
    				callback.onFailure();
    			else
    				callback.onReady();
    		}
    	}
    }
}
