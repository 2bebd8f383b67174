/*
 * Builds a tab from tab_inven and starts DogdripLoadTask with the swipe layout, RecyclerView and
 * progress bar. It then ties the floating button to the app bar through two listeners. The task
 * owns the list contents. The fragment holds only view references and the public task field. The
 * listeners look up MainActivity's appBarLayout each time they fire, so the fragment must still be
 * attached to that activity. Resuming rebinds rows but never starts another load.
 */
package com.ic.allinonecommuity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Objects;

/**
 * Hosts the list filled by DogdripLoadTask, using the same tab_inven layout and scroll-to-top
 * button as the other tab.
 */
public class DogdripBoardFragment extends Fragment {

    /**
     * This field is public and overwritten with each new view, so it points at the task from the
     * latest onCreateView.
     */
    public DogdripLoadTask loader;
    private View rootView;
    private RecyclerView recyclerView;
    private FloatingActionButton floatingButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Setup exceptions are dropped. rootView is returned as it stands, null if inflation
        // failed.
        try {
            rootView = inflater.inflate(R.layout.tab_inven, container, false);

            ProgressBar progressBar = rootView.findViewById(R.id.tab_progressbar);

            recyclerView = rootView.findViewById(R.id.recycleview);
            SwipeRefreshLayout refreshLayout = rootView.findViewById(R.id.swipe_layout);

            // getActivity() goes to the task as is, even when it returns null.
            loader = new DogdripLoadTask(DogdripBoardFragment.this.getActivity(), refreshLayout, recyclerView, progressBar);
            loader.execute();

            // If fbutton is absent, the listener registration below throws into the empty catch,
            // so the scroll listener is added but the button never gets a click handler.
            floatingButton = rootView.findViewById(R.id.fbutton);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }

                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

                    // Visibility is set only as a fling starts settling, from whether the app bar
                    // has moved up (y below 0).
                    if (newState == RecyclerView.SCROLL_STATE_SETTLING) {

                        // The host must be MainActivity. requireNonNull throws if the fragment is
                        // no longer attached.
                        if (((MainActivity) Objects.requireNonNull(DogdripBoardFragment.this.getActivity())).appBarLayout.getY() < 0) {
                            // For example, an app bar at a Y of -56 shows the button, and one back
                            // at 0 hides it.
                            floatingButton.show();
                        } else {
                            floatingButton.hide();
                        }
                    }
                }
            });

            floatingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) Objects.requireNonNull(DogdripBoardFragment.this.getActivity())).appBarLayout.setExpanded(true, true);
                    // The jump is immediate even though setExpanded animates. Without a fling
                    // there is no settling event, so the button is hidden explicitly on the next
                    // line.
                    recyclerView.scrollToPosition(0);
                    floatingButton.hide();
                }
            });

        } catch (Exception ignored) {

        }

        // Null only when inflation failed. A failure after that still returns the inflated view.
        return rootView;
    }

    @Override
    public void onResume() {
        // This runs after onCreateView, so recyclerView is set whenever setup reached its lookup.
        super.onResume();

        // The adapter exists only after DogdripLoadTask has finished, so it may still be null
        // here.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }
}
