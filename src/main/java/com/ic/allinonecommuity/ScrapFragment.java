package com.ic.allinonecommuity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Objects;

/**
 * Bookmarks tab whose order comes from the spinner; every reload goes through the adapter with
 * the current order.
 */
public class ScrapFragment extends Fragment {
    /**
     * Spinner position, 0 until a selection arrives; the adapter is built with it, and refresh and
     * onResume reuse it.
     */
    private int sortOrder = 0;

    private FloatingActionButton floatingButton;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private PostListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_scrap, container, false);

        final ProgressBar progressBar = rootView.findViewById(R.id.tab_progressbar);
        // Stays hidden; loading on this tab goes through the adapter, not this bar.
        progressBar.setVisibility(View.GONE);

        refreshLayout = rootView.findViewById(R.id.swipe_layout);
        floatingButton = rootView.findViewById(R.id.fbutton);
        recyclerView = rootView.findViewById(R.id.recycleview);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // Created before the spinner listener is set, because onItemSelected calls reload on this
        // field.
        adapter = new PostListAdapter(getActivity(), sortOrder);
        recyclerView.setAdapter(adapter);

        Spinner spinner = rootView.findViewById(R.id.spinner);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> orderAdapter = ArrayAdapter.createFromResource(Objects.requireNonNull(getActivity()),
                R.array.planets_array, R.layout.spinner_item);
        // Specify the layout to use when the list of choices appears
        orderAdapter.setDropDownViewResource(R.layout.spinner_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(orderAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                // Stored first so later refreshes and resumes keep the same order.
                sortOrder = index;
                adapter.reload(sortOrder);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    // show the button only while the app bar is scrolled away
                    if (((MainActivity) Objects.requireNonNull(getActivity())).appBarLayout.getY() < 0) {
                        floatingButton.show();
                    } else {
                        floatingButton.hide();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) Objects.requireNonNull(getActivity())).appBarLayout.setExpanded(true, true);
                recyclerView.scrollToPosition(0);
                // Hidden after jumping to the top; the settling check shows it again only while
                // the app bar is scrolled away.
                floatingButton.hide();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                adapter.reload(sortOrder);
                // Cleared as soon as reload returns, whether or not its work has finished.
                refreshLayout.setRefreshing(false);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the tab reads the bookmarks again.
        adapter.reload(sortOrder);
    }
}
