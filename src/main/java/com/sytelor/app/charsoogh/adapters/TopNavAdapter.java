/*
 * Builds the horizontal strip of top navigation cards, one card per two-element array that holds a
 * title and a target value. The card text comes from makeTopNavTitle, which reads the title style
 * and city labels from Session. A tap either opens the hosting MainActivity's city picker or fires
 * a view intent that uses the value as a URI. The context is used for inflating, for Session and
 * for starting activities, and the city branch needs it to be a MainActivity.
 */
package com.sytelor.app.charsoogh.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.activity.MainActivity;
import com.sytelor.app.charsoogh.utils.Session;

import java.util.List;

import org.json.JSONArray;

public class TopNavAdapter extends RecyclerView.Adapter<TopNavAdapter.VHTN> {
    /**
     * Each entry is {title, value}: index 0 is the raw title and index 1 is the link or action
     * key, and both are read on every bind.
     */
    List<String[]> data;
    Context context;

    public TopNavAdapter(Context context, List<String[]> data) {
        this.context = context;
        this.data = data;
    }

    @NonNull
    @Override
    public VHTN onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VHTN(LayoutInflater.from(context).inflate(R.layout.top_nav_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VHTN holder, int position) {
        final String[] choice = data.get(position);

        String title = makeTopNavTitle(choice[0], choice[1]);
        holder.title_tv.setText(title);
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The select_city_app key opens the city dialog from the cached city list
                    // instead of sending an intent. The cast needs the context to be a
                    // MainActivity, and any failure here, such as bad JSON, a wrong host or no
                    // activity for the intent, is caught and ignored, so the tap does nothing.
                    if (choice[1].equalsIgnoreCase("select_city_app")) {
                        Session session = new Session(context);
                        String city = session.getAllCities();
                        ((MainActivity)context).showCityDialog(new JSONArray(city),true,"select_city");
                    }else{
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Only values that do not start with "http" are limited to one fixed app
                        // package; http links can resolve to any handler.
                        if (!choice[1].startsWith("http"))
                            intent.setPackage("com.donyaayesaaz.app.android");
                        intent.setData(Uri.parse(choice[1]));
                        context.startActivity(intent);
                    }

                } catch (Exception ignored) {
                }
            }
        });


    }

    public String makeTopNavTitle(String title, String value) {
        String name = title;
        Session session = new Session(context);
        if (value.startsWith("chr_cat://")) {
            //check type of top title naviation click
            if (session.getTopNavTitleStyle().equalsIgnoreCase("full_name")) {
                return name;
            } else if (session.getTopNavTitleStyle().equalsIgnoreCase("single_name")) {
                String[] parts = name.split("-");
                name = parts[parts.length - 1];
                return name;
            } else if (session.getTopNavTitleStyle().equalsIgnoreCase("top_parent")) {
                String[] parts = name.split("-");
                if (parts.length > 1) {
                    name = parts[0] + "-" + parts[parts.length - 1];
                    return name;
                } else {
                    return name;
                }
            }
        } else if (value.equalsIgnoreCase("select_city_app")){
            // The city card shows the session's button label followed by the current city name, as
            // "<label> : <city>".
            name = session.getSelectCityBtn()+" : "+session.getCityName();
        }
        return name;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class VHTN extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView title_tv;

        public VHTN(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_item);
            title_tv = itemView.findViewById(R.id.title_tv);

        }
    }
}
