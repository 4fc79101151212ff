/*
 * Drives one UPnP renderer through a jupnp ControlPoint. initDevice must run first: it stores the
 * device and control point and looks up the AVTransport and RenderingControl services. Until then
 * controlPoint is null, and the commands either return at once or report null or false. Each
 * command is sent with controlPoint.execute, and its result comes back later through small
 * abstract callback classes. setTransportUri stops playback when setting a new current URI. It
 * then builds DIDL-Lite metadata on a worker thread and sends either SetAVTransportURI or
 * SetNextAVTransportURI. The static lastTransportState is shared by all instances.
 */
package com.talridex.usbaudioplayershared;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Xml;

import com.talridex.usbplayernative.ESDTrackInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.callback.GetCurrentTransportActions;
import org.jupnp.support.avtransport.callback.GetMediaInfo;
import org.jupnp.support.avtransport.callback.GetTransportInfo;
import org.jupnp.support.avtransport.callback.Pause;
import org.jupnp.support.avtransport.callback.Play;
import org.jupnp.support.avtransport.callback.Seek;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;
import org.jupnp.support.avtransport.callback.Stop;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.callback.GetVolume;
import org.jupnp.support.renderingcontrol.callback.SetVolume;
import org.xmlpull.v1.XmlSerializer;

class UPnPControlPoint {
	
	Device device = null;
	org.jupnp.controlpoint.ControlPoint controlPoint = null;
    /**
     * Both services are filled in by initDevice and stay null when the renderer does not offer
     * them.
     */
    Service avTransportService;
    Service renderingControlService;
    /**
     * initDevice clears this when RenderingControl lists no GetVolume action; getVolume and
     * setVolume then return without sending anything.
     */
    boolean volumeSupported = true;
    /**
     * CUSTOM means no state has been accepted yet. The field is static, so every instance reads
     * and updates the same value.
     */
    static TransportState lastTransportState = TransportState.CUSTOM;
    /**
     * Wall-clock millis of the first STOPPED report ignored while lastTransportState is still
     * CUSTOM; 0 means no report is pending.
     */
    long firstIgnoredStoppedTime = 0;
    
    /**
     * Builds the XML on a new thread and hands it to i_callback on that thread, or an empty string
     * when building fails. For example, a null i_info throws inside the inner try, so the result
     * is empty.
     */
    private void buildMetadataAsync(final ESDTrackInfo i_info, final MediaPlaybackService i_service, final String i_URI, final MetadataCallback i_callback)
    {
    	// this code segment will create an xml 'metadata' node that will be sent to the server in the setAVTRansportURI call
    	
    	Thread thread = new Thread(new Runnable() {
			public void run() {

		    	try {
			    	XmlSerializer serializer = Xml.newSerializer();
			    	
			    	StringWriter writer = new StringWriter();
			    	try
			    	{
			    		serializer.setOutput(writer);
			    		serializer.startDocument(null, null);
						serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
						serializer.startTag(null, "DIDL-Lite");
						serializer.attribute(null, "xmlns","urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/");
						serializer.attribute(null, "xmlns:dc", "http://purl.org/dc/elements/1.1/");
						serializer.attribute(null, "xmlns:upnp", "urn:schemas-upnp-org:metadata-1-0/upnp/");
						serializer.attribute(null, "xmlns:dlna", "urn:schemas-dlna-org:metadata-1-0/");
						serializer.startTag(null, "item");
						// The item id is the resource URI itself, and the parent id is left empty.
						serializer.attribute(null, "id", i_URI);
						serializer.attribute(null, "parentID", "");
						serializer.attribute(null, "restricted", "1");
						serializer.startTag(null, "upnp:class");
						serializer.text("object.item.audioItem.musicTrack");
						serializer.endTag(null,"upnp:class");

						if (i_info.getTitle() != null && i_info.getTitle().length() > 0)
						{
							serializer.startTag(null, "dc:title");
							serializer.text(i_info.getTitle());
							serializer.endTag(null, "dc:title");
						}
						
						if (i_info.getAlbum() != null && i_info.getAlbum().length() > 0)
						{
							serializer.startTag(null, "dc:album");
							serializer.text(i_info.getAlbum());
							serializer.endTag(null, "dc:album");
							
							serializer.startTag(null, "upnp:album");
							serializer.text(i_info.getAlbum());
							serializer.endTag(null, "upnp:album");
						}
						
						if (i_info.getArtist() != null && i_info.getArtist().length() > 0)
						{
							serializer.startTag(null, "upnp:artist");
							serializer.text(i_info.getArtist());
							serializer.endTag(null, "upnp:artist");
							
							serializer.startTag(null, "dc:creator");
		    				serializer.text(i_info.getArtist());
		    				serializer.endTag(null, "dc:creator");
						}
						
						// The placeholder genre "Unknown genre" is treated like a missing one and
						// left out.
						if (i_info.getGenre() != null && i_info.getGenre().length() > 0 && !i_info.getGenre().contentEquals("Unknown genre"))
						{
							serializer.startTag(null, "upnp:genre");
							serializer.text(i_info.getGenre());
							serializer.endTag(null, "upnp:genre");
						}
						
						if (i_info.getYear() > 0)
						{
							serializer.startTag(null, "dc:date");
							// Only the year is known, so it is written as the first of January; a
							// year of 1999 gives "1999-01-01".
							serializer.text(i_info.getYear() + "-01-01");
							serializer.endTag(null, "dc:date");
						}
						
						// Artwork sources are tried in order: the track's art URL, then the
						// album's art URL, then the album's art file served by the local HTTP
						// server, then artwork extracted into a temporary JPEG. The last is tried
						// only when getModelNr() is not negative.
						if (i_info.getArtURL() != null && i_info.getArtURL().length() > 0)
						{
		    				serializer.startTag(null, "upnp:albumArtURI");
		    				serializer.attribute(null, "dlna:profileID", "JPEG_TN");
		    			    serializer.text(i_info.getArtURL());
		    			    serializer.endTag(null, "upnp:albumArtURI");
						} else if (i_info.getESDAlbum() != null && i_info.getESDAlbum().getArtURL() != null && i_info.getESDAlbum().getArtURL().length() > 0)
						{
		    				serializer.startTag(null, "upnp:albumArtURI");
		    				serializer.attribute(null, "dlna:profileID", "JPEG_TN");
		    			    serializer.text(i_info.getESDAlbum().getArtURL());
		    			    serializer.endTag(null, "upnp:albumArtURI");							
						} else if (i_info.getESDAlbum() != null && i_info.getESDAlbum().getArtFile() != null && i_info.getESDAlbum().getArtFile().length() > 0)
						{
		    				serializer.startTag(null, "upnp:albumArtURI");
		    				serializer.attribute(null, "dlna:profileID", "JPEG_TN");
		    			    
							String ip = AppUtils.getWifiIpAddress(i_service);			
					    	// The whole file path is URL-encoded into one path segment after the
					    	// Wi-Fi IP and the UPnP server port. "/sdcard/a b.jpg" becomes
					    	// "%2Fsdcard%2Fa+b.jpg".
					    	String artUrl = "http://" + ip + ":" + i_service.getUPnPService().getPort() + "/" + URLEncoder.encode(i_info.getESDAlbum().getArtFile(), "utf-8");
		    			    serializer.text(artUrl);
		    			    serializer.endTag(null, "upnp:albumArtURI");
						}
						else if (i_info.getModelNr() >= 0)
						{
							// read artwork and serve it as a new temporary jpg
					        Bitmap bm = AppUtils.getArtwork(i_service, new MediaQueue.QueueItem(i_info, i_service.getBrowseService(i_info.getModelNr())), -1, -1, true);
					        
					        if (bm != null)
					        {
								// On success the temporary file is kept, because the URL written
								// into the metadata points to it.
								File file = File.createTempFile("img", ".jpg", i_service.getCacheDir());
								OutputStream os = new FileOutputStream(file);
								
								boolean res;
								// The finally block closes the stream even if compress throws. The
								// exception then reaches the inner catch, and the metadata becomes
								// empty.
								try {
									res =bm.compress(Bitmap.CompressFormat.JPEG, 90, os);
								} finally {
									os.close();
								}
								
								if (res)
								{
									serializer.startTag(null, "upnp:albumArtURI");
									serializer.attribute(null, "dlna:profileID", "JPEG_TN");

									String ip = AppUtils.getWifiIpAddress(i_service);
									String artUrl = "http://" + ip + ":" + i_service.getUPnPService().getPort() + "/" + URLEncoder.encode(file.getAbsolutePath(), "utf-8");
									serializer.text(artUrl);
									
									serializer.endTag(null, "upnp:albumArtURI");
								}
								else
								{
									Progress.appendErrorLog("Failed to write jpg " + file.getAbsolutePath());
									file.delete();
								}
								
								// Releases the bitmap's pixels after either branch, once the JPEG
								// has been written or the failed file deleted.
								bm.recycle();	
					        }
						}
						
						serializer.startTag(null, "res");

						// audio/wav stays the MIME type when the track is not served locally and
						// its file name is not an http URL.
						String mimeType = "audio/wav";
						UPnPFileServer.ServeInfo servedFile = i_service.getUpnpHandler().getServedFile(i_info);
						
						int bitDepth = i_info.getResolution();
						if (servedFile != null)
						{
							// When the original file is served, the MIME type follows its
							// extension. Otherwise bitsPerSample comes from per-renderer
							// preferences keyed by the renderer's UDN, not from the track.
							if (servedFile.serveFile)
								mimeType = UPnPFileServer.mimeTypeForExtension(AppUtils.getFileExtension(i_info.getFileName()));
							else
							{					
								boolean bitPerfect = false;
								String UDN = UPnPControlPoint.this.getDevice().getIdentity().getUdn().toString();

								// The fallback limit is 24. It becomes 32 for renderers whose
								// friendly name starts with one particular manufacturer prefix.
								int defaultResolution = 24;
								try
								{
									// Any exception while reading the friendly name, for example a
									// null name, is logged, and the default of 24 is kept.
									if (UPnPControlPoint.this.getDevice().getDetails() != null)
									{
										String deviceName = UPnPControlPoint.this.getDevice().getDetails().getFriendlyName();
										if (deviceName.startsWith("Shanling Corporation"))
											defaultResolution = 32;
										
									}
								}
								catch (Exception e)
								{
									Progress.logE("defaultResolution", e);
								}
					        	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(i_service);
					        	// Keys join the UDN and a suffix. A UDN "uuid:x" reads
					        	// "uuid:x|||LimitResolution", and the limit comes back as 24 or 32
					        	// when the key is unset.
					        	bitDepth = settings.getInt(UDN + "|||LimitResolution", defaultResolution);

								bitPerfect = settings.getBoolean(UDN + "|||BitPerfect", false);
								// Both conditions must hold: the BitPerfect preference is set, and
								// canDoMQA() returns 16.
								boolean bitPerfectActive = (bitPerfect && i_service.audioServer.canDoMQA() == 16);
								// A 32-bit limit is lowered to 24 only for tracks the served info
								// flags with getM_MQA while bit-perfect is active. Every other
								// limit is used unchanged.
								if (bitDepth == 32 && servedFile.trackInfo.getM_MQA() && bitPerfectActive)
									bitDepth = 24;								
							}
						}
						else
						{
							// A null file name throws here, and the inner catch then turns the
							// whole metadata into an empty string.
							String fileName = i_info.getFileName();
							if (fileName.toLowerCase().startsWith("http"))
							{
								String extension = AppUtils.getFileExtension(fileName);
								// For URLs containing this substring, the extension is taken from
								// ".flac" or ".m4a" anywhere in the string, with ".flac" checked
								// first.
								if (fileName.contains("tidal"))
								{
									if (fileName.contains(".flac"))
										extension = "flac";	
									else if (fileName.contains(".m4a"))
										extension = "m4a";
								}
								mimeType = UPnPFileServer.mimeTypeForExtension(extension);
							}
						}

						// protocolInfo is assembled field by field. For audio/wav and a model
						// number other than 2 or 6 it reads
						// "http-get:*:audio/wav:DLNA.ORG_PN=LPCM;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=…".
						// For audio/flac the middle part is "audio/flac:DLNA.ORG_OP=01".
						String pFlags = "http-get:*:";
						if (mimeType.length() > 0)
						{
							pFlags += mimeType;
							if (mimeType.contentEquals("audio/mpeg"))
								pFlags += ":DLNA.ORG_PN=MP3;";
							else if (mimeType.contentEquals("audio/wav"))
								pFlags += ":DLNA.ORG_PN=LPCM;";
							else
								pFlags += ":";
						}
						
						if (i_info.getModelNr() == 2 || i_info.getModelNr() == 6)
							pFlags += "DLNA.ORG_OP=00";
						else
							pFlags += "DLNA.ORG_OP=01" ;			
						pFlags += ";DLNA.ORG_FLAGS=01700000000000000000000000000000";
						serializer.attribute(null, "protocolInfo", pFlags); 
						
						// bitDepth starts as the track's resolution. A result of 0 or less leaves
						// the attribute out, and so do zero bitrate, channel count and duration.
						if (bitDepth > 0)
							serializer.attribute(null, "bitsPerSample", Integer.toString(bitDepth)); 
						if (i_info.getBitRate()>0)
							serializer.attribute(null, "bitrate", Integer.toString(i_info.getBitRate()));
						
						if (i_info.getChannels()>0)
							serializer.attribute(null, "nrAudioChannels", Integer.toString(i_info.getChannels()));
						
						if (i_info.getDuration() > 0)
						{
							// Fractional seconds are truncated. Example: 3725 s gives
							// "1:02:05.000". Hours are not padded, so 36000 s gives
							// "10:00:00.000".
							int duration = (int)i_info.getDuration();
							int hours = duration / 3600;
							int minutes = (duration / 60) % 60;
							int seconds = duration % 60;
							
							String durationStr = String.format("%01d:%02d:%02d.000", hours, minutes, seconds); // hours(optional), minutes and seconds always 2 chars
			   					    			    
						    serializer.attribute(null, "duration", durationStr); 
		    			    
						}
						    			    			    
						// The resource URI becomes the text of the res element, which renderers
						// use to fetch the stream.
						serializer.text(i_URI);
						serializer.endTag(null, "res");
						serializer.endTag(null, "item");
						serializer.endTag(null, "DIDL-Lite");
						serializer.endDocument();
						serializer.flush();

			    	}
			    	catch (Exception e)
			    	{
			    		Progress.logE("Failed to create UPnP XML", e);
			    		writer.getBuffer().setLength(0);
			    	}
			    	
		    		// If building fails partway, the writer is cleared and the callback gets an
		    		// empty string, the same as for a failure outside the inner block.
		    		i_callback.onMetadata(writer.toString());
		    	}
		    	catch (Exception e)
		    	{
		    		Progress.logE("", e);
		    		i_callback.onMetadata("");
		    	}
			}				    	
    	}, "UPnP getMetaData");
    	
    	thread.start();
    }
    
    public interface MetadataCallback
    {
    	public void onMetadata(String info);
    }
    
    /**
     * Waits for the metadata, then sends it from the metadata thread, even when the string is
     * empty. i_finished runs only on a successful reply. A failed SetAVTransportURI is only
     * logged, so nothing is called. A failed SetNextAVTransportURI calls i_finished2 only for the
     * cases checked below.
     */
    private void sendUri(final String i_URI, final boolean i_next, final ESDTrackInfo i_info, final FinishedCallback i_finished, final MediaPlaybackService i_service, final FinishedCallback i_finished2)
    {
    	try
    	{
    		buildMetadataAsync(i_info, i_service, i_URI, new  MetadataCallback()
    		{
    			public void onMetadata(String i_metaData)
    			{    			
    				try {
			    		Progress.appendVerboseLog("sendURI " + i_URI + " got metadata " + i_metaData + ", i_next = " + i_next);
			    		
			    		if (!i_next)
			    		{
			    			controlPoint.execute(new SetAVTransportURI(avTransportService, i_URI, i_metaData) {
			    				@Override
			    				public void success(final ActionInvocation i_invocation)
			    				{
			    					Progress.appendVerboseLog("SetAVTransportURI ok");    	                        		                        
		                            
			    					i_finished.onFinished();
			    				}
			    				@Override
		                        public void failure(ActionInvocation i_invocation, UpnpResponse i_response, String s) {
		                        	Progress.appendErrorLog("SetAVTransportURI failure " + i_response + ", " + s);
		                        }
			    			});			    							
			    		}
			    		else // next track; try to set next URI as well for gapless playback
			    		{ 
			    			controlPoint.execute(new SetNextUriCallback(avTransportService, i_URI, i_metaData) {
			    				@Override
			    				public void success(final ActionInvocation i_invocation)
			    				{
		    						i_finished.onFinished();
			    				}
			    				@Override
		                        public void failure(ActionInvocation i_invocation, UpnpResponse i_response, String s) {
			    					try {
			    						Progress.appendErrorLog("setNextAVTransportURI failure " + i_response + ", " + s);
				    					// A null response or a status string starting with "500
				    					// Internal Server Error" is taken as the renderer refusing
				    					// gapless playback. Any other failure is only logged.
				    					if (i_response == null || i_response.toString().startsWith("500 Internal Server Error"))
				    					{
			    							Progress.appendErrorLog( "Removing gapless");
			    							if (i_finished2 != null)
			    								i_finished2.onFinished();
		        							// The toast goes through the static activity reference
		        							// in ScreenSlidePagerActivity.
		        							ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, "Renderer does not accept gapless playback");
				    					}			    					
			    					} catch (Exception ex)
			    					{
			    						Progress.logE("failure setNextAVTransportURI", ex);
			    					}			    					
		                        }
			    			});
			    		}
		    		} catch (Exception ex)
		    		{
		    			Progress.logE("sendURI meta", ex);
		    		}    			
    			}    			
    		});		    
	    	    	    	
    	} catch (Exception ex)
    	{
    		Progress.logE("sendURI", ex);
    	}
    }
    
    /**
     * Builds the invocation from the service's SetNextAVTransportURI action. Subclasses supply
     * success and failure, as sendUri does.
     */
    public abstract class SetNextUriCallback extends ActionCallback
    {

        public SetNextUriCallback(Service service, String nextUri, String nextMetaData)
        {
            // Instance ID 0 addresses the default transport instance.
            this(new UnsignedIntegerFourBytes(0), service, nextUri, nextMetaData);
        }

        public SetNextUriCallback(UnsignedIntegerFourBytes instanceId, Service service, String nextUri, String nextMetaData)
        {
            super(new ActionInvocation(service.getAction("SetNextAVTransportURI")));
            getActionInvocation().setInput("InstanceID", instanceId);
            getActionInvocation().setInput("NextURI", nextUri);
            getActionInvocation().setInput("NextURIMetaData", nextMetaData);
        }
    }
    
    /**
     * Reads the GetPositionInfo reply itself instead of using a library callback. Subclasses
     * implement only received; failure must still be supplied by subclasses such as
     * PositionRequest.
     */
    public abstract class GetPositionInfoCallback extends ActionCallback
    {

        public GetPositionInfoCallback(Service service)
        {
            this(new UnsignedIntegerFourBytes(0), service);
        }

        public GetPositionInfoCallback(UnsignedIntegerFourBytes instanceId, Service service)
        {
            super(new ActionInvocation(service.getAction("GetPositionInfo")));
            getActionInvocation().setInput("InstanceID", instanceId);
        }

        public void success(ActionInvocation invocation)
        {
            PositionInfo positionInfo;
            Map outputMap = invocation.getOutputMap();
            // Any output argument with a null value turns the whole reply into a failure with a
            // null response, and received is not called.
            for(Iterator iterator = outputMap.entrySet().iterator(); iterator.hasNext();)
            {
                java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
                if(entry.getValue() == null)
                {
                    failure(invocation, null, "Value was null");
                    return;
                }
            }

            String relativeTime = (String)((ActionArgumentValue)outputMap.get("RelTime")).getValue();
            String absoluteTime = (String)((ActionArgumentValue)outputMap.get("AbsTime")).getValue();
            // Only RelTime and AbsTime are taken from the reply. The track number is 0 and the
            // other two string fields are empty, so callers should read only the two time fields.
            positionInfo = new PositionInfo(0, "", "", relativeTime, absoluteTime);
            received(invocation, positionInfo);
        }

        public abstract void received(ActionInvocation actionInvocation, PositionInfo positionInfo);
    }
    
	public UPnPControlPoint()
	{

	}
	
	public abstract static class PositionInfoCallback
	{
		abstract void onPositionInfo(PositionInfo i_positionInfo);
	}
	
	/**
	 * With no control point, the callback gets null at once on the caller's thread. Otherwise
	 * PositionRequest delivers the reply, or null on failure.
	 */
	public void getPositionInfo(final PositionInfoCallback callback)
	{
		if (controlPoint == null)
		{
			Progress.appendVerboseLog("getCurrentPosition, but no cp");
			callback.onPositionInfo(null);
			return;
		}
		
		controlPoint.execute(new PositionRequest(this, avTransportService, callback));
	 }
	
	public abstract static class TransportActionsCallback
	{
		abstract void onTransportActions(TransportAction[] i_transportActions);
	}
	
	/**
	 * attemptNumber counts upward from the caller's starting value, and no request is made once it
	 * equals 10. Starting at 0 allows 10 requests; starting at 5 allows 5. When the attempts run
	 * out, or there is no control point, the callback is never called.
	 */
	void getTransportActions(final TransportActionsCallback callback, final int attemptNumber)
	{
		if (controlPoint == null)
			return;
		
		if (attemptNumber == 10)
		{
			Progress.appendErrorLog("Too many calls to getCurrentTransportActions");
			return;
		}
			
		controlPoint.execute(new GetCurrentTransportActions(avTransportService) {
            @Override
            public void received(ActionInvocation i_actionInvocation, TransportAction[] i_transportActions)
            {
            	// A null action list or a null callback means the reply is dropped.
            	if (i_transportActions != null && callback != null)
            		callback.onTransportActions(i_transportActions);
            }

            @Override
            public void failure(ActionInvocation i_actionInvocation, UpnpResponse i_upnpResponse, String arg2)
            {
                Progress.appendErrorLog("getCurrentTransportActions failure " + i_upnpResponse + ", " + arg2);
                // retry after 100ms, up to 10 attempts in total
                try {
					// The sleep blocks the thread running this failure callback for 100 ms before
					// the next request is sent.
					Thread.sleep(100);
					
					getTransportActions(callback, attemptNumber + 1);
				} catch (Exception e) {
					Progress.logE("sleep", e);
				}
                
            }});
    }
	
	public abstract static class MediaInfoCallback
	{
		abstract void onMediaInfo(MediaInfo i_mediaInfo);
	}
	
	// This returns the URI playing or paused in the transport
	public void getMediaInfo(final MediaInfoCallback callback)
	{
		if (controlPoint == null)
			return;
		
		// Checks for the action before sending. If it is missing, every action the renderer does
		// offer is logged, and the callback gets null.
		if (avTransportService.getAction("GetMediaInfo") == null)
		{
			Progress.appendErrorLog( "Renderer does not support GetMediaInfo!");
			Action[] actions = avTransportService.getActions();
			if (actions != null)
			{
				for (Action a : actions)
					Progress.appendErrorLog("Supported: " + a.getName());
			}
			
			callback.onMediaInfo(null);
			return;
		}
			
		controlPoint.execute(new GetMediaInfo(avTransportService) {
            @Override
            public void received(ActionInvocation actionInvocation, MediaInfo mediaInfo)
            {
            	callback.onMediaInfo(mediaInfo);
            }

            @Override
            public void failure(ActionInvocation arg0, UpnpResponse arg1,
                                String s)
            {
                Progress.appendErrorLog("Fail to get media info ! " + s);     
            	callback.onMediaInfo(null);
            }});
    }	
	
	public abstract static class TransportStateCallback
	{
		abstract void onTransportState(TransportState i_transportState);
	}
	
	public abstract static class UriInfoCallback
	{
		abstract void onUriInfo(String i_currentURI, String i_nextURI);
	}
	
	/**
	 * Exactly one of the two callbacks runs per reply: i_uriInfoCallback on success, i_finished on
	 * failure. With no control point, neither runs.
	 */
	public void getCurrentAndNextUri(final UriInfoCallback i_uriInfoCallback, final FinishedCallback i_finished)
	{
		if (controlPoint == null)
			return;
		
		controlPoint.execute(new GetMediaInfo(avTransportService) {
            @Override
            public void received(ActionInvocation actionInvocation, MediaInfo i_mediaInfo)
            {
            	i_uriInfoCallback.onUriInfo(i_mediaInfo.getCurrentURI(), i_mediaInfo.getNextURI());
            }

            @Override
            public void failure(ActionInvocation arg0, UpnpResponse arg1,
                                String s)
            {
                Progress.appendErrorLog("Fail to getCurrentAndNextUri! " + s);              
                i_finished.onFinished();
            }});
    }
	
	/**
	 * The callback always receives the raw state from each reply, or null on failure. Only
	 * lastTransportState is filtered.
	 */
	public void getTransportState(final TransportStateCallback callback)
	{
		if (controlPoint == null)
			return;

		controlPoint.execute(new GetTransportInfo(avTransportService) { 
	            @Override 
	            public void failure(ActionInvocation arg0, UpnpResponse arg1, String arg2) { 
	            	Progress.appendErrorLog("getTransportState failure " + arg2);
	            	callback.onTransportState(null);
	            } 
	            
	            @Override 
	            public void received(ActionInvocation arg0, TransportInfo arg1) { 
    				if (UPnPControlPoint.lastTransportState != arg1.getCurrentTransportState())
    				{
    					// ignore a first 'stopped' value
    					// first time check
    					if (UPnPControlPoint.lastTransportState == TransportState.CUSTOM && arg1.getCurrentTransportState() == TransportState.STOPPED)
    					{
    						// The timer is not cleared when STOPPED is accepted here; only the
    						// else branch below resets it.
    						if (firstIgnoredStoppedTime > 0 && (System.currentTimeMillis() - firstIgnoredStoppedTime) > 3000)
    							UPnPControlPoint.lastTransportState = arg1.getCurrentTransportState();
    						else
    						{
    							Logger.logVerbose("Ignoring stopped state, m_firstTimeIgnoredStoppedState = " + firstIgnoredStoppedTime);
    	    					if (firstIgnoredStoppedTime == 0)
    	    						firstIgnoredStoppedTime = System.currentTimeMillis();    								
    						}
    					}
    					else
    					{
    						UPnPControlPoint.lastTransportState = arg1.getCurrentTransportState();
    						firstIgnoredStoppedTime = 0;
    					}
    				}

	            	callback.onTransportState(arg1.getCurrentTransportState());
	            } 
	        });
	}
	

	/**
	 * A failed GetVolume is silently dropped, so callers get no callback for it.
	 */
	void getVolume(final VolumeCallback callback)
	{
		if (controlPoint == null)
			return;
		
		if (!volumeSupported)
			return;
			
		controlPoint.execute(new GetVolume(renderingControlService) { 
	            public void failure(ActionInvocation i_actionInvocation, UpnpResponse i_upnpResponse, String arg2) { 
	            }
	
	            public void received(ActionInvocation i_actionInvocation, int i_currentVolume) 
	            { 
	            	callback.onValueChanged(i_currentVolume);
	            } 
	        });
	}

    /**
     * callback may be null. It runs only on success; a failure is only logged.
     */
    void pause(final FinishedCallback callback)
	{
		if (controlPoint == null)
			return;
		
		controlPoint.execute(new Pause(avTransportService) { 
            @Override 
            public void failure(ActionInvocation arg0, UpnpResponse arg1, String arg2) { 
            	Progress.appendErrorLog("pause failure " + arg1 + ", " + arg2);
            } 
     
            @Override 
            public void success(ActionInvocation arg0) { 
            	if (callback != null)
            		callback.onFinished();
            } 
        });
	}
	
	/**
	 * callback must not be null, since every path calls it. With no control point it gets false on
	 * the caller's thread.
	 */
	void play(final BooleanResultCallback callback)
	{
		if (controlPoint == null)
		{
			callback.onResult(false);
			return;
		}
			
		controlPoint.execute(new Play(avTransportService) { 
            @Override 
            public void failure(ActionInvocation arg0, UpnpResponse arg1, String arg2) { 
            	Progress.appendErrorLog("play failure " + arg1 + ", " + arg2);
            	callback.onResult(false);
            } 
     
            @Override 
            public void success(ActionInvocation arg0) { 
            	Progress.appendVerboseLog("play upnp ok");
            	callback.onResult(true);
            } 
        });
	}
	
	/**
	 * position is passed to the library's Seek action unchanged. With no control point the
	 * callback is never called.
	 */
	void seek(String position, final BooleanResultCallback callback)
	{
		if (controlPoint == null)
			return;
		
		controlPoint.execute(new Seek(avTransportService, position) { 
            @Override 
            public void failure(ActionInvocation arg0, UpnpResponse arg1, String arg2) { 
            	Progress.appendErrorLog("seek failure " + arg1 + ", " + arg2);
            	callback.onResult(false);
            } 
     
            @Override 
            public void success(ActionInvocation arg0) { 
            	callback.onResult(true);
            } 
        });
	}
	
    /**
     * A new current URI is sent only from the Stop callback. Stop reports both success and
     * failure, so sending goes ahead even if stopping fails. i_finished2 is dropped in that case.
     * A null i_info is only logged; the metadata then comes out empty, but the URI is still sent.
     */
    void setTransportUri(final String i_URI, final boolean i_next, final ESDTrackInfo i_info, final FinishedCallback i_finished, final MediaPlaybackService i_service, final FinishedCallback i_finished2)
	{
    	if (controlPoint == null)
    		return;
    	
    	if (i_info == null)
    		Progress.appendVerboseLog("setTransportURI failed because i_info was null");
    	
    	try
    	{
			if (!i_next)
			{
				// The catch below covers only exceptions thrown while dispatching. Failures in the
				// later callbacks are handled inside sendUri.
				stop(new FinishedCallback()
	    		{
	    			public void onFinished()
	    			{
	    				sendUri(i_URI, false, i_info, i_finished, i_service, null);
	    			}
	    		});
			} else
			{
				sendUri(i_URI, true, i_info, i_finished, i_service, i_finished2);
			}				
   		} catch (Exception ex)
    	{
    		Progress.logE("setTransportURI", ex);
    	}
		
	}
    
    /**
     * Returns true only when the control point and both services are present. Even on false, the
     * fields are already assigned, so the other methods can then run against a null service.
     */
    boolean initDevice(Device i_device, ControlPoint i_controlPoint)
    {
        device = i_device;
        controlPoint = i_controlPoint;

        
        avTransportService = device.findService(new UDAServiceType("AVTransport"));
        renderingControlService = device.findService(new UDAServiceType("RenderingControl"));
        if (renderingControlService != null)
        {
        	boolean found = false;
        	Action[] actions = renderingControlService.getActions();
        	if (actions != null)
        	{
	        	for (Action a : actions)
	        	{
	        		if (a.getName().contentEquals("GetVolume"))
	        			found = true; 
	        	}
	        	
	        	// volumeSupported is only ever cleared here, never set back to true, so a reused
	        	// instance keeps a cleared value.
	        	if (!found)
	        	{
	        		volumeSupported = false;
	        		Progress.appendVerboseLog("GetVolume not found!");
	        		for (Action a : actions)
	        		{
	        			Progress.appendVerboseLog("Action = " + a.getName());
	        		}
	        	}
        	}
        }
        
        if (controlPoint == null || avTransportService == null || renderingControlService == null)
        	return false;
        else
        	return true;
    }
    
    /**
     * The value is sent as given, with no range check here. A failure is only logged, and success
     * does nothing.
     */
    void setVolume(int i_newValue)
    {
    	if (controlPoint == null)
    		return;
    	
    	if (!volumeSupported)
    		return;
    	
       controlPoint.execute(new SetVolume(renderingControlService, i_newValue) { 
            @Override 
            public void failure(ActionInvocation arg0, UpnpResponse arg1, String arg2) { 
            	Progress.appendErrorLog("volume failure " + arg1 + ", " + arg2);
            } 
     
            @Override 
            public void success(ActionInvocation arg0) { 
            } 
        });
    }

	/**
	 * Calls the callback on both success and failure, so the callback must not be null. With no
	 * control point it is never called.
	 */
	void stop(final FinishedCallback callback)
	{
		if (controlPoint == null)
			return;
			
		controlPoint.execute(new Stop(avTransportService) { 
            @Override 
            public void failure(ActionInvocation arg0, UpnpResponse arg1, String arg2) { 
            	Progress.appendErrorLog("stop failure");            	
            	callback.onFinished();
            } 
     
            @Override 
            public void success(ActionInvocation arg0) { 
            	callback.onFinished();
            } 
        });
	}
	
	Device getDevice()
	{
		return device;
	}
	
	boolean isVolumeSupported()
	{
		return volumeSupported;
	}
}
