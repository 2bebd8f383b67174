/*
 * Creates the tab for PpomppuHotTask on the shared tab_inven layout and starts that task as soon
 * as the views are found. The fab and list fields are shared by a scroll listener and a click
 * handler. Both cast getActivity() to MainActivity to read or expand its appBarLayout, so another
 * host activity would make the cast fail. onResume only redraws whatever adapter the task has
 * installed.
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
 * Tab that starts its PpomppuHotTask when the view is created, so each view recreation loads
 * again. It also ties the floating button to the app bar position.
 */
public class PpomppuBoardFragment extends Fragment {
    /**
     * Public and reassigned each time a view is created. Earlier tasks are not kept here.
     */
    public PpomppuHotTask task;
    /**
     * Kept as a field so a partly built view can still be returned from the catch path.
     */
    private View rootView;
    private RecyclerView recyclerView;
    private FloatingActionButton fab;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Exceptions during setup are dropped, and rootView is returned as far as it was built.
        try {
            rootView = inflater.inflate(R.layout.tab_inven, container, false);
            ProgressBar progressBar = rootView.findViewById(R.id.tab_progressbar);
            recyclerView = rootView.findViewById(R.id.recycleview);
            SwipeRefreshLayout refreshLayout = rootView.findViewById(R.id.swipe_layout);

            // The refresh layout, list and progress bar passed here are the views the task
            // updates. Execution begins before the fab wiring, so a failure after this point does
            // not stop the load.
            task = new PpomppuHotTask(getActivity(),refreshLayout, recyclerView, progressBar);
            task.execute();

            fab =rootView.findViewById(R.id.fbutton);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // Reacts only at the start of settling. An app bar Y below 0 selects fab.show();
                    // otherwise fab.hide().
                    if(newState== RecyclerView.SCROLL_STATE_SETTLING ){
                        if(((MainActivity) Objects.requireNonNull(getActivity())).appBarLayout.getY()<0)
                            fab.show();
                        else
                            fab.hide();
                    }

                }

                // Adds nothing beyond the base behaviour. Only the state change moves the fab.
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });

            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) Objects.requireNonNull(getActivity())).appBarLayout.setExpanded(true, true);
                    // The app bar is expanded before jumping to the top row.
                    recyclerView.scrollToPosition(0);
                    // Hidden immediately after the jump. It comes back only when a later settling
                    // fling finds the app bar above Y 0.
                    fab.hide();

                }
            });
        }
        catch (Exception ignored) { }
        return rootView;
    }

    @Override
    public void onResume() {
        // Called before the adapter check, as the fragment lifecycle requires.
        super.onResume();
        // The adapter can still be null before the first load completes.
        if(recyclerView.getAdapter()!=null)
            recyclerView.getAdapter().notifyDataSetChanged();
    }
}
