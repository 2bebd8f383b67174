/*
 * Inflates the shared tab_inven layout, starts an InstizLoadTask that fills the RecyclerView, and
 * links a floating button to the host activity's app bar. A fling that settles while the app bar
 * is scrolled off shows the button; any other settle hides it. A click expands the app bar,
 * returns the list to item 0 and hides the button. onResume redraws the rows once an adapter
 * exists.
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
 * Tab that loads its list through InstizLoadTask and offers a floating button that jumps back to
 * the top.
 */
public class InstizBoardFragment extends Fragment {
    private FloatingActionButton floatingButton;
    private View rootView;
    private RecyclerView recyclerView;
    /**
     * Public, and replaced on each view creation, so it holds the task started for the latest
     * view.
     */
    public InstizLoadTask loadTask;
    /**
     * The framework uses this public no-argument constructor when it recreates the fragment.
     */
    public InstizBoardFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            // The ids looked up below must exist in this layout; if any lookup fails, the catch
            // returns the view only partly wired.
            rootView = inflater.inflate(R.layout.tab_inven, container, false);
            ProgressBar progressBar = rootView.findViewById(R.id.tab_progressbar);
            recyclerView = rootView.findViewById(R.id.recycleview);
            SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipe_layout);
            // The task starts before the listeners below are attached. The adapter stays unset
            // until the task finishes.
            loadTask = new InstizLoadTask(getActivity(), swipeRefreshLayout, recyclerView, progressBar);
            loadTask.execute();
            floatingButton = rootView.findViewById(R.id.fbutton);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    // Only a settling fling toggles the button. Drags and idle states leave it as
                    // it is.
                    if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                        // This cast fails if the host is not MainActivity, and the check throws
                        // once the fragment is detached.
                        MainActivity mainActivity = (MainActivity) getActivity();
                        Objects.requireNonNull(mainActivity);
                        // Any negative y, even -1, shows the button; only y of 0 or more hides it.
                        if (mainActivity.appBarLayout.getY() < 0) {     //위로 스크롤시 floatinButton 숨기기/보이기
                            floatingButton.show();
                        } else {
                            floatingButton.hide();
                        }
                    }
                }

                // Left as a pass-through; only state changes drive the button.
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
            floatingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    Objects.requireNonNull(mainActivity);
                    // After the call on the app bar, the list jumps to item 0 and the button
                    // hides, because the top is now showing.
                    mainActivity.appBarLayout.setExpanded(true, true);
                    recyclerView.scrollToPosition(0);
                    floatingButton.hide();
                }
            });
        }  catch (Exception e){
            // If any step above throws, the view is returned only as far as it was built. It is
            // null when inflation itself failed.
            return rootView;
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null until the loading task has finished, so a resume before then skips
        // the refresh.
        if(recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }
}
