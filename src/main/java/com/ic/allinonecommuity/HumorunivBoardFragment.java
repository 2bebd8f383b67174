/*
 * Builds a list tab from the tab_inven layout, starts HumorunivFeedTask to fill its RecyclerView,
 * and ties a floating button to the host's app bar position. The scroll listener shows the button
 * only when a fling settles with the app bar scrolled off. A click expands the app bar, jumps to
 * the top and hides the button again. onResume rebinds the rows once the task has set an adapter.
 */
package com.ic.allinonecommuity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Objects;

/**
 * Its task sets the adapter, so the list stays empty until that task finishes.
 */
public class HumorunivBoardFragment extends Fragment {
    private View rootView;
    private FloatingActionButton floatingButton;
    /**
     * Public so the host can reach the running task; each view creation replaces it.
     */
    public HumorunivFeedTask loader;
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.tab_inven, container, false);

            ProgressBar progressBar = rootView.findViewById(R.id.tab_progressbar);
            recyclerView = rootView.findViewById(R.id.recycleview);
            SwipeRefreshLayout refreshLayout = rootView.findViewById(R.id.swipe_layout);

            // Started on every view creation; each recreated view loads again.
            loader = new HumorunivFeedTask(getActivity(), refreshLayout, recyclerView, progressBar);
            loader.execute();

            floatingButton = rootView.findViewById(R.id.fbutton);
            // Only the settling phase of a fling toggles the button; drags and idle states leave
            // it as it is.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                        // The button shows only while the list is settling and the app bar is
                        // scrolled away, meaning its y is below 0.
                        if (((MainActivity) Objects.requireNonNull(getActivity())).appBarLayout.getY() < 0) {
                            floatingButton.show();
                        } else {
                            floatingButton.hide();
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });

            floatingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) Objects.requireNonNull(getActivity())).appBarLayout.setExpanded(true, true);
                    // Jumps straight to item 0 without a smooth scroll, so no settling state
                    // follows to show the button again.
                    recyclerView.scrollToPosition(0);
                    floatingButton.hide();
                }
            });
        } catch (Exception e) {

        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null until the task has set an adapter; notifyDataSetChanged rebinds rows that may have
        // changed while the tab was away.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }
}
