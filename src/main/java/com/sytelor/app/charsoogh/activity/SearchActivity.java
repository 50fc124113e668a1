/*
 * Posts action "search" with a term through General and replaces the list's adapter with the
 * answer. Each answer gets a new RecyclerItemsWithSlider with an empty slide list, so post rows
 * start at position 0. A search runs at once when the launch extras ask for it; after that, the
 * keyboard's search action runs one. An error or an answer that is not a JSON array only logs and
 * leaves the shown list as it was. When searches overlap, the answer that arrives last decides the
 * list.
 */
package com.sytelor.app.charsoogh.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.adapters.RecyclerItemsWithSlider;
import com.sytelor.app.charsoogh.data.SliderData;
import com.sytelor.app.charsoogh.utils.General;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/** Lists the posts whose title holds the term: the extra "term" at once when "force" is "true", then what is typed. */
public class SearchActivity extends Activity {
    /**
     * Has no adapter until the first answer arrives.
     */
    RecyclerView search_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        EditText search_term = findViewById(R.id.search_term);
        search_list = findViewById(R.id.search_list);
        search_list.setLayoutManager(new LinearLayoutManager(this));
        String term = getIntent().getStringExtra("term");
        search_term.setText(term);
        // The literal on the left keeps a missing "force" extra from throwing.
        if ("true".equals(getIntent().getStringExtra("force"))) {
            search(term);
        }
        search_term.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
                // Only the search action is taken. Returning true consumes it; false leaves other
                // actions, such as done or next, to the field's default handling.
                if (actionID == EditorInfo.IME_ACTION_SEARCH) {
                    search(textView.getText().toString());
                    return true;
                }
                return false;
            }
        });
    }

    void search(final String term) {
        Map<String, String> params = new HashMap<>();
        params.put("action", "search");
        // Sent as typed, with no trimming, so an empty field still sends an empty term.
        params.put("term", term);
        General.getInstance().post(params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The empty slide list gives sliderRows() 0, so the first match is at position
                    // 0.
                    search_list.setAdapter(new RecyclerItemsWithSlider(SearchActivity.this, new JSONArray(response), new ArrayList<SliderData>()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("SearchActivity", error.toString());
            }
        });
    }
}
