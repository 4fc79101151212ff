/*
 * Runs a dedicated thread that carries out every playback action: callers put PlaybackMessage
 * objects on messageQueue and run() takes them one at a time, so start, pause, stop, seek,
 * queueing and output changes happen in arrival order. Each handler works on the shared
 * MediaPlaybackService: its native AudioServer, AudioPlayer, wake and Wi-Fi locks, the media
 * queue, and the change notifications sent to listeners. The thread keeps its own play state, last
 * known position and busy flags, and the pause, stop and seek methods check these flags before
 * doing anything. A Handler-driven runnable writes the current position to one of two alternating
 * files about once a second while the engine plays. An EXIT message releases the AudioServer and
 * ends the loop.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.DsdOutputMode;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.IStreamProvider;
import com.talridex.usbplayernative.IntVector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The Transport is a thread that does all the playback functionality and is
 * using messages to request playback actions
 * 
 */
public class PlaybackController extends Thread
{
	// Currently seeking?
	private boolean m_seeking = false;

	// Are we stopping?
	private boolean m_stopping = false;

	/**
	 * Last known playback position, in the units used by AudioServer.seek and getCurrentPosition;
	 * it is 0 after stop, set to -1 when a RadioStationModel starts on the USB path, and passed to
	 * preparePlayback as the start offset.
	 */
	private long m_position = 0;

	/**
	 * The message loop decides whether to act from this state: START is ignored while PLAYING, and
	 * PAUSE and STOP are acted on only while PLAYING.
	 */
	public enum PlayState
	{
		PLAY_STATE_STOPPED, PLAY_STATE_PLAYING, PLAY_STATE_PAUSED
	}

	/**
	 * Owner of all audio objects, locks and settings used here; it is set once in the constructor
	 * and every handler reads it.
	 */
	MediaPlaybackService m_service;

	/**
	 * Changed only by this thread: PLAYING after a successful play, PAUSED in pause's finally
	 * block, STOPPED in stop's finally block.
	 */
	private PlayState m_playState = PlayState.PLAY_STATE_STOPPED;
	/**
	 * Set just before output starts; getElapsedSeconds measures from here.
	 */
	private long m_iStartTime = 0;

	/**
	 * Set by markServiceStopping from outside this thread; once true, start, seek, queue and
	 * output-change messages are skipped, and a start that is already running quits after
	 * preparePlayback.
	 */
	private boolean m_bServiceIsStopping = false;
	/**
	 * True only while a bit-perfect pause or stop is inside AudioServer.pause or stop and
	 * AudioPlayer.Stop, so markServiceStopping can tell the server that the app is exiting during
	 * that window.
	 */
	private boolean m_bInStopSequence = false;

	/**
	 * Remember when last checked if cellular quality is too high
	 */
	private long m_lastCellularCheck = 0;

	/**
	 * Only stores the service; the caller must still start() this thread before queued messages
	 * are handled.
	 */
	PlaybackController(MediaPlaybackService mediaPlaybackService)
	{
		m_service = mediaPlaybackService;
		Progress.appendLog("Create Transport thread, this = " + this);
	}

	/**
	 * Reads the "LimitSampleRate" preference, which is stored as a string, and parses it, so
	 * "96000" gives 96000. A missing key, a parse error or any other exception gives 0; the result
	 * is passed to setUSBAudioOptions.
	 */
	private int getMaxSampleRate() {
		try {
			// default
			int maxSampleRate = 0;

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(m_service);

			if (prefs.contains("LimitSampleRate")) {
				String valLimitSampleRate = prefs.getString("LimitSampleRate", "0");
				maxSampleRate = Integer.parseInt(valLimitSampleRate);
			}

			return maxSampleRate;

		} catch (Exception ex) {
			Progress.appendErrorLog("Exception in getMaxSampleRate " + ex);
		}

		return 0;
	}

	/**
	 * Uses the "PlayAndroid" preference. When it has never been set, it is true unless the device
	 * type is ORIGINAL or the other excluded ProductType value.
	 */
	private boolean isPlayAndroidEnabled() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_service);
		return prefs.getBoolean("PlayAndroid", AppConfig.listener.getDeviceType() != ProductType.DeviceType.ORIGINAL && AppConfig.listener.getDeviceType() != ProductType.DeviceType.SAMSUNG);
	}

	/**
	 * Set to true when preparePlayback succeeds, when startPlayback schedules a lower-quality
	 * retry, and in startByUpnp; isPrepared reports it.
	 */
	private boolean m_bPrepared = false;

	/**
	 * Runs on the transport thread for QUEUE_SONG. When start is set, playback stops and the file
	 * queue is cleared before the new source is added, so the track replaces the queue instead of
	 * being appended. The boolean from setNextDataSource is offered to message.resultQueue, which
	 * must be non-null, so the thread that posted the message can block on it for the result.
	 */
	private void handleQueueMessage(QueueSongMessage message) {
		if (message.reset)
			setPosition(0);

		if (message.start) {
			if (isPlaying()) {
				Progress.appendVerboseLog("Stopping playback first in handleQueueMessage");
				stop(false, false);
			}
			m_service.audioServer.getFileQueue().clearAll();
		}

		boolean result = m_service.audioServer.getFileQueue().setNextDataSource(message.trackInfo, message.gapless, message.crossfade, message.replayGain, message.streamProvider, message.preload, message.fileLoader, message.retryCount, message.local);

		message.resultQueue.offer(result);
	}

	/**
	 * Pause the playback
	 *
	 * @param bReleaseLocks
	 *            Whether we need to release locks
	 */
	private void pause(boolean bReleaseLocks)
	{
		// Both guards return before the finally block, so an ignored pause leaves the play state
		// and listeners unchanged.
		if (m_seeking)
		{
			Logger.logError("pause called, but still seeking!");
			return;
		}

		if (m_stopping)
		{
			Logger.logError("pause called, but still pausing!");
			return;
		}
		try
		{
			// m_stopping marks the controller as busy; isPlaying reports false and other pause,
			// stop or seek calls are refused until the finally block clears it.
			m_stopping = true;

			if (m_service.audioServer != null)
			{
				// The stream end for the current track is published before output halts, matching
				// the publishStreamStart done when playback began.
				if (m_service.audioServer.getFileQueue() != null && m_service.audioServer.getFileQueue().getCurrent() != null)
					m_service.publishStreamEnd(m_service.audioServer.getFileQueue().getCurrent());

				if (m_service.bitPerfect)
				{
					// The flag brackets only the two blocking calls, so markServiceStopping called
					// from another thread can reach AudioServer.appIsExiting while they run.
					m_bInStopSequence = true;
					m_service.audioServer.pause();

					m_service.audioPlayer.Stop();

					m_bInStopSequence = false;

					if (m_service.isMuted)
						m_service.audioPlayer.stopSilence();

					// When the server reports that the tweak would help, "Tweak3" is saved as
					// true; apply() writes it in the background.
					if (m_service.audioServer.suggestTweak())
					{
						Progress.appendVerboseLog("Storing tweak3");

						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_service);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("Tweak3", true);
						editor.apply();
					}
				}
				else
					m_service.audioServer.pause();

				if (bReleaseLocks)
				{
					if (m_service.wakeLock != null && m_service.wakeLock.isHeld())
						m_service.wakeLock.release();

					// The Wi-Fi lock is released only when the service reports a network
					// connection; otherwise a held Wi-Fi lock is kept.
					if (m_service.isNetworkConnected())
					{
						if (m_service.wifiLock != null && m_service.wifiLock.isHeld())
							m_service.wifiLock.release();
					}
				}

				// The server's current position is stored so a later START passes it to
				// preparePlayback and resumes from the same point.
				if (m_service.audioServer != null)
					setPosition(m_service.audioServer.getCurrentPosition());
			}
		}
		finally
		{
			// This runs even if audioServer is null or a call above throws, so the state always
			// ends as PAUSED and listeners are told.
			m_playState = PlayState.PLAY_STATE_PAUSED;
			m_stopping = false;

			m_service.notifyChange("com.talridex.usbaudioplayershared.playstatechanged");
		}
	}

	/**
	 * Unbounded queue read only by run(); any thread may offer messages, and take() blocks the
	 * transport thread until one is available.
	 */
	public LinkedBlockingQueue<PlaybackMessage> messageQueue = new LinkedBlockingQueue<PlaybackMessage>();

	/**
	 * Merges a run of seeks: when the message just taken is a SEEK, each SEEK at the head of the
	 * queue replaces it and is removed, and the first message of another type stops the merge.
	 * Example: taking SEEK(10) with the queue holding SEEK(20), SEEK(30), PAUSE returns SEEK(30)
	 * and leaves PAUSE queued. The iterator is recreated after each remove, so the scan always
	 * restarts at the new head.
	 */
	private PlaybackMessage coalesceSeek(PlaybackMessage message) {

		if (messageQueue.size() == 0)
			return message;

		PlaybackMessage resultMessage = message;
		// In case we've built up a queue of seek requests, only handle the last one and remove the others
		Iterator<PlaybackMessage> msgIterator = messageQueue.iterator();
		if (resultMessage.type == MessageType.MESSAGE_TYPE_SEEK) {
			while (msgIterator.hasNext()) {
				PlaybackMessage msg = msgIterator.next();
				if (msg.type == MessageType.MESSAGE_TYPE_SEEK) {
					resultMessage = msg;
					messageQueue.remove(msg);
					msgIterator = messageQueue.iterator();
				}
				else
					return resultMessage; // found different message type
			}
		}
		return resultMessage;
	}

	/**
	 * Start playing
	 */
	private void startPlayback()
	{
		// startPlayback makes no checks of its own beyond these two; the START handler has already
		// skipped the call when the state is PLAYING or the service is stopping.
		if (m_seeking)
		{
			Logger.logError("Start called, but still seeking!");
			return;
		}

		if (m_stopping)
		{
			Progress.appendErrorLog("Start called, but still stopping!");
			return;
		}

		if (m_service.audioServer != null)
		{
			// A media item returned by isMediaItem counts as local and selects the network
			// preparation here, the local flag in preparePlayback and the QuickStart preference.
			StreamProviderCallbacks m_queuedItem = m_service.queue.getCurrentModel();
			boolean bLocalOrPlex = false;
			if (m_queuedItem != null)
				bLocalOrPlex = MediaPlaybackService.isMediaItem(m_queuedItem);

			m_service.playbackType = MediaPlaybackService.PlaybackType.PT_NONE;

			m_service.audioServer.setReplayGainMode(m_service.getReplayGainMode());
			m_service.audioServer.setReplayGainOffset(m_service.getReplayGainOffset());

			boolean bCast = m_service.audioServer.getOutputType() == AudioServer.OutputType.CAST;
			boolean bUPnP = m_service.audioServer.getOutputType() == AudioServer.OutputType.UPNP;
			// For media items and for cast or UPnP output, the Wi-Fi lock is taken and the link
			// speed, background-data restriction (API 24 and up) and metered state are logged; the
			// checks only log and never stop playback.
			if (bLocalOrPlex || bCast || bUPnP)
			{
				if (m_service.isNetworkConnected())
				{
					if (m_service.wifiLock != null)
						m_service.wifiLock.acquire();
				}

				WifiManager mainWifi = (WifiManager) m_service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				if (mainWifi != null)
				{
					WifiInfo wifiInfo = mainWifi.getConnectionInfo();
					if (wifiInfo != null)
					{
						Progress.appendLog("linkSpeed = " + wifiInfo.getLinkSpeed() + " Mbps");
					}
				}

				ConnectivityManager cm = (ConnectivityManager)m_service.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (cm != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						int status = cm.getRestrictBackgroundStatus();
						if (status != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED) {
							Progress.appendErrorLog("Restrict bg status = " + status);
						}
					}
					if (cm.isActiveNetworkMetered())
						Progress.appendErrorLog("Metered network!");
				}
			}

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_service);
			boolean bHiRes = AudioPlayer.usesHiResDriver(prefs, m_service);

			// On ORIGINAL devices without bit-perfect, the HiRes driver, cast or UPnP, output is
			// forced to ANDROID before preparation.
			if (AppConfig.listener.getDeviceType() == ProductType.DeviceType.ORIGINAL && !m_service.bitPerfect && !bHiRes && !bCast && !bUPnP)
				m_service.audioServer.setOutputType(AudioServer.OutputType.ANDROID);

			// Bit-perfect-when-possible is turned on only for bit-perfect mode 2 and only when the
			// file queue already has a current track.
			m_service.audioServer.setBitPerfectWhenPossible(m_service.getBitPerfectMode() == 2 && m_service.audioServer.getFileQueue().getCurrent() != null);

			// Output preparation is chosen by path: the Android or HiRes path prepares AudioPlayer
			// output, and the bit-perfect USB path sets the magic flag and the USB audio options.
			// Cast and UPnP use neither.
			if ((isPlayAndroidEnabled() || bHiRes) && !m_service.bitPerfect && !bCast && !bUPnP)
			{
				m_service.audioPlayer.prepareOutput();

				// Set options for the playback at hand
				m_service.audioPlayer.setOptionsBeforePreparePlayback();

				if (bHiRes)
					m_service.logState("HiRes Bitperfect = " + m_service.getBitPerfectMode());
			}
			else if (m_service.bitPerfect && !bCast && !bUPnP)
			{
				// setMagic is called only when magic is on or focus was lost, and only with root
				// access, so repeated toggling is avoided.
				boolean magicOn = m_service.isMagicEnabled();

				// Only change MAGIC if wanted (a failure can happen if
				// switching all the time)
				if (magicOn || m_service.focusLost)
				{
					if (m_service.checkRootAccess())
					{
						m_service.audioServer.setMagic(magicOn);
					}
				}

				// Log the settings
				m_service.logState("1ppt = " + m_service.isForce1PPT());
				m_service.logState("force16 = " + m_service.isForce16BitUsbAudio());
				m_service.logState("tweak1 = " + m_service.isNoFeedbackTransfers());
				m_service.logState("tweak2 = " + m_service.isTweak2Enabled());
				m_service.logState("tweak3 = " + m_service.isTweak3Enabled());

				// The logged DSD mode is the output device's audio data format when a device
				// exists; otherwise it is getDsdMode(-1).
				int DSDMode = m_service.getDsdMode(-1);

				AudioServer audioServer = m_service.audioServer;
				String strDSDMode = ""+DSDMode;
				if (audioServer != null && audioServer.getCurrentOutputDevice() != null)
					strDSDMode = "" +  m_service.audioServer.getCurrentOutputDevice().getAudioDataFormat();
				Progress.appendLog("USB audio: DSD mode = " + strDSDMode + ", upsample = " + m_service.getUpSampleMode() + ", bitperfect = " + m_service.getBitPerfectMode());
				boolean bEnforceSimpleVolumeSteps = m_service.getVolumeControlMode() == 1;

				// The two calls differ only in their first argument, the force-1PPT setting.
				if (m_service.isForce1PPT())
					m_service.audioServer.setUSBAudioOptions(true, m_service.isForce16BitUsbAudio(), bEnforceSimpleVolumeSteps, m_service.isNoFeedbackTransfers(), m_service.isTweak2Enabled(), false, m_service.getAltSettingZeroAfterStop(), getMaxSampleRate(), m_service.isTweak3Enabled(), m_service.getUsbAudioOptionFlags());
				else
					m_service.audioServer.setUSBAudioOptions(false, m_service.isForce16BitUsbAudio(), bEnforceSimpleVolumeSteps, m_service.isNoFeedbackTransfers(), m_service.isTweak2Enabled(), false, m_service.getAltSettingZeroAfterStop(), getMaxSampleRate(), m_service.isTweak3Enabled(), m_service.getUsbAudioOptionFlags());
			}

			// Upsample mode and buffer size: bit-perfect uses getUpSampleMode and getBufferSize;
			// UPnP, HiRes and cast use the HiRes values; plain Android playback leaves upsampling
			// at 0 and sizes the buffer from the device rate. Bit-perfect takes priority, so cast
			// with bit-perfect on still uses the first pair.
			int iUpSample = 0;
			int iBufferSize = 0;

			AudioManager audioManager = m_service.audioManager;
			if (m_service.bitPerfect) {
				iUpSample = m_service.getUpSampleMode();
				iBufferSize = m_service.getBufferSize();
			} else if (!bHiRes && !bCast) {
				if (bUPnP) {
					iUpSample = m_service.getUpSampleHiResMode();
					iBufferSize = m_service.getHiResBufferSize2();
				} else {
					// For Android playback the output device's server sample rate is reset to 0
					// first, and the buffer size is then taken in frames from the rate the server
					// reports.
					if (isPlayAndroidEnabled()) {
						if (m_service.audioServer.getCurrentOutputDevice() != null)
							m_service.audioServer.getCurrentOutputDevice().setAudioServerSampleRate(0);
						else
							Progress.appendErrorLog("No current output device for Android playback");

						int iSampleRate = m_service.audioServer.getDeviceSampleRate();
						// When the device rate is not positive, or the computed frame count is not
						// positive, the buffer size stays 0.
						if (iSampleRate > 0) {
							iBufferSize = m_service.audioPlayer.getBufferSizeFrames(iSampleRate);
							if (iBufferSize <= 0)
								iBufferSize = 0;
						}
					}
				}
			} else {
				iUpSample = m_service.getUpSampleHiResMode();
				iBufferSize = m_service.getHiResBufferSize2();
			}

			// Quality handling applies only to DeferredTrack items with a tidalDatabase. Twenty
			// minutes is 1,200,000 ms; once that much time has passed since the last downgrade
			// recorded in m_lastCellularCheck, the maximum goes back to HIRES. A fresh controller
			// or resetLastCellularQualityCheck gives 0, so the reset happens straight away.
			boolean bTidal = m_queuedItem instanceof DeferredTrack;
			boolean bTidalHiResAdjusted = false;
			if (bTidal && m_service.tidalDatabase != null) {
				if (m_service.tidalDatabase.maxQuality != TidalDatabase.TidalQuality.QUALITY_HIRES) {
					if (System.currentTimeMillis() - m_lastCellularCheck > (20 * 60 * 1000)) { // if more than 20 minutes ago
						m_service.tidalDatabase.setMaxQuality(TidalDatabase.TidalQuality.QUALITY_HIRES);
					}
				}

				// bTidalHiResAdjusted records that low-cell quality is wanted and the maximum is
				// not already LOW, which allows the downgrade retry below.
				if (m_service.tidalDatabase.shouldUseLowCellQuality(m_service)) {
					if (m_service.tidalDatabase.maxQuality != TidalDatabase.TidalQuality.QUALITY_LOW)
						bTidalHiResAdjusted = true;
				}
			}

			// A one-element array serves as an out-parameter; it stays -1 unless preparePlayback
			// fills in a byte rate.
			int[] bytesPerSec = new int[1];
			bytesPerSec[0] = -1;
			// The position is cast to int. QuickStart is forced on for items that are not local
			// and otherwise follows the "QuickStart" preference, which defaults to true.
			if (!m_service.audioServer.preparePlayback((int) m_position, 0, iBufferSize, bLocalOrPlex, iUpSample, m_service.getNetworkBufferSize(), audioManager.isWiredHeadsetOn(), !bLocalOrPlex || prefs.getBoolean("QuickStart", true), bTidal, bytesPerSec))
			{
				// Every failure path releases the Wi-Fi lock taken above and returns without
				// changing the play state.
				Progress.appendErrorLog("preparePlayback failed! reduceQuality = " + bytesPerSec[0]);
				if (m_service.wifiLock != null && m_service.wifiLock.isHeld())
					m_service.wifiLock.release();

				if (m_service.isCarUiMode() && !m_service.audioServer.isLG())
					m_service.setPlaybackError(m_service.getString(R.string.unable_to_play));

				if (bTidalHiResAdjusted) {
					// Picks the retry quality from the reported byte rate. For example, 30000 is
					// above 18432 but not above 61440, so the maximum becomes LOW; 70000 gives
					// HIGH. A value of 18432 or less gives no retry, only the other message.
					if (bytesPerSec[0] > 18432) {
						Progress.showMessageShortLocalized(6);
						if (bytesPerSec[0] > 61440) {
							Progress.appendErrorLog("Retrying with lower quality HIGH, bytesPerSec = " + bytesPerSec[0]);
							m_service.tidalDatabase.setMaxQuality(TidalDatabase.TidalQuality.QUALITY_HIGH);
						} else {
							Progress.appendErrorLog("Retrying with lower quality LOW, bytesPerSec = " + bytesPerSec[0]);
							m_service.tidalDatabase.setMaxQuality(TidalDatabase.TidalQuality.QUALITY_LOW);
						}

						// The retry restarts the current track through the queue from the saved
						// position. The time is recorded so that the 20-minute check above does
						// not undo the downgrade on the next start.
						m_service.queue.playCurrentTrack(m_service, true, getPosition(),
								false, false);

						m_lastCellularCheck = System.currentTimeMillis();
						m_bPrepared = true;
					} else
						Progress.showMessageShortLocalized(5);
				}

				return;
			}

			Progress.appendLog("Transport: preparePlayback done, sis = " + m_bServiceIsStopping);

			m_bPrepared = true;

			// The service may have started stopping while preparePlayback ran; in that case only
			// the Wi-Fi lock is released and playback is not started.
			if (m_bServiceIsStopping) {
				Progress.appendErrorLog("Abort start playback because m_serviceIsStopping");
				if (m_service.wifiLock != null && m_service.wifiLock.isHeld())
					m_service.wifiLock.release();

				return;
			}

			m_iStartTime = System.currentTimeMillis();

			// Bit-perfect output without cast or UPnP goes to USB. The passthrough preference is
			// inverted into the first flag, and both preferences default to true.
			if (m_service.bitPerfect && !bCast && !bUPnP) {
				boolean bMQAPassThrough = prefs.getBoolean("MQAPassthrough", true);
				boolean bCheckUSBDACForMQA = prefs.getBoolean("CheckUSBDACForMQA", true);
				m_service.audioServer.setOutputTypeWithFlags(AudioServer.OutputType.USB, !bMQAPassThrough, bCheckUSBDACForMQA);

				Progress.appendLog("Play USB");

				// A radio station gets position -1 instead of a track offset.
				if (m_queuedItem != null && m_queuedItem instanceof RadioStationModel)
					setPosition(-1);

				// Play silence now if volume rocker/buttons wanted on bit-perfect playback
				if (m_service.isVolumeRockerEnabled() || m_service.isVolumeButtonForTrackSwitching())
				{
					// For one specific brand, silence is skipped when root access is missing.
					// Otherwise it plays when the "PlaySilence" preference (default true) allows,
					// and isMuted records the result so pause and stop know to call stopSilence.
					boolean bIgnoreWhenNoRoot = Build.BRAND.toLowerCase().contentEquals("xiaomi");
					if (!(bIgnoreWhenNoRoot && !m_service.checkRootAccess()) && prefs.getBoolean("PlaySilence", true))
						m_service.isMuted = m_service.audioPlayer.playSilence(false, m_service, true);
					else
						Progress.appendVerboseLog("Skip playing silence");
				}

				// Only a successful play() takes the wake lock, publishes the stream start, sets
				// PLAYING and refreshes the notification; if play() fails, only the Wi-Fi lock is
				// released and the state stays unchanged.
				if (m_service.audioServer != null && m_service.audioServer.play())
				{
					m_service.playbackType = MediaPlaybackService.PlaybackType.PT_USB;
					// We'll take a wakelock
					if (m_service.wakeLock != null)
						m_service.wakeLock.acquire();

					if (m_service.audioServer.getFileQueue().getCurrent() != null)
						m_service.publishStreamStart(m_service.audioServer.getFileQueue().getCurrent());

					m_playState = PlayState.PLAY_STATE_PLAYING;
					m_service.notifyChange("com.talridex.usbaudioplayershared.metachanged");

					m_service.notifyChange("com.talridex.usbaudioplayershared.playstatechanged");

					// Show a notification in the top of the screen such that
					// we can control playback when needed
					m_service.updateNotification2();
				}
				else
				{
					if (m_service.wifiLock != null && m_service.wifiLock.isHeld())
						m_service.wifiLock.release();
				}
			}
			else if (isPlayAndroidEnabled() || bHiRes || bCast || bUPnP)
			{
				// Android, HiRes, cast and UPnP all use the same play() path and are recorded as
				// PT_ANDROID; unlike the USB path, a failed play() here releases no Wi-Fi lock.
				if (bCast)
					Progress.appendLog("Play cast");
				else if (bUPnP)
					Progress.appendLog("Play UPnP");
				else
					Progress.appendLog("Play Android, HiRes = " + AudioPlayer.usesHiResDriver(prefs, m_service));

				if (m_service.audioServer.play())
				{
					// We'll take a wakelock
					if (m_service.wakeLock != null)
						m_service.wakeLock.acquire();

					if (m_service.audioServer.getFileQueue().getCurrent() != null)
						m_service.publishStreamStart(m_service.audioServer.getFileQueue().getCurrent());

					m_playState = PlayState.PLAY_STATE_PLAYING;
					m_service.playbackType = MediaPlaybackService.PlaybackType.PT_ANDROID;
					m_service.notifyChange("com.talridex.usbaudioplayershared.metachanged");

					m_service.notifyChange("com.talridex.usbaudioplayershared.playstatechanged");

					// Show a notification in the top of the screen such that
					// we can control playback when needed
					m_service.updateNotification2();
				}
			}
			else
			{
				// With no usable output path, the no-DAC dialog opens if an activity instance
				// exists, and listeners are notified without any change of state.
				ScreenSlidePagerActivity activity = ScreenSlidePagerActivity.m_activity;
				if (activity != null)
					activity.showNoDacDialog(m_service.currentPath);

				m_service.notifyChange("com.talridex.usbaudioplayershared.playstatechanged");

				if (m_service.wifiLock != null && m_service.wifiLock.isHeld())
					m_service.wifiLock.release();
			}
		}
	}

	/**
	 * Start playing by UPnP
	 */
	private void startByUpnp()
	{
		// Does the same lock, logging and state updates as a successful startPlayback but calls
		// neither preparePlayback nor play(), so the server's output is left untouched while the
		// controller reports PLAYING with PT_ANDROID.
		if (m_service.audioServer != null)
		{
			if (m_service.isNetworkConnected())
			{
				if (m_service.wifiLock != null)
					m_service.wifiLock.acquire();
			}

			WifiManager mainWifi = (WifiManager) m_service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (mainWifi != null)
			{
				WifiInfo wifiInfo = mainWifi.getConnectionInfo();
				if (wifiInfo != null)
				{
					Progress.appendLog("linkSpeed = " + wifiInfo.getLinkSpeed() + " Mbps");
				}
			}
			ConnectivityManager cm = (ConnectivityManager)m_service.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					int status = cm.getRestrictBackgroundStatus();
					if (status != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED) {
						Progress.appendErrorLog("Restrict bg status = " + status);
					}
				}
			}

			m_bPrepared = true;

			if (m_bServiceIsStopping) {
				Progress.appendErrorLog("Abort start playback because m_serviceIsStopping");
				if (m_service.wifiLock != null && m_service.wifiLock.isHeld())
					m_service.wifiLock.release();

				return;
			}

			m_iStartTime = System.currentTimeMillis();

			Progress.appendVerboseLog("Play byUPnP");
			// We'll take a wakelock
			if (m_service.wakeLock != null)
				m_service.wakeLock.acquire();

			if (m_service.audioServer.getFileQueue().getCurrent() != null)
				m_service.publishStreamStart(m_service.audioServer.getFileQueue().getCurrent());

			m_playState = PlayState.PLAY_STATE_PLAYING;
			m_service.playbackType = MediaPlaybackService.PlaybackType.PT_ANDROID;
			m_service.notifyChange("com.talridex.usbaudioplayershared.metachanged");

			m_service.notifyChange("com.talridex.usbaudioplayershared.playstatechanged");

			// Show a notification in the top of the screen such that
			// we can control playback when needed
				m_service.updateNotification2();
		}
	}

	/**
	 * Get position property
	 *
	 * @return Playback position
	 */
	long getPosition()
	{
		return m_position;
	}

	/**
	 * Seconds since m_iStartTime; before any start this field is 0, so the result is the number of
	 * seconds since the epoch.
	 */
	public long getElapsedSeconds() {
		return (System.currentTimeMillis() - m_iStartTime) / 1000;
	}

	/**
	 * Indicates whether the playback has been prepared and a start command can
	 * be send
	 *
	 * @return True if prepared, false if not
	 */
	boolean isPrepared()
	{
		return m_bPrepared;
	}

	/**
	 * Indicates whether AudioPlayer is currently playing
	 *
	 * @return True if playing, false if not
	 */
	synchronized boolean isPlaying()
	{
		// A stop or pause in progress counts as not playing, even though m_playState still says
		// PLAYING until its finally block runs.
		return (m_playState == PlayState.PLAY_STATE_PLAYING) && !m_stopping;
	}

	/**
	 * Whether some function started seeking and not yet stopped
	 *
	 * @return True if seeking, false if not
	 */
	synchronized boolean isSeeking()
	{
		return m_seeking;
	}

	/**
	 * Setting the time to 0 makes the next DeferredTrack start pass the 20-minute test, so the
	 * maximum quality goes back to HIRES.
	 */
	void resetLastCellularQualityCheck() {
		Progress.appendLog("resetLastCellularQualityCheck");
		m_lastCellularCheck = 0;
	}

	/**
	 * Seek to a position
	 */
	public void seek(long position)
	{
		// Unlike pause and stop, seek does not check m_seeking, since the loop runs it on this
		// thread only after any earlier seek has finished.
		if (m_service.audioServer == null)
			return;

		if (m_stopping)
		{
			Progress.appendErrorLog("Cannot seek because stopping");
			return;
		}

		if (m_service.audioServer.getFileQueue() != null&& m_service.audioServer.getFileQueue().getCurrent() != null)
			m_service.publishStreamEnd(m_service.audioServer.getFileQueue().getCurrent());

		// The requested position is stored before the server seeks, so it stands even if the seek
		// below throws.
		setPosition(position);
		m_seeking = true;
		try
		{
			MediaQueue.QueueItem item = m_service.getCurrentQueueItem();
			ESDTrackInfo info = m_service.audioServer.getFileQueue().getCurrent();
			// Protection against seeks after the track change
			if (item != null && info != null && !item.trackInfo.getFileName().contentEquals(info.getFileName()))
			{
				Progress.appendVerboseLog("Already changed to other track!");
				// m_seeking must be cleared before stop(), because stop returns without doing
				// anything while it is set.
				m_seeking = false;
				stop(true, false);
				m_service.audioServer.getFileQueue().clearAll();
				m_service.getQueue().playCurrentTrack(m_service, true, position, false, true);
				return;
			}

			// The server's return value replaces the requested position, so m_position holds where
			// playback actually landed.
			setPosition(m_service.audioServer.seek((int) position));
			if (m_service.audioServer.getFileQueue() != null && m_service.audioServer.getFileQueue().getCurrent() != null)
				m_service.publishStreamStart(m_service.audioServer.getFileQueue().getCurrent());
		}
		finally
		{
			m_seeking = false;
		}
	}

	/**
	 * Set the playback position value
	 *
	 * @param position
	 *            The new position
	 */
	synchronized void setPosition(long position)
	{
		m_position = position;
	}

	/**
	 * Meant to be called from outside this thread. If a bit-perfect stop or pause is blocked in
	 * the server right now, appIsExiting is sent at once instead of waiting for the message loop.
	 */
	void markServiceStopping()
	{
		m_bServiceIsStopping = true;
		if (m_bInStopSequence)
			m_service.audioServer.appIsExiting();
	}

	/**
	 * Stop playing
	 *
	 * @param releaseLocks
	 *            Whether we need to release locks
	 */
	void stop(boolean releaseLocks, boolean bKeepOutput)
	{
		// With bKeepOutput true the server is asked to keep its output open, which SET_OUTPUT_TYPE
		// does not use when it stops playback here.
		if (m_seeking)
		{
			Logger.logError("stop called, but still seeking!");
			return;
		}

		if (m_stopping)
		{
			Progress.appendErrorLog("Stop called, but still stopping!");
			return;
		}

		// With no service or server nothing happens: the state stays as it was and no notification
		// is sent.
		if (m_service != null && m_service.audioServer != null)
		{
			m_stopping = true;

			try
			{
				Progress.appendLog("Stop");

				// A failure while publishing the stream end is logged, and the stop carries on.
				try {
					if (m_service.audioServer.getFileQueue() != null && m_service.audioServer.getFileQueue().getCurrent() != null)
						m_service.publishStreamEnd(m_service.audioServer.getFileQueue().getCurrent());
				} catch (Exception ex) {
					Progress.logE("getFileQueue stop", ex);
				}

				boolean bCast = m_service.audioServer.getOutputType() == AudioServer.OutputType.CAST;
				// Cast output takes the plain stop even with bit-perfect set; the bit-perfect
				// sequence also stops AudioPlayer, ends silence and may save "Tweak3", as pause
				// does.
				if (m_service.bitPerfect && !bCast)
				{
					m_bInStopSequence = true;
					m_service.audioServer.stop(bKeepOutput);

					Progress.appendLog("Stop2");

					m_service.audioPlayer.Stop();

					Progress.appendLog("Stop3");

					m_bInStopSequence = false;

					if (m_service.isMuted)
						m_service.audioPlayer.stopSilence();

					if (m_service.audioServer.suggestTweak())
					{
						Progress.appendVerboseLog("Storing tweak3");

						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_service);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("Tweak3", true);
						editor.apply();
					}

					Progress.appendLog("Stop4");
				}
				else if (m_service.audioPlayer != null && m_service.audioServer != null)
				{
					m_service.audioServer.stop(bKeepOutput);
				} else
					Progress.appendLog("Stop failure? " + m_service.bitPerfect + ", cast = " + bCast + ", ap = " + m_service.audioPlayer);

				if (releaseLocks)
				{
					if (m_service.wakeLock != null && m_service.wakeLock.isHeld())
						m_service.wakeLock.release();

					if (m_service.isNetworkConnected())
					{
						if (m_service.wifiLock != null && m_service.wifiLock.isHeld())
							m_service.wifiLock.release();
					}
				}
				// Position goes back to 0 only when no exception occurred; the state and the
				// notification in the finally block happen either way.
				setPosition(0);
			}
			finally
			{
				m_stopping = false;
				m_playState = PlayState.PLAY_STATE_STOPPED;

				if (m_service != null)
					m_service.notifyChange("com.talridex.usbaudioplayershared.playstatechanged");
			}
		}
	}

	/**
	 * Position checkpoint. When the engine is playing with a position and queue index of 0 or
	 * more, it writes START, position, queue index, queue size and END, each followed by CRLF. It
	 * writes to the older of PosA.txt and PosB.txt, so one complete file remains if a write is cut
	 * off. It reschedules itself after 1000 ms until its callbacks are removed.
	 */
	Runnable m_positionWriterRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				long position = m_service.getPlaybackPosition();

				int instanceNumber = m_service.getQueue().getCurrentPosition();

				int iPlaylistSize = m_service.getQueue().queue.size();

				if (position >= 0 && instanceNumber >= 0 && m_service.isEnginePlaying()) {
					File positionFileA = new File(MediaPlaybackService.getUappDirectory(m_service) + "/PosA.txt");

					File positionFileB = new File(MediaPlaybackService.getUappDirectory(m_service) + "/PosB.txt");

					// Write to the older of the two position files, alternating between them
					File newestFile = positionFileA;

					long aLastModified = 0L;
					if (positionFileA.exists())
						aLastModified = positionFileA.lastModified();

					long bLastModified = 0L;
					if (positionFileB.exists())
						bLastModified = positionFileB.lastModified();

					// Picks the file to write: B when A was modified later, otherwise A. When
					// neither file exists both times are 0, so A is written first.
					if (aLastModified > bLastModified)
						newestFile = positionFileB;

					newestFile.delete();
					try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(newestFile), StandardCharsets.UTF_8)) {
						writer.write("START");
						writer.write("\r\n");
						writer.write(Long.toString(position));
						writer.write("\r\n");
						writer.write(Integer.toString(instanceNumber));
						writer.write("\r\n");
						writer.write(Integer.toString(iPlaylistSize));
						writer.write("\r\n");
						writer.write("END");
						writer.write("\r\n");
						writer.flush();
						writer.close();
					} catch (Exception ex) {
						Progress.appendErrorLog("Exception in m_positionWriterRunnable: " + ex);
					}
				}
				// The runnable reposts itself even when nothing was written, so it keeps running
				// while paused. An exception thrown before this line stops the chain until a START
				// posts it again.
				m_handler.postDelayed(this, 1000);
			} catch (Exception ex) {
				Progress.logE("m_positionWriterRunnable", ex);
			}
		}
	};

	/**
	 * new Handler() binds to the Looper of the thread that constructs this controller, so the
	 * position writer runs on that thread, not on this transport thread.
	 */
	private final Handler m_handler = new Handler();

	@Override
	public void run()
	{
		try
		{
			// The thread's name is registered with the native server, so log output from this
			// thread can be told apart.
			AudioServer.associateName("Transport");

			// Wait for a synchronized message to come in from somebody in the
			// outside world...
			// This sleeps until a message comes in (no busy waiting)
			boolean bDone = false;

			while (!bDone)
			{
				// take() blocks until a message arrives; an interrupt throws, which reaches the
				// outer catch and ends the thread.
				PlaybackMessage message = messageQueue.take();
				if (message == null)
				{
					bDone = true;
					continue;
				}

				// Any exception while handling one message is logged here and the loop goes on
				// with the next message.
				try
				{
					Progress.appendLog("Message " + message.type + ", this = " + this);

					message = coalesceSeek(message);

					switch (message.type)
					{
						// The position writer is started again after each START, even a failed
						// one. Its earlier callbacks are removed first so that only one repeating
						// chain exists.
						case MESSAGE_TYPE_START:
							if (m_playState == PlayState.PLAY_STATE_PLAYING || m_bServiceIsStopping)
								break;

							startPlayback();

							// Make sure we've stopped earlier
							m_handler.removeCallbacks(m_positionWriterRunnable);
							m_handler.postDelayed(m_positionWriterRunnable,
									1000);
							break;

						case MESSAGE_TYPE_START_BY_UPNP:
							if (m_playState == PlayState.PLAY_STATE_PLAYING || m_bServiceIsStopping)
								break;

							startByUpnp();
							break;

						case MESSAGE_TYPE_PAUSE:
							// m_playState has three values, so this test is true only while
							// PLAYING; a PAUSE while already paused or stopped is ignored.
							if ((m_playState != PlayState.PLAY_STATE_STOPPED) && (m_playState != PlayState.PLAY_STATE_PAUSED))
								pause(message.releaseLocks);
							break;

						case MESSAGE_TYPE_STOP:
							// For the same reason, a STOP sent while paused does nothing here, and
							// the position writer keeps running.
							if ((m_playState != PlayState.PLAY_STATE_STOPPED) && (m_playState != PlayState.PLAY_STATE_PAUSED))
							{
								stop(message.releaseLocks, message.keepOutput);
								// No need to check any further
								m_handler.removeCallbacks(m_positionWriterRunnable);
							}
							break;
						case MESSAGE_TYPE_SEEK:
							if (m_bServiceIsStopping)
								break;

							// After the seek, the service's isInBackground flag is cleared.
							seek(message.seekPosition);
							m_service.isInBackground = false;
							Progress.appendLog("Seek end");
							break;
						case MESSAGE_TYPE_RESET_LAST_KNOWN_POSITION:
							// Writes the field directly rather than through synchronized
							// setPosition, from this thread.
							m_position = 0;
							break;
						case MESSAGE_TYPE_QUEUE_SONG:
							if (m_bServiceIsStopping)
								break;

							handleQueueMessage((QueueSongMessage)message);
							break;
						case MESSAGE_TYPE_CLOSE_ATN:
							// Moves output back to ANDROID and refreshes the native server's list
							// of Android sample rates from AudioPlayer.
							if (m_service != null && m_service.audioServer != null) {
								Progress.appendLog("close ATN on user leave app");
								m_service.audioServer.setOutputType(AudioServer.OutputType.ANDROID);
								Vector<Integer> sampleRates = AudioPlayer.getAvailableSampleRates(m_service, false);
								IntVector intSampleRates = new IntVector();
								intSampleRates.addAll(sampleRates);
								m_service.audioServer.updateAndroidSampleRates(intSampleRates);
								Progress.appendLog("close ATN done");
							}
							break;
						case MESSAGE_TYPE_USB_AUDIO_DEVICE_DETACHED:
							// The server is told the USB device is gone before AudioTrack output
							// returns to the default route.
							m_service.audioServer.usbAudioDeviceWasDetached();

							if (m_service != null)
								AudioPlayer.setAudioTrackOutputBackToDefault(m_service);

							break;
						// Order matters: the server drops its USB device before the device manager
						// closes it. The service is then marked as seeking and no longer
						// bit-perfect, and Android output is prepared again.
						case MESSAGE_TYPE_CLOSE_USB_AUDIO:
							Progress.appendLog("closeUSBOnUserLeaveApp");
							m_service.audioServer.forceDeleteUSBAudioDevice();

							Progress.appendLog("closeUSBOnUserLeaveApp2");
							m_service.usbDeviceManager.closeDevice();

							Progress.appendLog("closeUSBOnUserLeaveApp3");
							m_service.isSeeking = true;
							m_service.bitPerfect = false;

							AudioPlayer.setAudioTrackOutputBackToDefault(m_service);

							m_service.audioPlayer.prepareOutput();

							Progress.appendLog("closeUSBOnUserLeaveApp done");
							break;
						case MESSAGE_TYPE_SET_OUTPUT_TYPE: {
							if (m_bServiceIsStopping)
								break;

							// Playback is stopped only when it is running and the new type differs
							// from the current one; then the type is set. The DAC check flag is
							// passed only for USB output.
							OutputTypeMessage outputTypeMessage = (OutputTypeMessage) message;
							if (m_service != null && m_service.audioServer != null) {
								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_service);
								boolean bMQAPassThrough = prefs.getBoolean("MQAPassthrough", true);
								boolean bCheckUSBDACForMQA = prefs.getBoolean("CheckUSBDACForMQA", true);

								if (isPlaying()) {
									Progress.appendVerboseLog("Was playing when switching output type");
									if (m_service.audioServer.getOutputType() != outputTypeMessage.outputType) {
										Progress.appendVerboseLog("Stopping playback due to change of output type");
										stop(false, false);
									}
								}
								m_service.audioServer.setOutputTypeWithFlags(outputTypeMessage.outputType, !bMQAPassThrough, outputTypeMessage.outputType == AudioServer.OutputType.USB && bCheckUSBDACForMQA);
							}
						}
							break;
						case MESSAGE_TYPE_SET_OUTPUT_DEVICE_ACCORDING_TO_ANDROID_DRIVER: {
							if (m_service != null && m_service.audioServer != null && !m_bServiceIsStopping)
								m_service.audioPlayer.prepareOutput();
						}
						break;
						case MESSAGE_TYPE_INIT_USB_DEVICE: {
							if (m_service != null && m_service.audioServer != null && !m_bServiceIsStopping) {
								// Reads the USB device details from the bundle; a missing value
								// gives its default, and "Fd" defaults to -1. The flag for access
								// to raw descriptors is the inverse of "EnableHID", which defaults
								// to false.
								DeviceMessage deviceMessage = (DeviceMessage) message;

								if (deviceMessage.deviceBundle != null) {
									int fileDescriptor = deviceMessage.deviceBundle.getInt("Fd", -1);
									String deviceName = deviceMessage.deviceBundle.getString("DeviceName", "");
									int vendorId = deviceMessage.deviceBundle.getInt("Vendor", 0);
									int productId = deviceMessage.deviceBundle.getInt("Product", 0);
									boolean hasAccessToRawDescriptorsAlready = !deviceMessage.deviceBundle.getBoolean("EnableHID", false);
									byte[] rawDescriptors = deviceMessage.deviceBundle.getByteArray("Raw");
									int maxSpeed = deviceMessage.deviceBundle.getInt("BusSpeed", 0);
									m_service.handleInitUSBDeviceFromTransportThread(fileDescriptor, deviceName, productId, vendorId, hasAccessToRawDescriptorsAlready, rawDescriptors, maxSpeed, isPlaying());
								} else
									Progress.appendErrorLog("Bundle was null in MESSAGE_TYPE_INIT_USB_DEVICE!");
							} else
								Progress.appendLog("MESSAGE_TYPE_INIT_USB_DEVICE skipped");
						}
						    break;
						case MESSAGE_TYPE_SET_APP_EXIT_AFTER_SONG_FINISHES:
							// The file queue is only flagged here; it acts on the flag when the
							// current song finishes.
							if (m_service != null && m_service.audioServer != null)
								m_service.audioServer.getFileQueue().setExitAfterSongFinishes();
							break;
						case MESSAGE_TYPE_EXIT:
							// bDone is set at once, so the loop ends after this message even if a
							// later step throws.
							bDone = true;
							DeleteServerMessage deleteServerMessage = (DeleteServerMessage) message;

							m_handler.removeCallbacks(m_positionWriterRunnable);

							SmbSessionHolder.getInstance().cleanUp();
							FtpConnectionHolder.getInstance().closeAll();

							Progress.appendLog("T: delete AS");
							m_service.isActive = true;
							// When the queue is still loading or post-processing, a stop is
							// requested and the thread waits one second before releasing the
							// server.
							if (m_service.queue != null && (m_service.queue.loadingQueue || m_service.queue.postProcessingQueue))
							{
								Progress.appendVerboseLog("Was loading queue at exit, wait post = " + m_service.queue.postProcessingQueue);
								m_service.queue.requestStopLoading = true;
								// After requestStopLoading is set, a fixed one-second wait follows
								// before continuing.
								Thread.sleep(1000);
								Progress.appendVerboseLog("Waited");
							}
							// While the service reports that it is stopping, the thread waits at
							// most 100 steps of 10 ms, about one second, and goes on as soon as
							// the flag clears.
							if (m_service.isStopping) {
								// Wait up to a second in steps of 10 ms
								for (int i = 0; i < 100; i++) {
									Thread.sleep(10);
									if (!m_service.isStopping) {
										Progress.appendErrorLog("Prevented issue with setDataSource");
										break;
									}
								}
							}
							// The server is released before finishTask closes its device.
							// audioServer is set to null last, so handlers that check for null see
							// the server as gone.
							deleteServerMessage.server.release();

							AudioServer.removeTidFromLogStack();
							Progress.appendLog("T: AS deleted");
							if (deleteServerMessage.finishTask != null)
								deleteServerMessage.finishTask.closeDevice();

							if (m_service != null) {
								AudioPlayer.setAudioTrackOutputBackToDefault(m_service);
								m_service.audioServer = null;
							}

							Progress.appendLog("Exit end");
							bDone = true;
							break;
					}
					Progress.appendLog("Message " + message.type + " handled");
				}
				catch (Exception ex)
				{
					Progress.logE("Transport run inner, msg.m_messageType = " + message.type, ex);
				}
			}
		}
		catch (Exception ex2)
		{
			Progress.logE("Transport run", ex2);
		}
		Progress.appendLog("Exited Transport thread " + this);

	}

	/**
	 * Base message. releaseLocks is read by PAUSE and STOP, keepOutput by STOP, and seekPosition
	 * by SEEK; subclasses add data for the typed messages.
	 */
	public static class PlaybackMessage
	{
		public boolean releaseLocks;
		public boolean keepOutput;
		public MessageType type;
		public long seekPosition;
	}

	enum MessageType
	{
		MESSAGE_TYPE_START, MESSAGE_TYPE_PAUSE, MESSAGE_TYPE_STOP, MESSAGE_TYPE_SEEK, MESSAGE_TYPE_EXIT, MESSAGE_TYPE_QUEUE_SONG, MESSAGE_TYPE_USB_AUDIO_DEVICE_DETACHED, MESSAGE_TYPE_RESET_LAST_KNOWN_POSITION, MESSAGE_TYPE_CLOSE_USB_AUDIO, MESSAGE_TYPE_SET_OUTPUT_TYPE, MESSAGE_TYPE_SET_OUTPUT_DEVICE_ACCORDING_TO_ANDROID_DRIVER, MESSAGE_TYPE_INIT_USB_DEVICE, MESSAGE_TYPE_SET_APP_EXIT_AFTER_SONG_FINISHES, MESSAGE_TYPE_CLOSE_ATN, MESSAGE_TYPE_START_BY_UPNP
	}

	/**
	 * EXIT payload: the server to release and an optional device manager whose device is closed
	 * afterwards.
	 */
	public static class DeleteServerMessage extends PlaybackMessage
	{
		AudioServer server;
		UsbDeviceManager finishTask;
	}

	/**
	 * Payload for SET_OUTPUT_TYPE: the output type to switch to.
	 */
	public static class OutputTypeMessage extends PlaybackMessage
	{
		public AudioServer.OutputType outputType;
	}

	/**
	 * Payload for INIT_USB_DEVICE; deviceBundle holds the "Fd", "DeviceName", "Vendor", "Product",
	 * "EnableHID", "Raw" and "BusSpeed" values read by the handler.
	 */
	public static class DeviceMessage extends PlaybackMessage
	{
		boolean flag;
		Bundle deviceBundle;
	}

	/**
	 * Payload for QUEUE_SONG. reset sets the position to 0, start replaces the queue, most of the
	 * other fields go to setNextDataSource, and resultQueue gets its boolean result.
	 */
	public static class QueueSongMessage extends PlaybackMessage
	{
		ESDTrackInfo trackInfo;
		LinkedBlockingQueue<Boolean> resultQueue;
		Thread loaderThread;
		boolean gapless;
		boolean crossfade;
		IStreamProvider streamProvider;
		boolean preload;
		DsdOutputMode fileLoader;
		boolean reset;
		boolean start;
		boolean replayGain;
		int retryCount;
		boolean local;
	}
}
