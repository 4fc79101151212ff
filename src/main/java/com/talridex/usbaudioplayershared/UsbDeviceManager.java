/*
 * Finds a USB audio device among the attached ones, gets permission for it, opens it and passes
 * its file descriptor and raw descriptors to a Handler as a "Command" bundle. Initialization
 * happens on the handler side, and its outcome comes back through onInitializeResult, which sets
 * deviceOpened or decides whether to report an error. The receiver handles attach, detach and
 * permission replies. It shares the device, connection, open flag and the two counters with
 * scanDevices and openDevice. The constructor registers it for attach and detach, scanDevices adds
 * the permission action, and unregister removes it.
 */
package com.talridex.usbaudioplayershared;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.talridex.usbplayernative.AudioServer;

import org.apache.commons.io.IOUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class UsbDeviceManager {

	/**
	 * Target of every Command message. When it is null, every notice is skipped, and openDevice
	 * keeps the connection but does not store the device.
	 */
	private Handler messageHandler = null;
	// Set once a failed initialization has triggered a second scan
	boolean secondRoundTried = false;

	/**
	 * The device whose connection was passed on. While it is non-null, scanDevices only checks
	 * that it can still be opened.
	 */
	private UsbDevice device = null;
	private UsbDeviceConnection connection = null;
	/**
	 * True only after onInitializeResult reports success. Cleared again on detach, on closeDevice
	 * or on a failed initialization.
	 */
	private boolean deviceOpened = false;	
	/**
	 * Number of candidates found by the first pass of scanDevices. onInitializeResult compares it
	 * with permissionRequestCount so that an error is reported only once all candidates have had
	 * their turn.
	 */
	private int devicesToQuery = 0;
	/**
	 * Incremented for every permission reply, granted or denied, that arrives while no device is
	 * open, and for every device opened directly in a scan. It is reset at the start of each scan.
	 */
	private int permissionRequestCount = 0;
	/**
	 * File that writeLog appends to. A null or empty path turns file logging off even when
	 * loggingEnabled is true.
	 */
	private String logFilePath;
	/**
	 * Passed unchanged to the handler as "BusSpeed" in each InitializeUSBDevice message.
	 */
	private int busSpeed;
	boolean loggingEnabled;
	/**
	 * Used for the PCI audio check when no USB device is present, and for the text of a failed
	 * initialization.
	 */
	private AudioServer audioServer = null;
	Context context;
		
	/**
	 * Only attach and detach are registered here. Permission replies reach usbReceiver once
	 * scanDevices has registered it for that action, and the receiver stays registered until
	 * unregister is called.
	 */
	public UsbDeviceManager(Context context, Handler messageHandler, String logFilePath, 
		boolean loggingEnabled, AudioServer audioServer, int busSpeed) {
		this.context = context;
		this.messageHandler = messageHandler;
		this.logFilePath = logFilePath;
		this.loggingEnabled = loggingEnabled;
		this.audioServer = audioServer;
		this.busSpeed = busSpeed;
				
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(usbReceiver, filter);		
	}

	/**
	 * Opens, appends one CRLF-terminated line to, and closes the log file on each call, creating
	 * the file first if it is missing. IO errors are printed and never thrown.
	 */
	private void writeLog(String logInfo)
	{
		if (loggingEnabled)
		{
			if (logFilePath != null && logFilePath.length() > 0)
			{
				File logFile = new File(logFilePath);
				if (!logFile.exists())
				{
					try {
						logFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				try {
					// true to append to the file
					BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
					buf.append(logInfo);
					buf.append("\r\n");
					buf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}		
	}

	/**
	 * Any exception thrown while handling a broadcast is written to the error log and goes no
	 * further.
	 */
	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		  try
		  {
			String action = intent.getAction();
			if (action == null)
				return;
				
			// The reply to a requestPermission call in scanDevices, sent through its
			// PendingIntent.
			if ("com.talridex.uapp.USB_PERMISSION".equals(action))
			{
				// This locks the anonymous receiver object, not the UsbDeviceManager.
				synchronized (this)
				{				
					if (deviceOpened)
					{
						Logger.logVerbose("USB audio device already opened!");
						writeLog("USB audio device already opened!");
					}
					else
					{
						// Counted before the grant is checked, so a denial advances the count
						// toward devicesToQuery just as a grant does.
						++permissionRequestCount;
						UsbDevice dev = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

						// Opening only sends InitializeUSBDevice; deviceOpened stays false until
						// onInitializeResult reports success.
						if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) { 
							if (dev != null)
								openDevice(context, dev);
						} 
						else 
						{
							// Static, so the wall-clock millisecond time of the latest denial is
							// shared by all instances.
							lastPermissionDeniedTime = System.currentTimeMillis();							
							if (dev != null)
								Progress.appendErrorLog("permission denied for device " + dev.getDeviceName());
							else
								Progress.appendErrorLog("Permission denied, device null");	
						}					
					}
				}
			} 
			else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) 
			{
				Progress.appendVerboseLog("Dev detached");
				// Only the held device is acted on. Matching is by vendor and product ID and by
				// device name.
				if (device != null )
				{
					// Only a device matching the held one on vendor, product and name is acted on.
					// The connection and state are cleared so that the next scan starts a full
					// search, and the handler is told USBDetached.
					UsbDevice dev = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					
					int vendor1 = dev.getVendorId();
					int vendor2 = device.getVendorId();
					int prod1 = dev.getProductId();
					int prod2 = device.getProductId();
					
					if (vendor1 == vendor2 && prod1 == prod2 && device.getDeviceName().equals(dev.getDeviceName()))
					{
						if (connection != null)
						{  
							// close the connection
							connection.close();
							connection = null;
						}
						
						device = null;
						
						deviceOpened = false;
						if (messageHandler != null)
						{
							Message msg = messageHandler.obtainMessage();
							Bundle bundle = new Bundle();
							bundle.putString("Command", "USBDetached");
							msg.setData(bundle);
							messageHandler.sendMessage(msg);
						}
					}
				}
			}
			else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) 
			{
				// A new device triggers a scan; while a device is held, that scan only checks the
				// held one again.
				UsbDevice dev = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (dev != null)
				{
					Progress.appendLog("USB device attached");
					scanDevices();
				}
			}
		  }
		  catch(Exception ex)
		  {
			Progress.appendErrorLog("Exception in onReceive " + ex);
		  }
		}
	};

	/**
	 * Wall-clock time in milliseconds, set on each denied permission reply.
	 */
	public static long lastPermissionDeniedTime;
	
	/**
	 * Always true, so every candidate without permission gets a request.
	 */
	private boolean canRequestPermission()
	{
		return true;
	}
	
	/**
	 * Reads the "EnableHID" preference, false when it is unset, for the InitializeUSBDevice
	 * message.
	 */
	private boolean isHidEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("EnableHID", false);
	}

	/**
	 * The context parameter is used only for the HID preference; the UsbManager comes from the
	 * field. On success, the handler gets descriptor, name, IDs, HID flag, raw descriptors and bus
	 * speed. On failure, it gets USBOpenFailed.
	 */
	private void openDevice(Context context, UsbDevice device)
	{
		UsbManager manager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
		
		if (manager == null)
			return;
		
		// Replaces any earlier connection held in the field.
		connection = manager.openDevice(device);
		if (connection != null)
		{
			if (messageHandler != null)
			{
				this.device = device;
				
				Message msg = messageHandler.obtainMessage();
				Bundle bundle = new Bundle();
				
				bundle.putString("Command", "InitializeUSBDevice");
				// The descriptor belongs to the connection and is valid only while that connection
				// stays open; closeDevice and detach close it.
				bundle.putInt("Fd", connection.getFileDescriptor());
				bundle.putString("DeviceName", device.getDeviceName());
				bundle.putInt("Vendor", this.device.getVendorId());
				bundle.putInt("Product", this.device.getProductId());
				bundle.putBoolean("EnableHID", isHidEnabled(context));
				bundle.putByteArray("Raw", connection.getRawDescriptors());
				bundle.putInt("BusSpeed", this.busSpeed);
				
				msg.setData(bundle);
				messageHandler.sendMessage(msg);
			}
		}
		else
		{
			writeLog("Failed to open USB device");
			if (messageHandler != null)
			{
				Message msg = messageHandler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putString("Command", "USBOpenFailed");
				msg.setData(bundle);
				messageHandler.sendMessage(msg);
			}
		}			
	}

	/**
	 * Does nothing unless a connection is held, and it sends no message to the handler.
	 */
	public void closeDevice()
	{
		if (connection != null)
		{  
			// close the connection
			connection.close();
			connection = null;
			device = null;
			deviceOpened = false;
		}			
	}	
	
	/**
	 * A vendor and product pair read from DeviceFilters.txt. A device matching a pair is left out
	 * of both passes of scanDevices.
	 */
	static class DeviceFilter {
		   // USB Vendor ID
		   int vendorId;
		   // USB Product ID
		   int productId;
	}
	
	/**
	 * Under scoped storage this is always false. Otherwise the marker file switches off the vendor
	 * exclusion list, though the class check and the filters still apply.
	 */
	boolean allowAllDevices()
	{
		if (MediaPlaybackService.isScopedStorage())
			return false;
		
        File root = Environment.getExternalStorageDirectory();
        File fileLocation = new File(root.toString() + "/UAPP/AllowAllDevices.txt");
        if (fileLocation.exists())
        {
        	Progress.appendVerboseLog("Allow all devices");
        	return true;
        }	
        
        return false;
	}

	/**
	 * Never returns null, and an absent file gives an empty list. Integer.decode takes decimal, 0x
	 * hex or leading-zero octal, so "0x1234,0x5678" becomes 4660 and 22136.
	 */
	ArrayList<DeviceFilter> loadDeviceFilters()
	{
		ArrayList<DeviceFilter> filters = new ArrayList<DeviceFilter>();
		
        // read a text file to look for Vendor / Product ID's
        File root = Environment.getExternalStorageDirectory();
        File fileLocation = new File(root.toString() + "/UAPP/DeviceFilters.txt");
        if (fileLocation.exists())
        {
	        BufferedReader in = null;
	        try {
		        in = new BufferedReader(new FileReader(fileLocation));
	
				String line = in.readLine();
				while (line != null)
				{
					Logger.logVerbose(line);
					
					// A line must split into exactly two non-empty parts. A space or any other bad
					// number makes decode throw, which ends the read but keeps the filters already
					// read.
					String parts[] = line.split(",");
					if (parts.length == 2) // Vendor Id, ProductID
					{
						String vendor = parts[0];
						String product = parts[1];
						if (vendor.length() > 0 && product.length() > 0)
						{
							int vendorId = Integer.decode(vendor);
							int productId = Integer.decode(product);
							Progress.appendLog(String.format("Filter %x / %x", vendorId, productId));
							
							DeviceFilter filter = new DeviceFilter();
							filter.vendorId = vendorId;
							filter.productId = productId;
									
							filters.add(filter);
						}
					}
					line = in.readLine();						
				}
				
				in.close();
	        }
	        catch(Exception ex)
	        {
	        	IOUtils.closeQuietly(in);
	            Progress.appendErrorLog("Exception while reading device filters! " + ex);	            
	        }
        }
        
        return filters;
	}
	
	/**
	 * Scan existing USB devices and request permission if one of them is a possible USB audio device
	 * @return number of USB audio devices
	 */
	int scanDevices() {
		int result = 0;
		
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        if (usbManager == null)
        {
            Progress.appendErrorLog("UsbManager was null!");
            return result;
        }

        writeLog("getUSBAudioDevices");
        
        // With no device held, a full search runs; otherwise the held device is only probed again.
        if (device == null)
        {
        	writeLog("getDevices");
            
            // The PendingIntent is mutable so the system can add the device and the
            // permission-granted extras to the reply.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.talridex.uapp.USB_PERMISSION"), PendingIntent.FLAG_MUTABLE);

            IntentFilter permissionFilter = new IntentFilter("com.talridex.uapp.USB_PERMISSION");
            // Each full scan registers the receiver again, this time for permission replies.
            context.registerReceiver(usbReceiver, permissionFilter);	    
            
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            // With no devices, the handler gets USBNoDevicesFound with one of two messages chosen
            // by the PCI check. The scan then goes on over the empty list and returns 0.
            if (deviceList.size() == 0)
            {
            	writeLog("No USB devices found");

            	boolean testForPCI = audioServer.isAudioDevicePresentForLinux();
            	
            	if (messageHandler != null)
    	    	{
	        	    Message msg = messageHandler.obtainMessage();
		    	    Bundle bundle = new Bundle();
		   	    	bundle.putString("Command", "USBNoDevicesFound");
	        	    if (testForPCI)
	        	    	bundle.putString("ExtraErrorMsg", context.getString(StringResources.stringCapB));
	        	    else	    	    	
	        	    	bundle.putString("ExtraErrorMsg", context.getString(StringResources.stringCapA));
		        	msg.setData(bundle);
		        	messageHandler.sendMessage(msg);
	            }
            }
                        
            // Reset before the first pass, so both counters refer to this scan.
            devicesToQuery = 0;
            permissionRequestCount = 0;
            Iterator<Entry<String, UsbDevice>> deviceIterator = deviceList.entrySet().iterator();
            // Set when a 0x1519/0x0443 device is present, unless UseSamsungDock.txt exists. It
            // makes the second pass skip vendor 0x8BB.
            boolean hasClass2Vendor5401 = false;
            
            ArrayList<DeviceFilter> filters = loadDeviceFilters();
            boolean allowAllDevices = allowAllDevices();
                        
            // Try to figure out how many devices we will be accessing
            while (deviceIterator.hasNext())
            {
                Entry<String, UsbDevice> entry = deviceIterator.next();
                UsbDevice dev = entry.getValue();
                if (dev != null)
                {
                	int devClass = dev.getDeviceClass();
                    if (devClass == UsbConstants.USB_CLASS_AUDIO || devClass == UsbConstants.USB_CLASS_PER_INTERFACE || 
                    	devClass == UsbConstants.USB_CLASS_MISC || devClass == UsbConstants.USB_CLASS_VENDOR_SPEC) 
                    {
                    	// A term pairing a vendor with a product excludes only that exact product.
                    	// Vendor 0x5E1 passes only with product 0x202A, and vendor 0x5C6 never
                    	// counts here.
                    	if (allowAllDevices || 
                    		(dev.getVendorId() != 0x5C6 &&
                    		 dev.getVendorId() != 0x152D &&
                    		 dev.getVendorId() != 0x3206 &&
                    		 dev.getVendorId() != 0x1058 &&
                    		 dev.getVendorId() != 0x480 &&
                    		 dev.getVendorId() != 0x93A &&
                    		 dev.getVendorId() != 0xBC2 &&
                    		 (dev.getVendorId() != 0xA604 || dev.getProductId() != 0x0715) &&
                    		 (dev.getVendorId() != 0x1997 || dev.getProductId() != 0x9267) &&
							 (dev.getVendorId() != 0x174C || dev.getProductId() != 0x55AA) &&
                    		 (dev.getVendorId() != 0x5E1 || dev.getVendorId() == 0x5E1 && dev.getProductId() == 0x202A) &&
                    		 ((dev.getVendorId() != 0xA5C))
                    		)
                    	   )
                    	{
                    		// A device listed in the filters is not counted.
                    		if (filters != null && filters.size() > 0)
                    		{
                    			boolean found = false;
                    			for (int i=0;i<filters.size();++i)
                    			{
                    				if (filters.get(i).vendorId == dev.getVendorId() &&
                    					filters.get(i).productId == dev.getProductId())
                    				{
                    					found = true;
                    				}
                    			}
                    			
                    			if (!found)
                    				++devicesToQuery;
                    		}
                    		else
                    			++devicesToQuery;
                    	}
                    }
                    	
                    // This check runs for every device, whatever its class.
                    if (dev.getVendorId() == 0x1519 && dev.getProductId() == 0x0443)
                    {
                    	File useSamsungDock = new File("/storage/emulated/0/UAPP/UseSamsungDock.txt");
                    	if (useSamsungDock.exists())
                    		Progress.appendErrorLog("Force use Samsung dock!");
                    	else
                    		hasClass2Vendor5401 = true;
                    }
                }                
            }
            
            writeLog("Devices to query = " + devicesToQuery + ", hasClass2Vendor5401 = " + hasClass2Vendor5401);
            
            // The second pass requests permission for or opens each candidate. It uses the same
            // rules as the first pass, except that vendor 0x5C6 passes with product 0x960B or
            // 0x9605.
            for (Entry<String, UsbDevice> entry : deviceList.entrySet()) {
                UsbDevice dev = entry.getValue();
                if (dev != null)
                {
                	int devClass = dev.getDeviceClass();
					writeLog("deviceClass = " + devClass + ", dev.getVendorId() = " +  dev.getVendorId() + ", prod = " + dev.getProductId()); 
					                	
                    if (devClass == UsbConstants.USB_CLASS_AUDIO || devClass == UsbConstants.USB_CLASS_PER_INTERFACE || 
                    	devClass == UsbConstants.USB_CLASS_MISC || devClass == UsbConstants.USB_CLASS_VENDOR_SPEC) 
                    {
                    	if (allowAllDevices || 
                    		( !(dev.getVendorId() == 0x5C6 && 
	                    		(dev.getVendorId() != 0x5C6 || dev.getProductId() != 0x960B) &&
	                    		(dev.getVendorId() != 0x5C6 || dev.getProductId() != 0x9605)) && 
                    		  dev.getVendorId() != 0x1058 && 
                    		  dev.getVendorId() != 0x93A &&
                    		  dev.getVendorId() != 0x3206 &&
                    		  dev.getVendorId() != 0x480 &&
                    		  dev.getVendorId() != 0x152D &&
                    		  dev.getVendorId() != 0xBC2 &&
                    		  (dev.getVendorId() != 0xA604 || dev.getProductId() != 0x0715) &&
                    		  (dev.getVendorId() != 0x1997 || dev.getProductId() != 0x9267) &&
							  (dev.getVendorId() != 0x174C || dev.getProductId() != 0x55AA) &&
                    		  (dev.getVendorId() != 0x5E1 || dev.getVendorId() == 0x5E1 && dev.getProductId() == 0x202A) &&
                    		  ( !((dev.getVendorId() == 0xA5C)) )
                    		)
                    	   )
                    	{
                    		// A skipped 0x8BB device was still counted in devicesToQuery, since
                    		// the first pass has no such rule.
                    		if (hasClass2Vendor5401)
                    		{
                    			if (dev.getVendorId() == 0x8BB && devicesToQuery >= 2)
                    			{
                    				writeLog("Skipping dock audio!");
                    				continue;
                    			}
                    		}
                    		
                    		if (filters != null && filters.size() > 0)
                    		{
                    			boolean found = false;
                    			for (int i=0;i<filters.size();++i)
                    			{
                    				if (filters.get(i).vendorId == dev.getVendorId() &&
                    					filters.get(i).productId == dev.getProductId())
                    				{
                    					found = true;
                    					Progress.appendLog("Filter!");
                    				}
                    			}
                    			
                    			if (found)
                    				continue; // skip this one
                    		}

                    		// The return value counts devices that got a request or were opened,
                    		// and not filtered or skipped ones.
                    		++result;
                        		
                    		writeLog("requestPermission");
                    		
                    		// Without permission, the reply arrives later in usbReceiver. With
                    		// permission, no reply comes, so the device is counted here and opened
                    		// at once.
                    		if (!usbManager.hasPermission(dev))
                    		{
								if (canRequestPermission()) 
								{
									usbManager.requestPermission(dev, permissionIntent);		            									
								}
                    		}
                    		else
                    		{
		            			++permissionRequestCount;
		            			openDevice(context, dev);
							}
                    	}
                    }
                }
            }    
        }
        else
        {
            // The probe connection is opened and then closed right away; only failure is reported,
            // as USBOpenFailed, and the method returns 0.
            Progress.appendLog("USB device already exists");

            // The reopened connection only checks that the device can still be opened and is not
            // sent to the handler.
            UsbDeviceConnection reopened = usbManager.openDevice(device);
            if (reopened != null)
            {
                reopened.getFileDescriptor();
                reopened.close();
            }
            else
            {
            	if (messageHandler != null)
            	{
	        	    Message msg = messageHandler.obtainMessage();
		    	    Bundle bundle = new Bundle();
		   	    	bundle.putString("Command", "USBOpenFailed");
		        	msg.setData(bundle);
		        	messageHandler.sendMessage(msg);
	    	    }
            }                
        }
        
		return result;
	}

	/**
	 * This may be non-null before initialization has succeeded, because openDevice stores the
	 * device when it sends the message.
	 */
	public UsbDevice getDevice()
	{
		return device;
	}
	
	/**
	 * Success sets deviceOpened, so later permission replies are ignored. On failure, vendor
	 * 0x2466 with product 0x003 gets one fresh scan, since secondRoundTried is never cleared. Any
	 * other failure is reported only once permissionRequestCount reaches devicesToQuery. For
	 * example, with three candidates, a failure after the first reply is skipped silently, and a
	 * failure after the third is reported.
	 */
	void onInitializeResult(boolean success, int vendor, int product)
	{
		if (success)
		{
			deviceOpened = true;
		}
		else
		{			
			deviceOpened = false;
			
			writeLog("Fail: product id = " + product + ", vendor = " + vendor);

			if (!secondRoundTried && vendor == 0x2466 && product == 0x003)
			{
				// Close the connection, forget the device and scan once more
				Logger.logVerbose("DOING ANOTHER ROUND!!!");
				
				connection.close();
				device = null;
				secondRoundTried = true;				
				scanDevices();
			}	
			else if (permissionRequestCount == devicesToQuery)
			{
				// Let's only present an error if we have actually requested permission
				// for all possible devices
	            if (messageHandler != null)
	    		{
	        	    Message msg = messageHandler.obtainMessage();
		    	    Bundle bundle = new Bundle();
	        	    // A non-empty native error text selects the WithError command and carries that
	        	    // text.
	        	    if (audioServer.getOpenDeviceErrorMessage().length() > 0)
	        	    {
			   	    	bundle.putString("Command", "USBInitializeFailedWithError");
		        	    bundle.putString("ExtraErrorMsg", audioServer.getOpenDeviceErrorMessage());
	        	    }
	        	    else
	        	    {
			   	    	bundle.putString("Command", "USBInitializeFailed");
	        	    }
		        	msg.setData(bundle);
		        	messageHandler.sendMessage(msg);
	            }        				            	
			}
			else
			{
				writeLog("Silently skipping device!");
			}
		}
	}
	
	/**
	 * Exceptions from unregistering, such as for a receiver that is not registered, are logged and
	 * not thrown.
	 */
	public void unregister()
	{
        if (context != null) 
        {
        	if (usbReceiver != null)
        	{
        		try {
					context.unregisterReceiver(usbReceiver);
				} catch (Exception ex) {
					Logger.logError("Exception in USB cleanup " + ex);
				}
        	}
        }
	}
}
