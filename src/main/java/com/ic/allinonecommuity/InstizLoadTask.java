/*
 * Fetches the board's first list page in the background and turns each table row after the header
 * rows into one "_z_z"-joined record. It then hands the list to a RecyclerView adapter on the main
 * thread. Rows whose nickname is in the blocked list are dropped. An empty table yields one notice
 * record, and any exception appends five notice records. After binding, a scroll listener starts
 * one InstizPageTask at a time for pages 2, 3 and on, sharing this run's result list, and a swipe
 * refresh starts a fresh instance of this task.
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
 * First-page loader with the same "_z_z" record format as GasengiLoadTask, but it reads table
 * rows, skips eighteen header rows and adds a view-count field.
 */
public class InstizLoadTask extends AsyncTask<Void, String, ArrayList<String>> {
    private ArrayList<String> results;
    /**
     * Next page number to request; this task fetches page 1 itself, so paging starts at 2, and a
     * new instance after a refresh starts over at 2.
     */
    private int page = 2;
    private WeakReference<Context> contextRef;
    private WeakReference<ProgressBar> progressBarRef;
    private WeakReference<SwipeRefreshLayout> refreshRef;
    private WeakReference<RecyclerView> recyclerRef;
    private LinearLayoutManager layoutManager;
    /**
     * The paging listener this run adds, removed again when a refresh replaces this run, and the
     * last page load it started; the next starts only once that one has finished.
     */
    private RecyclerView.OnScrollListener scrollListener;
    private AsyncTask<?, ?, ?> pageLoad;
    private ArrayList<String> blockedlist;

    InstizLoadTask(Context context, SwipeRefreshLayout refreshLayout, RecyclerView recyclerview, ProgressBar progressbar) {
        this.contextRef = new WeakReference<Context>(context);
        this.progressBarRef = new WeakReference<ProgressBar>(progressbar);
        this.refreshRef = new WeakReference<SwipeRefreshLayout>(refreshLayout);
        this.recyclerRef = new WeakReference<RecyclerView>(recyclerview);
        // Read once here, on the thread that creates the task, and consulted only by
        // doInBackground; blocks added later reach the first page only after a refresh.
        this.blockedlist = BookmarkDbHelper.getInstance(context).getBlockedUsers("인스티즈");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        results = new ArrayList<String>();
    }

    @Override
    protected ArrayList<String> doInBackground(Void... voids) {
        try {
            // A five-second timeout; a slow or failed fetch throws and lands in the catch below.
            Document listdoc = Jsoup.connect("https://www.instiz.net/pt?page=1#greentop").timeout(5000).get();
            Elements listPosts = listdoc.select("table.mainboard tbody tr");

            int index = 0;
            StringBuilder tempString = new StringBuilder();
            // Only a table with no rows gets this notice; a table with eighteen or fewer rows
            // skips every row and returns an empty list instead.
            if (listPosts.size() == 0) {
                results.add("\uc778\uc2a4\ud2f0\uc988 \uc810\uac80\uc911\uc774\uac70\ub098 \ubcc0\ub3d9\ub418\uc5c8\uc2b5\ub2c8\ub2e4._z_z\uad00\ub9ac\uc790_z_zNULL_z_zNULL_z_zNULL_z_z^^");
                return results;
            }
            for (Element tempPost : listPosts) {
                // the first eighteen rows are skipped
                if (index <= 17) {
                    index++;
                    continue;
                }
                // index advances only while skipping, so past the header it stays at 18 and every
                // later row reaches the blocked-nickname check.
                String listNickname = tempPost.select("td.listnm a").text();
                boolean isBlockedUser = false;
                for (String blocked : blockedlist) {
                    if (listNickname.equals(blocked)) {
                        isBlockedUser = true;
                        break;
                    }
                }
                if (isBlockedUser) {
                    continue;
                }
                // The builder is reused per row, so it is cleared first; each record has six
                // fields: title, nickname, the second td.listno cell, the third prefixed as a view
                // count, the full link and the comment text.
                tempString.setLength(0);
                tempString.append(tempPost.select("td span#subject a").text());
                tempString.append("_z_z");
                tempString.append(listNickname);
                tempString.append("_z_z");
                // get(1) and get(2) throw if a row has fewer than three td.listno cells, which
                // ends the loop and sends control to the catch.
                tempString.append(tempPost.select("td.listno").get(1).text());
                tempString.append("_z_z");
                tempString.append("조회수 ");
                tempString.append(tempPost.select("td.listno").get(2).text());
                tempString.append("_z_z");
                tempString.append("http://www.instiz.net");
                tempString.append(tempPost.select("td.listsubject a").attr("href").substring(2));
                tempString.append("_z_z");
                tempString.append(tempPost.select("td.listsubject a.cmt2").text());
                results.add(tempString.toString());
            }
        } catch (Exception e) {
            // Records parsed before the failure stay in the list, and these five notice records
            // follow them.
            results.add("\ub124\ud2b8\uc6cc\ud06c \uc0c1\ud0dc \ud655\uc778 \ud6c4 \uc0c8\ub85c \uace0\uce68 \ud574\ubcf4\uc138\uc694._z_z\uad00\ub9ac\uc790_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            results.add("\uc9c0\uc18d\uc801\uc73c\ub85c \uc548\ub420 \uacbd\uc6b0 \ud574\uacb0\ubc29\uc548_z_z\uad00\ub9ac\uc790_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            results.add("1. \uc0ac\uc774\ud2b8\uac00 \uc11c\ubc84 \uc810\uac80 \uc911\uc778\uc9c0 \ud655\uc778\ud558\uc138\uc694._z_z\uad00\ub9ac\uc790_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            results.add("2. \ucd5c\uc2e0 \ubc84\uc804\uc758 \uc5b4\ud50c\uc778\uc9c0 \ud655\uc778\ud574\ubcf4\uc138\uc694._z_z\uad00\ub9ac\uc790_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            results.add("3. 1, 2\ubc88\uc774 \uc544\ub2cc \uacbd\uc6b0 \uc774\uba54\uc77c \ubb38\uc758\ud574\uc8fc\uc138\uc694._z_z\uad00\ub9ac\uc790_z_zNULL_z_zNULL_z_zNULL_z_z^^");
        }
        return results;
    }

    @Override
    protected void onPostExecute(final ArrayList<String> results) {
        // The screen may have gone while the page loaded, and its views with it.
        if (contextRef.get() == null || progressBarRef.get() == null || refreshRef.get() == null || recyclerRef.get() == null) return;
        refreshRef.get().setRefreshing(false);
        progressBarRef.get().setVisibility(View.GONE);

        // Kept in the field because the scroll listener below asks it for the last visible
        // position.
        layoutManager = new LinearLayoutManager(contextRef.get());
        recyclerRef.get().setLayoutManager(layoutManager);
        recyclerRef.get().setHasFixedSize(true);
        // The adapter receives the same list object that doInBackground filled, which is also what
        // the page task is given.
        recyclerRef.get().setAdapter(new BoardListAdapter(contextRef.get(), results));

        recyclerRef.get().addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // load the next page once the last item is reached
                if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                        layoutManager.findLastVisibleItemPosition() == results.size() - 1 && (pageLoad == null || pageLoad.getStatus() == Status.FINISHED)) {
                    // The blocked list is read again from the database here rather than reusing
                    // blockedlist.
                    pageLoad = new InstizPageTask(refreshRef.get(), page, InstizLoadTask.this.results, recyclerView, layoutManager.findLastVisibleItemPosition(),
                            BookmarkDbHelper.getInstance(contextRef.get()).getBlockedUsers("인스티즈")).execute();
                    // Advanced right after starting the page task, so the next trigger, once this
                    // one has finished, asks for the following page.
                    page++;
                }
            }
        });

        refreshRef.get().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without this, the old listener would keep paging with this run's list and
                // counter alongside the new run's listener.
                recyclerRef.get().removeOnScrollListener(scrollListener);
                new InstizLoadTask(contextRef.get(), refreshRef.get(), recyclerRef.get(), progressBarRef.get()).execute();
            }
        });
    }
}
