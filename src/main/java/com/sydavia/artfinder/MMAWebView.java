/*
 * A WebView that shows the configured site and injects scripts from Config and resources. The
 * scripts strip the page's own HTML menu and read its navigation menu, which is rebuilt as the
 * native action-bar submenu. Page script calls back through JsHandler, and getMenuViaApi fetches
 * the same menu from a web service whose reply comes back through onData. Menu JSON from either
 * source goes through onMenuRetrieved, which rebuilds the submenu on the UI thread and caches the
 * JSON under "menu"; setupWebView replays that cache at construction. The Context must be
 * MainActivity, and the view tree must hold actionMenuView, popupContainer and error_webpage.
 */
package com.sydavia.artfinder;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class MMAWebView extends WebView implements JsHandler.Listener,
        WebService.Listener, AudioManager.OnAudioFocusChangeListener {

    //======================================================================================
    // CONSTANTS
    //======================================================================================
    private static final String TAG = "MMAWebView";

    //======================================================================================
    // MEMBER VARIABLES
    //======================================================================================
    private ProgressBar mProgressBar;
    private JsHandler mJsHandler;
    /**
     * Non-null while a script-opened window is shown in popupContainer; dismissPopUp clears it.
     */
    private WebView mWebViewPopUp;
    private boolean isPlayingAudio;
    /**
     * True when a cached menu was found at construction.
     */
    public boolean hasMenuCache;
    private volatile boolean mShouldPause;
    /**
     * Whether the menu-removal script counts as run for the current page. Every loadUrl clears it,
     * so invalidate injects the script again after each navigation.
     */
    private volatile boolean mIsMenuHidden;
    /**
     * Set by other code. When true, the next successful menu load shows a toast and then resets
     * it.
     */
    public volatile boolean impatientUser;
    /**
     * Once true, invalidate stops injecting Config.script and getMenu stops requesting the menu.
     * Nothing in this file sets it back to false.
     */
    public volatile boolean isMenuLoaded;

    //======================================================================================
    // CONSTRUCTORS
    //======================================================================================
    public MMAWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupWebView();
    }

    public MMAWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupWebView();
    }

    public MMAWebView(Context context) {
        super(context);
        setupWebView();
    }

    //======================================================================================
    // MMAWEBVIEW METHODS
    //======================================================================================
    @Override
    public void onPause() {
        reload();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        NotificationManager mNotificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is the id showNotification posts under.
        mNotificationManager.cancel(0);
    }

    @Override
    public void invalidate() {
        // invalidate runs on each redraw request and serves here as the hook for script injection.
        // The menu script runs only once content has height and until a menu loads; otherwise the
        // removal script runs once per page.
        if (Config.script != null && !Config.script.isEmpty() && !isMenuLoaded && getContentHeight() > 0)
        {
            loadUrl(Config.script);
        }
        else if (!mIsMenuHidden)
        {
            loadUrl(getResources().getString(R.string.script_removeHtmlMenu));
            // Must come after the loadUrl call, which clears this flag. In the other order,
            // invalidate would inject the removal script on every redraw.
            mIsMenuHidden = true;
        }
        super.invalidate();
    }

    public boolean isShowingPopup() { return mWebViewPopUp != null && mWebViewPopUp.isShown(); }

    public void dismissPopUp()
    {
        if (mWebViewPopUp != null) {
            ((ViewGroup) mWebViewPopUp.getParent()).removeView(mWebViewPopUp);
            mWebViewPopUp = null;
        }
    }

    @Override
    public void loadUrl(String urlStr) {
        boolean isMalformed = !urlStr.contains("javascript") && !urlStr.contains("http");
        String url = isMalformed ? "http://www." + urlStr : urlStr;
        // This runs for javascript: injections too, so every injected script also re-arms the
        // removal script in invalidate.
        mIsMenuHidden = false;
        super.loadUrl(url);
    }

    /**
     * Stops the current load, shows loading and resets window.cleansed on the old page before
     * navigating.
     */
    public void loadUrl(String url, boolean isDirty) {
        Log.d(TAG, "Loading " + url);
        stopLoading();
        ((MainActivity)getContext()).showLoading();
        loadUrl("javascript:window.cleansed=false;");
        loadUrl(url);
        // Set after loadUrl, which clears the flag. If isDirty is false, the page counts as
        // already cleaned and invalidate skips the removal script; if true, the flag stays cleared
        // so the script is injected.
        mIsMenuHidden = !isDirty;
    }

    @Override
    public void goBack() {
        // Back navigation needs the same resets as a fresh load, because the earlier page is shown
        // again and its HTML menu must be removed again.
        mIsMenuHidden = false;
        ((MainActivity)getContext()).showLoading();
        loadUrl("javascript:window.cleansed=false;");
        super.goBack();
    }

    //======================================================================================
    // HELPER METHODS
    //======================================================================================
    private void setupWebView() {
        // Configure webview
        mJsHandler = new JsHandler(this);

        // The handler is exposed as the global JsHandler on every page loaded; its own isSitePage
        // gate filters the callbacks.
        addJavascriptInterface(mJsHandler, "JsHandler");

        WebSettings webSettings = getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        // These two settings together route window.open calls to MMAChromeClient.onCreateWindow.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);

        setWebViewClient(new MMAWebViewClient());
        setWebChromeClient(new MMAChromeClient());

        // KitKat and later use a hardware layer; older versions use a software layer with high
        // render priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            String jsonMenu = prefs.getString("menu", "");
            if (!jsonMenu.isEmpty()) {
                hasMenuCache = true;
                // onMenuRetrieved only posts its work, so the menu lookup runs later on the UI
                // thread, not inside the constructor.
                onMenuRetrieved(jsonMenu);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

    }

    private boolean isSitePage(String url) {
        String host = Uri.parse(url).getHost();
        String site = Config.url.replaceFirst("^\\w+://", "").replaceFirst("^www\\.", "").split("/")[0];
        // A URL with no host, such as about:blank, is false. shop.example.org matches example.org,
        // but badexample.org does not, because a leading dot is required.
        return host != null && (host.equals(site) || host.endsWith("." + site));
    }

    public void setProgressbar(ProgressBar progressbar) {
        mProgressBar = progressbar;
    }

    private void setupAudioManager() {
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Asks for transient focus on the music stream; this class is the listener that receives
        // focus changes.
        am.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        NotificationManager mNotificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                isPlayingAudio = true;
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                mNotificationManager.cancel(0);
                isPlayingAudio = false;
                break;
        }
    }

    /**
     * Posts an ongoing notification under id 0 that reopens MainActivity when tapped. onResume and
     * a regained audio focus cancel it.
     */
    private void showNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(getContext(), MainActivity.class);

        PendingIntent contentIntent = PendingIntent.getActivity(getContext(), 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getContext())
                        .setSmallIcon(android.R.drawable.ic_media_play)
                        .setContentTitle("Playing audio...")
                        .setContentText("Touch to get back to the app")
                        .setContentIntent(contentIntent)
                        .setOngoing(true);

        mNotificationManager.notify(0, mBuilder.build());
    }

    /**
     * Asks whether to search the store; yes opens a market search for the given keyword.
     */
    private void showGooglePlayDialog(final String keyword) {
        new AlertDialog.Builder(getContext())
                .setTitle(getResources().getString(R.string.error_bad_intent_title))
                .setMessage(getResources().getString(R.string.error_bad_intent_message))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent gotoMarket = new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("market://search?q=" + keyword + "&c=apps"));
                        getContext().startActivity(gotoMarket);
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    //======================================================================================
    // JAVASCRIPT CALLBACK
    //======================================================================================
    public void getMenuViaApi() {
        WebService service = new WebService(getContext(),
                getResources().getString(R.string.sydavia_json_get_menu),
                this, WebService.HttpMethod.JSON, WebService.RequestCode.None);
        service.execute(new BasicNameValuePair("applicationId", Config.appId));
    }

    public void onHtmlProcessed() {
        Log.v(TAG, "Html menu hidden.");
        // The flag is set at once on the calling thread, but the view work is posted, because it
        // must run on the UI thread.
        mIsMenuHidden = true;
        post(new Runnable() {
            @Override
            public void run() {
                getMenu();
                setVisibility(View.VISIBLE);
                ((MainActivity)getContext()).hideLoading();
            }
        });
    }

    /**
     * Clears the submenu and refills it from id 0. Invalid JSON throws before isMenuLoaded is set,
     * so the flag stays unchanged and nothing is cached.
     */
    public void onMenuRetrieved(final String siteData) {
        post(new Runnable(){
            public void run() {
                try {
                    Log.v(TAG, "Sites json retrieved...");
                    JSONArray menuObjects = new JSONArray(siteData);
                    isMenuLoaded = true;
                    ActionMenuView actionMenuView = getRootView().findViewById(R.id.actionMenuView);
                    MenuItem menuItem = actionMenuView.getMenu().findItem(R.id.action_main_menu);
                    menuItem.getSubMenu().clear();
                    mJsHandler.parseJson(menuItem, menuObjects, 0);
                    Log.v(TAG, "Sites total: " + menuItem.getSubMenu().size());

                    if (impatientUser) {
                        Toast.makeText(getContext(), getResources().getString(R.string.info_menu_loaded), Toast.LENGTH_SHORT).show();
                        impatientUser = false;
                    }

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    // Reached only after the rebuild succeeds, so the cache setupWebView replays
                    // always holds JSON that was parsed and used.
                    prefs.edit().putBoolean("first_time", false).putString("menu", siteData).commit();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        });
    }

    public void getMenu() {
        setVisibility(View.VISIBLE);
        if (!isMenuLoaded)
        {
            // Injects the script that reads the page menu; the page answers through
            // JsHandler.onMenuRetrieved or getMenuViaApi.
            loadUrl(getResources().getString(R.string.script_getMenu));
        }
    }

    //======================================================================================
    // GETTER & SETTER
    //======================================================================================

    public int getPageCount() {
        return mJsHandler.jsonObjects.size();
    }

    /**
     * position indexes JsHandler.jsonObjects and must be below getPageCount.
     */
    public JSONObject getPageJson(int position) {
        return mJsHandler.jsonObjects.get(position);
    }

    @Override
    public void onData(String data, WebService.RequestCode requestCode) {
        onMenuRetrieved(data);
    }

    //======================================================================================
    // WEB CHROME CLIENT
    //======================================================================================
    class MMAChromeClient extends WebChromeClient {

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The popup uses a plain WebViewClient, so its links load inside it. It shares this
            // chrome client, so its own window calls, closing and progress are handled here too.
            mWebViewPopUp = new WebView(getContext());
            mWebViewPopUp.getSettings().setJavaScriptEnabled(true);
            mWebViewPopUp.setWebViewClient(new WebViewClient());
            mWebViewPopUp.setWebChromeClient(this);
            FrameLayout container = ((FrameLayout)view.getParent()).findViewById(R.id.popupContainer);

            mWebViewPopUp.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            // Clearing the container keeps at most one popup shown at a time.
            container.removeAllViews();
            container.addView(mWebViewPopUp);
            // Handing the new WebView over through the transport and sending resultMsg connects it
            // to the opener. Returning true reports that a window was created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
            transport.setWebView(mWebViewPopUp);
            resultMsg.sendToTarget();

            return true;

        }

        public void onProgressChanged(WebView view, int newProgress) {

            // Does nothing until setProgressbar is called. The bar is shown at every update and
            // hidden only at 100.
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(newProgress);

                if (newProgress == 100) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void onCloseWindow(WebView window) {
            Log.i("onCloseWindow", "called");
            // A window.close from the popup detaches it and clears the reference.
            dismissPopUp();
            super.onCloseWindow(window);
        }


    }

    //======================================================================================
    // WEB VIEW CLIENT
    //======================================================================================
    private class MMAWebViewClient extends WebViewClient {

        @Override
        public void onLoadResource(WebView view, String url) {
            if (url.contains("youtube.com")) {
                mShouldPause = true;
            }
            super.onLoadResource(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                // http and https load in this view through the overridden loadUrl. Returning true
                // on every path means the WebView never loads a URL by itself.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    mIsMenuHidden = false;
                    view.loadUrl(url);
                } else {
                    // Other schemes go to whatever app handles ACTION_VIEW; for example, tel:123
                    // opens the dialer if one exists.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    PackageManager manager = getContext().getPackageManager();
                    if (intent.resolveActivity(manager) != null) {
                        getContext().startActivity(intent);
                    } else {
                        Log.d(TAG, "No Intent available to handle action");
                        // tel:123 gives the keyword tel. With no colon, substring throws, and the
                        // catch block's colon check skips the store search.
                        String keyword = url.substring(0, url.indexOf(":"));
                        showGooglePlayDialog(keyword);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                // A failure such as startActivity throwing skips the dialog and opens the market
                // search directly.
                int firstColon = url.indexOf(':');
                if (firstColon != -1) {
                    String keyword = url.substring(0, firstColon);
                    Intent gotoMarket = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("market://search?q=" + keyword));
                    getContext().startActivity(gotoMarket);
                }
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            setVisibility(View.VISIBLE);
            // Recomputed at each page start, so callbacks from pages outside the configured site
            // are ignored.
            mJsHandler.isSitePage = isSitePage(url);
            // Each new load hides an error view left from an earlier failure.
            getRootView().findViewById(R.id.error_webpage).setVisibility(View.GONE);
            super.onPageStarted(view, url, favicon);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            ((MainActivity)getContext()).hideLoading();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            ((MainActivity)getContext()).hideLoading();
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            ((MainActivity)getContext()).hideLoading();
            setVisibility(View.VISIBLE);
            super.onPageFinished(view, url);
        }
    }
}
