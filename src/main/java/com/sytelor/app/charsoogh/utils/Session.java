/*
 * Saves the site's index as raw text and the chosen city in the private preference file "session".
 * Every instance reads the same file, so a value written anywhere shows up everywhere. Each index
 * getter parses the whole text again. A missing key gives an empty string, or an empty array for
 * getTopNavMenus. Text that does not parse behaves like an empty index.
 */
package com.sytelor.app.charsoogh.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's saved state: the site's index (the getters return its parts) and the chosen city.
 * An empty city id means no city is chosen, and the site answers for all cities.
 */
public class Session {
    private final SharedPreferences prefs;

    public Session(Context context) {
        prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public String getIndex() {
        // "{}" before the first saved answer, so the first parse succeeds.
        return prefs.getString("index", "{}");
    }

    public void setIndex(String index) {
        // apply updates the in-memory values at once and writes to disk in the background.
        prefs.edit().putString("index", index).apply();
    }

    public String getCity() {
        return prefs.getString("city", "");
    }

    public String getCityName() {
        return prefs.getString("city_name", "");
    }

    public void setCity(String id, String name) {
        prefs.edit().putString("city", id).putString("city_name", name).apply();
    }

    private JSONObject index() {
        try {
            return new JSONObject(getIndex());
        } catch (JSONException e) {
            // Any unparsable text is treated as an empty object, so the getters below never throw.
            return new JSONObject();
        }
    }

    public String getSlider() {
        // optString returns the JSON text of an array value, for example [{"image":…}] becomes
        // "[{"image":…}]", and callers parse it again.
        return index().optString("slider");
    }

    public String getStories() {
        return index().optString("stories");
    }

    /** The cities with their districts as "children". */
    public String getAllCities() {
        return index().optString("cities");
    }

    public String getDistricts() {
        // The same text as getAllCities, whose entries carry their districts as "children".
        return getAllCities();
    }

    public JSONArray getTopNavMenus() {
        JSONArray menus = index().optJSONArray("top_nav");
        // An empty array when "top_nav" is missing or is not an array.
        return menus == null ? new JSONArray() : menus;
    }

    public String getTopNavTitleStyle() {
        return index().optString("top_nav_title_style");
    }

    public String getSelectCityBtn() {
        return index().optString("select_city_btn");
    }

    public String getBlogName() {
        return index().optString("blog_name");
    }

    public String getFixedSearch() {
        return index().optString("fixed_search");
    }

    public String getPrimaryColor() {
        return index().optString("primary_color");
    }
}
