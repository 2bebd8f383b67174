/*
 * Builds the tab fed by YgosuLoadTask. It inflates the shared tab_inven layout, gives the task the
 * progress bar, list and swipe layout, and starts loading. It then links the fab to MainActivity's
 * app bar by way of a scroll listener and a click handler that share the fab and recyclerView
 * fields. Setup failures are caught and dropped, so the returned view may be only partly wired.
 * onResume redraws rows once the task has attached an adapter.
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
 * Tab that shows the list loaded by YgosuLoadTask in the shared tab_inven layout, with a
 * back-to-top fab.
 */
public class YgosuBoardFragment extends Fragment {

    /**
     * Public and overwritten with every new view, so it tracks only the current load.
     */
    public YgosuLoadTask loadTask;
    /**
     * Kept in a field so the code after the catch can still return the inflated view.
     */
    private View rootView;
    private RecyclerView recyclerView;
    private FloatingActionButton fab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A failure anywhere below is ignored and skips the remaining setup steps.
        try {
            //로딩 바 확보
            rootView = inflater.inflate(R.layout.tab_inven, container, false);
            ProgressBar progressBar = rootView.findViewById(R.id.tab_progressbar);

            recyclerView = rootView.findViewById(R.id.recycleview);
            SwipeRefreshLayout refreshLayout = rootView.findViewById(R.id.swipe_layout);
            // Loading begins as soon as the view exists. The task updates the refresh layout, list
            // and progress bar given here.
            loadTask = new YgosuLoadTask(getActivity(), refreshLayout, recyclerView, progressBar);
            loadTask.execute();

            //맨 위로 이동하는 fab 버튼, 만든김에 리사이클러에 스크롤 이벤트 넣음
            fab = rootView.findViewById(R.id.fbutton);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Defers to the base class. Scrolling alone never touches the fab.
                    super.onScrolled(recyclerView, dx, dy);
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // Only a settling fling toggles the fab. The choice follows whether the app
                    // bar has moved up past Y 0.
                    if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                        // The cast assumes MainActivity is the host. requireNonNull throws once
                        // the fragment is detached.
                        if (((MainActivity)Objects.requireNonNull(getActivity())).appBarLayout.getY() < 0) {
                            fab.show();
                        } else {
                            fab.hide();
                        }
                    }
                }
            });

            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity)Objects.requireNonNull(getActivity())).appBarLayout.setExpanded(true, true);
                    recyclerView.scrollToPosition(0);
                    // Hidden until a later fling settles with the app bar moved above Y 0.
                    fab.hide();
                }
            });

        } catch (Exception ignored) {

        }
        return rootView;
    }

    @Override
    public void onResume() {
        // The base lifecycle call has to run before the redraw.
        super.onResume();
        // The adapter can be absent before the first load completes. Once it is present, resume
        // rebinds all rows.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }
}
