/*
 * Builds one board tab on the shared tab_inven layout. onCreateView inflates it, hands the swipe
 * layout, list and progress bar to a TodayTalkLoadTask, starts it, then wires the floating button.
 * The scroll listener and the click handler share the fab and recyclerView fields. Both reach
 * MainActivity's appBarLayout through getActivity(), so the tab works only when MainActivity hosts
 * it. onResume depends on recyclerView having been set by an earlier onCreateView.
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
 * Tab that starts TodayTalkLoadTask each time its view is created, so recreating the view reloads
 * the list. It also keeps the floating button in step with the app bar.
 */
public class NateBoardFragment extends Fragment {
    /**
     * Public, and replaced on every onCreateView, so it always holds the load started most
     * recently.
     */
    public TodayTalkLoadTask loadTask;
    /**
     * Held as a field so the catch path can still return whatever was inflated before an
     * exception.
     */
    private View rootView;
    private RecyclerView recyclerView;
    private FloatingActionButton fab;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any exception during setup is caught and dropped, and rootView is returned even if later
        // steps never ran.
        try {
            rootView = inflater.inflate(R.layout.tab_inven, container, false);
            ProgressBar progressBar =  rootView.findViewById(R.id.tab_progressbar);
            recyclerView = rootView.findViewById(R.id.recycleview);
            SwipeRefreshLayout refreshLayout = rootView.findViewById(R.id.swipe_layout);

            // The activity is the task's context. The task starts before the fab is looked up, so
            // loading is already running even if a later step throws into the catch.
            loadTask = new TodayTalkLoadTask(getActivity(), refreshLayout, recyclerView, progressBar);
            loadTask.execute();

            fab =rootView.findViewById(R.id.fbutton);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // Acts only when a fling starts settling. An app bar Y below 0 means the bar
                    // is pushed above its top, which picks fab.show(); otherwise fab.hide().
                    if(newState== RecyclerView.SCROLL_STATE_SETTLING ){
                        if(((MainActivity) Objects.requireNonNull(getActivity())).appBarLayout.getY()<0) {
                            fab.show();
                        }
                        else
                            fab.hide();
                    }

                }

                // Only defers to the base class. The fab decision lives entirely in
                // onScrollStateChanged.
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });

            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) Objects.requireNonNull(getActivity())).appBarLayout.setExpanded(true, true);
                    // Expands the app bar first, then jumps to the first row.
                    recyclerView.scrollToPosition(0);
                    // Stays hidden after the jump until a later fling settles while the app bar's
                    // Y is below 0.
                    fab.hide();

                }
            });
        }
        catch (Exception ignored){ }

        return rootView;
    }

    @Override
    public void onResume() {
        // The base call has to come first, as the fragment lifecycle requires.
        super.onResume();
        // The adapter may still be null if loading has not finished, and then the refresh is
        // skipped.
        if(recyclerView.getAdapter()!=null)
            recyclerView.getAdapter().notifyDataSetChanged();
    }


}
