/*
 * Builds a tab on tab_inven that hands its swipe layout, RecyclerView and progress bar to
 * ChuingBoardLoader and starts it at once. Control then passes to two listeners. Settling flings
 * toggle the floating button by the app bar's Y, and tapping the button expands the bar, jumps to
 * the first row and hides the button. onResume rebinds all rows once an adapter exists. A setup
 * exception is swallowed, so any later setup steps are left undone.
 */
package com.ic.allinonecommuity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Objects;

/**
 * Tab showing the list loaded by ChuingBoardLoader, with a floating button that returns to the
 * top.
 */
public class ChuingBoardFragment extends Fragment {

    private View rootView; // 최상위 뷰
    private FloatingActionButton fab; //플로팅 액션 버튼
    private RecyclerView recyclerView;
    public ChuingBoardLoader currentTask; // 리스트 로드 태스크

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.tab_inven, container, false);
            final ProgressBar progressBar = rootView.findViewById(R.id.tab_progressbar);
            recyclerView = rootView.findViewById(R.id.recycleview);
            final SwipeRefreshLayout refreshLayout = rootView.findViewById(R.id.swipe_layout);
            // A new loader is built with each view creation, replacing any earlier one held in the
            // public field.
            currentTask = new ChuingBoardLoader(getActivity(), refreshLayout, recyclerView, progressBar);
            // Loading starts right after the views are found. The adapter exists only once the
            // task finishes.
            currentTask.execute(); // 메인 리스트 로딩
            // If this lookup returned null, setOnClickListener below would throw into the empty
            // catch. The scroll listener would stay attached, but the button would have no click
            // handler.
            fab = rootView.findViewById(R.id.fbutton);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }

                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    // The button state follows the app bar position and is checked only when a
                    // fling starts settling, not on every scroll step.
                    if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        // Fails here, before the appBarLayout access, when no activity is
                        // returned.
                        Objects.requireNonNull(mainActivity);
                        // Example: an app bar pushed up 56 pixels has a Y of -56 and shows the
                        // button. At a Y of 0 the button is hidden.
                        if (mainActivity.appBarLayout.getY() < 0) fab.show();
                        else fab.hide();
                    }
                }
            });
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Besides scrolling to position 0, the click also acts on the app bar and the
                    // button itself.
                    MainActivity mainActivity = (MainActivity) getActivity();
                    Objects.requireNonNull(mainActivity);
                    // The first true expands the bar and the second animates the change, while the
                    // list jump below is immediate.
                    mainActivity.appBarLayout.setExpanded(true, true);
                    recyclerView.scrollToPosition(0);
                    fab.hide();
                }
            });
        } catch (Exception e) {
        }
        // Returned even when setup stopped partway. It is null only if inflation threw.
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter can still be null on the first resume if the load task has not finished.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }
}
