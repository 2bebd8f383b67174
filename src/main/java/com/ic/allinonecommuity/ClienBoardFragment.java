/*
 * Reuses the tab_inven layout and starts ClienLoadTask on its list, swipe layout and progress bar.
 * A floating back-to-top button is then driven from the app bar's position. Both listeners reach
 * the app bar through a cast of getActivity() and run later, outside the setup try block, so any
 * exception they raise is not swallowed.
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

/**
 * Tab whose list is filled by ClienLoadTask. The host activity must be MainActivity, because both
 * listeners cast it.
 */
public class ClienBoardFragment extends Fragment {
    public ClienLoadTask loader;
    private RecyclerView recycler;
    private FloatingActionButton fab;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // tab_inven must provide tab_progressbar, recycleview, swipe_layout and fbutton. A
            // missing one makes a later call throw into the empty catch, and the remaining wiring
            // is skipped.
            rootView = inflater.inflate(R.layout.tab_inven, container, false);
            ProgressBar progressBar = rootView.findViewById(R.id.tab_progressbar);

            recycler = rootView.findViewById(R.id.recycleview);

            SwipeRefreshLayout refreshLayout = rootView.findViewById(R.id.swipe_layout);

            // Started once per view creation; the field is public so the task stays reachable from
            // outside.
            loader = new ClienLoadTask(getActivity(), refreshLayout, recycler, progressBar);
            loader.execute();

            fab = rootView.findViewById(R.id.fbutton);

            recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // Acts only while a fling settles. It shows the button when the app bar's Y
                    // is negative and hides it otherwise.
                    if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                        // For example, a fling that settles with the app bar at a Y of -10 shows
                        // the button, and one at 0 hides it.
                        if (((MainActivity) getActivity()).appBarLayout.getY() < 0) {
                            fab.show();
                        } else {
                            fab.hide();
                        }
                    }
                }
            });

            // The click listener is registered last, so any earlier setup exception leaves the
            // button without a click handler.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).appBarLayout.setExpanded(true, true);
                    // Jumps without animation, then hides the button regardless of app bar position.
                    recycler.scrollToPosition(0);
                    fab.hide();
                }
            });
        } catch (Exception e) {
        }

        // Null only if inflation threw. Otherwise the inflated view is returned even after a later
        // failure.
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is absent until one is set, so check first. Every resume rebinds all rows.
        if(recycler.getAdapter() != null) {
            recycler.getAdapter().notifyDataSetChanged();
        }
    }
}
