/*
 * Builds the tab fed by SlrHotArticleTask on the shared tab_inven layout. onCreateView starts the
 * task with the tab's views, then attaches a scroll listener and a click handler that both use
 * floatingButton1. Both also cast the host to MainActivity to read or expand its appBarLayout.
 * onResume redraws through recyclerView, so onCreateView must have set that field first.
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
 * Tab whose list is filled by a task started in onCreateView; the RecyclerView has no adapter
 * until that task sets one.
 */
public class SlrBoardFragment extends Fragment {
    /**
     * Kept so onCreateView can return the inflated view even if a later step throws.
     */
    private View rootView;
    /**
     * Public and replaced on every onCreateView, so it points at the most recent load.
     */
    public SlrHotArticleTask loader;
    private RecyclerView recyclerView;

    /**
     * Shared by the scroll listener, which shows or hides it, and by its own click handler.
     */
    private FloatingActionButton floatingButton1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any exception below is caught and discarded, and rootView is returned as far as it was
        // built.
        try {
            rootView = inflater.inflate(R.layout.tab_inven, container, false);
            ProgressBar progressBar = rootView.findViewById(R.id.tab_progressbar);

            recyclerView = rootView.findViewById(R.id.recycleview);
            SwipeRefreshLayout refreshLayout = rootView.findViewById(R.id.swipe_layout);

            // Started on every view creation, so a recreated view loads again.
            loader = new SlrHotArticleTask(getActivity(), refreshLayout, recyclerView, progressBar);
            loader.execute();

            floatingButton1 = rootView.findViewById(R.id.fbutton);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                        // Shows the scroll-to-top button only while the app bar is scrolled away,
                        // meaning its y is below 0.
                        if (((MainActivity) Objects.requireNonNull(getActivity())).appBarLayout.getY() < 0) {
                            floatingButton1.show();
                        } else {
                            floatingButton1.hide();
                        }
                    }
                }

                // Passes straight to the base class. Only the state change affects the button.
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });

            floatingButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) Objects.requireNonNull(getActivity())).appBarLayout.setExpanded(true, true);
                    recyclerView.scrollToPosition(0);
                    // Hidden after jumping to the top until the next settling scroll shows it.
                    floatingButton1.hide();
                }
            });
        } catch (Exception e) {

        }
        return rootView;
    }

    @Override
    public void onResume() {
        // The base call comes first, per the fragment lifecycle.
        super.onResume();
        // Null until the load task has set an adapter, for example when the tab resumes before the
        // first load ends.
        if (recyclerView.getAdapter() != null) {
            // notifyDataSetChanged gives no range, so every bound row is redrawn on each resume.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }
}
