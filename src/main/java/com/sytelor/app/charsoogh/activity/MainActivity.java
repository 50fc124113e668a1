/*
 * Fetches the index for the saved city and draws the screen from Session, never from the answer
 * itself. getIndex posts through General and stores a successful answer with Session.setIndex. On
 * success or failure it calls showIndex, which rebuilds the stories strip and, when asked, puts a
 * fresh HomeFragment in the container, so an index saved earlier still fills the screen.
 * reloadStory(true) and a city pick both loop back into getIndex; only the pick replaces the home
 * screen.
 */
package com.sytelor.app.charsoogh.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.adapters.TopNavAdapter;
import com.sytelor.app.charsoogh.fragment.HomeFragment;
import com.sytelor.app.charsoogh.utils.General;
import com.sytelor.app.charsoogh.utils.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. It fetches the site's index for the session's city into Session, then shows the
 * stories strip and HomeFragment; with no site answering it shows what Session holds.
 */
public class MainActivity extends FragmentActivity {
    Session session;
    View search_btn;
    RecyclerView story_recycler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Created before getIndex, which reads the city from it.
        session = new Session(this);
        story_recycler = findViewById(R.id.story_recycler);
        story_recycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        search_btn = findViewById(R.id.search_btn);
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SearchActivity.class));
            }
        });
        // The container stays empty until this first request answers or fails.
        getIndex(true);
    }

    /** Fetches the index into Session, then redraws the stories and, with showHome, the home screen. */
    void getIndex(final boolean showHome) {
        Map<String, String> params = new HashMap<>();
        params.put("action", "getIndex");
        // An empty string when no city has been chosen, which Session's default gives.
        params.put("city", session.getCity());
        General.getInstance().post(params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Stored as received; if it is not a JSON object, Session's getters act as on an
                // empty index.
                session.setIndex(response);
                showIndex(showHome);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("MainActivity", error.toString());
                // The error path still draws, using whatever index Session kept from before.
                showIndex(showHome);
            }
        });
    }

    private void showIndex(boolean showHome) {
        reloadStory(false);
        if (showHome) {
            // The answer can arrive after the activity has saved its state, where a plain commit
            // would throw IllegalStateException.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new HomeFragment()).commitAllowingStateLoss();
        }
    }

    /** Redraws the stories strip from Session, or with fromSite fetches them anew first. */
    public void reloadStory(boolean fromSite) {
        if (fromSite) {
            // Refreshes Session and the strip but keeps the current HomeFragment. The return skips
            // drawing stale stories now, since showIndex calls back here with false once the
            // answer is in.
            getIndex(false);
            return;
        }
        List<String[]> stories = new ArrayList<>();
        try {
            // getStories gives the JSON text of the "stories" array, or an empty string when it is
            // absent; that does not parse, so the strip is drawn empty.
            JSONArray jsonArray = new JSONArray(session.getStories());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject story = jsonArray.getJSONObject(i);
                // get throws when a story lacks "title" or "link". The loop then stops, and the
                // stories read before it are still shown: with three stories and the second
                // lacking a link, only the first appears.
                stories.add(new String[]{story.get("title").toString(), story.get("link").toString()});
            }
        } catch (JSONException ignored) {
        }
        story_recycler.setAdapter(new TopNavAdapter(this, stories));
    }

    /** Lists the cities under the title of the string resource named titleRes; a pick reloads home for it. */
    public void showCityDialog(final JSONArray cities, boolean cancelable, String titleRes) {
        // Titles keep the array's order, so the tapped index `which` maps straight back to its
        // city object.
        String[] titles = new String[cities.length()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = cities.optJSONObject(i).optString("title");
        }
        new AlertDialog.Builder(this)
                .setTitle(getResources().getIdentifier(titleRes, "string", getPackageName()))
                .setCancelable(cancelable)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        JSONObject city = cities.optJSONObject(which);
                        // The id becomes the "city" parameter of the getIndex that follows, and
                        // stays saved for later launches.
                        session.setCity(city.optString("id"), city.optString("title"));
                        getIndex(true);
                    }
                }).show();
    }

    public void hideSearchButton() {
        // GONE rather than INVISIBLE, so the button also gives up its space.
        search_btn.setVisibility(View.GONE);
    }
}
