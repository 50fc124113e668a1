/*
 * Adapts a JSON array of posts, with an optional slider row on top. When slides exist, position 0
 * is a horizontal row of images (view type 0), and every post position is shifted down by
 * sliderRows(). Posts use item_row as a TextView (type 1) showing "title", and getItemId gives a
 * post's "id". reload swaps in another array. add appends into the current array in place, so the
 * array passed to the constructor or to reload changes with it.
 */
package com.sytelor.app.charsoogh.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.data.SliderData;
import com.sytelor.app.charsoogh.utils.General;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** A row of slides first, when there are any, then one row per post showing its title. */
public class RecyclerItemsWithSlider extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    JSONArray data;
    /**
     * Fixed for the adapter's life; an empty list means no slider row at all.
     */
    List<SliderData> slider;

    public RecyclerItemsWithSlider(Context context, JSONArray data, List<SliderData> slider) {
        this.context = context;
        this.data = data;
        this.slider = slider;
    }

    /** 1 while the slider row stands before the posts, else 0. */
    private int sliderRows() {
        // With 3 slides and 20 posts, getItemCount is 21 and position 1 shows post 0; with no
        // slides, position 1 shows post 1.
        return slider.isEmpty() ? 0 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position < sliderRows() ? 0 : 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == 0) {
            view = new LinearLayout(context);
            // 120 dp turned into pixels, so at density 2.0 the row is 240 px tall.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (120 * context.getResources().getDisplayMetrics().density)));
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.item_row, parent, false);
        }
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 1) {
            ((TextView) holder.itemView).setText(data.optJSONObject(position - sliderRows()).optString("title"));
            return;
        }
        LinearLayout row = (LinearLayout) holder.itemView;
        // A recycled holder may already carry images from an earlier bind; without clearing, they
        // would pile up.
        row.removeAllViews();
        for (final SliderData slide : slider) {
            NetworkImageView image = new NetworkImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Shown until the image for the address has loaded.
            image.setDefaultImageResId(R.drawable.placeholder);
            // The app-wide loader, so the same images share one memory cache across screens.
            image.setImageUrl(slide.image, General.getInstance().getImageLoader());
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the slide's link with whatever app handles a view of that URI.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(slide.link)));
                }
            });
            // Width 0 with weight 1 gives each slide an equal share: two slides take half the row
            // each.
            row.addView(image, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
    }

    /** The slider row is 0; a post row is its post's id. */
    @Override
    public long getItemId(int position) {
        // optLong gives 0 for a post without "id", the same value as the slider row.
        return position < sliderRows() ? 0 : data.optJSONObject(position - sliderRows()).optLong("id");
    }

    @Override
    public int getItemCount() {
        return data.length() + sliderRows();
    }

    public void reload(JSONArray data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Throws on the first element that is not an object; elements before it stay appended, and no
     * refresh is signalled.
     */
    public void add(JSONArray more) throws JSONException {
        for (int i = 0; i < more.length(); i++) {
            data.put(more.getJSONObject(i));
        }
        notifyDataSetChanged();
    }
}
