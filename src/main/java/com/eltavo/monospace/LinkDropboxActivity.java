/*
 * Runs a Dropbox OAuth2 token sign-in inside a WebView and saves the returned access token in the
 * default shared preferences under "db_token". onCreate sets a WebView client that watches for the
 * redirect to localhost and then loads the authorize page. On redirect, the client pulls the token
 * from the URL, stores it and closes the activity.
 */
package com.eltavo.monospace;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class LinkDropboxActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        final WebView webview = (WebView)findViewById(R.id.dropbox_webview);
        
        webview.setWebViewClient(new WebViewClient() {
        	
        	public boolean shouldOverrideUrlLoading(WebView view, String url){
        		// Any localhost URL closes the activity, with or without a token, so a refused or
        		// cancelled login leaves the stored token unchanged.
        		if (url.startsWith("http://localhost") ){
        			// Redirected back from Dropbox
        			if ( url.indexOf("access_token=") != -1){
        				// Save the access code
        				String token = getTokenFromURL(url);
        				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        				SharedPreferences.Editor edit = prefs.edit();
        				edit.putString("db_token", token);
        				edit.commit();
        			}
        			finish();
        			return true;
        		}
        		// Other URLs, such as Dropbox's own login pages, keep default handling and load
        		// inside the WebView.
        		return super.shouldOverrideUrlLoading(view, url);
        	}
        	
        });
        webview.getSettings().setJavaScriptEnabled(true);
        
        Toast.makeText(this, "Loading Dropbox..", Toast.LENGTH_SHORT).show();
        
        webview.loadUrl("https://www.dropbox.com/1/oauth2/authorize?client_id=YOUR_DROPBOX_APP_KEY&response_type=token&redirect_uri=http://localhost&state=addThis");
	}
	
	private String getTokenFromURL(String url){
		String token;
		// Just get the token part
		String first = url.split("access_token=")[1];
		// Drop any parameters after the token
		token = first.split("&")[0];
		
		return token;
	}

}
