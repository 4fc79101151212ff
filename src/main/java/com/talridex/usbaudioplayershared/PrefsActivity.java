/*
 * Shows the app's preference screens and lets the user export, import and reset all default shared
 * preferences. Export opens a document picker. When the result reaches onActivityResult,
 * buildSettingsString turns each kept preference into a JSON entry of the form "value|||type",
 * encodes it with SettingsCodec behind a "UAPPSettings" prefix, and writeSettingsFile writes it
 * out. Import reads the picked document and decodes it, or hands unprefixed text to
 * CredentialCipher. It then clears every preference, writes a few defaults and restores each entry
 * by its recorded type before closing the activity. onCreate applies locale overrides, loads the
 * preference XML for the device type, removes entries that don't apply and wires the click
 * handlers.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.DocumentsContract;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

import codec.SettingsCodec;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class PrefsActivity extends PreferenceActivity 
	{
	
	/**
	 * One preference captured for export: its key, its value as text, and the Class.toString() of
	 * the value's runtime type, which importSettings matches to choose the typed put method.
	 */
	static class SettingEntry
	{
		SettingEntry(String _key, String _value, String _valueType)
		{
			key = _key;
			value = _value;
			valueType = _valueType;
		}
		
		String key;
		String value;
		String valueType;
		
		/**
		 * Joins value and type with "|||"; a Boolean true gives "true|||class java.lang.Boolean".
		 * Import splits on the same separator and restores an entry only when that yields exactly
		 * two parts.
		 */
		String serialize()
		{
			return value + "|||" + valueType;
		}
	}
	
	/**
	 * Returns "UAPPSettings" followed by the SettingsCodec encoding of a JSON object that maps
	 * each kept key to its serialized entry; any exception is logged and an empty string is
	 * returned.
	 */
	static String buildSettingsString(Context context)
	{
		try
            {
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); 
	        Map<String, ?> keys = prefs.getAll(); 
	        // Keys in this list are removed from the map before serializing, so they are never
	        // exported.
	        String [] ignoreKeys = {"AndroidDriverMethod", "BackgroundRestrictionWarning", "BusSpeedEstimation", "BypassSystemEQAndDolbyForSamsung", "DoMagic", "FBToken", "HiresDriverFlags2", "HiresDriverFormat", "acra.lastVersionNr", "m_lastSelectedDBPage", "m_lastSelectedMediaType3", "SAFtopfolders", "LastUsedNetworkShare", "FolderDirectory", "FolderTop", "LastTimeStart", "LoadingQueue", "LastUsedNetworkShare", "UAPPAlbumLastRecyclerPosCourse", "UAPPAlbumLastRecyclerPosFine", "AskTurnOffBatteryOptimisation"};
	        
	        for(String key : ignoreKeys)
	        	{
	        	keys.remove(key);	        	
	        	}

	        // Remove remaining scroll position entries
	    	    Iterator<String> keysItr = keys.keySet().iterator(); 
	    	    // Removing through the iterator rather than the map avoids a
	    	    // ConcurrentModificationException while walking the key set; any key containing
	    	    // "PosCourse" or "PosFine" is dropped.
	    	    while(keysItr.hasNext()) 
	    	    	{ 
	    	    	    String key = keysItr.next(); 
	    	    	    if (key.contains("PosCourse") || key.contains("PosFine"))
	    	    	    	keysItr.remove();
	    	    	}
	        
	        ArrayList<SettingEntry> toSave = new ArrayList<SettingEntry>();
	        for (Map.Entry<String, ?> entry : keys.entrySet())
	        	{
	        	// The type text is getClass().toString(), e.g. "class java.lang.String"; import
	        	// recognises only String, Float, Boolean, Long, Integer and java.util.HashSet in
	        	// this form.
	        	toSave.add(new SettingEntry(entry.getKey(), entry.getValue().toString(), entry.getValue().getClass().toString()));
	        	} 
	        
	        JSONObject mainObject = new JSONObject();
			for(SettingEntry settingEntry : toSave)
				{
				mainObject.put(settingEntry.key, settingEntry.serialize());
				}		
			String newString = mainObject.toString();

			// getBytes() without an argument encodes with the platform default charset.
			byte [] newbytes = newString.getBytes();
			// The literal prefix marks this format so importSettings can tell it apart from text
			// meant for CredentialCipher.
			return "UAPPSettings" + SettingsCodec.encode(newbytes, false);            	
            }
        catch(Exception e) 
        {
        Progress.logE("storeSettingsToFile", e);
        return "";
        }

		}	
	
	/**
	 * Opens the system create-document picker for a plain-text file named UAPPSettings.txt; the
	 * chosen URI comes back to onActivityResult under request code 100, where the settings text is
	 * built and written.
	 */
	void startExportSettings()
		{
		try
			{
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TITLE, "UAPPSettings.txt");
			// EXTRA_INITIAL_URI exists only from API 26 (O), so the extra is added only on those
			// versions.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
				intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOCUMENTS);
			
			startActivityForResult(intent, 100);
			}
		catch(Exception e)
			{
			ErrorReporter.showExceptionDialog(this, "in exportPresets", e, true);
			}
		}

	/**
	 * Opens the open-document picker for plain text; the result arrives under request code 101 and
	 * is passed to importSettings.
	 */
	void startImportSettings()
		{
		try
			{
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("text/plain");
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
				intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOCUMENTS);

			startActivityForResult(intent, 101);
			}
		catch(Exception e)
			{
			ErrorReporter.showExceptionDialog(this, "in importSettings", e, true);
			}
		}

	/**
	 * Reads the whole document as UTF-8, decodes it to JSON text, then rebuilds the preferences in
	 * one editor: removes all existing keys, writes defaults, and puts each stored entry by type.
	 * Because apply runs only at the end, any exception along the way leaves the stored
	 * preferences untouched; it is logged and shown as a message.
	 */
	void importSettings(Uri uri)
		{
		if (uri != null) 
			{
	        try
				{
	        	InputStream inputStream = getContentResolver().openInputStream(uri);
	        	if (inputStream != null)
					{
	        		String loadedSettings = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
					inputStream.close();
					
					if (loadedSettings != null)
						{
						String decryptedSettings = null;
						// Text carrying the "UAPPSettings" prefix is in the format produced by
						// buildSettingsString. Any other text goes to CredentialCipher.
						if (loadedSettings.startsWith("UAPPSettings"))
							{
							// Strips the prefix, so "UAPPSettingsXYZ" leaves "XYZ" for
							// SettingsCodec.decode; the decoded bytes become a String in the
							// default charset.
							String encryptedSettings = loadedSettings.substring("UAPPSettings".length());
							decryptedSettings = new String(SettingsCodec.decode(encryptedSettings));																
							}
						else
							{            			
							CredentialCipher instance = CredentialCipher.getInstance(getBaseContext());
							decryptedSettings = instance.decrypt(loadedSettings, "SETTINGS_PASSWORD_PLACEHOLDER");
							}
						// With no decoded text the import stops here and no preference is changed.
						if (decryptedSettings != null)
							{
							SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
					        Editor editor = sharedPref.edit();
					        Map<String, ?> keys = sharedPref.getAll(); 
					        // Remove all keys
							for(String key : keys.keySet())
								{
								// The removals must be queued before the puts: in one Editor, a
								// put after a remove of the same key wins, so keys in the file are
								// restored while all others end up cleared.
								editor.remove(key);
								}
							
				            // Set some defaults
				            editor.putString("BitPerfectHiRes", "0");
				            // Defaults are written before the JSON loop, so a file that carries
				            // these keys overrides them; FLUVIUS devices get DSDMode "1", others
				            // "0".
				            if (AppConfig.listener.getDeviceType() == ProductType.DeviceType.FLUVIUS)
				            	{
					            editor.putString("DSDMode", "1");
							    editor.putString("HTTPClient", "2");
				            	}
				            else
				            	{
							    editor.putString("DSDMode", "0");
							    editor.putString("HTTPClient", "2");
				            	}
				            
							// Malformed JSON throws here, jumping to the catch before apply.
							JSONObject mainObject = new JSONObject(decryptedSettings);
							Iterator<String> keyIterator = mainObject.keys();		        	
							while(keyIterator.hasNext())
								{
								String key = keyIterator.next();
								String storedValue = mainObject.getString(key);
								// Pattern.quote is required because "|" is a regex metacharacter;
								// unquoted, "|||" matches the empty string and split would cut
								// between every character.
								String [] sArray = storedValue.split(Pattern.quote("|||"));
								// "12.5|||class java.lang.Float" splits into ["12.5", "class
								// java.lang.Float"] and leads to putFloat(key, 12.5f); any other
								// part count is only logged and the key stays removed.
								if (sArray.length == 2)			
									{
									if (sArray[1].contentEquals("class java.lang.String"))
										editor.putString(key, sArray[0]);
									else if (sArray[1].contentEquals("class java.lang.Float"))
										editor.putFloat(key, Float.parseFloat(sArray[0]));
									else if (sArray[1].contentEquals("class java.lang.Boolean"))
										editor.putBoolean(key, Boolean.parseBoolean(sArray[0]));
									else if (sArray[1].contentEquals("class java.lang.Long"))
										editor.putLong(key, Long.parseLong(sArray[0]));
									else if (sArray[1].contentEquals("class java.lang.Integer"))
										editor.putInt(key, Integer.parseInt(sArray[0]));
									else if (sArray[1].contentEquals("class java.util.HashSet"))
										{
										// Set elements are taken from the whole stored text
										// between the first "[" and the next "]" and split on ",
										// "; "[3, 7]|||class java.util.HashSet" gives {"3", "7"}.
										String innerString = StringUtils.substringBetween(storedValue, "[", "]");
										String [] set = StringUtils.splitByWholeSeparator(innerString, ", ");
										HashSet<String> setToUse = new HashSet<String>(Arrays.asList(set));
										if (key.contentEquals("PanelItems2"))
											{
											// Entries that may be missing from layouts saved before they existed
											setToUse.add("10");
											// Adding to a HashSet has no effect when the value is
											// already present, so files that already hold these
											// entries are unchanged.
											setToUse.add("11");
											}
										
										editor.putStringSet(key, setToUse);								
										}
									else 
										Progress.appendErrorLog("Unknown value type " + sArray[1]);
									}
								else
									Logger.logError("Split went wrong!");								 								
								}					           
				            
					        // apply updates the in-memory preferences at once and writes them to
					        // disk in the background; the activity then closes.
					        editor.apply();

	            	        finish();
							}
						}					
					}				
				} 
			catch(Exception e)
				{
				Progress.logE("loadSettingsFile", e);
				Progress.showMessage("Error reading settings file! " + e.getMessage());
				}
			}
		}

	/**
	 * Asks for confirmation through ErrorReporter.askYesNo; the reset runs in the listener's
	 * onFailure callback while onReady does nothing, and which button triggers each is decided by
	 * askYesNo.
	 */
	void resetSettings()
		{
		try
			{
			ErrorReporter.askYesNo(this, getString(StringIds.resetSettingsMessage), getString(android.R.string.yes), getString(StringIds.resetSettingsNegativeButton),
				new PlaybackListener()
					{
					
					@Override
					public void onReady() 
						{
						
						}
					
					@Override
					public void onFailure()
						{
						// Remove all keys                    	
                    	try 
                    		{
				            // Same steps as importSettings without the restore: every key is
				            // removed, the device-dependent defaults are written, and the activity
				            // closes.
				            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(PrefsActivity.this);
				            Editor editor = sharedPref.edit();
				            Map<String, ?> keys = sharedPref.getAll(); 
							
							for(String key : keys.keySet())
								{
								editor.remove(key);
								}
				            
				            // Set some defaults
				            editor.putString("BitPerfectHiRes", "0");
				            if (AppConfig.listener.getDeviceType() == ProductType.DeviceType.FLUVIUS)
				            	{
					            editor.putString("DSDMode", "1");
							    editor.putString("HTTPClient", "2");
				            	}
				            else
				            	{
							    editor.putString("DSDMode", "0");
							    editor.putString("HTTPClient", "2");
				            	}
				            
					        editor.apply();

	            	        PrefsActivity.this.finish();
							} 
						catch (Exception e)
							{
							Progress.logE("resetSettings", e);
							}
						}
					});
			}
		catch(Exception e)
			{
			ErrorReporter.showExceptionDialog(this, "in exportPresets", e, true);
			}
		}

	/**
	 * Writes the settings text to the picked document. Failures are logged and shown to the user
	 * as a message.
	 */
	void writeSettingsFile(Uri uri, String settingsToWrite)
		{
		// A null URI writes nothing; the text is encoded with the platform default charset.
		if (uri != null) 
			{
	        try
				{
        		OutputStream writer = getContentResolver().openOutputStream(uri);
				writer.write(settingsToWrite.getBytes());
				writer.flush();
				writer.close();
				}
			catch(Exception e)
				{
		        Progress.logE("storeSettingsFile", e);
				Progress.showMessage("Error writing settings file! " + e.getMessage());
				}
			}
		}
	
	/**
	 * Handles the documents picked for exporting (100) and importing (101) settings.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
		{
		super.onActivityResult(requestCode, resultCode, data);  
		if (requestCode == 100)
			{
			// resultCode is not checked; the picker's returned intent alone decides whether the
			// export goes ahead.
			if (data != null)
				{
				String settingsToWrite = buildSettingsString(this);
				if (settingsToWrite == null)
					return;
				writeSettingsFile(data.getData(), settingsToWrite);
				}
			}		
		else if (requestCode == 101 && data != null)
			{
			importSettings(data.getData());
			}
		}

	
    /**
     * Locale overrides are applied before the preference XML is loaded so titles resolve in that
     * locale; the Russian override runs second and wins when both are enabled.
     */
    @SuppressLint("InlinedApi")
	@Override
    public void onCreate(Bundle savedInstanceState) 
    	{
        super.onCreate(savedInstanceState);
        
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        try
			{
        	boolean forceEnglish = sharedPref.getBoolean("ForceEnglish", false);
        	if (forceEnglish)
        		{
	            Locale locale = Locale.ENGLISH; 
	            Locale.setDefault(locale);
	            Configuration config = new Configuration();
	            config.locale = locale;
	            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        		}
			} 
        catch (Exception e) 
			{
			Progress.appendErrorLog("Error in forcing English");
			}
        
        
        if (AppConfig.forceRussianLocale)
			{
			try
			    {
			    Locale locale = new Locale("ru", "RU");
	            Locale.setDefault(locale);
	            Configuration config = new Configuration();
	            config.locale = locale;
	            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
			    }
			catch(Exception e)
			    {
				Progress.appendErrorLog("Error in forcing Russian");
			    }
			}

        // FLUVIUS devices load a separate preference layout.
        if (AppConfig.listener.getDeviceType() == ProductType.DeviceType.FLUVIUS)
        	addPreferencesFromResource(XmlIds.preferencesFluvius);
        else
        	addPreferencesFromResource(XmlIds.preferences);
        
        // Each pruning block looks up the parent screen and removes a child only when both are
        // found, so a layout lacking either key stays unchanged; here "MQAPreferenceScreen" goes
        // when animations are disabled.
        if (!AppConfig.animationsEnabled)
        	{
        	PreferenceScreen topLevelScreen = (PreferenceScreen)findPreference("topLevelScreen");
        	if (topLevelScreen != null)
        		{
        		Preference animPreference = (PreferenceScreen)findPreference("MQAPreferenceScreen");
        		if (animPreference != null)
        			topLevelScreen.removePreference(animPreference);
        		}
        	}
        
        // "NativeDSDForHibyR6" stays only when isHibyRs8Family or isCayinModel is true.
        if (!AudioPlayer.isHibyRs8Family() && !AudioPlayer.isCayinModel())
        	{
        	PreferenceScreen topLevelScreen = (PreferenceScreen)findPreference("topLevelScreen");
        	if (topLevelScreen != null)
        		{
        		PreferenceScreen hiresPreferenceScreen = (PreferenceScreen)findPreference("HiResPreferenceScreen");
        		if (hiresPreferenceScreen != null)
        			{
        			Preference nativeDSDPref = hiresPreferenceScreen.findPreference("NativeDSDForHibyR6");
	        		if (nativeDSDPref != null)
	        			hiresPreferenceScreen.removePreference(nativeDSDPref);
        			}
        		}
        	}

        // "BypassSystemEQAndDolbyForSamsung" stays only when isSamsungSdk29Model is true.
        if (!AudioPlayer.isSamsungSdk29Model())
        	{
        	PreferenceScreen topLevelScreen = (PreferenceScreen)findPreference("topLevelScreen");
        	if (topLevelScreen != null)
        		{
        		PreferenceScreen hiresPreferenceScreen = (PreferenceScreen)findPreference("HiResPreferenceScreen");
        		if (hiresPreferenceScreen != null)
        			{
        			Preference bypassPref = hiresPreferenceScreen.findPreference("BypassSystemEQAndDolbyForSamsung");
	        		if (bypassPref != null)
	        			hiresPreferenceScreen.removePreference(bypassPref);
        			}
        		}
        	}

        // Below API 30 (R) both database scan options are removed.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R)
        	{
        	PreferenceScreen topLevelScreen = (PreferenceScreen)findPreference("topLevelScreen");
        	if (topLevelScreen != null)
        		{
	        	PreferenceScreen databasePreferenceScreen = (PreferenceScreen)findPreference("Database");
	        	if (databasePreferenceScreen != null)
	        		{
	    		    Preference scanAudioPropsPreference = databasePreferenceScreen.findPreference("ScanAudioProperties");
	    		    if (scanAudioPropsPreference != null)
	    		    	databasePreferenceScreen.removePreference(scanAudioPropsPreference);

	    		    Preference useAndroidDBPreference = databasePreferenceScreen.findPreference("UseAndroidDBForPreScan");
	    		    if (useAndroidDBPreference != null)
	    		    	databasePreferenceScreen.removePreference(useAndroidDBPreference);
	        		}
        		}
        	}

        
        PreferenceScreen topLevelScreen = (PreferenceScreen)findPreference("topLevelScreen");
        if (topLevelScreen != null)
        	{
	    	Preference exportPreference = topLevelScreen.findPreference("ExportSettings");
	    	if(exportPreference != null)
	    		{
	    		exportPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
    	
	    			@Override
	    			public boolean onPreferenceClick(Preference preference)
	    				{
	    				try
							{
	    					startExportSettings();
						    } 
	    				catch(Exception e)
							{
	    					Progress.logE("exportPreference", e);
							}
	    				// Returning false leaves the click unconsumed, so the preference's default
	    				// click handling still runs.
	    				return false;
	    				}
	    			});	    			
	    		}

	    	Preference importPreference = topLevelScreen.findPreference("ImportSettings");
	    	if(importPreference != null)
	    		{
	    		importPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
    	
	    			@Override
	    			public boolean onPreferenceClick(Preference preference)
	    				{
	    				try
							{
	    					startImportSettings();
						    } 
	    				catch(Exception e)
							{
	    					Progress.logE("importPreference", e);
							}
	    				return false;
	    				}
	    			});	    			
	    		}

	    	Preference resetPreference = topLevelScreen.findPreference("ResetSettings");
	    	if(resetPreference != null)
	    		{
	    		resetPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
    	
	    			@Override
	    			public boolean onPreferenceClick(Preference preference)
	    				{
	    				try
							{
	    					resetSettings();
							} 
	    				catch (Exception e)
							{
	    					Progress.logE("resetSettings", e);
							}
	    				return false;
	    				}
	    			});	    			
	    		}
	    	
        	}
        
        PreferenceScreen systemScreen = (PreferenceScreen)findPreference("System");
        if (systemScreen != null)
        	{
	        // The handler is wired only when a "System" screen exists; findPreference on a group
	        // also searches its nested screens.
	        Preference clearLogFilePreference = topLevelScreen.findPreference("ClearLogFile");
	        if (clearLogFilePreference != null)
				{
				clearLogFilePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
	
					@Override
					public boolean onPreferenceClick(Preference preference)
						{
						try
							{
							Progress.clearLogFile();
							Progress.showMessage("Cleared!");
							} 
						catch (Exception e)
							{
							Progress.logE("clearLogFilePreference", e);
							}
						// Returning true marks the click as handled.
						return true;
						}
					});
				}
        	
        	}
    	}    
	} // PrefsActivity
