/*
 * Loads app-wide settings into static fields that other classes read. init takes the config JSON
 * from the "config" preference when one is stored, otherwise from the bundled config.json asset,
 * and passes it to parseConfig. parseConfig fills the fields and saves the text back under
 * "config", so later launches read that copy instead of the asset. The page script comes from the
 * "script" preference through parseScript, or from string resources when nothing is stored. init
 * must run before the fields are read, and every failure is only logged, so fields not yet reached
 * keep their earlier value or stay null.
 */
package com.sydavia.artfinder;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Config {

    public static String appId;
    public static String script;
    public static String script_version;
    public static String date;
    public static String email;
    public static String phone;
    public static String address;
    public static String lat;
    public static String lon;
    /**
     * Maps analytics code strings from resources to a module's UniqueIdentifier. init creates a
     * fresh map, and parseConfig only adds to it.
     */
    public static HashMap<String, String> guids;
    public static String url;
    public static ArrayList<String> targets;
    /**
     * URLs of menu items whose "hide" flag is true; JsHandler.parseJson leaves these out of the
     * native menu.
     */
    public static List<String> hiddenMenus;
    public static String gcm_token;


    private static final String TAG = "Config";

    public static void init(Context context)
    {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            guids = new HashMap<>();

            String configText;
            // A stored copy takes priority over the asset. parseConfig saves each config it parses
            // in full, so the asset is read only until the first successful parse.
            if (!prefs.contains("config")) {
                StringBuilder buf = new StringBuilder();
                InputStream json = context.getAssets().open("config.json");
                BufferedReader in = new BufferedReader(new InputStreamReader(json, "UTF-8"));
                String str;
                // readLine drops line breaks, so the asset's lines are joined with nothing between
                // them.
                while ((str = in.readLine()) != null) {
                    buf.append(str);
                }
                in.close();
                configText = buf.toString();
            } else {
                configText = prefs.getString("config", "");
            }

            parseConfig(configText, context);

            // The empty default makes a missing preference and a stored empty string behave the
            // same: both fall back to resources.
            String scriptText = prefs.getString("script", "");
            if (scriptText.isEmpty()) {
                script = context.getString(R.string.script_processHtml);
                script_version = context.getString(R.string.script_version);

            }else{
                parseScript(scriptText, context);
            }
        } catch (Exception e) {
            // A missing asset or a failed read lands here, and the fields parseConfig would have
            // set stay null.
            Log.w(TAG, e.toString());
        }
    }

    /**
     * Expects ApplicationId, Configuration.ModifiedOn, Configuration.SharedData.WebsiteUrl,
     * Configuration.Modules and Configuration.Menu.MenuItems. The first missing key throws, ends
     * the parse and skips the save.
     */
    public static void parseConfig(String configString, Context context) {
        try {
            JSONObject parent = new JSONObject(configString);
            appId = parent.getString("ApplicationId");
            JSONObject configuration = parent.getJSONObject("Configuration");
            date = configuration.getString("ModifiedOn");
            url = configuration.getJSONObject("SharedData").getString("WebsiteUrl");
            JSONArray modules = configuration.getJSONArray("Modules");

            for (int i = 0; i < modules.length(); i++)
            {
                JSONObject module = modules.getJSONObject(i).getJSONObject("Module");
                String moduleName = module.getString("ModuleName");
                // The identifier is read for every module, but only the three handled module names
                // use it. Other names fall through the switch untouched.
                String guid = modules.getJSONObject(i).getString("UniqueIdentifier");

                switch (moduleName)
                {
                    case "contactus":
                        // Only the first ModuleContent entry and its first Place are used.
                        JSONObject places = modules.getJSONObject(i)
                                .getJSONArray("ModuleContent").getJSONObject(0)
                                .getJSONArray("Places").getJSONObject(0);
                        address = places.getString("Address");
                        email = places.getString("Email");
                        phone = places.getString("Phone");
                        // The call and email codes both map to the same contactus identifier.
                        guids.put(context.getString(R.string.flurry_code_call), guid);
                        guids.put(context.getString(R.string.flurry_code_email), guid);
                        break;
                    case "directions":
                        JSONObject directions = modules.getJSONObject(i)
                                .getJSONArray("ModuleContent").getJSONObject(0);
                        lat = directions.getString("Latitude");
                        lon = directions.getString("Longitude");
                        guids.put(context.getString(R.string.flurry_code_direction), guid);
                        break;
                    case "targetedalerts":
                        // Each targetedalerts module replaces the list, so with several of them
                        // the last one wins.
                        targets = new ArrayList<>();
                        JSONArray categories = modules.getJSONObject(i)
                                .getJSONArray("ModuleContent").getJSONObject(0)
                                .getJSONArray("Categories");
                        for (int j = 0; j < categories.length(); j++) {
                            targets.add(categories.getString(j));
                        }
                        break;
                }


            }

            hiddenMenus = new ArrayList<>();
            JSONArray hideMenuItems = configuration.getJSONObject("Menu").getJSONArray("MenuItems");
            for (int i = 0; i < hideMenuItems.length(); i++) {
                JSONObject menuItem = hideMenuItems.getJSONObject(i);
                // optBoolean returns false when "hide" is absent, so items without the key are
                // never hidden.
                if (menuItem.optBoolean("hide")) {
                    hiddenMenus.add(menuItem.getString("url"));
                }
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // This is reached only after the whole parse succeeds, so a malformed string never
            // overwrites the stored config. commit writes synchronously.
            prefs.edit().putString("config", configString).commit();


        }
        catch (Exception e)
        {
            Log.w(TAG, e.toString());
        }
    }

    /**
     * Expects an object with string keys "version" and "script". On success it stores the raw text
     * so init can reparse it next launch; on failure it reverts to the resource script.
     */
    public static void parseScript(String scriptString, Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            JSONObject parent = new JSONObject(scriptString);
            script_version = parent.getString("version");
            script = parent.getString("script");
            // Turns a literal backslash-quote into a plain quote, for example it\'s becomes it's.
            script = script.replace("\\'", "'");
            prefs.edit().putString("script", scriptString).commit();
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            // Removing "script" makes the next init take the resource branch instead of failing
            // here again.
            prefs.edit().remove("script_version").remove("script").commit();
            script = context.getString(R.string.script_processHtml);
            script_version = context.getString(R.string.script_version);
        }
    }

}
