/*
 * Shows a web page in a WebView for either signing up a new account or resetting a password,
 * chosen by the boolean "is_new_account" intent extra. onCreate clears cache, history, form data
 * and cookies, enables JavaScript and pinch zoom, appends the app id to the user agent, installs
 * the client from getWebViewClient and then loads the page. One progress dialog is shared by the
 * activity and the client: it appears on create, onPageFinished dismisses it, onLoadResource shows
 * it again for resources under the terms URL, and onDestroy closes it. The activity finishes
 * itself once a finished page URL contains the base URL plus "continue".
 */
package com.mivovel.evaldm.pages;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivovel.evaldm.R;

public class WebViewActivity extends AppCompatActivity{

    private static final String TAG = WebViewActivity.class.getSimpleName();
    private WebView mWebViewAccount;
    private ProgressDialog mProgressDialog;

    /**
     * True loads the signup path below; false, also the value when the extra is absent, loads the
     * password reset path.
     */
    private boolean mIsNewAccount = false;
    /**
     * Ends with a slash, so paths such as "accounts/signup/" join directly; also the prefix of the
     * "continue" URL that ends the activity.
     */
    private final String BASE_URL = "https://app.example-portal.example/";
    /**
     * Matched with contains against both finished page URLs and loaded resource URLs.
     */
    private final String TERMS = "http://www.example-site.example/terms/";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_account);

        //get the intent extra
        mIsNewAccount = getIntent().getBooleanExtra("is_new_account", false);

        // Created already showing, before the WebView starts loading, so it covers the first load
        // until onPageFinished dismisses it.
        mProgressDialog = ProgressDialog.show(
                WebViewActivity.this, // activity context
                "", // title
                "Loading...", // message
                true, // indeterminate
                true // cancellable
        );

        // Overrides the cancellable true passed to show, so the back key cannot dismiss the
        // dialog.
        mProgressDialog.setCancelable(false);
        // ^ prevent user from cancelling the dialog

        mWebViewAccount = findViewById(R.id.webView_account);

        //clear cache and history
        mWebViewAccount.clearCache(true);
        // Done before any load, so no page from an earlier visit is served from cache or reached
        // with back navigation.
        mWebViewAccount.clearHistory();

        //set web client properties: enable zoom controls
        mWebViewAccount.getSettings().setBuiltInZoomControls(true);
        mWebViewAccount.getSettings().setDisplayZoomControls(false);    //hide zoom controls

        //set web client properties: enable javascript
        mWebViewAccount.getSettings().setJavaScriptEnabled(true);

        //clear form data -autofill and auto password
        mWebViewAccount.clearFormData();

        // Runs before loadUrl, so the first request goes out without cookies from any earlier
        // session.
        clearCookies(this);

        //log default user agent
        String userAgent = mWebViewAccount.getSettings().getUserAgentString();
        Log.i(TAG,"default user agent: " + userAgent);

        //append the app id to the user agent
        mWebViewAccount.getSettings().setUserAgentString(userAgent + " com.mivovel.evaldm");

        //set web client
        mWebViewAccount.setWebViewClient(getWebViewClient());


        //load the url
        if (mIsNewAccount) {
            loadUrl(BASE_URL + "accounts/signup/");

        }else {
            loadUrl(BASE_URL + "accounts/password/reset/");
        }

    }


    private void clearCookies(Context context) {
        // From API 22 the removal is asynchronous with no callback, and flush writes it to
        // storage; older builds wrap the removal in a CookieSyncManager and sync it at the end.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d(TAG, "Using clearCookies code for API >=" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            Log.d(TAG, "Using clearCookies code for API <" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    private void loadUrl(final String url) {
        mWebViewAccount.loadUrl(url);

    }

    private WebViewClient getWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i(TAG, "URL: " + url);

                // onPageFinished also fires for later pages and redirects, so dismiss runs only
                // while the dialog is actually showing.
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    Log.i(TAG,"Loading url finished: " + url);
                }

                //check if we are on the continue page then finish activity
                String continueUrl = BASE_URL + "continue";
                // Uses contains rather than equals, so a URL such as BASE_URL + "continue/?next=x"
                // also matches.
                if (url.contains(continueUrl)) {
                    finish();

                }else if (url.contains(TERMS)) {
                    mWebViewAccount.stopLoading();
                }

            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                Log.i(TAG, "onLoadResource: " + url);


                // The dialog shown here stays up until the next onPageFinished dismisses it.
                if (url.contains(TERMS)) {
                    if (!mProgressDialog.isShowing()) {
                        mProgressDialog.show();
                    }
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        // A page still loading leaves the dialog showing, so it is closed with the screen.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

}
