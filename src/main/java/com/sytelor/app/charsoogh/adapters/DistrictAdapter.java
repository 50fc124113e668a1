/*
 * Shows districts as {id, title} pairs in the district dialog. A tap hands the pair to
 * HomeFragment.selectDistrictsAndUpdateUI and then dismisses the dialog. searchText narrows the
 * shown rows into a new list, and restart points back at the full one. The full list is never
 * changed here, so a filter can always be undone.
 */
package com.sytelor.app.charsoogh.adapters;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.fragment.HomeFragment;

import java.util.ArrayList;
import java.util.List;

/** The rows ({id, title}) of the district dialog; a pick filters the home feed and closes it. */
public class DistrictAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    List<String[]> all;
    /**
     * Either the same list object as all or a new filtered list; never edited in place.
     */
    List<String[]> data;
    Dialog dialog;
    HomeFragment fragment;

    public DistrictAdapter(Context context, List<String[]> all, Dialog dialog, HomeFragment fragment) {
        this.context = context;
        this.all = all;
        this.data = all;
        this.dialog = dialog;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // ViewHolder is abstract, hence the empty subclass. item_row's root must be a TextView, as
        // onBindViewHolder casts it.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_row, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Final so the click listener keeps the pair bound here, even if the holder is later
        // rebound.
        final String[] district = data.get(position);
        ((TextView) holder.itemView).setText(district[1]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.selectDistrictsAndUpdateUI(district[0], district[1]);
                // The fragment is told first, so the pick takes effect even as the dialog closes.
                dialog.dismiss();
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /** Keeps the rows whose title holds the text. */
    public void searchText(String text) {
        data = new ArrayList<>();
        for (String[] district : all) {
            // A case-sensitive substring match, so an empty text keeps every row, as restart does.
            if (district[1].contains(text)) {
                data.add(district);
            }
        }
        notifyDataSetChanged();
    }

    public void restart() {
        // Shares the list without copying, which is possible only because nothing here modifies
        // all.
        data = all;
        notifyDataSetChanged();
    }
}
