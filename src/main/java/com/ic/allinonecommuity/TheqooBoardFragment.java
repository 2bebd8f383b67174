/*
 * Creates the tab fed by TheqooLoadTask. It inflates tab_inven, hands the progress bar, list and
 * swipe layout to the task and starts it. It then wires the fab to MainActivity's app bar through
 * a scroll listener and a click handler that share the fab and recyclerView fields. Any exception
 * during that setup is swallowed, and the view is returned as far as it was built. onResume relies
 * on recyclerView being set by then.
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
 * Tab that shows the list loaded by TheqooLoadTask in the shared tab_inven layout, with a
 * back-to-top fab.
 */
public class TheqooBoardFragment extends Fragment {

    /**
     * Public and replaced each time the view is created, so it refers to the latest load only.
     */
    public TheqooLoadTask loadTask;
    /**
     * Held as a field so the return after the catch can hand back a partly built view.
     */
    private View rootView;
    private RecyclerView recyclerView;
    private FloatingActionButton fab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The catch below drops every setup exception, so a missing view id shows up as a tab
        // without later wiring, not as a crash.
        try {
            //로딩 바 확보
            rootView = inflater.inflate(R.layout.tab_inven, container, false);
            ProgressBar progressBar = rootView.findViewById(R.id.tab_progressbar);

            recyclerView = rootView.findViewById(R.id.recycleview);
            SwipeRefreshLayout refreshLayout = rootView.findViewById(R.id.swipe_layout);
            // Loading starts as soon as the view is built. The task receives the refresh layout,
            // list and progress bar it will update.
            loadTask = new TheqooLoadTask(getActivity(), refreshLayout, recyclerView, progressBar);
            loadTask.execute();

            //맨 위로 이동하는 fab 버튼, 만든김에 리사이클러에 스크롤 이벤트 넣음
            fab = rootView.findViewById(R.id.fbutton);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Defers to the base class only. The fab changes only on state changes.
                    super.onScrolled(recyclerView, dx, dy);
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // Only the settling state, a fling continuing after the finger lifts, decides
                    // the fab; a plain drag leaves it as it is.
                    if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                        // The cast requires MainActivity as host, and requireNonNull throws if the
                        // fragment has no activity.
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
                    // Stays hidden until a later fling settles with the app bar above Y 0.
                    fab.hide();
                }
            });

        } catch (Exception ignored) {

        }
        return rootView;
    }

    @Override
    public void onResume() {
        // The base lifecycle call has to precede the redraw.
        super.onResume();
        // The adapter may not be set yet if loading has not finished. Once it is, all rows are
        // rebound on every resume.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }
}
