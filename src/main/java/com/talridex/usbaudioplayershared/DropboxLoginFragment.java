/*
 * Shows a single login button that starts Dropbox authentication through the DropboxModel given to
 * the constructor. The outcome is picked up in onResume when the user returns from the Dropbox
 * sign-in. There, a credential with a token is saved and a DropboxBrowserFragment is opened
 * through ScreenSlidePagerActivity.m_activity. The inflated view is kept and reused across
 * onCreateView calls.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

public class DropboxLoginFragment extends Fragment {
	private View rootView = null;
	/**
	 * Stays null after the no-argument constructor, and in that case a click only shows the
	 * restart toast.
	 */
	private DropboxModel dropboxClient = null;

	public DropboxLoginFragment() {
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		// Inflate the root view
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
		} else {
			rootView = inflater.inflate(R.layout.dropbox_login_fragment, container,
					false);

			Button button = (Button) rootView.findViewById(R.id.dropbox_login_button);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						if (ScreenSlidePagerActivity.m_activity != null) {
							if (dropboxClient == null) {
								ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, "Error: please restart the app and try again");
								return;
							}
							// The callback does nothing; the credential is read in onResume once
							// the app is back in the foreground.
							dropboxClient.authenticate(new BooleanResultCallback() {
								@Override
								public void onResult(boolean success) {

								}
							});
						} else
							Progress.appendErrorLog("No activity at Dropbox login!");
					} catch (Exception e) {
						ErrorReporter.showExceptionDialog(getActivity(), "DropBoxLoginFragment button click", e, true);
					}
				}
			});
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			if (getActivity() != null) {
				ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
				if (actionBar != null)
					actionBar.setTitle("Dropbox Login");

				if (dropboxClient != null)
					if (dropboxClient.authenticated == true) {
						com.dropbox.core.oauth.DbxCredential credential = com.dropbox.core.android.Auth.getDbxCredential();
						dropboxClient.authenticated = false;
						// Only a credential with a non-empty getAccessToken() value is saved and leads to the
						// browser.
						if (credential != null && credential.getAccessToken().length() > 0) {
							dropboxClient.saveCredentials(credential);

							DropboxBrowserFragment dropBoxFragment = new DropboxBrowserFragment();
							// Checked after the credentials are saved, so the login is stored even
							// when there is no activity to show the browser in.
							if (ScreenSlidePagerActivity.m_activity == null)
								return;
							ScreenSlidePagerActivity.m_activity.showFragment(dropBoxFragment, "DropboxBrowserFragment", null, null, true);
						}
					}
			}
		} catch (Exception e) {
			Progress.logE("onResume", e);
		}
	}

	DropboxLoginFragment(DropboxModel dropboxClient) {
		super();
		this.dropboxClient = dropboxClient;
	}
}
