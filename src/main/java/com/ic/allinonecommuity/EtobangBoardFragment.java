/*
 * Builds a tab from the shared tab_inven layout and starts EtobangFeedTask with the swipe layout,
 * RecyclerView and progress bar. It then wires a floating button to the app bar. The fragment
 * never touches the list's data. It reacts only to settling flings, button taps and resumes, each
 * reading MainActivity's appBarLayout or the adapter when it fires. Only loadTask is public, and
 * it is replaced each time the view is recreated.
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
 * Tab that shows the EtobangFeedTask list, with a floating button that returns to the top.
 */
public class EtobangBoardFragment extends Fragment {
  private View rootView;
  private RecyclerView recyclerView;

  private FloatingActionButton floatingButton;
  /**
   * Reassigned on every onCreateView, so a caller holding an older reference keeps the earlier
   * task.
   */
  public EtobangFeedTask loadTask;

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Any exception while building the view is swallowed. The view returned is whatever was
    // inflated so far, and may be null.
    try {
      // Inflate the layout for this fragment
      rootView = inflater.inflate(R.layout.tab_inven, container, false);
      final ProgressBar progressBar = rootView.findViewById(R.id.tab_progressbar);
      recyclerView = rootView.findViewById(R.id.recycleview);
      SwipeRefreshLayout swipe = rootView.findViewById(R.id.swipe_layout);

      // The task fills recyclerView asynchronously, and the adapter stays null until it posts its
      // result.
      loadTask = new EtobangFeedTask(getActivity(), swipe, recyclerView, progressBar);
      loadTask.execute();
      // The button is looked up after the task starts. If it is missing, setOnClickListener below
      // throws into the empty catch and the button gets no handler.
      floatingButton = rootView.findViewById(R.id.fbutton);

      recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
          super.onScrolled(recyclerView, dx, dy);
        }
        // When the list settles, show the floating action button if the app bar is scrolled off screen, else hide it
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
          switch (newState) {
            case RecyclerView.SCROLL_STATE_SETTLING:
              // getY() below zero means the app bar has moved up off screen. The cast requires the
              // host activity to be MainActivity.
              if (((MainActivity) Objects.requireNonNull(getActivity())).appBarLayout.getY() < 0)
                floatingButton.show();
              else
                floatingButton.hide();
              // For example, a Y of -30 shows the button, and a Y of 0 hides it.
              break;

            // Other scroll states leave the button as it was.
            default:
              break;
          }
        }
      });
      floatingButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // always show the app bar layout when the floating button was clicked
          ((MainActivity) Objects.requireNonNull(getActivity())).appBarLayout.setExpanded(true, true);
          // The jump is immediate while the app bar animates open. No settling state follows,
          // which is why the button is hidden directly on the next line.
          recyclerView.scrollToPosition(0);
          floatingButton.hide();
        }
      });
    }
    catch(Exception ignored){

    }
    // Null only if inflate threw. Later failures still return the inflated view.
    return rootView;
  }

  @Override
  public void onResume(){
    // onResume comes after onCreateView, so recyclerView is set whenever setup got past its
    // lookup.
    super.onResume();

    // The adapter is null until the load task finishes. Once it exists, every row is rebound when
    // the fragment resumes.
    if(recyclerView.getAdapter() != null)
      recyclerView.getAdapter().notifyDataSetChanged();
  }
}
