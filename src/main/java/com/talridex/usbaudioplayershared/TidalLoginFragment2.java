/*
 * Shows a web login page in a WebView and catches the redirect that carries an authorization code.
 * The page address comes from setUrl and is loaded only when the service binds. When the redirect
 * arrives, the code from its query string, the verifier and the login listener go to the service's
 * Tidal database, and the fragment pops itself off the back stack. The inflated view is kept
 * across onCreateView calls, so the WebView and its page survive recreation of the fragment's
 * view.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hosts the login WebView. setUrl, setVerifier and setLoginListener must be called before the service
 * binds, because the URL is loaded only in onServiceBound.
 */
public class TidalLoginFragment2 extends ServiceFragment {
    private View webLoginView;
    private WebView webView = null;
    private String url = "";
    /**
     * Sent together with the returned code to finish the login; it stays empty until setVerifier
     * runs.
     */
    private String verifier = "";
    private ActionListener loginListener = null;

    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If root webLoginView is not null,
        // then it has been inflated and careted before
        if (webLoginView != null) {
            // A cached view may still be attached to its previous container, and adding a view
            // that already has a parent throws, so it is detached first.
            ViewGroup parent = (ViewGroup) webLoginView.getParent();
            if (parent != null)
                parent.removeView(webLoginView);
        }
        else
        {
            // Inflate the layout for this fragment
            webLoginView = inflater.inflate(LayoutIds2.tidalLogin, container, false);

            webView = webLoginView.findViewById(ResourceIds.webView);

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Only the redirect carrying the code is intercepted; every other URL goes to
                    // the default handling.
                    if (url.startsWith("https://www.vendor.example/tidal/?code")) {
                        Uri uri = Uri.parse( url );
                        String code = uri.getQueryParameter( "code" );

                        // Without a bound service the code is dropped and only logged, yet the
                        // redirect is still swallowed.
                        if (service != null) {
                            // Finish login
                            service.getTidalDatabase().handleLoginCode(code, verifier, loginListener);
                            if (getActivity() != null)
                                getActivity().getSupportFragmentManager().popBackStack();
                        }
                        else
                            Progress.appendVerboseLog("No service");
                        // Returning true keeps the WebView from loading the redirect address
                        // itself.
                        return true;
                    }

                    return super.shouldOverrideUrlLoading(view,url);
                }
            });
        }
        return webLoginView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onServiceBound() {
        try {
            // An empty URL means setUrl was never called, so nothing loads. If the view hasn't
            // been created yet, webView is null and the resulting exception is only logged.
            if (url.length() > 0)
                webView.loadUrl(url);
        }
        catch (Exception e)
        {
            Progress.logE( "onServiceConnected", e );
        }
    }

    void setLoginListener(ActionListener loginListener)
    {
        this.loginListener = loginListener;
    }

    void setUrl(String url)
    {
        this.url = url;
    }

    void setVerifier(String verifier)
    {
        this.verifier = verifier;
    }
}
