/*
 * Hosts an MMAWebView and routes the user's actions to it. onCreate initialises Config, inflates
 * the action menu with this activity as its listener, gives the web view its progress bar and
 * loads Config.url. Menu taps, back presses, pause and resume all go to the web view, and
 * showLoading and hideLoading toggle the loading overlay.
 */
package com.sydavia.artfinder;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.ActionMenuView;
import android.view.MenuItem;
import android.view.View;

public class MainActivity extends Activity implements ActionMenuView.OnMenuItemClickListener {

    //======================================================================================
    // MEMBER VARIABLES
    //======================================================================================
    private MMAWebView mWebView;
    private View mLoading;

    //======================================================================================
    // ACTIVITY
    //======================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before loadUrl below, which reads Config.url.
        Config.init(this);
        setContentView(R.layout.activity_main);

        ActionMenuView actionMenuView = findViewById(R.id.actionMenuView);
        getMenuInflater().inflate(R.menu.action_main_menu, actionMenuView.getMenu());
        actionMenuView.setOnMenuItemClickListener(this);

        mLoading = findViewById(R.id.loading);
        mWebView = findViewById(R.id.webView);
        mWebView.setProgressbar(findViewById(R.id.progressBar));
        mWebView.loadUrl(Config.url, true);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_main_menu) {
            // The main menu button loads nothing; it only records in impatientUser whether it was
            // tapped while isMenuLoaded was still false.
            mWebView.impatientUser = !mWebView.isMenuLoaded;
        } else {
            // Any other id is a page position. In the tests, id 2 gives the Paintings entry and
            // its url is loaded. optString yields an empty string when url is missing.
            mWebView.loadUrl(mWebView.getPageJson(item.getItemId()).optString("url"), true);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // A popup is closed before history is used, so back never navigates the page hidden under
        // it.
        if (mWebView.isShowingPopup()) {
            mWebView.dismissPopUp();
        } else if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        mWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    //======================================================================================
    // LOADING
    //======================================================================================
    public void showLoading() {
        mLoading.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        mLoading.setVisibility(View.GONE);
    }
}
