/*
 * Bridges page JavaScript and the hosting view. The three @JavascriptInterface methods can be
 * called from page script and forward to the Listener only while isSitePage is true; the host sets
 * that flag at each page start. parseJson flattens a JSON menu tree into one native submenu and
 * records each item it shows in jsonObjects. onData passes a web service response straight on as
 * menu JSON.
 */
package com.sydavia.artfinder;

import android.util.Log;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class JsHandler implements WebService.Listener{

    //======================================================================================
    // INTERFACE
    //======================================================================================
    public static interface Listener {
        public void onHtmlProcessed();
        public void onMenuRetrieved(String jsonMenu);
        public void getMenuViaApi();
    }
    //======================================================================================
    // CONSTANTS
    //======================================================================================
    private static final String TAG = "JsHandler";

    //======================================================================================
    // MEMBER VARIABLES
    //======================================================================================
    private Listener mListener;

    /**
     * Gets one entry per item parseJson adds to the menu, in the order the items are added.
     */
    public List<JSONObject> jsonObjects;

    /**
     * Written on the UI thread at page start and read on the thread that runs JavaScript
     * callbacks; volatile makes each write visible there.
     */
    public volatile boolean isSitePage;

    //======================================================================================
    // CONSTRUCTORS
    //======================================================================================
    public JsHandler(Listener listener) {
        jsonObjects = new ArrayList<>();
        mListener = listener;
    }

    //======================================================================================
    // JAVASCRIPT INTERFACE
    //======================================================================================
    @JavascriptInterface
    public void onHtmlProcessed() {
        // The gate drops callbacks from pages outside the configured site.
        if (isSitePage) mListener.onHtmlProcessed();
    }

    @JavascriptInterface
    public void onMenuRetrieved(String jsonMenu) { if (isSitePage) mListener.onMenuRetrieved(jsonMenu); }

    @JavascriptInterface
    public void getMenuViaApi() { if (isSitePage) mListener.getMenuViaApi(); }

    /**
     * Walks the tree depth first and puts every level into the same flat submenu. count is the
     * next item id and order; the return value is the next unused one. Example from 0: [A,
     * B{subPages:[C hide, D]}] gives A=0, B=1, D=2 and returns 3. The children of a hidden item
     * are still visited.
     */
    public int parseJson(MenuItem parentMenu, JSONArray jsonMenus, int count)
    {
        try {
            for (int i = 0; i < jsonMenus.length(); i++) {
                JSONObject json = jsonMenus.getJSONObject(i);
                // An item is hidden if its url is in Config.hiddenMenus or its own hide flag is
                // set. optString gives "" when url is absent.
                boolean isShown = !Config.hiddenMenus.contains(json.optString("url")) &&
                        !json.optBoolean("hide");

                if (isShown)
                {
                    parentMenu.getSubMenu().add(0, count, count, json.getString("title"));
                    jsonObjects.add(json);
                    count += 1;
                }

                if (json.optJSONArray("subPages") != null)
                {
                    count = parseJson(parentMenu, json.optJSONArray("subPages"), count);
                }
            }
        } catch (Exception e) {
            // An error ends only this level's loop. The count reached so far is returned, so a
            // caller higher up continues with its remaining siblings.
            Log.e(TAG, e.toString());
        }

        return count;
    }

    @Override
    public void onData(String data, WebService.RequestCode requestCode) {
        // The request code is ignored; every response is treated as menu JSON.
        mListener.onMenuRetrieved(data);
    }
}
