/*
 * Runs the home screen: a vertical post feed with an image slider, a strip of top navigation
 * cards, an optional fixed search bar and a district filter. onCreateView sets the locale and
 * finds the views. onActivityCreated shows the cached feed, then calls getDataFromWeb(1), which
 * builds the top strip and calls makePaginate to rebuild the adapter and Paginate from the same
 * cache. Later pages are fetched by POST when Paginate calls onLoadMore, and pull-to-refresh or a
 * district choice reloads page 1 through getDataFromWebRefresh. These paths share defPage,
 * isLoadingInProgress, loadEnded, dataLast, selectedCity, adapter and paginate, so makePaginate
 * must run before any refresh.
 */
package com.sytelor.app.charsoogh.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.baoyz.widget.PullRefreshLayout;
import com.paginate.Paginate;
import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.activity.MainActivity;
import com.sytelor.app.charsoogh.activity.SearchActivity;
import com.sytelor.app.charsoogh.adapters.DistrictAdapter;
import com.sytelor.app.charsoogh.adapters.RecyclerItemsWithSlider;
import com.sytelor.app.charsoogh.adapters.TopNavAdapter;
import com.sytelor.app.charsoogh.data.SliderData;
import com.sytelor.app.charsoogh.utils.General;
import com.sytelor.app.charsoogh.utils.RecyclerTouch;
import com.sytelor.app.charsoogh.utils.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
    public RecyclerItemsWithSlider adapter;
    /**
     * Holds the most recent page of posts, whether from the cache or from the server; makePaginate
     * builds the adapter from it.
     */
    public JSONArray dataLast;
    RecyclerView top_home_recycler;
    Session session;
    PullRefreshLayout swipeRefreshLayout;
    private static int myNowY = 0;
    boolean loadingInProgress = false;
    LinearLayout ll_fix_search;
    RecyclerTouch recyclerView;
    private View no_item;
    private Paginate paginate;
    /**
     * Holds the page number last requested; onLoadMore raises it and a refresh or failed load
     * moves it back.
     */
    private int defPage = 1;
    private boolean isLoadingInProgress = false;
    /**
     * Set once a page returns fewer than 10 items; Paginate reads it through hasLoadedAllItems to
     * stop loading more.
     */
    private boolean loadEnded = false;
    LinearLayout parent_layout;
    /**
     * Null means the session's city is sent with each request; otherwise it holds the chosen
     * district id.
     */
    String selectedCity = null;
    CardView card_filter_district;
    LinearLayout ll_top_filter_cat;
    TextView filter_district_tv;


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        session = new Session(getActivity());
       //set Language
        if (getResources().getString(R.string.DEFULT_LANG).equalsIgnoreCase("en")) {
            Configuration config = getResources().getConfiguration();
            config.setLayoutDirection(Locale.ENGLISH);
            config.setLocale(Locale.ENGLISH);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        }else {
            Configuration config = getResources().getConfiguration();
            config.setLayoutDirection(new Locale("fa"));
            config.setLocale(new Locale("fa"));
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }

        View view = inflater.inflate(R.layout.home_fragment, container,
                false);

         recyclerView = view.findViewById(R.id.recycler_main);
        ll_fix_search = view.findViewById(R.id.ll_fix_search);
        top_home_recycler = view.findViewById(R.id.top_home_recycler);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        no_item = view.findViewById(R.id.ll_no_item);
        parent_layout=view.findViewById(R.id.parent_layout);
        card_filter_district=view.findViewById(R.id.card_filter_district);
        filter_district_tv=view.findViewById(R.id.filter_district_tv);
        ll_top_filter_cat=view.findViewById(R.id.ll_top_filter_cat);





        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        session = new Session(getActivity());
        //Get data from cache to show date fast
        List<SliderData> listSlider = new ArrayList<SliderData>();
        try {
            Session session = new Session(getActivity());
            String index = session.getIndex();
            // The cached index is a JSON object whose "feed" array holds the posts. A missing or
            // unreadable index jumps to the outer catch, and the list is left as it is.
            JSONObject jsonObject = new JSONObject(index);
            JSONArray feed = jsonObject.getJSONArray("feed");
            try {
                JSONArray jsonArray = new JSONArray(session.getSlider());
                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONObject jsonObject2 = jsonArray.getJSONObject(j);
                    String image = jsonObject2.get("image").toString();
                    // Slider entries whose image is empty or the text "false" are skipped. A
                    // slider parse failure only leaves the slider empty, and the feed still shows.
                    if(!image.equalsIgnoreCase("") && !image.equalsIgnoreCase("false")){
                        listSlider.add(new SliderData(jsonObject2.get("image").toString(), jsonObject2.get("link").toString()));
                    }
                }
            }catch (Exception ignored){

            }

            // This adapter is replaced moments later, when getDataFromWeb(1) calls makePaginate
            // with the same cached feed.
            if (feed.length() > 0) {
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                RecyclerItemsWithSlider cachedAdapter = new RecyclerItemsWithSlider(getActivity(), feed, listSlider);
                recyclerView.setAdapter(cachedAdapter);
            } else {
                recyclerView.setVisibility(View.GONE);
                no_item.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        swipeRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh always restarts from page 1 and uses the refresh path, which reloads
                // the current adapter instead of appending to it.
                defPage = 1;
                getDataFromWebRefresh(defPage);

            }
        });
        // Page 1 makes no network call; it reads the cache, builds the top strip and sets up
        // pagination.
        getDataFromWeb(defPage);


        //Search Hint Btn Style
        if (session.getFixedSearch().equalsIgnoreCase("on")) {
            ll_fix_search.setVisibility(View.VISIBLE);
            // The parent layout is offered focus before its children, so the search field is not
            // the first view to take focus.
            parent_layout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            final EditText search_edt=ll_fix_search.findViewById(R.id.search_edt);
            CardView goForSearch=ll_fix_search.findViewById(R.id.goForSearch);
            // The stored primary color has no leading '#', so one is added for parseColor;
            // "FF0000" becomes "#FF0000".
            goForSearch.setCardBackgroundColor(Color.parseColor("#"+session.getPrimaryColor()));
            ll_fix_search.findViewById(R.id.goForSearch).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), SearchActivity.class);
                    intent.putExtra("term", search_edt.getText().toString());
                    // The typed term is sent with force="true", and SearchActivity receives both
                    // as extras.
                    intent.putExtra("force", "true");
                    startActivity(intent);
                }
            });

            // The host's own search button is hidden only when the host is a MainActivity; with
            // any other host the failed cast is caught and skipped.
            try {
                ((MainActivity)getContext()).hideSearchButton();
            }catch (Exception ignored){

            }

             search_edt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView textView,
                                        int actionID, KeyEvent keyEvent) {
                    // The keyboard's search action runs the same handler as tapping the search
                    // card; other actions are left to the default handling.
                    if(actionID == EditorInfo.IME_ACTION_SEARCH){
                        ll_fix_search.findViewById(R.id.goForSearch).callOnClick();
                        return true;
                    }
                    return false;
                }
            });
        } else {
            ll_fix_search.setVisibility(View.GONE);
        }

        try{
            filter_district_tv.setText("محله : همه");
            // The cached districts are an array of cities, each with an id and a "children" array
            // of {id, title}. Only the children of the session's current city are listed, after
            // the first entry, which has id -1.
            String districts=session.getDistricts();
            JSONArray allCities= new JSONArray(districts);
            final List<String[]> listCities=new ArrayList<>();
            listCities.add(new String[]{"-1","همه"});
            for (int i = 0; i < allCities.length(); i++) {
                JSONObject jsonObject=allCities.getJSONObject(i);
                if (jsonObject.get("id").toString().equalsIgnoreCase(session.getCity())) {
                    JSONArray children=jsonObject.getJSONArray("children");
                    for (int j = 0; j < children.length(); j++) {
                        listCities.add(new String[]{children.getJSONObject(j).get("id").toString(),children.getJSONObject(j).get("title").toString()});

                    }
                    // Stops at the first city that matches, so a repeated id adds its districts
                    // only once.
                    break;
                }
            }
            // A size above 1 means at least one real district exists besides the id -1 entry;
            // otherwise both filter views are hidden. Any JSON failure leaves the default label
            // and the views' layout visibility.
            if (listCities.size()>1) {
                ll_top_filter_cat.setVisibility(View.VISIBLE);
                card_filter_district.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showSelectDistrictDialog(listCities);
                    }
                });
            }else{
                card_filter_district.setVisibility(View.GONE);
                ll_top_filter_cat.setVisibility(View.GONE);
            }
        }catch (Exception ignored){

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Requires paginate to exist, which makePaginate guarantees once getDataFromWeb(1) has run. It
     * turns loading back on and shows the refresh spinner before posting for the given page.
     */
    void getDataFromWebRefresh(final int page) {
        isLoadingInProgress = true;
        paginate.setHasMoreDataToLoad(true);
        loadEnded = false;
        swipeRefreshLayout.setRefreshing(true);


        StringRequest stringRequest = new StringRequest(Request.Method.POST, General.getInstance().getSiteUrl(),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        isLoadingInProgress = false;
                        swipeRefreshLayout.setRefreshing(false);
                        try {
                            dataLast = new JSONArray(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            dataLast = new JSONArray();
                        }
                        try {
                            // The stories section of the host is reloaded along with the feed, but
                            // only when the host is a MainActivity.
                            if(getActivity() instanceof MainActivity){
                                ((MainActivity) getActivity()).reloadStory(true);
                            }
                        }catch (Exception e){

                        }

                        try {
                            // The refreshed page replaces the adapter's contents in place, so the
                            // list shows page 1 again instead of adding to it.
                            if(adapter!=null)
                                adapter.reload(dataLast);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // This handles a list that was hidden because the first feed was empty:
                        // once posts arrive it is shown, and makePaginate builds a new adapter and
                        // Paginate binding from this page.
                        if (dataLast.length() > 0 && recyclerView.getVisibility() == View.GONE) {
                            recyclerView.setVisibility(View.VISIBLE);
                            no_item.setVisibility(View.GONE);
                            makePaginate();
                        }
                        // A page of fewer than 10 items is treated as the last one. If parsing
                        // failed above, dataLast is empty.
                        if (dataLast.length() < 10) {
                            paginate.setHasMoreDataToLoad(false);
                            loadEnded = true;
                        }


                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("aaaa", error.toString());
                // On error the spinner stops and loading ends.
                isLoadingInProgress = false;
                swipeRefreshLayout.setRefreshing(false);
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("action", "getHomePosts");
                // The page number is sent as text, and the city is the chosen district or, if none
                // is chosen, the session city.
                params.put("page", page + "");
                if (selectedCity==null) {
                    params.put("city", session.getCity());
                }else{
                    params.put("city", selectedCity);
                }
                return params;
            }

        };
        // Volley is told not to cache this response, so every refresh asks the server again.
        stringRequest.setShouldCache(false);
        General.getInstance().addToRequestQueue(stringRequest);


    }

    /**
     * Opens a dialog that lists the given district entries, with a text box that filters them. The
     * DistrictAdapter receives the dialog and this fragment along with the list.
     */
    private void showSelectDistrictDialog(List<String[]> listCities) {
        Dialog dialog=new Dialog(getActivity());
        dialog.setContentView(R.layout.select_district_dialog);
        EditText editText_dialog=dialog.findViewById(R.id.editText_dialog);
        RecyclerView recyclerCities=dialog.findViewById(R.id.recyclerDistrict);
        editText_dialog.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
                if (recyclerCities.getAdapter()!=null) {
                    DistrictAdapter cityAdapter = (DistrictAdapter) recyclerCities.getAdapter();
                    // Clearing the box restores the full list; any other text is passed to the
                    // adapter's search.
                    if (sequence.toString().length()==0){
                        cityAdapter.restart();
                    }else{
                        cityAdapter.searchText(sequence.toString());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        recyclerCities.setLayoutManager(new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL,false));
        DistrictAdapter cityAdapter=new DistrictAdapter(getActivity(),listCities,dialog,this);
        recyclerCities.setAdapter(cityAdapter);
        dialog.show();
    }

    /**
     * An id of -1 clears the filter, so requests go back to the session city. Any other id becomes
     * the city sent with each request.
     */
    public void selectDistrictsAndUpdateUI(String id,String title){
        if (id.equalsIgnoreCase("-1")) {
            selectedCity=null;
        }else {
            selectedCity = id;
        }
        // The title is cut at the first "(", so "North (12)" becomes "North " and the trailing
        // space stays. The feed then reloads from page 1.
        if (title.contains("("))
            title = title.substring(0, title.indexOf("("));
        filter_district_tv.setText("محله : "+title);
        defPage = 1;
        getDataFromWebRefresh(defPage);
    }


    /**
     * Page 1 is served from the cached index, and a missing or bad cache gives an empty feed,
     * which makePaginate then hides. Any higher page is posted to the server, and its response is
     * added to the end of the current adapter.
     */
    public void getDataFromWeb(final int page) {
        if (page == 1) {
            setupTopHome();
            try {
                Session session = new Session(getActivity());
                String index = session.getIndex();
                JSONObject jsonObject = new JSONObject(index);
                dataLast = jsonObject.getJSONArray("feed");
                makePaginate();
            } catch (Exception e) {
                dataLast = new JSONArray();
                makePaginate();
            }
        } else {
            isLoadingInProgress = true;
            StringRequest stringRequest = new StringRequest(Request.Method.POST, General.getInstance().getSiteUrl(),
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            isLoadingInProgress = false;
                            try {
                                dataLast = new JSONArray(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A response that is not a JSON array is dropped. The loading flag
                                // is already cleared, so Paginate can ask again, while defPage
                                // keeps the page it moved to.
                                return;
                            }
                            try {
                                adapter.add(dataLast);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Fewer than 10 items means the server has no more pages, so Paginate
                            // stops asking.
                            if (dataLast.length() < 10) {
                                paginate.setHasMoreDataToLoad(false);
                                loadEnded = true;
                            }

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("aaaa", error.toString());
                    isLoadingInProgress = false;
                    // defPage is moved back so the next onLoadMore asks for the same page again; a
                    // failure on page 3 sets it to 2, and the next call raises it to 3.
                    defPage = page - 1;
                }
            }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("action", "getHomePosts");
                    params.put("page", page + "");
                    if (selectedCity==null) {
                        params.put("city", session.getCity());
                    }else{
                        params.put("city", selectedCity);
                    }
                    return params;
                }

            };
            stringRequest.setShouldCache(false);
            General.getInstance().addToRequestQueue(stringRequest);


        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds the top strip from the session menus as {title, value} pairs. Full-map values take
     * their title from a string resource, blog-archive values take the blog name from the session,
     * and all others keep the title they were given. A parse failure keeps the entries added
     * before it.
     */
    private void setupTopHome() {

        List<String[]> listTitle = new ArrayList<>();
        if (session.getTopNavMenus().length()>0) {
            try {
                JSONArray jsonArray = session.getTopNavMenus();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String title = jsonObject.get("title").toString();
                    String value = jsonObject.get("value").toString();
                    if (value.contains("chr_full_map://chr_internal")) {
                        listTitle.add(new String[]{getString(R.string.full_map),value});
                    }else if (value.contains("chr_blog_archive://")) {
                        listTitle.add(new String[]{session.getBlogName(),value});
                    }else{
                        listTitle.add(new String[]{title, value});
                    }
                }
            } catch (Exception e) {

            }
        }
        TopNavAdapter adapter = new TopNavAdapter(getActivity(), listTitle);
        top_home_recycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        top_home_recycler.setAdapter(adapter);




    }

    /**
     * Builds a new adapter from dataLast and the cached slider, and binds Paginate to the list
     * again. Each time it runs, the adapter and paginate fields are replaced.
     */
    private void makePaginate() {
        Paginate.Callbacks callbacks = new Paginate.Callbacks() {
            @Override
            public void onLoadMore() {
                // Raising defPage before the request means a failed load has to move it back,
                // which getDataFromWeb's error handler does.
                defPage++;
                isLoadingInProgress = true;
                getDataFromWeb(defPage);
            }

            @Override
            public boolean isLoading() {
                // Paginate does not trigger another load while this is true, so one page is
                // fetched at a time.
                return isLoadingInProgress;
            }

            @Override
            public boolean hasLoadedAllItems() {
                return loadEnded;
            }
        };
        List<SliderData> listSlider = new ArrayList<SliderData>();
        try {
            JSONArray jsonArray = new JSONArray(session.getSlider());
            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject jsonObject2 = jsonArray.getJSONObject(j);
                String image = jsonObject2.get("image").toString();
                if(!image.equalsIgnoreCase("") && !image.equalsIgnoreCase("false")){
                    listSlider.add(new SliderData(jsonObject2.get("image").toString(), jsonObject2.get("link").toString()));
                }
            }
        }catch (Exception ignored){

        }

        adapter = new RecyclerItemsWithSlider(getActivity(), dataLast, listSlider);
        adapter.setHasStableIds(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        // A load is triggered when the list scrolls within 5 items of its end, and a loading row
        // is shown at the bottom while it runs.
        paginate = Paginate.with(recyclerView, callbacks).
                setLoadingTriggerThreshold(5).
                addLoadingListItem(true).build();
        // With an empty feed, Paginate is unbound and the list hidden until a refresh brings
        // posts.
        if (dataLast.length() == 0) {
            paginate.unbind();
            if (adapter.getItemCount() == 0) {
                recyclerView.setVisibility(View.GONE);
            }
            recyclerView.setVisibility(View.GONE);
        }

    }


}
