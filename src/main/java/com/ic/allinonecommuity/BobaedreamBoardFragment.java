/*
 * Inflates the shared tab_inven layout and hands its swipe layout, list and progress bar to
 * BobaedreamBestTask, which is started at once. After that, the fragment only reacts to settling
 * flings, taps on the floating button and resumes. Both listeners read MainActivity's appBarLayout
 * field when they run, so they depend on that field being set by then.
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
 * Tab that hosts the list filled by BobaedreamBestTask. The host activity must be MainActivity for
 * the scroll and button handlers.
 */
public class BobaedreamBoardFragment extends Fragment {
	/**
	 * This field is public and reassigned on every onCreateView. A caller holding an earlier
	 * reference keeps the previous task.
	 */
	public BobaedreamBestTask loadTask;
	private View rootView;
	private RecyclerView recyclerView;
	private FloatingActionButton fab;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Any exception during setup is swallowed, so rootView may come back partly wired or null.
		try {
			rootView = inflater.inflate(R.layout.tab_inven, container, false);
			ProgressBar progressBar = rootView.findViewById(R.id.tab_progressbar);
			recyclerView = rootView.findViewById(R.id.recycleview);
			SwipeRefreshLayout pullDownView = rootView.findViewById(R.id.swipe_layout);
			loadTask = new BobaedreamBestTask(getActivity(), pullDownView, recyclerView, progressBar);
			loadTask.execute();
			fab = rootView.findViewById(R.id.fbutton);
			recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
				}

				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
					// Reacts only when a fling starts settling, branching on whether the app bar
					// has moved above its top edge (negative Y).
					if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
						if (
							((MainActivity) Objects.requireNonNull(getActivity())).appBarLayout.getY() < 0) {
							// The button is hidden again on a later settling fling once the app
							// bar's Y is back at 0 or above.
							fab.show();
						} else fab.hide();
					}
				}
			});
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((MainActivity) Objects.requireNonNull(getActivity())).appBarLayout.setExpanded(true, true);
					// Jumps to the first row without animation.
					recyclerView.scrollToPosition(0);
					// scrollToPosition jumps without a fling, so no settling event follows to
					// update the button. It is hidden here instead.
					fab.hide();
				}
			});
		} catch (Exception ignored) {
		}
		// Null only when inflation itself threw. Failures after that still return the inflated
		// view.
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebinds every row on return, so the rows reflect any change made to the list while
		// paused. This is skipped until the task has set an adapter.
		if(recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
	}
}
