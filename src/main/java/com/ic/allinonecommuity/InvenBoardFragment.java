/*
 * Hosts a board tab: it inflates tab_inven and starts an InvenFirstPageTask that loads the
 * RecyclerView and drives the progress bar and refresh layout. A floating button is coupled to the
 * host activity's app bar. The button appears when a fling settles with the app bar scrolled up. A
 * click expands the bar, scrolls to the top and hides the button. onResume rebinds the rows only
 * after the task has given the list an adapter.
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

public class InvenBoardFragment extends Fragment {
    private FloatingActionButton floatingButton;
    private View rootView;
    private RecyclerView recyclerView;
    /**
     * Public handle on the load task; a new task replaces it each time the view is created.
     */
    public InvenFirstPageTask boardTask;
    
    /**
     * The framework uses this public no-argument constructor when it recreates the fragment.
     */
    public InvenBoardFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.tab_inven, container, false);
            ProgressBar progressBar = rootView.findViewById(R.id.tab_progressbar);
            recyclerView = rootView.findViewById(R.id.recycleview);
            SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipe_layout);
            // Started before the listeners are attached; the RecyclerView has no adapter until
            // this task finishes.
            boardTask = new InvenFirstPageTask(getActivity(), swipeRefreshLayout, recyclerView, progressBar);
            boardTask.execute();
            floatingButton = rootView.findViewById(R.id.fbutton);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    // Only the settling phase of a fling toggles the button; drags and idle states
                    // leave it unchanged.
                    if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        // Throws when getActivity returns null; the cast above already requires
                        // the host to be MainActivity.
                        Objects.requireNonNull(mainActivity);
                        // A negative y means the app bar is scrolled at least partly off the top.
                        if (mainActivity.appBarLayout.getY() < 0) {
                            floatingButton.show();
                        } else {
                            floatingButton.hide();
                        }
                    }
                }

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
                    // Expanding the bar and jumping to item 0 together bring back the top, so the
                    // button hides as there is nothing left to return to.
                    mainActivity.appBarLayout.setExpanded(true, true);
                    recyclerView.scrollToPosition(0);
                    floatingButton.hide();
                }
            });
        }  catch (Exception e){
            // On any exception, the view is returned as far as it was built, or null if inflation
            // failed.
            return rootView;
        }

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Null until the task sets an adapter, so a resume before then does nothing.
        if(recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }
}
