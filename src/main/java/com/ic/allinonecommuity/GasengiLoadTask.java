/*
 * Page 1 of a sports board is fetched with Jsoup off the UI thread, and each list item becomes a
 * six-field "_z_z"-joined row that a new BoardListAdapter shows on the UI thread. After page 1 is
 * shown, onPostExecute adds an idle-scroll listener that starts a GasengiPageTask for pages 2, 3
 * and so on, each appending to the same list object. Only one page load runs at a time, because a
 * new one starts only after the previous one reports FINISHED. A swipe refresh removes that
 * listener and starts a new task of this class, which begins again with its own list and page
 * counter.
 */
package com.ic.allinonecommuity;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Loads the first page of one board, drops blocked nicknames, and packs each post into one
 * "_z_z"-joined string for BoardListAdapter.
 */
public class GasengiLoadTask extends AsyncTask<Void, String, ArrayList<String>> {
    /**
     * Holds the rows on screen. It is created on the UI thread in onPreExecute, filled in
     * doInBackground and grown later by page tasks, so it must exist before doInBackground runs.
     */
    private ArrayList<String> results;
    /**
     * Next page for the scroll loader; page 1 comes from doInBackground, so paging starts at 2.
     */
    private int page = 2;
    /**
     * Views and context are held weakly so this task does not keep them alive after the screen
     * goes away.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<ProgressBar> progressBarRef;
    private WeakReference<SwipeRefreshLayout> refreshRef;
    private WeakReference<RecyclerView> recyclerRef;
    /**
     * Kept in a field so the scroll listener reads the last visible position from the manager it
     * was set up with.
     */
    private LinearLayoutManager layoutManager;
    /**
     * The paging listener this run adds, removed again when a refresh replaces this run, and the
     * last page load it started; the next starts only once that one has finished.
     */
    private RecyclerView.OnScrollListener scrollListener;
    private AsyncTask<?, ?, ?> pageLoad;
    /**
     * Blocked nicknames for page 1 only, compared by exact string equality against the member
     * span's text.
     */
    private ArrayList<String> blockedlist;

    /**
     * Only references are kept here; no view is touched until onPostExecute.
     */
    GasengiLoadTask(Context context, SwipeRefreshLayout refreshLayout, RecyclerView recyclerview, ProgressBar progressbar) {
        this.contextRef = new WeakReference<Context>(context);
        this.progressBarRef = new WeakReference<ProgressBar>(progressbar);
        this.refreshRef = new WeakReference<SwipeRefreshLayout>(refreshLayout);
        this.recyclerRef = new WeakReference<RecyclerView>(recyclerview);
        // Blocked nicknames are read once, on the constructing thread; each later page reads them
        // again, so edits apply from the next page.
        blockedlist = BookmarkDbHelper.getInstance(context).getBlockedUsers("가생이");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A fresh list for each run; the scroll loader appends later pages to this same object.
        this.results = new ArrayList<String>();
    }

    @Override
    protected ArrayList<String> doInBackground(Void... voids) {
        try {
            // Five-second timeout; a timeout or any other exception below ends in the catch.
            Document listdoc = Jsoup.connect("http://www.gasengi.com/m/bbs/board.php?bo_table=sports&page=1&page=1").timeout(5000).get();
            Elements listPosts = listdoc.select("form ul li");

            // index counts only the skipped leading items and stays at 2 afterwards. For five
            // items, items 0 and 1 are skipped and items 2, 3 and 4 are kept.
            int index = 0;
            // One builder is reused for every row; setLength(0) below clears it so a row never
            // carries text from the item before.
            StringBuilder tempString = new StringBuilder();

            for (Element element : listPosts) {
                // the first two list items are skipped
                if (index <= 1) {
                    index++;
                    continue;
                }
                // Blocked rows are dropped after the skip check, so they never count toward the
                // two skipped items.
                String listNickname = element.select("span.member").text();
                boolean isBlockedUser = false;
                // Exact, case-sensitive match; the first hit ends the scan.
                for (String blocked : blockedlist) {
                    if (listNickname.equals(blocked)) {
                        isBlockedUser = true;
                        break;
                    }
                }
                if (isBlockedUser) {
                    continue;
                }
                // fields are joined with "_z_z"
                tempString.setLength(0);
                // A missing subject link, or one with fewer than two child nodes, throws here, and
                // the catch then ends the whole page, not just this row.
                tempString.append(element.select("a.subject").first().childNode(1));
                tempString.append("_z_z");
                tempString.append(listNickname);
                tempString.append("_z_z");
                tempString.append(element.select("span.wr_date").text());
                tempString.append("_z_z");
                // The fourth field is a single space, which keeps six fields: title, nickname,
                // date, blank, link, comment count.
                tempString.append(" _z_z");
                // The link field is this host prefix followed directly by the trimmed href, with
                // no separator between them.
                tempString.append("http://www.gasengi.com");
                // Drops the first five characters of href; an href shorter than five characters
                // throws into the catch.
                tempString.append(element.select("a").attr("href").substring(5));
                tempString.append("_z_z");
                tempString.append(element.select("span.cmt").text());
                // toString copies the builder's text, so clearing the builder for the next item
                // leaves this row intact.
                results.add(tempString.toString());
            }
        } catch (Exception e) {
            // Fallback rows keep the same six-field shape; rows added before the failure stay
            // ahead of them.
            results.add("\ub124\ud2b8\uc6cc\ud06c \uc0c1\ud0dc \ud655\uc778 \ud6c4 \uc0c8\ub85c \uace0\uce68 \ud574\ubcf4\uc138\uc694._z_z\uad00\ub9ac\uc790_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            results.add("\uc9c0\uc18d\uc801\uc73c\ub85c \uc548\ub420 \uacbd\uc6b0 \ud574\uacb0\ubc29\uc548_z_z\uad00\ub9ac\uc790_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            results.add("1. \uc0ac\uc774\ud2b8\uac00 \uc11c\ubc84 \uc810\uac80 \uc911\uc778\uc9c0 \ud655\uc778\ud558\uc138\uc694._z_z\uad00\ub9ac\uc790_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            results.add("2. \ucd5c\uc2e0 \ubc84\uc804\uc758 \uc5b4\ud50c\uc778\uc9c0 \ud655\uc778\ud574\ubcf4\uc138\uc694._z_z\uad00\ub9ac\uc790_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            results.add("3. 1, 2\ubc88\uc774 \uc544\ub2cc \uacbd\uc6b0 \uc774\uba54\uc77c \ubb38\uc758\ud574\uc8fc\uc138\uc694._z_z\uad00\ub9ac\uc790_z_zNULL_z_zNULL_z_zNULL_z_z^^");
        }
        // Both paths return the field list, so onPostExecute receives the object created in
        // onPreExecute.
        return results;
    }

    @Override
    protected void onPostExecute(final ArrayList<String> results) {
        // The screen may have gone while the page loaded, and its views with it.
        if (contextRef.get() == null || progressBarRef.get() == null || refreshRef.get() == null || recyclerRef.get() == null) return;
        // Stops both the pull-to-refresh spinner and the first-load progress bar, since either may
        // have started this run.
        refreshRef.get().setRefreshing(false);
        progressBarRef.get().setVisibility(View.GONE);

        // Layout manager and adapter are replaced on every run, refreshes included.
        layoutManager = new LinearLayoutManager(contextRef.get());
        recyclerRef.get().setLayoutManager(layoutManager);
        recyclerRef.get().setHasFixedSize(true);
        // The argument is the list doInBackground returned, the same object as the field. The
        // adapter, the size check below and each page task therefore share one list.
        recyclerRef.get().setAdapter(new BoardListAdapter(contextRef.get(), results));

        recyclerRef.get().addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // load the next page once the last item is reached
                if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                        layoutManager.findLastVisibleItemPosition() == results.size() - 1 && (pageLoad == null || pageLoad.getStatus() == Status.FINISHED)) {
                    // Passes this task's own list, the one handed to the adapter above, so new
                    // rows land in the list being shown.
                    pageLoad = new GasengiPageTask(refreshRef.get(), page, GasengiLoadTask.this.results, recyclerView, layoutManager.findLastVisibleItemPosition(),
                            BookmarkDbHelper.getInstance(contextRef.get()).getBlockedUsers("가생이")).execute();
                    // Advanced right after starting, not on completion; the next trigger, once this
                    // load is done, asks for page 3.
                    page++;
                }
            }
        });

        // setOnRefreshListener replaces any earlier listener, so only the latest run answers a
        // pull.
        refreshRef.get().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A new task starts over with a new list and page 2.
                recyclerRef.get().removeOnScrollListener(scrollListener);
                new GasengiLoadTask(contextRef.get(), refreshRef.get(), recyclerRef.get(), progressBarRef.get()).execute();
            }
        });
    }
}
