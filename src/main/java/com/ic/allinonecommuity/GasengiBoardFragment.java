/*
 * Inflates tab_inven, hands the swipe layout, RecyclerView and progress bar to GasengiLoadTask and
 * starts it at once. After setup, control comes back only through events. Settling flings show or
 * hide the floating button from MainActivity's appBarLayout Y. A tap expands the bar and returns
 * to the first row. Resuming rebinds rows once an adapter exists. The public listTask field is
 * overwritten whenever the view is recreated.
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
 * Tab that shows a list through GasengiLoadTask. The task fills the RecyclerView; this fragment only
 * wires up the scroll-to-top button.
 */
public class GasengiBoardFragment extends Fragment {

    private View rootView;
    private FloatingActionButton scrollTopButton;
    private RecyclerView recycleView;
    /**
     * Refers to the task from the most recent onCreateView, so callers holding an older reference
     * keep the earlier task.
     */
    public GasengiLoadTask listTask;

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Any exception while inflating or wiring views is swallowed, and rootView is returned in
        // whatever state it reached.
        try {
            rootView = inflater.inflate(R.layout.tab_inven, container, false);
            ProgressBar progressBar = rootView.findViewById(R.id.tab_progressbar);
            recycleView = rootView.findViewById(R.id.recycleview);
            SwipeRefreshLayout swipeLayout = rootView.findViewById(R.id.swipe_layout);
            // getActivity() may return null here, and it is passed to the task unchanged.
            listTask = new GasengiLoadTask(getActivity(), swipeLayout, recycleView, progressBar);
            listTask.execute();
            // If this lookup returned null, registering the click listener below would throw into
            // the empty catch, leaving only the scroll listener attached.
            scrollTopButton = rootView.findViewById(R.id.fbutton);
            recycleView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }

                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    // The button state is checked only when a fling starts settling. A negative Y
                    // means appBarLayout sits above its parent's top edge.
                    if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                        // For example, a Y of -20 shows the button, and a Y of 0 or more hides it.
                        if (((MainActivity) Objects.requireNonNull(getActivity())).appBarLayout.getY() < 0) {
                            scrollTopButton.show();
                        }
                        else {
                            scrollTopButton.hide();
                        }
                    }
                }
            });
            scrollTopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) Objects.requireNonNull(getActivity())).appBarLayout.setExpanded(true, true);
                    // The jump happens at once while setExpanded animates. scrollToPosition
                    // triggers no settling fling, so the button is hidden explicitly on the next
                    // line.
                    recycleView.scrollToPosition(0);
                    scrollTopButton.hide();
                }
            });
        } catch (Exception e) {}
        // Null only if inflate threw. Failures after inflation still return the view.
        return rootView;
    }

    @Override
    public void onResume() {
        // onResume follows onCreateView, so recycleView is set whenever setup got past its lookup.
        super.onResume();
        // The adapter is installed later by the load task, so it can still be null on the first
        // resume.
        if(recycleView.getAdapter() != null) {
            recycleView.getAdapter().notifyDataSetChanged();
        }
    }
}
