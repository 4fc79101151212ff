/*
 * Fragment holding two TIDAL login buttons that build the same authorization URL with a PKCE S256
 * code challenge from a fresh random verifier. The first button opens that URL in an in-app login
 * fragment, handing it the verifier and loginListener; the second stores both on the main activity
 * and opens the URL in an external browser, and it is hidden when external browsers are blocked.
 * The inflated view is kept in m_rootview and reused across onCreateView calls.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Fragment that shows a login button to connect to TIDAL
 */

public class TidalLoginFragment extends Fragment
{
	private View m_rootview = null;

    private String message = "";

	private void openInBrowser(String mURL)
	{
        Uri webpage = Uri.parse("googlechrome://navigate?url=" + mURL);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        try
        {
        	startActivity(intent);
        }
        catch(Exception e)
        {
        	ErrorReporter.showErrorDialog(getActivity(), "Error starting browser!");
        }		
	}

    @SuppressLint("InlinedApi")
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	// When returning back to UI after being in the background, onCreateView gets called again
    	if (m_rootview != null) 
    	{
    	    // A View can have only one parent, so the kept view is detached from its old container
    	    // before being returned for the new one.
    	    ViewGroup parent = (ViewGroup) m_rootview.getParent();
    	    if(parent != null)
    	        parent.removeView(m_rootview);
    	} 
    	else 
    	{
    		m_rootview = inflater.inflate(LayoutIds.tidalLoginFragment, container, false);	
    		TextView textView = (TextView)m_rootview.findViewById(ViewIds.resourceIdN4);
    		// message is read only at first inflation, so setMessage must be called before the
    		// view is created to take effect.
    		textView.setText(message);
    		
            Button btnTidalLogin = (Button) m_rootview.findViewById(ViewIds.resourceIdLowerU2);
            btnTidalLogin.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View view) 
                {
                	try
                	{
		        		if (ScreenSlidePagerActivity.m_activity != null)
		        		{
		        			// PKCE pair: the verifier is a random UUID string, its US-ASCII bytes
		        			// are hashed with SHA-256, and the digest encoded by SettingsCodec
		        			// becomes code_challenge; the verifier is not sent in this URL and
		        			// goes to the login fragment instead.
		        			MessageDigest digest = MessageDigest.getInstance("SHA-256");
		        			String verifier = UUID.randomUUID().toString();
		        			byte bytes[] = verifier.getBytes(Charset.forName("US-ASCII"));
		        			byte[] out = digest.digest(bytes);
		        			String challenge = codec.SettingsCodec.encode(out, false); 
		            		String url = "https://login.tidal.com/authorize?response_type=code&redirect_uri="; 
		            		url += URLEncoder.encode("https://www.vendor.example/tidal/", "UTF-8");
		            		url += "&client_id=" + TidalDatabase.clientId + "&state=0&restrictSignup=true&code_challenge=" + challenge + "&code_challenge_method=S256";
		            		
                			TidalLoginFragment2 webLoginFragment = new TidalLoginFragment2();
                			webLoginFragment.setUrl(url);
                			webLoginFragment.setVerifier(verifier);
                			// loginListener is read when the button is tapped, so a listener set
                			// after the view was created is still the one passed on.
                			webLoginFragment.setLoginListener(loginListener);
                            ScreenSlidePagerActivity.m_activity.showFragment(webLoginFragment,
                            		"ESDWebViewFragment", null, null, true);
                		}
		        		else
		        		{
		        			Progress.appendErrorLog("No activity at login!");
		        		}
                	}
                	catch(Exception e)
                	{
                		ErrorReporter.showExceptionDialog(getActivity(), "TidalLoginFragment button click", e, true);
                	}
                }
            });
        	btnTidalLogin = (Button) m_rootview.findViewById(ViewIds.resourceIdLowerV2);
            // When external browsers are blocked, the second button and its info text are hidden
            // and no click handler is attached.
            if (AppConfig.listener.isExternalBrowserBlocked())
            {
            	// can't login with external browser
            	btnTidalLogin.setVisibility(View.GONE);
            	TextView infoText = (TextView)m_rootview.findViewById(ViewIds.resourceIdO4);
            	infoText.setVisibility(View.GONE);
            }
            else
            {
	            btnTidalLogin.setOnClickListener(new View.OnClickListener() 
		        {
		            @Override
		            public void onClick(View view) 
		            {
		            	try
		            	{
		            		if (ScreenSlidePagerActivity.m_activity != null)
			        		{
			        			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			        			String verifier = UUID.randomUUID().toString();
			        			byte bytes[] = verifier.getBytes(Charset.forName("US-ASCII"));
			        			byte[] out = digest.digest(bytes);
			        			String challenge = codec.SettingsCodec.encode(out, false); 
			            		String url = "https://login.tidal.com/authorize?response_type=code&redirect_uri="; 
			            		url += URLEncoder.encode("https://www.vendor.example/tidal/", "UTF-8");
			            		url += "&client_id=" + TidalDatabase.clientId + "&state=0&restrictSignup=true&code_challenge=" + challenge + "&code_challenge_method=S256";
			            		
			            		// The verifier and listener are stored on the main activity before
			            		// the browser opens, since this flow has no login fragment to
			            		// carry them.
			            		ScreenSlidePagerActivity.m_activity.setTidalState(verifier);
			            		ScreenSlidePagerActivity.m_activity.setTidalCallback(loginListener);			            		
		            			openInBrowser(url);
			        		}
			        		else
			        		{
			        			Progress.appendErrorLog("No activity at login!");
			        		}
		            	}
		            	catch(Exception e)
		            	{
		            		ErrorReporter.showExceptionDialog(getActivity(), "TidalLoginFragment button click", e, true);
		            	}
		            }
		        });
            }
    	}
    	return m_rootview;
	}
	
    @Override
    public void onResume() 
    {
    	super.onResume();
    	try
		{
			if (getActivity() != null)
			{
				// The cast assumes an AppCompatActivity; any other activity type throws and is
				// logged by the catch.
				ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
				if (null != actionBar)
				{
					actionBar.setTitle("TIDAL");
				}	
			}
		}
		catch(Exception e)
		{
			Progress.logE("onResume", e);
		}
    }
    /**
     * Listener given to whichever login flow starts; it stays null unless setLoginListener is
     * called.
     */
    private ActionListener loginListener = null;
    
    void setLoginListener(ActionListener loginListener)
    {
    	this.loginListener = loginListener;
    }
    
    void setMessage(String message)
    {
    	this.message = message;
    }
}
