/*
 * A RecyclerView that adds nothing; the two-argument constructor is the one layout XML inflation
 * calls.
 */
package com.sytelor.app.charsoogh.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/** The home feed's list (recycler_main). */
public class RecyclerTouch extends RecyclerView {

    public RecyclerTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
