/*
 * Checks under Robolectric that Config saves downloaded configuration and page-script JSON in the
 * default shared preferences, and that a later Config.init reads it back into its static fields.
 * Malformed configuration leaves the saved copy untouched. A malformed script instead falls back
 * to the built-in resources and drops the saved one.
 */
package com.sydavia.artfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    /**
     * Fields map as the assertions below show: ApplicationId to appId, ModifiedOn to date and
     * WebsiteUrl to url. The contactus place goes to address, email and phone, directions to lat
     * and lon, and targetedalerts categories to targets.
     */
    private static final String CONFIG = "{\"ApplicationId\":\"app-2\",\"Configuration\":{\"ModifiedOn\":\"2026-11-02\","
            + "\"SharedData\":{\"WebsiteUrl\":\"example.org\"},\"Modules\":["
            + "{\"UniqueIdentifier\":\"c\",\"Module\":{\"ModuleName\":\"contactus\"},\"ModuleContent\":[{\"Places\":"
            + "[{\"Address\":\"2 High Street\",\"Email\":\"hello@example.org\",\"Phone\":\"555 0101\"}]}]},"
            + "{\"UniqueIdentifier\":\"d\",\"Module\":{\"ModuleName\":\"directions\"},"
            + "\"ModuleContent\":[{\"Latitude\":\"51.5\",\"Longitude\":\"-0.12\"}]},"
            + "{\"UniqueIdentifier\":\"t\",\"Module\":{\"ModuleName\":\"targetedalerts\"},"
            + "\"ModuleContent\":[{\"Categories\":[\"Talks\",\"Tours\"]}]}],"
            + "\"Menu\":{\"MenuItems\":[{\"url\":\"http://www.example.org/a\",\"hide\":true},"
            + "{\"url\":\"http://www.example.org/b\",\"hide\":false}]}}}";

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void configurationIsParsedSavedAndTakenOnTheNextStart() {
        Config.init(context);
        assertEquals("example.com", Config.url);
        assertEquals(context.getString(R.string.script_processHtml), Config.script);

        Config.parseConfig(CONFIG, context);
        // Clearing url means the value checked next must have been set by this init call.
        Config.url = null;
        Config.init(context);

        assertEquals("app-2", Config.appId);
        assertEquals("2026-11-02", Config.date);
        assertEquals("example.org", Config.url);
        assertEquals("2 High Street|hello@example.org|555 0101|51.5|-0.12",
                String.join("|", Config.address, Config.email, Config.phone, Config.lat, Config.lon));
        assertEquals(Arrays.asList("Talks", "Tours"), Config.targets);
        // Only the menu item with hide true is listed.
        assertEquals(Arrays.asList("http://www.example.org/a"), Config.hiddenMenus);
        // guids maps a string resource to a module's UniqueIdentifier: contactus gives c and
        // directions gives d.
        assertEquals("c", Config.guids.get(context.getString(R.string.flurry_code_email)));
        assertEquals("d", Config.guids.get(context.getString(R.string.flurry_code_direction)));

        Config.parseConfig("{\"ApplicationId\":", context);
        // The truncated JSON did not replace the saved configuration.
        assertEquals(CONFIG, prefs.getString("config", ""));
    }

    @Test
    public void pageScriptIsSavedOrFallsBackToTheBuiltInOne() {
        String saved = "{\"version\":\"7\",\"script\":\"javascript:alert(\\\\'hi\\\\')\"}";
        Config.parseScript(saved, context);
        Config.script = null;
        Config.init(context);
        // The stored script decodes to alert(\'hi\'), and the expected value shows that the
        // backslashes are removed somewhere between parseScript and init.
        assertEquals("javascript:alert('hi')", Config.script);
        assertEquals("7", Config.script_version);

        Config.parseScript("{\"version\":", context);
        assertEquals(context.getString(R.string.script_processHtml), Config.script);
        assertEquals(context.getString(R.string.script_version), Config.script_version);
        // On failure the saved script key is removed, not kept.
        assertFalse(prefs.contains("script"));
    }
}
