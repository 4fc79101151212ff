/*
 * Stream callbacks for paths the player opens itself. openFileStream hands the callback a
 * FileInputStream, or null when the file is missing or cannot be opened. getFileEntry returns a
 * SafFileEntry for content: URIs and a LocalFile otherwise. Album navigation goes to the
 * LibraryDatabase given through setController, which has to be set before playNextAlbum or
 * playPreviousAlbum is called.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;

import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.IStreamProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * StreamProviderCallbacks implementation for local files and content URIs
 */
public class ServiceStreamProvider implements StreamProviderCallbacks {
	MediaPlaybackService service;

	public ServiceStreamProvider(MediaPlaybackService UsbAudioPlayerProviderService) {
		this.service = UsbAudioPlayerProviderService;
	}

	@Override
	public IStreamProvider createStreamProvider(Context context, String scheme, String optionalMimetype) {
		return null;
	}

	@Override
	public int getModelNr() {
		return 8;
	}

	@Override
	public void openFileStream(String localPath, final StreamCallback callback) {
		// The callback is called exactly once on every path, with null on failure, so callers must
		// handle a null stream.
		File f = new File(localPath);
		if (f.exists()) {
			try {
				InputStream is = new FileInputStream(f);
				callback.onStreamReady(is);
			} catch (Exception e) {
				Progress.logE("getInputStream UAPPDB", e);
				callback.onStreamReady(null);
			}
		} else
			callback.onStreamReady(null);
	}

	@Override
	public FileEntry getFileEntry(String path, boolean isContainer) {
		if (MediaPlaybackService.isScopedStorage()) {
			Logger.logError("Mag niet: "+path);
		}

		// Only the content: prefix is checked; every other string is treated as a local file path.
		if (path.startsWith("content:")) {
			return new SafFileEntry(service, path, isContainer);
		} else
			return new LocalFile(path);
	}

	@Override
	public boolean isSupported(String string) {
		return true;
	}

	@Override
	public void onStart() {

	}

	/**
	 * Simply stores the controller for later use
	 * @param controller the controller
	 */
	public void setController(LibraryDatabase controller) {
		this.controller = controller;
	}

	/**
	 * Null until setController is called.
	 */
	protected LibraryDatabase controller;

	/**
	 * @return always false
	 */
	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public void playContainingFolder(final ESDTrackInfo track) {

	}

	@Override
	public void openTrackAsync(final ESDTrackInfo track, final StreamCallback2 openAsync) {
		// Asynchronous opening is not handled here; the call only writes to the error log.
		Progress.appendErrorLog("openAsync should not be called on this method!");
	}

	@Override
	public void playNextAlbum(ESDTrackInfo track) {
		controller.playNextAlbum(track);
	}

	@Override
	public void playPreviousAlbum(ESDTrackInfo track) {
		controller.playPreviousAlbum(track);
	}

	@Override
	public boolean canPlay(ESDTrackInfo track) {
		return true;
	}
}
