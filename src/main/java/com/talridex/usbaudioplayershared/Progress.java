/*
 * Gathers static UI and logging helpers that many threads call: most UI actions are posted to an
 * activity's UI thread or the main looper, and the activity they need is checked again there
 * before use. One shared ProgressDialog is opened, updated and closed through s_progressDialog
 * against m_activity, while the spinner variant and several message methods use
 * ScreenSlidePagerActivity.m_activity. The metadata info dialog leads through
 * MetaEditClickListener to the edit dialog. In that dialog an image pick travels from
 * s_embeddedImageUri through EmbeddedImagePoller to pendingImageUri, and SaveMetaTask writes it to
 * the file. Log lines go to Logger and to a size-capped UAPP.txt, and a native crash starts
 * NativeCrashHandler with trace data.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import com.talridex.usbplayernative.AvCodecDecoderUtils;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.IStreamProvider;
import com.talridex.usbplayernative.NativeProviderFactory;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.acra.ACRA;

/**
 * Class for communication with the JNI back end. This is used for display of
 * messages and progress.
 *
 */
public class Progress {

	/**
	 * Request code the edit dialog's image pickers pass to startActivityForResult;
	 * REQUEST_SDCARD_ACCESS below goes to StorageFileUtils.requestSdCardAccess from the same
	 * dialog.
	 */
	public static final int REQUEST_IMAGE_CODE = 200;
	public static final int REQUEST_SDCARD_ACCESS = 201;

	/**
	 * Message codes for showTranslatedMessage: s_noConnectionToPlayServices opens an error dialog,
	 * the others show a short toast, and s_IAPActivated is throttled to one toast per 10 quiet
	 * seconds.
	 */
	public static final int s_ConnectionGSFailed = 1;
	public static final int s_IAPActivated = 2;
	public static final int s_PurchaseWaitingForVerification = 3;
	public static final int s_PurchaseFailed = 4;
	public static final int s_noConnectionToPlayServices = 5;

	/**
	 * The one progress dialog shared by all progress methods, where null means none is open. Only
	 * the openProgressWindow variants and openSpinningProgressWindow create it. It is touched off
	 * the UI thread only in setCancelable, setProgressIndeterminate and dereferenceProgressDialog.
	 */
	private static ProgressDialog s_progressDialog = null;

	// values copied from the meta data edit dialog, to paste into another track
	static String copiedAlbum = "";
	static String copiedArtist = "";
	static String copiedAlbumArtist = "";
	static String copiedComposer = "";
	static String copiedGenre = "";
	static String copiedYear = "";

	// image picked for embedding, taken over from s_embeddedImageUri
	static Uri pendingImageUri;
	/**
	 * Built in setMainActivity once an activity is known; nativeCrashed adds extras to this same
	 * intent and starts it.
	 */
	static Intent nativeCrashIntent;

	/**
	 * Holds a newly picked image; EmbeddedImagePoller moves it to pendingImageUri and resets it to
	 * null, and showMetaDataEditDialog clears both when it opens.
	 */
	public static Uri s_embeddedImageUri;

	/**
	 * Its text is sent as the Trace extra when nativeCrashed starts the crash activity.
	 */
	static StringWriter traceWriter = new StringWriter();
	static RuntimeException nativeCrashException = new RuntimeException("Crash in native code");
	/**
	 * Time of the last s_IAPActivated request, whether shown or suppressed, used for the 10 second
	 * throttle in showTranslatedMessage.
	 */
	private static long lastLocalizedMessageTime = 0;

	/**
	 * Reset to zero by dereferenceProgressDialog.
	 */
	public static float s_progress = 0;

	// Activity from which to show float notifications
    @SuppressLint("StaticFieldLeak")
	public static Activity m_activity = null;

	/**
	 * Passing null clears m_activity but keeps the crash intent built earlier; the intent is built
	 * from the application context, not from the activity itself.
	 */
	public static void setMainActivity(Activity activity) {
		m_activity = activity;
		if (m_activity != null)
			nativeCrashIntent = new Intent(m_activity.getApplicationContext(), NativeCrashHandler.class);
	}

	// Progress interface

	public static void openProgressWindow(final String title) {
		// m_activity is checked twice: once before posting, and again inside the runnable because
		// it may be cleared before the runnable runs. A second call while a dialog exists only
		// changes its title. The max of 100 matches updateProgress, which scales a fraction from 0
		// to 1 to that range.
		if (m_activity != null) {
			m_activity.runOnUiThread(new Runnable() {
				public void run() {
					// Create dialog on UI thread
					if (m_activity != null) {
						if (s_progressDialog == null) {
							s_progressDialog = new ProgressDialog(m_activity);
							s_progressDialog.setTitle(title);
							s_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							s_progressDialog.setMax(100);
							s_progressDialog.show();
						} else
							s_progressDialog.setTitle(title);
					}
				}
			});
		}
	}

    /**
     * Applied at once on the calling thread, and does nothing while no progress dialog exists.
     */
    public static void setCancelable(boolean cancelable)  {
        if (s_progressDialog != null)
            s_progressDialog.setCancelable(cancelable);
    }

	/**
	 * Unlike openProgressWindow, an open dialog is left as it is and the new listener is not
	 * attached. A back-key cancel calls the listener through setOnCancelListener, and touches
	 * outside the dialog do not cancel it.
	 */
	public static void openProgressWindowWithCancelCallback(final String title, final DialogInterface.OnCancelListener listener) {
		if (m_activity != null) {
			m_activity.runOnUiThread(new Runnable() {
				public void run() {
					// Create dialog on UI thread
					if (m_activity != null) {
						if (s_progressDialog == null) {
							s_progressDialog = new ProgressDialog(m_activity);
							s_progressDialog.setTitle(title);
							s_progressDialog.setCancelable(true);
							s_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							s_progressDialog.setMax(100);
							s_progressDialog.setCanceledOnTouchOutside(false);
							s_progressDialog.setOnCancelListener(listener);
							s_progressDialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
                                    // The field is cleared before the listener runs, so a progress
                                    // window opened from inside the listener creates a new dialog
                                    // instead of landing in the still-open branch.
                                    s_progressDialog.dismiss();
                                    s_progressDialog = null;
                                    listener.onCancel(dialog);
								}
							});
							s_progressDialog.show();
						} else
							Logger.logError("====> openProgressWindowWithCancelCallback called while progress window is still open!");
					}
				}
			});
		}
	}

	/**
	 * Uses ScreenSlidePagerActivity.m_activity rather than m_activity and shows an indeterminate
	 * spinner with no max. A dialog that is already open is neither retitled nor replaced; the
	 * call is only logged.
	 */
	public static void openSpinningProgressWindow(final String title) {
		if (ScreenSlidePagerActivity.m_activity != null) {
			ScreenSlidePagerActivity.m_activity.runOnUiThread(new Runnable() {
				public void run() {
					// Create dialog on UI thread
					if (s_progressDialog == null) {
					    // The pager activity can be cleared between posting and running, so it is
					    // read again here.
					    if (ScreenSlidePagerActivity.m_activity == null) {
                            Log.e("", "AE5MobileActivity.m_activity was NULL!");
					        return;
                        }
						s_progressDialog = new ProgressDialog(ScreenSlidePagerActivity.m_activity);
						if (s_progressDialog != null) {
                            s_progressDialog.setTitle(title);
                            s_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            s_progressDialog.show();
						}
					} else
						Logger.logError("openSpinningProgressWindow called while progress window is still open!");
				}
			});
		}
	}

	/**
	 * The value is a fraction: it is multiplied by 100 and truncated, so 0.425 becomes 42 and
	 * 0.999 becomes 99. An update that arrives when no dialog is open is only logged.
	 */
	public static void updateProgress(final double value) {
		if (m_activity != null) {
			m_activity.runOnUiThread(new Runnable() {
				public void run() {
					if ((m_activity != null) && (s_progressDialog != null)) {
						s_progressDialog.setProgress((int) (value * 100.0));
					} else
						Logger.logError("Trying to update Progress which is not open4!");
				}
			});
		}
	}

	/**
	 * Unlike updateProgress, the value is used as it is, against the max from setProgressMax or
	 * the 100 set by openProgressWindow.
	 */
	public static void updateProgressValue(final int value) {
		if (m_activity != null) {
			m_activity.runOnUiThread(new Runnable() {
				public void run() {
					if ((m_activity != null) && (s_progressDialog != null)) {
						s_progressDialog.setProgress(value);
					} else
						Logger.logError("Trying to update Progress which is not open2!");
				}
			});

		}

	}

	/**
	 * Exceptions from changing the max are logged through logE and do not reach the UI thread's
	 * loop.
	 */
	public static void setProgressMax(final int max) {
		if (m_activity != null) {
			m_activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						if ((m_activity != null) && (s_progressDialog != null)) {
							s_progressDialog.setMax(max);
						} else
							Logger.logError("Trying to update Progress which is not open!");
					} catch (Exception e) {
						Progress.logE("setProgressMax", e);
					}
				}
			});

		}

	}

	/**
	 * Works like the retitle branch of openProgressWindow but never creates a dialog.
	 */
	public static void setProgressTitle(final String title) {
		if (m_activity != null) {
			m_activity.runOnUiThread(new Runnable() {
				public void run() {
					if ((m_activity != null) && (s_progressDialog != null)) {
						s_progressDialog.setTitle(title);
					} else
						Logger.logError("Trying to update Progress which is not open3!");
				}
			});
		}
	}

	/**
	 * Runs at once on the calling thread, unlike the posted setters.
	 */
	public static void setProgressIndeterminate(final boolean indeterminate) {
		if (s_progressDialog != null) {
			s_progressDialog.setIndeterminate(indeterminate);
		}
	}

	public static void closeProgressWindow() {
		// Posted like the other window methods, so nothing happens while m_activity is null.
		if (m_activity != null) {
			m_activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						// A dialog that exists but is not showing is only dropped, so later
						// opens create a new one.
						if (s_progressDialog != null) {
							if (s_progressDialog.isShowing())
								s_progressDialog.dismiss();
							s_progressDialog = null;
						}
					} catch (Exception e) {
						Progress.appendErrorLog("Exception in closeProgressWindow " + e);
					}

				}
			});
		}
	}

	/**
	 * Drops the reference on the calling thread without dismissing any dialog, logging first if
	 * one was still held, and resets s_progress.
	 */
	public static void dereferenceProgressDialog() {
		if (s_progressDialog != null)
			Logger.logError("s_progressDialog was not null in dereferenceProgressDialog()!");
		s_progressDialog = null;
		s_progress = 0.0f;
	}

	// Error dialogs

	static public void ShowErrorDialog(final String txt) {
		// Posted to the UI thread; any exception while building or showing the dialog is
		// swallowed.
		if (m_activity != null)
			m_activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (m_activity != null) {
							ErrorDialogFactory.createDialog(m_activity, txt, m_activity.getString(StringResources.errorDialogTitle)).show();
						}
					} catch (Exception ex) {
					}
				}
			});

	}

	public static class ErrorDialogFactory {
		/**
		 * The message is linkified for web URLs and shown below a blank line in a TextView whose
		 * movement method makes links tappable. The OK label is read from Progress.m_activity, not
		 * from context, so m_activity must be set.
		 */
		public static AlertDialog createDialog(Context context, String message, String title) {
			TextView contextView = new TextView(context);

			SpannableString str = new SpannableString(message);
			Linkify.addLinks(str, Linkify.WEB_URLS);
			contextView.setText("\n" + str);
			contextView.setMovementMethod(LinkMovementMethod.getInstance());

			return new AlertDialog.Builder(context).setTitle(title).setCancelable(true).setIcon(android.R.drawable.ic_dialog_info).setView(contextView)
					.setPositiveButton(Progress.m_activity.getString(android.R.string.ok), null).create();
		}
	}

	public static void showTranslatedMessage(final int message) {
		if (ScreenSlidePagerActivity.m_activity != null) {
			ScreenSlidePagerActivity.m_activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						// Every s_IAPActivated request resets the timestamp, and only a request
						// arriving at least 10000 ms after the previous one is shown. With
						// requests at 0 s, 5 s and 12 s only the first shows, because the later
						// gaps of 5 s and 7 s are each under 10 s.
						if (message == Progress.s_IAPActivated) {
							// to avoid message flood keep track of last message
							long currentMillis = System.currentTimeMillis();
							long diffMilllis = currentMillis - lastLocalizedMessageTime;
							if (diffMilllis < 10000) {
								lastLocalizedMessageTime = System.currentTimeMillis();
								return;
							} else
								lastLocalizedMessageTime = System.currentTimeMillis();
						}
						// A code with no case leaves the string empty, so nothing is shown.
						String string = "";
						switch (message) {
						case Progress.s_PurchaseWaitingForVerification:
							string = ScreenSlidePagerActivity.m_activity.getString(StringResources.purchaseWaitingMessage);
							break;
						case Progress.s_IAPActivated:
							string = ScreenSlidePagerActivity.m_activity.getString(StringResources.iapActivatedMessage);
							break;
						case Progress.s_ConnectionGSFailed:
							string = ScreenSlidePagerActivity.m_activity.getString(StringResources.connectionFailedMessage);
							break;
						case Progress.s_PurchaseFailed:
							string = ScreenSlidePagerActivity.m_activity.getString(StringResources.purchaseFailedMessage);
							break;
						case Progress.s_noConnectionToPlayServices:
							// This code shows a dialog and returns before the toast step.
							ErrorReporter.showErrorDialog(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.noPlayServicesMessage));
							return;
						}
						if (string.length() > 0)
							ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, string);
					} catch (Exception ex) {
						ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in stopJava2", ex, true);
					}

				}
			});
		}
	}

	/**
	 * Loops over a clone of AppConfig.activities, so finishing an activity cannot change the set
	 * being looped over. The retry activity is started first, with retryID as extra R. Nothing
	 * happens when ScreenSlidePagerActivity.m_activity is null, and every exception is swallowed.
	 */
	private static void restartRetryActivity(int retryID) {
		try {
			// start the retry activity and finish all other activities
			HashSet<Activity> activitiesCopy = (HashSet<Activity>) AppConfig.activities.clone();
			if (ScreenSlidePagerActivity.m_activity != null) {
				Intent retryServerIntent = new Intent(ScreenSlidePagerActivity.m_activity.getApplicationContext(), RetryServerActivity.class);
				retryServerIntent.putExtra("R", retryID);
				ScreenSlidePagerActivity.m_activity.startActivity(retryServerIntent);
				for (Activity a : activitiesCopy) {
					try {
						a.finish();
					} catch (Exception ex) {
					}
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Writes "ondestroy" to the log file, then restarts into the retry activity.
	 */
	public static void retry(int retryID) {
		appendLog("ondestroy");
		restartRetryActivity(retryID);
	}

	/**
	 * Code 8 needs ScreenSlidePagerActivity.m_activity and every other code needs m_activity.
	 * Nothing is shown while the one that the code needs is unset.
	 */
	public static void showMessages(final int message) {
		if (message == 8 ? ScreenSlidePagerActivity.m_activity == null : m_activity == null)
			return;
		// Code 8 opens PurchaseActivity and finishes the pager activity; every other code opens
		// MessageViewer with the code as extra Msg.
		if (message == 8) {
			Intent retryServerIntent = new Intent(ScreenSlidePagerActivity.m_activity.getApplicationContext(), PurchaseActivity.class);
			retryServerIntent.putExtra("StartingDirectory", 1411);
			retryServerIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			ScreenSlidePagerActivity.m_activity.startActivity(retryServerIntent);
			ScreenSlidePagerActivity.m_activity.finish();
		} else {
			Intent messageViewIntent = new Intent(m_activity.getApplicationContext(), MessageViewer.class);
			messageViewIntent.putExtra("Msg", message);
			messageViewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			m_activity.startActivity(messageViewIntent);
			try {
				// Blocks the calling thread for 1.5 s after starting the viewer, before the old
				// activity is finished; an interrupt ends the wait early and is ignored.
				Thread.sleep(1500);
			} catch (InterruptedException e) {
			}
			// m_activity is read again after the wait; if it became null, the pager activity is
			// finished instead.
			if (m_activity != null)
				m_activity.finish();
			else if (ScreenSlidePagerActivity.m_activity != null)
				ScreenSlidePagerActivity.m_activity.finish();
		}
	}

	public static void stopJava(final String message) {
		// Posted to the main looper, so any thread may call it. Playback pauses and the toast
		// shows only when the pager activity, its playback service and m_activity are all set;
		// otherwise nothing happens.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@SuppressWarnings("deprecation")
			@SuppressLint("ShowToast")
			public void run() {
				try {
					if (ScreenSlidePagerActivity.m_activity != null && ScreenSlidePagerActivity.m_activity.getPlaybackService() != null
							&& m_activity != null) {
						// force stop
                        ScreenSlidePagerActivity.m_activity.getPlaybackService().pausePlayback();

						Toast toast = Toast.makeText(m_activity, message, Toast.LENGTH_LONG);
						toast.show();
					}
				} catch (Exception ex) {
					ErrorReporter.showExceptionDialog(m_activity, "in stopJava", ex, true);
				}
			}
		});
	}

	public static void stopJava2(final int msg) {
		// Tries the pager activity's service first, then the service behind
		// AppUtils.playbackBinder's reference, and logs when neither exists.
		Handler mainHandler = new Handler(Looper.getMainLooper());

		mainHandler.post(new Runnable() {
			public void run() {
				try {
					if (ScreenSlidePagerActivity.m_activity != null && ScreenSlidePagerActivity.m_activity.getPlaybackService() != null)
                        ScreenSlidePagerActivity.m_activity.getPlaybackService().pausePlayback();
					else if (AppUtils.playbackBinder != null && AppUtils.playbackBinder.serviceRef.get() != null)
					// pause
						AppUtils.playbackBinder.serviceRef.get().pausePlayback();
                    else
                        appendLog("Failed to stop!");
				} catch (Exception ex) {
					// The exception dialog is skipped while m_activity is null.
					if (m_activity != null)
						ErrorReporter.showExceptionDialog(m_activity, "in stopJava2", ex, true);
				}
			}
		});
	}

	// showMetaDataDialog
	public static void showMetaDataDialog(final Activity activity, final MediaQueue.QueueItem item, final FinishedCallback callback) {
		// Runs on the caller's thread, which waits while missing track details are filled. They
		// are filled either through a temporary stream provider from the model, deleted
		// afterwards, or through the track's own meta stream provider.
		try {
			final ESDTrackInfo trackInfo = item.trackInfo;
			// Without trackInfo there is nothing to show, so the call only logs.
			if (trackInfo == null) {
                appendVerboseLog("showMetaDataDialog called when trackInfo is null!");
                return;
            }
			if (trackInfo.getDetailsFilled() == false) {
                if (item.trackInfo.getMetaStreamProvider() == null) {
                    IStreamProvider streamProvider = item.model.createStreamProvider(activity, trackInfo.getFileName(), "showMetaDataDialog");
                    AvCodecDecoderUtils.fillTrackInfoWithOptions(trackInfo, streamProvider, true, false, 0, 0);

                    if (streamProvider != null)
                        NativeProviderFactory.deleteIStreamProvider(streamProvider);


                } else {
                    // The worker is joined at once, so the caller waits just as if the fill ran
                    // inline.
                    Thread metaThread = new Thread(new Runnable() {
                        public void run() {
                            AvCodecDecoderUtils.fillTrackInfoWithOptions(trackInfo, item.trackInfo.getMetaStreamProvider(), true,false, 0, 0);
                        }
                    });

                    metaThread.start();
                    metaThread.join();
                }
            }

			// Lines are appended in a fixed order; Year, Work, Encoder, Comment, Added at and
			// Lyrics appear only when positive or non-empty.
			String fullAdditionalMeta = "Title: " + trackInfo.getTitle();
			fullAdditionalMeta += "\n";
			fullAdditionalMeta += "Artist: " + trackInfo.getArtist();
			fullAdditionalMeta += "\n";
			fullAdditionalMeta += "Album artist: " + trackInfo.getAlbumArtist();
			fullAdditionalMeta += "\n";
			fullAdditionalMeta += "Album: " + trackInfo.getAlbum();
			fullAdditionalMeta += "\n";

			if (trackInfo.getYear() > 0) {
				fullAdditionalMeta += "Year: " + trackInfo.getYear();
				fullAdditionalMeta += "\n";
			}
			if (trackInfo.getAdditionalMeta() != null && trackInfo.getAdditionalMeta().length() > 0) {
				fullAdditionalMeta += Html.fromHtml(trackInfo.getAdditionalMeta());
				fullAdditionalMeta += "\n";
			}

			if (trackInfo.getWork() != null && trackInfo.getWork().length() > 0) {
				fullAdditionalMeta += "Work: " + trackInfo.getWork();
				fullAdditionalMeta += "\n";
			}
			fullAdditionalMeta += "Track number: " + trackInfo.getTrackNr();
			fullAdditionalMeta += "\n";
			fullAdditionalMeta += "Disc number: " + trackInfo.getDiscNr();
			fullAdditionalMeta += "\n";
			fullAdditionalMeta += "Genre: " + trackInfo.getGenre();
			fullAdditionalMeta += "\n";
			fullAdditionalMeta += "Composer: " + trackInfo.getComposer();
			fullAdditionalMeta += "\n";

			// Duration is rounded up to whole seconds and split into hours, minutes and seconds:
			// 3725.2 becomes 3726 and shows as 01:02:06. Zero or less shows Unknown.
			int durationS = (int) Math.ceil(trackInfo.getDuration());
			if (durationS > 0) {
				int hours = durationS / 3600;
				int minutes = (durationS / 60) % 60;
				int seconds = durationS % 60;
				fullAdditionalMeta += "Duration: " + String.format("%02d:%02d:%02d", hours, minutes, seconds);
			} else
				fullAdditionalMeta += "Duration: Unknown";

			fullAdditionalMeta += "\n";

			// Integer division by 1000 gives the Kbps figure, so 320000 shows as 320; results of
			// 20 or less are left out.
			int bitrate = trackInfo.getBitRate()/1000;
			if (bitrate > 20) {
                fullAdditionalMeta += "Bitrate: " + bitrate + " Kbps";
                fullAdditionalMeta += "\n";
            }

			fullAdditionalMeta += "Sample rate: " + trackInfo.getSampleRate() + " Hz";
			fullAdditionalMeta += "\n";

			// A non-positive resolution still writes the label, with an empty value.
			if (trackInfo.getResolution() > 0)
				fullAdditionalMeta += "Resolution: " + trackInfo.getResolution() + "-bit";
			else
				fullAdditionalMeta += "Resolution: ";
			fullAdditionalMeta += "\n";

			fullAdditionalMeta += "Channels: " + trackInfo.getChannels();
			fullAdditionalMeta += "\n";

			if (trackInfo.getEncoder() != null && trackInfo.getEncoder().length() > 0) {
				fullAdditionalMeta += "Encoder: " + trackInfo.getEncoder();
				fullAdditionalMeta += "\n";
			}

			if (trackInfo.getOriginalSampleRate() > 0) {
				fullAdditionalMeta += "Original sample rate: " + trackInfo.getOriginalSampleRate();
				fullAdditionalMeta += "\n";
			}
			fullAdditionalMeta += "Has replay track gain: " + trackInfo.getHasReplayTrackGain();
			fullAdditionalMeta += "\n";

			fullAdditionalMeta += "Replay track gain: " + trackInfo.getReplayTrackGain();
			fullAdditionalMeta += "\n";

			fullAdditionalMeta += "Has replay album gain: " + trackInfo.getHasReplayAlbumGain();
			fullAdditionalMeta += "\n";

			fullAdditionalMeta += "Replay album gain: " + trackInfo.getReplayAlbumGain();
			fullAdditionalMeta += "\n";

			if (trackInfo.getComment() != null && trackInfo.getComment().length() > 0) {
				fullAdditionalMeta += "Comment: " + trackInfo.getComment();
				fullAdditionalMeta += "\n";
			}

			fullAdditionalMeta += "Embedded art: " + ((trackInfo.getContainsEmbeddedAlbumArt()) ? "yes" : "no");
			fullAdditionalMeta += "\n";

			// Names without ":/", or starting with content:, may be local files. Their folder is
			// listed, and every .jpg or .jpeg sibling is reported with its size in kB by integer
			// division, so 150000 bytes shows as 146 kB.
			if (!trackInfo.getFileName().contains(":/") || trackInfo.getFileName().startsWith("content:")) {
				// possibly a local file?
				FileEntry file = item.model.getFileEntry(trackInfo.getFileName(), false);
				if (file != null) {
					FileEntry parent = file.getParent();
					if (parent != null) {
						ArrayList<FileEntry> siblings = parent.listFiltered(null);
						if (siblings != null && siblings.size() > 0) {
							boolean bJPG = false;
							for (FileEntry sibling : siblings) {
								if (sibling.getPath().toLowerCase().endsWith(".jpg") || sibling.getPath().toLowerCase().endsWith(".jpeg")) {
									bJPG = true;
									fullAdditionalMeta += "JPG in folder: " + sibling.getName() + ", size = " + sibling.length() / 1024 + " kB";
									fullAdditionalMeta += "\n";
								}
							}
							if (!bJPG) {
								fullAdditionalMeta += "No JPG's in folder";
								fullAdditionalMeta += "\n";
							}

						}
					}
				}
			}

			// VeltabexPlaybackModel and DeferredTrack get no file name line. SafMediaSource shows
			// the entry's name; an IllegalArgumentException from it ends the method after an error
			// dialog, so no metadata dialog appears.
			if (!(item.model instanceof VeltabexPlaybackModel) && !(item.model instanceof DeferredTrack)) {
				if (item.model instanceof SafMediaSource) {
					FileEntry file = item.model.getFileEntry(item.trackInfo.getFileName(), false);
					if (file != null) {
						try {
							fullAdditionalMeta += "File name: " + file.getName();
						} catch (IllegalArgumentException ex) {
							Progress.logE("getHumanReadibleName meta data dialog", ex);
							Progress.ShowErrorDialog("Invalid URI. Cannot open this file.");
							return;
						}
					}
				} else
					fullAdditionalMeta += "File name: " + trackInfo.getFileName();

				fullAdditionalMeta += "\n";
			}

			if (trackInfo.getAddedAt() != null && trackInfo.getAddedAt().length() > 0) {
				fullAdditionalMeta += "Added at: " + trackInfo.getAddedAt();
				fullAdditionalMeta += "\n";
			}

            if (trackInfo.getLyrics() != null && trackInfo.getLyrics().length() > 0) {
                fullAdditionalMeta += "Lyrics:\n" + trackInfo.getLyrics();
            }

			LayoutInflater inflater = LayoutInflater.from(activity);
			final View textEntryView = inflater.inflate(LayoutIds2.metaDataDialog, null);

			TextView messageTextView = (TextView) textEntryView.findViewById(ResourceIds.metaDataText);

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			messageTextView.setText(fullAdditionalMeta);
			Linkify.addLinks(messageTextView, Linkify.WEB_URLS);

			builder.setView(textEntryView);
			builder.setMessage(StringResources.metaDataDialogMessage);
			// The dialog is created before the buttons are wired, so their listeners can dismiss
			// it.
			final AlertDialog alertDialog = builder.create();

			Button editMetaAndArtButton = (Button) textEntryView.findViewById(ResourceIds.editMetaButton);
			Button closeButton = (Button) textEntryView.findViewById(ResourceIds.okButton);

			// && binds tighter than ||. The button shows for database 1, for FileQueueLoader
			// without scoped storage, or for SafMediaSource, and in each case only for wav, mp3,
			// flac or m4a files.
			if ((item.trackInfo.getDatabaseNr() == 1 || item.model instanceof FileQueueLoader && !MediaPlaybackService.isScopedStorage() || item.model instanceof SafMediaSource)
                    && (item.trackInfo.getFileName().toLowerCase().endsWith(".wav") ||
                        item.trackInfo.getFileName().toLowerCase().endsWith(".mp3") ||
                        item.trackInfo.getFileName().toLowerCase().endsWith(".flac") ||
                        item.trackInfo.getFileName().toLowerCase().endsWith(".m4a"))) {
				editMetaAndArtButton.setVisibility(View.VISIBLE);
			}

			// The edit listener is attached even when the button stays hidden;
			// MetaEditClickListener dismisses this dialog before opening the editor.
			editMetaAndArtButton.setOnClickListener(new MetaEditClickListener(alertDialog, activity, item, callback));
			closeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						alertDialog.dismiss();
					} catch (Exception ex) {
						Logger.logError("Exception " + ex);
					}
					
				}
			});
			// Any exception while building the dialog goes to the exception dialog instead of the
			// caller.
			alertDialog.show();
		} catch (Exception ex) {
			ErrorReporter.showExceptionDialog(activity, "in ShowMetaDialog", ex, true);
		}
	}

	public static void showMetaDataEditDialog(final Activity activity, final MediaQueue.QueueItem item, final FinishedCallback callback) {
		// Two gates come first, and in both cases no editor opens. While the library database is
		// not DB_READY, only a toast is shown. For a file under a storage root with no stored
		// permission URI, the user is told why and access is requested with REQUEST_SDCARD_ACCESS.
		try {
			if (LibraryDatabase.databaseState != LibraryDatabase.DatabaseState.DB_READY) {
				showMessage("Database is still scanning!");
				return;
			}

			File file = new File(item.trackInfo.getFileName());
			if (StorageFileUtils.getStorageRoot(file, activity) != null && StorageFileUtils.findPermissionUri(file, activity) == null) {
				appendLog("External SD and no permission! Asking for permission");
				ErrorReporter.showTextBlockWithCallback(activity, activity.getString(StringResources.sdCardPermissionTitle), activity.getString(StringResources.sdCardPermissionMessage), new ActionListener() {
					@Override
					public void onAction() {
						Progress.appendLog("OK, Asking permission");
						StorageFileUtils.requestSdCardAccess(activity, REQUEST_SDCARD_ACCESS);
					}
				});
				return;
			}

			// Both image URIs are cleared, so an image picked for an earlier track is neither
			// shown by the poller nor embedded by SaveMetaTask.
			s_embeddedImageUri = null;
			pendingImageUri = null;

			LayoutInflater inflater = LayoutInflater.from(activity);
			final View editView = inflater.inflate(LayoutIds2.metaDataEditDialog, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(editView);
			final AlertDialog alertDialog = builder.create();

			ESDTrackInfo trackInfo = item.trackInfo;
			final EditText titleField = (EditText) editView.findViewById(ResourceIds.titleEdit);
			final EditText albumField = (EditText) editView.findViewById(ResourceIds.albumEdit);
			final EditText artistField = (EditText) editView.findViewById(ResourceIds.artistEdit);
			final EditText albumArtistField = (EditText) editView.findViewById(ResourceIds.albumArtistEdit);
			final EditText composerField = (EditText) editView.findViewById(ResourceIds.composerEdit);
			final EditText genreField = (EditText) editView.findViewById(ResourceIds.genreEdit);
			final EditText trackNrField = (EditText) editView.findViewById(ResourceIds.trackNrEdit);
			final EditText yearField = (EditText) editView.findViewById(ResourceIds.yearEdit);
			final ImageView embeddedImageView = (ImageView) editView.findViewById(ResourceIds.embeddedImage);
			final AppCompatButton setImageButton = (AppCompatButton) editView.findViewById(ResourceIds.setImageButton);
			final AppCompatButton deleteImageButton = (AppCompatButton) editView.findViewById(ResourceIds.deleteImageButton);

			// Null strings and zero numbers leave their fields empty; SaveMetaTask later saves an
			// empty year as -1 and an empty track number as 0.
			if (trackInfo.getTitle() != null)
				titleField.setText(trackInfo.getTitle());
			if (trackInfo.getAlbum() != null)
				albumField.setText(trackInfo.getAlbum());
			if (trackInfo.getArtist() != null)
				artistField.setText(trackInfo.getArtist());
			if (trackInfo.getAlbumArtist() != null)
				albumArtistField.setText(trackInfo.getAlbumArtist());
			if (trackInfo.getComposer() != null)
				composerField.setText(trackInfo.getComposer());
			if (trackInfo.getGenre() != null)
				genreField.setText(trackInfo.getGenre());
			if (trackInfo.getTrackNr() != 0)
				trackNrField.setText(Integer.toString(trackInfo.getTrackNr()));
			if (trackInfo.getYear() != 0)
				yearField.setText(Integer.toString(trackInfo.getYear()));

			// load the current album art on a background thread
			new Thread(new Runnable() {
				public void run() {
					try {
						if (alertDialog != null && embeddedImageView != null) {
							// The current art is loaded off the UI thread at 100 dp square (a
							// density of 2.75 gives 275 px) and posted to the image view; failures
							// are only logged.
							float density = activity.getResources().getDisplayMetrics().density;
							int size = (int) (density * 100.0f);
							final Bitmap bitmap = AppUtils.getEmbeddedArtwork(activity, size, size, item);
							if (bitmap != null) {
								activity.runOnUiThread(new Runnable() {
									public void run() {
										try {
											embeddedImageView.setImageBitmap(bitmap);
										} catch (Exception e) {
											Progress.logE("uithread embeddedImageView.setImageBitmap", e);
										}
									}
								});
							}
						}
					} catch (Exception e) {
						Progress.appendErrorLog("Error saving playqueue!");
					}
				}
			}).start();

			// When getDatabaseState() returns 2, ImageLoadTask.fillTrackInfo runs before the
			// embedded-art check below.
			if (trackInfo.getDatabaseState() == 2)
				ImageLoadTask.fillTrackInfo(trackInfo, activity);

			// When embedded art is present, the image and the delete button replace the set
			// button; otherwise the views keep the visibility the layout gives them.
			if (trackInfo.getContainsEmbeddedAlbumArt()) {
				setImageButton.setVisibility(View.GONE);
				embeddedImageView.setVisibility(View.VISIBLE);
				deleteImageButton.setVisibility(View.VISIBLE);
			}

			// A one-element array, so the anonymous delete listener and SaveMetaClickListener
			// share a mutable flag. It is only ever set to true. SaveMetaTask also requires the
			// image view to be hidden, so picking a new image after a delete shows the view again
			// and cancels the removal.
			final boolean[] artRemoved = { false };
			embeddedImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Tapping the image limits the picker to JPEG and PNG through
						// EXTRA_MIME_TYPES, while the set button below offers any type.
						Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						String[] mimeTypes = { "image/jpeg", "image/png" };
						intent.setType("*/*");
						intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
						activity.startActivityForResult(intent, REQUEST_IMAGE_CODE);
					} catch (Exception ex) {
						ErrorReporter.showExceptionDialog(activity, "embeddedImageView onClick", ex, true);
					}
				}
			});
			setImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.setType("*/*");
						activity.startActivityForResult(intent, REQUEST_IMAGE_CODE);
					} catch (Exception ex) {
						ErrorReporter.showExceptionDialog(activity, "setImageButton onClick", ex, true);
					}
				}
			});
			// Only hides the art and sets the flag; the file stays unchanged until Save.
			deleteImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						setImageButton.setVisibility(View.VISIBLE);
						embeddedImageView.setVisibility(View.GONE);
						deleteImageButton.setVisibility(View.GONE);
						artRemoved[0] = true;
					} catch (Exception ex) {
						ErrorReporter.showExceptionDialog(activity, "deleteImageButton onClick", ex, true);
					}
				}
			});

			// poll for an image picked in the activity result
			final Handler handler = new Handler();
			// The handler above is bound to the calling thread's looper, so this method must run
			// on a looper thread. The first poll runs 500 ms after the dialog opens, and Cancel
			// and Save remove the poller before closing.
			WeakReference<ImageView> imageViewRef = new WeakReference<>(embeddedImageView);
			final Runnable imagePoller = new EmbeddedImagePoller(imageViewRef, alertDialog, activity, embeddedImageView, setImageButton, deleteImageButton, handler);
			handler.postDelayed(imagePoller, 500);

			Button cancelButton = (Button) editView.findViewById(ResourceIds.cancelButton);
			Button saveButton = (Button) editView.findViewById(ResourceIds.okButton);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						handler.removeCallbacks(imagePoller);
						alertDialog.dismiss();
					} catch (Exception ex) {
						Logger.logError("Exception " + ex);
					}
				}
			});
			// The save path reads these fields later, on its worker thread.
			saveButton.setOnClickListener(new SaveMetaClickListener(handler, imagePoller, trackNrField, yearField, item, activity, titleField, albumField, artistField, albumArtistField, genreField,
					composerField, artRemoved, embeddedImageView, alertDialog, callback));

			Button copyButton = (Button) editView.findViewById(ResourceIds.copyButton);
			Button pasteButton = (Button) editView.findViewById(ResourceIds.pasteButton);
			// Copy and paste go through static fields, so the values carry over to the edit dialog
			// of another track for the life of the process; title and track number are not copied.
			copyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Progress.copiedAlbum = albumField.getText().toString();
						Progress.copiedArtist = artistField.getText().toString();
						Progress.copiedAlbumArtist = albumArtistField.getText().toString();
						Progress.copiedComposer = composerField.getText().toString();
						Progress.copiedGenre = genreField.getText().toString();
						Progress.copiedYear = yearField.getText().toString();
					} catch (Exception ex) {
						Logger.logError("Exception " + ex);
					}
				}
			});
			pasteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						albumField.setText(Progress.copiedAlbum);
						artistField.setText(Progress.copiedArtist);
						albumArtistField.setText(Progress.copiedAlbumArtist);
						composerField.setText(Progress.copiedComposer);
						genreField.setText(Progress.copiedGenre);
						yearField.setText(Progress.copiedYear);
					} catch (Exception ex) {
						Logger.logError("Exception " + ex);
					}
				}
			});
			alertDialog.show();
		} catch (Exception ex) {
			ErrorReporter.showExceptionDialog(activity, "in ShowMetaEditDialog", ex, true);
		}
	}

	// Logging

	public static void addToACRA(String key, String value) {
		// Replaces any custom value already stored under key.
		ACRA.getErrorReporter().putCustomData(key, value);
	}

	public static void addToACRAErrorLog(String text) {
		try {
			// Appends to ACRA's ErrorLog custom value with ", " between entries, so "a" then "b"
			// gives "a, b"; the first entry is stored alone.
			String errorLog = ACRA.getErrorReporter().getCustomData("ErrorLog");
			if (errorLog != null) {
				System.getProperty("line.separator");
				ACRA.getErrorReporter().putCustomData("ErrorLog", errorLog + ", " + text);
			} else
				ACRA.getErrorReporter().putCustomData("ErrorLog", text);
		} catch (Exception e) {
			Logger.logError("Exception in addToACRAErrorLog " + text);
		}
	}

	/**
	 * Sends the text to Logger at error level and to the log file.
	 */
	public static void appendErrorLog(String text) {
		Logger.logError(text);
		appendLog(text);
	}

	/**
	 * Verbose-level counterpart of appendErrorLog.
	 */
	public static void appendVerboseLog(String text) {
		Logger.logVerbose(text);
		appendLog(text);
	}

	public static void appendLog(String text) {
		try {
			File logFile;
			// Under scoped storage the file is in the app's own folder, the one the send-log path
			// attaches from, found through the main activity: while none is set, lines are dropped.
			// clearLogFile must resolve the same path.
			if (MediaPlaybackService.isScopedStorage()) {
				logFile = new File(MediaPlaybackService.getAppSpecificPrivateFolder(m_activity), "UAPP.txt");
			} else
				logFile = new File(MediaPlaybackService.getUappDirectory(null) + "/UAPP.txt");

			// A missing file is created and, when an activity is set, passed to the media scanner.
			// A file over 1048576 bytes is deleted and recreated, which drops every earlier line.
			if (!logFile.exists()) {
				try {
					logFile.createNewFile();
					try {
						if (m_activity != null)
							MediaScannerConnection.scanFile(m_activity, new String[] { logFile.getAbsolutePath() }, null, null);
					} catch (Exception e) {
						Logger.logError("Exception in scanner");
					}
				} catch (IOException e) {
				}
			} else if (logFile.length() > 1048576) {
				// start a new log file when it gets too large
				try {
					logFile.delete();
					logFile.createNewFile();
					try {
						if (m_activity != null)
							MediaScannerConnection.scanFile(m_activity, new String[] { logFile.getAbsolutePath() }, null, null);
					} catch (Exception e) {
						Logger.logError("Exception in scanner");
					}
				} catch (IOException e) {
					Logger.logError("IOException appendLog2");
				}
			}

			try {
				// The file is opened in append mode on each call and closed after one line. The
				// newline is written before each entry, so the file starts with an empty line and
				// has no trailing newline.
				BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
				// Timestamps use the device's default time zone and millisecond precision.
				String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + ": " + text;
				buf.newLine();
				buf.append(line);
				buf.close();
			} catch (IOException e) {
			}
		} catch (Exception e) {
			Logger.logError("Exception in appendLog: " + e.getMessage());
		}
	}

	public static void clearLogFile() {
		// Resolves the same path as appendLog, deletes the file and informs the media scanner; the
		// next appendLog creates it again.
		try {
			File logFile;
			if (MediaPlaybackService.isScopedStorage()) {
				logFile = new File(MediaPlaybackService.getAppSpecificPrivateFolder(m_activity), "UAPP.txt");
			} else
				logFile = new File(MediaPlaybackService.getUappDirectory(null) + "/UAPP.txt");

			if (logFile.exists()) {
				logFile.delete();
				try {
					if (m_activity != null)
						MediaScannerConnection.scanFile(m_activity, new String[] { logFile.getAbsolutePath() }, null, null);
				} catch (Exception e) {
					Logger.logError("Exception in scanner clearLogFile");
				}
			}
		} catch (Exception e) {
			Logger.logError("Exception clearLogFile");
		}
	}

	/**
	 * Formats "Exception in <where> <exception>" and sends it to both Logger and the log file.
	 */
	public static void logE(String where, Exception e) {
		String text = "Exception in " + where + " " + e;
		Logger.logError(text);
		appendLog(text);
	}

	/**
	 * Unlike appendLog, the write is posted to the UI thread, and it is dropped while m_activity
	 * is null.
	 */
	public static void logMessage(final String text) {
		if (m_activity != null) {
			m_activity.runOnUiThread(new Runnable() {
				public void run() {
					Progress.appendLog(text);
				}
			});
		}
	}

	public static void nativeCrashed() {
		// Needs nativeCrashIntent from setMainActivity. The intent gets the collected trace text
		// and a customData string with two native stack-trace values and the free memory figure,
		// and then NativeCrashHandler is started.
		if (m_activity != null) {
			nativeCrashIntent.putExtra("Trace", traceWriter.toString());
			int nativeTrace = NativeProviderFactory.getStackTrace();
			int diskThreadTrace = NativeProviderFactory.getDiskThreadStackTrace();
			long freeMemory = NativeProviderFactory.getFreeMemory();
			String customData = new String() + "NativeTrace: ";
			customData += Integer.toString(nativeTrace);
			customData += "NativeDiskThreadTrace: ";
			customData += Integer.toString(diskThreadTrace);
			customData += "\nFreeMem: ";
			customData += Long.toString(freeMemory);
			customData += ", ";
			if (customData.length() > 0)
				nativeCrashIntent.putExtra("customData", customData);
			m_activity.startActivity(nativeCrashIntent);
		}
	}

	public static byte[] getBytes(InputStream inputStream) throws IOException {
		// Reads to the end of the stream in 8192-byte chunks and returns all bytes, or an empty
		// array for an empty stream; the input stream is left open for the caller.
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			int len;
			while ((len = inputStream.read(buffer)) != -1) {
				byteBuffer.write(buffer, 0, len);
			}
			return byteBuffer.toByteArray();
		} finally {
			try {
				byteBuffer.close();
			} catch (IOException e) {
			}
		}
	}

	public static byte[] getBytesFromUri(Context context, Uri uri) throws IOException {
		// Opens the URI through the content resolver and always closes the stream, logging a close
		// failure; read errors still reach the caller as IOException.
		InputStream inputStream = context.getContentResolver().openInputStream(uri);
		try {
			return getBytes(inputStream);
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				logE("IO exception ", e);
			}
		}
	}

	// Messages

	public static void showMessage(final String message) {
		// Posted to the main looper, so any thread may call it, and dropped while m_activity is
		// null; showMessageShort differs only in toast length.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			public void run() {
				try {
					if (m_activity != null)
						Toast.makeText(m_activity, message, Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Progress.logE("showMessage", e);
				}
			}
		});
	}

	public static void showMessageShort(final String message) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			public void run() {
				try {
					if (m_activity != null)
						Toast.makeText(m_activity, message, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Progress.logE("showMessageShort", e);
				}
			}
		});
	}

	public static void showMessageShortLocalized(final int message) {
		// Codes 1 to 6 map to localized strings; any other code shows nothing.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			public void run() {
				try {
					if (m_activity != null) {
						String string = new String();
						switch (message) {
						case 1:
							string = m_activity.getString(StringResources.shortMessageCode1);
							break;
						case 2:
							string = m_activity.getString(StringResources.shortMessageCode2);
							break;
						case 3:
							string = m_activity.getString(StringResources.shortMessageCode3);
							break;
						case 4:
							string = m_activity.getString(StringResources.shortMessageCode4);
							break;
						case 5:
							string = m_activity.getString(StringResources.shortMessageCode5);
							break;
						case 6:
							string = m_activity.getString(StringResources.shortMessageCode6);
							break;
						default:
							return;
						}
						Toast.makeText(m_activity, string, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Progress.appendLog("Exception in showMessageShortLocalized: " + e);
				}
			}
		});
	}

	public static void showSnackBar(final String text, final int duration, final String actionText, final FinishedCallback callback) {
		// The snackbar is anchored to the pager activity's content view, and its action runs
		// callback, whose exceptions open an exception dialog.
		if (ScreenSlidePagerActivity.m_activity != null) {
			ScreenSlidePagerActivity.m_activity.runOnUiThread(new Runnable() {
				public void run() {
					if (ScreenSlidePagerActivity.m_activity != null) {
						View rootView = ScreenSlidePagerActivity.m_activity.getWindow().getDecorView().findViewById(android.R.id.content);
						if (rootView != null) {
							Snackbar snackbar = Snackbar.make(rootView, text, duration);
							snackbar.setAction(actionText, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (callback != null) {
										try {
											callback.onFinished();
										} catch (Exception ex) {
											ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in showSnackBar cb", ex, true);
										}
									}
								}
							});
							snackbar.show();
						}
					}
				}
			});
		}
	}

	// State updates

	public static void updateBufferingState() {
		// Sends a bufferingstatechanged notification through the playback service; nothing happens
		// without the pager activity or its service.
		if (m_activity != null) {
			m_activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (ScreenSlidePagerActivity.m_activity != null && ScreenSlidePagerActivity.m_activity.getPlaybackService() != null)
							ScreenSlidePagerActivity.m_activity.getPlaybackService().notifyChange("com.talridex.usbaudioplayershared.bufferingstatechanged");
					} catch (Exception ex) {
						ErrorReporter.showExceptionDialog(m_activity, "in updateBufferingState", ex, true);
					}
				}
			});
		}
	}

	/**
	 * Same pattern as updateBufferingState, with the decoderstatechanged action.
	 */
	public static void updateDecoderState() {
		if (m_activity != null) {
			m_activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (ScreenSlidePagerActivity.m_activity != null && ScreenSlidePagerActivity.m_activity.getPlaybackService() != null)
							ScreenSlidePagerActivity.m_activity.getPlaybackService().notifyChange("com.talridex.usbaudioplayershared.decoderstatechanged");
					} catch (Exception ex) {
						ErrorReporter.showExceptionDialog(m_activity, "in updateDecoderState", ex, true);
					}
				}
			});
		}
	}

	/**
	 * Same pattern as updateBufferingState, with the metachanged action.
	 */
	public static void updateMetaState() {
		if (m_activity != null) {
			m_activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (ScreenSlidePagerActivity.m_activity != null && ScreenSlidePagerActivity.m_activity.getPlaybackService() != null)
							ScreenSlidePagerActivity.m_activity.getPlaybackService().notifyChange("com.talridex.usbaudioplayershared.metachanged");
					} catch (Exception ex) {
						ErrorReporter.showExceptionDialog(m_activity, "in updateMetaState", ex, true);
					}
				}
			});
		}
	}

	/**
	 * Returns 0 for any input and has no other effect.
	 */
	public static int setShanlingAudioDsdMute(int mute) {
		return 0;
	}

	public static void showMessage2(String message) {
	}

}
