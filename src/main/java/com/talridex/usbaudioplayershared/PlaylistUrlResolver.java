/*
 * Resolves a track whose file name is a remote playlist (an .asx, .m3u, .m3u8 or .pls URL) to the
 * stream URL inside it, then hands that URL to the listener. openTrackAsync is the entry point:
 * for playlist URLs an AsyncTask picks a parser by extension; for any other non-null URL a plain
 * thread skips parsing. The ASX parser first tries a DOM parse and falls back to scanning lines.
 * The other parsers, and that fallback, download the playlist through fetchLines and readLines.
 * The ESDTrackInfo passed in is changed in place: its file name becomes the resolved URL, it is
 * marked not seekable, and the ASX parsers may set its title. A resolved URL either goes to
 * RadioStationModel.openRadioStream or straight to onStreamReady, depending on
 * service.getHttpClientType().
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.talridex.usbplayernative.ESDTrackInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PlaylistUrlResolver extends AbstractMediaSource implements
		StreamProviderCallbacks {

	  /**
	   * Sets the inherited service field, which is read later for the HTTP client type and passed
	   * on to RadioStationModel.openRadioStream.
	   */
	  public PlaylistUrlResolver(MediaPlaybackService service) {
	        this.service = service;
	  }

	  @Override
	  public void onStart() {
	  }

	  @Override
	  public int getModelNr() {
	      return 6;
	  }

	@Override
	public void openFileStream(String folderName, StreamCallback mListener) {
		// The folder name is ignored, and the listener is told at once, on the caller's thread,
		// that the stream is ready with a null stream.
		mListener.onStreamReady(null);
	}

	@Override
	public boolean isConnected() {
		// No connection state is kept, so this source always reports itself connected.
		return true;
	}

	@Override
	public void openTrackAsync(final ESDTrackInfo tiParam, final StreamCallback2 mListener) {
		String url = tiParam.getFileName();

		if (url != null && (url.endsWith(".asx") || url.contains(".m3u") || url.contains(".m3u8") || url.contains(".pls")))
		{
            // Resolve the playlist to the actual stream URL in the background
            AsyncTask<Void, Void, String> readRemoteTask = new AsyncTask<Void, Void, String>() {

                    @Override
                    protected String doInBackground(Void... params) {
            			try {
            				String hqurl;
            				hqurl = tiParam.getFileName();
            				Logger.logVerbose("getAndProcessURL " + hqurl);
            				// The branches use the same tests, in the same order, as the check
            				// that started this task, so every URL that reaches this point is
            				// handled by exactly one parser.
            				if (hqurl.endsWith(".asx"))
            					hqurl = parseAsxXml(hqurl, tiParam);
            				else if (hqurl.contains(".m3u") || hqurl.contains(".m3u8"))
            					hqurl = parseM3uPlaylist(hqurl, tiParam);
            				else if (hqurl.contains(".pls"))
            					hqurl = parsePlsPlaylist(hqurl, tiParam);

            				// Every parser returns an empty string when it finds no stream URL,
            				// and that case ends the track through onComplete.
            				if (hqurl != null && hqurl.length() > 0)
            				{
            					tiParam.setFileName(hqurl);
            					// A stream reached through a playlist is a live stream, so it is
            					// marked as not seekable before it is opened.
            					tiParam.setSeekable(false);
    							// Client types below 2 open the stream through RadioStationModel.
    							// Other client types get the bare URL with a null stream and open
    							// it themselves.
    							if (service.getHttpClientType() < 2)
    								RadioStationModel.openRadioStream(hqurl, tiParam, service, mListener);
    							else
    								mListener.onStreamReady(hqurl, null);
            				}
            				else
            					mListener.onComplete();
            				// On this path the listener has already been called, so the task's
            				// result is not used.
            				return null;
            			} catch (java.lang.OutOfMemoryError e) {
            				// OutOfMemoryError is an Error rather than an Exception, so it needs
            				// its own catch to reach the dialog. Both catch blocks then fall
            				// through to the onComplete call below.
            				ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(R.string.TheSongIsToLargeToProcessInMemory) + "!", ScreenSlidePagerActivity.m_activity.getString(R.string.MoveSongToTablet));

            			} catch (Exception e) {
            				ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in thread getAndProcessURL", e, true);
            			}
                            // Reached only after a caught error, so a failed resolution still
                            // tells the listener the track is finished.
                            mListener.onComplete();
                            return "";
                    }

                    @Override
                    protected void onPreExecute() {
                    	// This runs on the thread that calls executeOnExecutor, before
                    	// doInBackground starts. It stops the player from skipping ahead on a
                    	// failure while the playlist is being resolved.
                    	tiParam.setSwitchToNextSongOnFailure(false);
                    }
            };

            // The thread-pool executor lets this task run alongside other AsyncTasks instead of
            // waiting in the default serial queue.
            readRemoteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}
		else if (url != null)
		{
			// A direct stream URL is opened on its own thread, so openTrackAsync returns without
			// waiting on the network.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
	            	try {
						if (service.getHttpClientType() < 2)
							RadioStationModel.openRadioStream(url, tiParam, service, mListener);
						else
							mListener.onStreamReady(url, null);
	            	} catch (Exception e) {
	  				  // On this path a failure only shows the dialog; onComplete is not called
	  				  // here, unlike the playlist path.
	  				  ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in openAsync ShoutCast", e, true);
	            	}
	            }
			});
			t.start();

		} else
			mListener.onComplete();
	}

	/**
	 * The first REF element's HREF attribute becomes the result, and the first TITLE element's
	 * first child node value becomes the track title. DOM tag and attribute names are
	 * case-sensitive, so a document that uses lowercase "ref" parses without error, returns "",
	 * and does not reach the text fallback.
	 */
	protected String parseAsxXml(String url, ESDTrackInfo ti) {
		 DocumentBuilderFactory dbf =
		  DocumentBuilderFactory.newInstance();
		 // setFeature throws ParserConfigurationException when the parser does not recognise the
		 // feature. Catching it lets parsing go ahead with the parser's default settings.
		 try {
			 // Refuse DOCTYPE declarations so no external entities are resolved
			 dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		 } catch (ParserConfigurationException e) {
			 // the platform parser does not support this feature
		 }
		try {
			 // DocumentBuilder.parse(String) treats the string as a URI and fetches it itself, so
			 // this download does not go through fetchLines.
			 Document doc = dbf.newDocumentBuilder().parse(url);

			 if (doc != null)
			 {
				 NodeList result = doc.getElementsByTagName("REF");

				 if (result != null)
				 {
					 Node n = result.item(0);

					 if (n != null)
					 {
						 Node hrefNode = n.getAttributes().getNamedItem("HREF");
						 if (hrefNode != null)
						 {
							 String rc = hrefNode.getNodeValue();

							 result = doc.getElementsByTagName("TITLE");
							 if (result != null)
							 {
								 Node titleNode = result.item(0);

								 if (titleNode != null)
								 {
									 NodeList title = titleNode.getChildNodes();
									 if (title != null && title.getLength() > 0)
										 ti.setTitle(title.item(0).getNodeValue());
								 }
							 }
							 return rc;
						 }
					 }
				 }
			 }
			 // A well-formed document without a usable REF/HREF ends up here. The empty result
			 // makes the caller call onComplete rather than try the line-based parser.
			 return "";
		} catch (Exception e) {
			// fall-back, sometimes the xml is not perfect
			Logger.logError("Error parsing ASX, parsing ourselves");

			// Any exception, including malformed XML or a failed download, leads to downloading
			// the playlist again and scanning it line by line.
			return parseAsxText(url, ti);
		}
	}

	/**
	 * The loop never breaks, so the last matching REF line sets the URL and the last TITLE line
	 * sets the title. Tag tests are case-sensitive. If nothing matches, the result is an empty
	 * string.
	 */
	protected String parseAsxText(String inputStreamAsxFile, ESDTrackInfo ti)
	{
		String rc = new String("");
		ArrayList<String> lines = fetchLines(inputStreamAsxFile);
		if (lines != null)
		{
			for (int i=0; i<lines.size(); i++)
			{
				String line = lines.get(i);

				if (line.contains("<REF ") && line.contains(" HREF"))
				{
					// 61 is the character code of '='. The line is only used when its first '='
					// lies beyond index 7, past the start of a "<REF HREF" prefix.
					int firstEqualSign = line.indexOf(61);

					if (firstEqualSign > 7)
					{
						int firstQuox = line.indexOf('"', 7);
						int secondQuox = line.indexOf('"', firstQuox + 1);
						if (firstQuox > 0 && secondQuox > 0)
						{
							rc = line.substring(firstQuox + 1, secondQuox);
						}
					}
				} else if (line.contains("TITLE"))
				{
					int startTitle = line.indexOf('>');
					// For "<TITLE>Radio</TITLE>", '>' is at 6 and the next '<' is at 12, which
					// gives "Radio". A lone "</TITLE>" line finds no '<' after its '>' and is
					// skipped.
					if (startTitle > 5)
					{
						int endTitle = line.indexOf('<', startTitle);
						if (endTitle > 0)
							ti.setTitle(line.substring(startTitle + 1, endTitle));
					}
				}
			}
		}

		return rc;
	}

	protected String parseM3uPlaylist(String inputStreamM3uFile, ESDTrackInfo ti)
	{
		String rc = new String("");
		ArrayList<String> lines = fetchLines(inputStreamM3uFile);

		if (lines != null)
		{
			for (int i=0; i<lines.size(); i++)
			{
				String line = lines.get(i);

				if (line.startsWith("http://") || line.startsWith("https://"))
				{
					rc = line;
					break;
				}
			}
		}

		return rc;
	}

	/**
	 * toLowerCase() without a locale uses the default locale; the annotation silences the lint
	 * warning about that.
	 */
	@SuppressLint("DefaultLocale")
	protected String parsePlsPlaylist(String inputStreamPlsFile, ESDTrackInfo ti) {
		String rc = new String("");
		ArrayList<String> lines = fetchLines(inputStreamPlsFile);

		if (lines != null)
		{
			for (int i=0; i<lines.size(); i++)
			{
				String line = lines.get(i);

				if (line.toLowerCase().startsWith("file1") && line.indexOf('=') > 4)
				{
					int httPos = line.indexOf("http://");
					if (httPos < 0)
						httPos = line.indexOf("https://");
					// The URL must begin after the "File1=" key, so a position of 0 is rejected as
					// well as -1.
					if (httPos > 0)
						rc = line.substring(httPos);
				}
			}
		}

		Logger.logVerbose("parsePLS: href = " + rc);
		return rc;
	}

    /**
     * Downloads the resource with an HTTP GET and returns its lines. Any failure is logged and
     * yields an empty list, never null, so the null checks in the callers always pass. A URL that
     * is not http or https fails the HttpURLConnection cast and also ends up as an empty list.
     */
    private static ArrayList<String> fetchLines(String str) {
        URL url;
        HttpURLConnection urlConnection = null;
        ArrayList<String> lines = new ArrayList<String>();

        try {
            url = new URL(str);
            urlConnection = (HttpURLConnection) url.openConnection();

            try {
            	InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                lines = readLines(in);
            } finally {
                // The disconnect sits in a finally block, so the connection is released even when
                // reading throws. The exception then reaches the outer catch.
                urlConnection.disconnect();
            }
        } catch (Exception e) {
        	Logger.logError(e.getMessage());
        }

        return lines;
    }

    /**
     * The stream is decoded with the platform default charset. readLine strips "\n", "\r" and
     * "\r\n", so a playlist with Windows line endings still matches the startsWith tests. An
     * IOException propagates to fetchLines.
     */
    private static ArrayList<String> readLines(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        ArrayList<String> lines = new ArrayList<String>();
        String nextLine;

        while ((nextLine = bufferedReader.readLine()) != null) {
            lines.add(nextLine);
        }

        // Closing the wrapped stream here releases the HTTP response body before fetchLines
        // disconnects.
        inputStream.close();

        return lines;
    }


}
