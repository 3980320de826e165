package com.eltavo.monospace.dropbox;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.eltavo.monospace.R;

/**
 * Runs the Dropbox OAuth2 token flow in a WebView and stores the returned token under "db_token"
 * before closing itself.
 */
public class LinkDropboxActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);


        WebView webview = (WebView) this.findViewById(R.id.dropbox_webview);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http://localhost")) {
                    if (url.indexOf("access_token=") != -1) {
                        //This is the url that will have your token, so get it, and save
                        //it in your app somehow, in preference for later
                        String token = getTokenFromURL(url);

                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        editor.putString("db_token", token);
                        // commit() writes synchronously, so the token is stored before finish()
                        // runs.
                        editor.commit();

                    }
                    //close the webView, because we intercepted the url and got the token
                    LinkDropboxActivity.this.finish();
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        webview.getSettings().setJavaScriptEnabled(true);
        Toast.makeText(this,"Loading Dropbox..", Toast.LENGTH_SHORT).show();
        webview.loadUrl("https://www.dropbox.com/1/oauth2/authorize?client_id=YOUR_DROPBOX_APP_KEY&response_type=token&redirect_uri=http://localhost&state=addThis");
    }

    private String getTokenFromURL(String url) {
        // Takes the text after "access_token=" up to the next '&', e.g.
        // "...#access_token=abc&token_type=bearer" gives "abc".
        String token = url.split("access_token=")[1];
        token = token.split("&")[0];
        return token;
    }}
