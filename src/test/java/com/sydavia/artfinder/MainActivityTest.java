/*
 * Drives MainActivity under Robolectric by calling the web view's WebViewClient, WebChromeClient
 * and JsHandler interface directly. It then checks through shadows which URL was loaded, which
 * views are visible and which pages the action menu lists. Results of JsHandler calls appear only
 * after the main looper is idled. pages and titles are static so WebServiceTest can read the same
 * menu.
 */
package com.sydavia.artfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ActionMenuView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Four top-level pages, with Collection holding two sub-pages. The expected menu
     * Home;Collection;Paintings;Visit; shows that sub-pages are listed after their parent, that
     * Drafts (hide true) is left out and that Staff is left out too.
     */
    private static final String MENU = "[{\"title\":\"Home\",\"url\":\"http://www.example.com/\"},"
            + "{\"title\":\"Collection\",\"url\":\"http://www.example.com/collection\",\"subPages\":["
            + "{\"title\":\"Paintings\",\"url\":\"http://www.example.com/paintings\"},"
            + "{\"title\":\"Drafts\",\"url\":\"http://www.example.com/drafts\",\"hide\":true}]},"
            + "{\"title\":\"Staff\",\"url\":\"http://www.example.com/staff\"},"
            + "{\"title\":\"Visit\",\"url\":\"http://www.example.com/visit\"}]";

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own resumed
     * activity from setup().
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final MMAWebView webView = activity.findViewById(R.id.webView);

    static Menu pages(MainActivity activity) {
        ActionMenuView menuView = activity.findViewById(R.id.actionMenuView);
        // The page list lives in the submenu of the main-menu item, and item ids index that list.
        return menuView.getMenu().findItem(R.id.action_main_menu).getSubMenu();
    }

    static String titles(Menu menu) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            titles.append(menu.getItem(i).getTitle()).append(';');
        }
        // Each title is followed by ';', so an empty menu gives an empty string.
        return titles.toString();
    }

    private int loading() {
        return activity.findViewById(R.id.loading).getVisibility();
    }

    private static void idle() {
        // Runs the work posted to the main looper; the JsHandler effects checked below show up
        // only after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startOpensTheConfiguredSiteWithLoadingShown() {
        assertEquals("http://www.example.com", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, loading());
        assertEquals(0, pages(activity).size());
    }

    @Test
    public void processedPageAsksForTheMenuAndHidesTheHtmlMenuOncePerPage() {
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://www.example.com/", null);
        ((JsHandler) shadowOf(webView).getJavascriptInterface("JsHandler")).onHtmlProcessed();
        idle();
        // Processed HTML leads the view to run the get-menu script and to hide the loading
        // overlay.
        assertEquals(activity.getString(R.string.script_getMenu), shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, loading());

        webView.invalidate();
        assertEquals(activity.getString(R.string.script_removeHtmlMenu), shadowOf(webView).getLastLoadedUrl());
        // Clearing the shadow's last loaded URL lets the second invalidate prove that the
        // remove-menu script is not run again for the same page.
        ReflectionHelpers.setField(shadowOf(webView), "lastUrl", null);
        webView.invalidate();
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void retrievedMenuIsShownSavedAndOpensItsPages() {
        ActionMenuView menuView = activity.findViewById(R.id.actionMenuView);
        // Tapping the main menu before any menu arrives sets impatientUser. The test then expects
        // the menu-loaded toast once the menu comes in.
        menuView.getMenu().performIdentifierAction(R.id.action_main_menu, 0);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://www.example.com/", null);
        ((JsHandler) shadowOf(webView).getJavascriptInterface("JsHandler")).onMenuRetrieved(MENU);
        idle();

        assertEquals("Home;Collection;Paintings;Visit;", titles(pages(activity)));
        // Page ids follow the listed order: 0 Home, 1 Collection, 2 Paintings, 3 Visit.
        assertEquals("http://www.example.com/paintings", webView.getPageJson(2).optString("url"));
        assertEquals(activity.getString(R.string.info_menu_loaded), ShadowToast.getTextOfLatestToast());

        // Hiding the overlay first means its VISIBLE state afterwards comes from the page tap.
        activity.findViewById(R.id.loading).setVisibility(View.GONE);
        pages(activity).performIdentifierAction(3, 0);
        assertEquals("http://www.example.com/visit", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, loading());

        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh activity builds the same menu from the saved cache, without any onMenuRetrieved
        // call.
        assertTrue(((MMAWebView) next.findViewById(R.id.webView)).hasMenuCache);
        assertEquals("Home;Collection;Paintings;Visit;", titles(pages(next)));
    }

    @Test
    public void linksOpenInTheViewOrInTheAppThatTakesThem() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.shouldOverrideUrlLoading(webView, "https://www.example.com/next");
        // Web links stay inside the view.
        assertEquals("https://www.example.com/next", shadowOf(webView).getLastLoadedUrl());
        client.onPageStarted(webView, "https://www.example.org/", null);
        ((JsHandler) shadowOf(webView).getJavascriptInterface("JsHandler")).onMenuRetrieved(MENU);
        idle();
        // A menu from a page on a host other than the configured site is ignored.
        assertEquals(0, pages(activity).size());

        Intent mail = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:info@example.com"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "org.example.mail";
        mailApp.activityInfo.name = "org.example.mail.Compose";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        client.shouldOverrideUrlLoading(webView, "mailto:info@example.com");
        // A scheme that some app handles starts that app with the same URI.
        assertEquals(mail.getData(), shadowOf(activity).getNextStartedActivity().getData());

        client.shouldOverrideUrlLoading(webView, "tel:5550100");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_bad_intent_title), shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // With no app for tel, an error dialog appears, and its positive button opens a market
        // search for the scheme.
        assertEquals("market://search?q=tel&c=apps", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void popUpOpensInItsContainerAndClosesOnCloseOrBack() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        ViewGroup container = activity.findViewById(R.id.popupContainer);
        for (int i = 0; i < 2; i++) {
            // A message carrying a WebViewTransport, as WebView sends when a page opens a new
            // window.
            Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, webView.new WebViewTransport());
            chrome.onCreateWindow(webView, false, true, message);
            assertEquals(1, container.getChildCount());
            if (i == 0) {
                chrome.onCloseWindow((WebView) container.getChildAt(0));
            } else {
                activity.onBackPressed();
            }
            // Both closing paths, the page closing the window and the back key, empty the
            // container.
            assertEquals(0, container.getChildCount());
        }
        // The back press was used up by the popup, so the activity stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backGoesBackInTheHistoryElseLeaves() {
        activity.findViewById(R.id.loading).setVisibility(View.GONE);
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // Going back in history shows the loading overlay again.
        assertEquals(View.VISIBLE, loading());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        // With no history left, back falls through to the default and finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void progressAndLoadingFollowThePage() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        chrome.onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(40, progressBar.getProgress());
        chrome.onProgressChanged(webView, 100);
        // At 100 the bar becomes INVISIBLE, not GONE; below 100 it shows the progress value.
        assertEquals(View.INVISIBLE, progressBar.getVisibility());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, "http://www.example.com");
        assertEquals(View.GONE, loading());
        activity.findViewById(R.id.error_webpage).setVisibility(View.VISIBLE);
        client.onPageStarted(webView, "http://www.example.com", null);
        // A newly started page hides any error view left from the previous one.
        assertEquals(View.GONE, activity.findViewById(R.id.error_webpage).getVisibility());
    }

    @Test
    public void pauseReloadsThePageAndResumeClearsTheNotification() {
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        notifications.notify(0, new Notification.Builder(activity).setSmallIcon(android.R.drawable.ic_media_play).build());
        controller.pause();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        controller.resume();
        // Pausing reloads the page once, and resuming clears the posted notification.
        assertEquals(0, shadowOf(notifications).size());
    }
}
