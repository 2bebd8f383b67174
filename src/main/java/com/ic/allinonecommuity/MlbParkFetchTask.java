/*
 * Loads the first page of a board list with Jsoup and, on the UI thread, builds the RecyclerView
 * around it. The blocked writers are read from the database on the thread that creates the task,
 * and matching rows are left out. onPostExecute sets a new layout manager and a BoardListAdapter
 * over the result list. It then adds a scroll listener that starts BullpenPageTask for further
 * pages when the list is scrolled to its end. A pull-to-refresh removes that listener and starts a
 * new MlbParkFetchTask, which rebuilds the adapter and adds its own listener.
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

public class MlbParkFetchTask extends AsyncTask<Void, String, ArrayList<String>> {
    private ArrayList<String> results;
    private WeakReference<Context> contextRef;
    private WeakReference<ProgressBar> progressRef;
    private WeakReference<SwipeRefreshLayout> refreshRef;
    private WeakReference<RecyclerView> recyclerRef;
    /**
     * The page number handed to each further load: 31 first, then 61, 91 and so on, stepping by
     * 30.
     */
    private int nextPage = 31;
    private ArrayList<String> blockedWriters;
    /**
     * Created in onPostExecute and read by the scroll listener to find the last visible row.
     */
    private LinearLayoutManager layoutManager;
    /**
     * The paging listener this run adds, removed again when a refresh replaces this run, and the
     * last page load it started; the next starts only once that one has finished.
     */
    private RecyclerView.OnScrollListener scrollListener;
    private AsyncTask<?, ?, ?> pageLoad;

    MlbParkFetchTask(Context context, SwipeRefreshLayout swipeRefreshLayout, RecyclerView recyclerView, ProgressBar progressBar) {
        this.contextRef = new WeakReference<>(context);
        this.progressRef = new WeakReference<>(progressBar);
        this.refreshRef = new WeakReference<>(swipeRefreshLayout);
        this.recyclerRef = new WeakReference<>(recyclerView);
        // Database read on the constructing thread, before the task runs.
        this.blockedWriters = BookmarkDbHelper.getInstance(context).getBlockedUsers("MLBPARK");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A fresh list for each run, so a refresh never shares rows with the previous adapter.
        results = new ArrayList<>();
    }

    @Override
    protected ArrayList<String> doInBackground(Void... voids) {
        try {
            Document document = Jsoup.connect("http://mlbpark.donga.com/mp/b.php?b=bullpen").timeout(5000).get();
            Elements posts = document.select("div.contents table.tbl_type01 tbody tr");
            StringBuilder sb = new StringBuilder();
            // Counts table rows so the first eight can be passed over.
            int i = 0;
            outer:
            for (Element bpdata : posts) {
                // Only rows from index 8 on are parsed; rows 0 to 7 are skipped without reading
                // them.
                if (7 < i) {
                    String writer = bpdata.select("td.t_left span.nick").text();
                    for(String blockedWriter : blockedWriters) {
                        // A blocked row skips the i++ below; that has no effect, since only rows
                        // already past index 7 reach this check.
                        if (writer.equals(blockedWriter)) continue outer;
                    }

                    sb.setLength(0);
                    /*title*/
                    sb.append("[");
                    sb.append(bpdata.select("a.list_word").text());
                    sb.append("] ");
                    sb.append(bpdata.select("div.tit a.txt").text());
                    sb.append("_z_z");
                    /*writer*/
                    sb.append(writer);
                    sb.append("_z_z");
                    /*time*/
                    sb.append(bpdata.select("td span.date").text());
                    sb.append("_z_z");
                    /*views*/
                    sb.append("조회 ");
                    sb.append(bpdata.select("td.t_right span.viewV").text());
                    sb.append("_z_z");
                    /*link*/
                    sb.append(bpdata.select("div.tit a.txt").attr("href"));
                    sb.append("_z_z");
                    /*replyCount*/
                    sb.append(bpdata.select("a.replycnt span.replycnt").text());
                    results.add(sb.toString());
                }
                i++;
            }
        } catch (Exception e) {
            // On any failure the rows parsed so far stay and the same five notice rows as the
            // other fetch tasks follow.
            results.add("네트워크 상태 확인 후 새로 고침 해보세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            results.add("지속적으로 안될 경우 해결방안_z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            results.add("1. 사이트가 서버 점검 중인지 확인하세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            results.add("2. 최신 버전의 어플인지 확인해보세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            results.add("3. 1, 2번이 아닌 경우 이메일 문의해주세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
        }
        return results;
    }

    @Override
    protected void onPostExecute(final ArrayList<String> results) {
        // The screen may have gone while the page loaded, and its views with it.
        if (contextRef.get() == null || progressRef.get() == null || refreshRef.get() == null || recyclerRef.get() == null) return;
        refreshRef.get().setRefreshing(false);
        progressRef.get().setVisibility(View.GONE);

        // Kept in the field before the listener is added, because the listener reads it on every
        // scroll stop.
        layoutManager = new LinearLayoutManager(contextRef.get());
        recyclerRef.get().setLayoutManager(layoutManager);
        recyclerRef.get().setHasFixedSize(true);
        // The parameter and the field name the same list object, since doInBackground returns the
        // field; later page loads append into it through MlbParkFetchTask.this.results.
        recyclerRef.get().setAdapter(new BoardListAdapter(contextRef.get(), results));

        // Stored in the field so onRefresh can remove exactly this listener.
        recyclerRef.get().addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Load-more fires when scrolling stops and findLastVisibleItemPosition() equals the last index of results.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager.findLastVisibleItemPosition() == results.size() - 1
                        && (pageLoad == null || pageLoad.getStatus() == Status.FINISHED)) {
                    // The last visible position goes in as the start index, and the blocked list
                    // is read again, so blocks added since the first load also apply. The task is
                    // kept in pageLoad for the FINISHED check above.
                    pageLoad = new BullpenPageTask(refreshRef.get(), nextPage, MlbParkFetchTask.this.results, recyclerView, layoutManager.findLastVisibleItemPosition(), BookmarkDbHelper.getInstance(contextRef.get()).getBlockedUsers("MLBPARK")).execute();
                    // Incremented right after execute, so the next trigger, once this load is done,
                    // asks for the following page number.
                    nextPage += 30;
                }
            }
        });

        // SwipeRefreshLayout keeps one refresh listener, so each run replaces the previous run's.
        refreshRef.get().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The new run adds its own paging listener in onPostExecute, so the old one is
                // removed first to keep one listener loading pages.
                recyclerRef.get().removeOnScrollListener(scrollListener);
                new MlbParkFetchTask(contextRef.get(), refreshRef.get(), recyclerRef.get(), progressRef.get()).execute();
            }
        });
    }
}
