// Stand-in for com.baoyz.widget.PullRefreshLayout, which no registry here serves: it hands its
// work on to androidx's SwipeRefreshLayout (the listener fires on a pull; setRefreshing is its own).
package com.baoyz.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * This stub extends SwipeRefreshLayout, whereas the library class extends ViewGroup.
 */
public class PullRefreshLayout extends SwipeRefreshLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(final OnRefreshListener listener) {
        super.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh();
            }
        });
    }
}
