/*
 * Runs MenuService on localhost at the port named in R.string.sydavia_json_get_menu, serving menus
 * from a temporary folder, so the web view's API menu request gets a real HTTP reply. The menu
 * file is named after Config.appId. AsyncTasks run inline, so each request completes before the
 * looper is idled.
 */
package com.sydavia.artfinder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;

import menuservice.MenuService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final MMAWebView webView = activity.findViewById(R.id.webView);
    private HttpServer service;

    @Before
    public void startService() throws Exception {
        Path menus = folder.getRoot().toPath();
        // Staff is again absent from the expected Home;Shop;, while the relative /shop entry is
        // kept.
        Files.writeString(menus.resolve(Config.appId + ".json"), "[{\"title\":\"Home\",\"url\":\"http://www.example.com/\"},"
                + "{\"title\":\"Staff\",\"url\":\"http://www.example.com/staff\"},{\"title\":\"Shop\",\"url\":\"/shop\"}]");
        service = MenuService.start(Uri.parse(activity.getString(R.string.sydavia_json_get_menu)).getPort(), menus);
        // Runnable::run executes each AsyncTask on the calling thread at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopService() {
        // Stopping frees the port for the next test's service.
        service.stop(0);
    }

    @Test
    public void menuComesFromTheServiceWhenThePageHasNone() {
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://www.example.com/", null);
        ((JsHandler) shadowOf(webView).getJavascriptInterface("JsHandler")).getMenuViaApi();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home;Shop;", MainActivityTest.titles(MainActivityTest.pages(activity)));
    }

    @Test
    public void unknownApplicationLeavesTheMenuAsItWas() {
        Config.appId = "unknown-app";
        webView.getMenuViaApi();
        shadowOf(Looper.getMainLooper()).idle();
        // No file exists for unknown-app, so the service answers 404, WebService reports no data
        // and the menu stays empty.
        assertEquals("", MainActivityTest.titles(MainActivityTest.pages(activity)));
    }
}
