/*
 * Fetches the first page of a board listing in the background and turns each post whose author is
 * not blocked into one text row of six fields joined by "_z_z". It then shows those rows in the
 * RecyclerView it was given. If the fetch or the parsing throws, five notice rows in the same
 * layout follow any rows already built. Once the rows are shown, a scroll listener starts a
 * BobaeFetchTask for the next page number whenever scrolling stops on the last row. A
 * pull-to-refresh listener drops that scroll listener and starts a fresh run of this task.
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

public class BobaedreamBestTask extends AsyncTask<Void, String, ArrayList<String>> {

    /**
     * Held weakly, so this task alone does not keep the screen's context or views alive while the
     * page loads.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<ProgressBar> progressBarRef;
    private WeakReference<SwipeRefreshLayout> refreshLayoutRef;
    private WeakReference<RecyclerView> recyclerRef;
    /**
     * Created in onPreExecute and returned by doInBackground, so it is the very list onPostExecute
     * receives as result and also the list handed to each page load.
     */
    private ArrayList<String> items;
    /**
     * Read once when the task is built; each page load is given a fresh read of the same names
     * instead.
     */
    private ArrayList<String> blockedList;
    /**
     * Built anew in each onPostExecute and used by the scroll listener to find the last visible
     * row.
     */
    private LinearLayoutManager layoutManager;
    /**
     * The paging listener this run adds, removed again when a refresh replaces this run, and the
     * last page load it started; the next starts only once that one has finished.
     */
    private RecyclerView.OnScrollListener scrollListener;
    private AsyncTask<?, ?, ?> pageLoad;
    /**
     * Next page number to ask for; this task loads page 1 itself, so paging begins at 2 and rises
     * by one for each load started.
     */
    private int page = 2;

    BobaedreamBestTask(Context context, SwipeRefreshLayout refreshLayout, RecyclerView rv, ProgressBar progressBar) {
        this.contextRef = new WeakReference<>(context);
        this.progressBarRef = new WeakReference<>(progressBar);
        this.refreshLayoutRef = new WeakReference<>(refreshLayout);
        this.recyclerRef = new WeakReference<>(rv);
        this.blockedList = BookmarkDbHelper.getInstance(context).getBlockedUsers("보배드림");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.items = new ArrayList<>();
    }

    @Override
    protected ArrayList<String> doInBackground(Void... strings) {
        try {
            // A five-second timeout applies; any exception here or in the loop below goes to the
            // catch, and rows already added stay in front of the notice rows.
            Document doc = Jsoup.connect("http://m.bobaedream.co.kr/board/new_writing/best/1").timeout(5000).get();
            Elements posts = doc.select("div.content ul.rank li");
            StringBuilder builder = new StringBuilder();
            for (Element post : posts) {
                // The first span.block text is the author; get(0) throws when the row has none,
                // which ends parsing through the catch.
                String username = post.select("a div.txt2 span.block").get(0).text();
                boolean isBlocked = false;
                // Exact, case-sensitive comparison with each blocked name; one match skips the
                // whole row.
                for (String temp : blockedList) {
                    if (username.equals(temp)) {
                        isBlocked = true;
                        break;
                    }
                }
                if (isBlocked) {
                    continue;
                }
                // One builder is reused for every row, so it is emptied before each.
                builder.setLength(0);
                // Field order: title, author, the second and third span.block texts, link, and the
                // div.txt5 span.num text.
                builder.append(post.select("a div.txt span.cont").text());
                builder.append("_z_z");
                builder.append(username);
                builder.append("_z_z");
                builder.append(post.select("a div.txt2 span.block").get(1).text());
                builder.append("_z_z");
                builder.append(post.select("a div.txt2 span.block").get(2).text());
                builder.append("_z_z");
                // The href is appended to the site's host prefix to form the link field.
                builder.append("http://m.bobaedream.co.kr").append(post.select("a").attr("href"));
                builder.append("_z_z");
                // The last field is bracketed, e.g. a span.num text of 12 becomes "[12]".
                builder.append("[").append(post.select("div.txt5 span.num").text()).append("]");
                items.add(builder.toString());
            }
        } catch (Exception e) {
            // Notice rows keep the six-field layout, with "NULL" in the three middle fields and
            // "^^" last, so they can sit in the same list as post rows.
            items.add("네트워크 상태 확인 후 새로 고침 해보세요." + "_z_z" + "관리자" + "_z_z" +
                    "NULL" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "^^");
            items.add("지속적으로 안될 경우 해결방안" + "_z_z" + "관리자" + "_z_z" +
                    "NULL" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "^^");
            items.add("1. 사이트가 서버 점검 중인지 확인하세요." + "_z_z" + "관리자" + "_z_z" +
                    "NULL" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "^^");
            items.add("2. 최신 버전의 어플인지 확인해보세요." + "_z_z" + "관리자" + "_z_z" +
                    "NULL" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "^^");
            items.add("3. 1, 2번이 아닌 경우 이메일 문의해주세요." + "_z_z" + "관리자" + "_z_z" +
                    "NULL" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "^^");
        }
        return items;
    }

    @Override
    protected void onPostExecute(final ArrayList<String> result) {
        // The screen may have gone while the page loaded, and its views with it.
        if (contextRef.get() == null || progressBarRef.get() == null || refreshLayoutRef.get() == null || recyclerRef.get() == null) return;
        // Cancel the refresh
        refreshLayoutRef.get().setRefreshing(false);
        progressBarRef.get().setVisibility(View.GONE);
        // A new layout manager and adapter on every run, so a refresh replaces everything the
        // previous run showed, appended pages included.
        layoutManager = new LinearLayoutManager(contextRef.get());
        recyclerRef.get().setLayoutManager(layoutManager);
        recyclerRef.get().setHasFixedSize(true);
        recyclerRef.get().setAdapter(new BoardListAdapter(contextRef.get(), result));
        // Stored so onRefresh can remove it; each run adds its own listener, and without removal
        // earlier ones would stay attached and keep firing.
        recyclerRef.get().addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Acts only once scrolling comes to rest and no earlier page load is still
                // running, so one stop at the bottom starts at most one load.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && (pageLoad == null || pageLoad.getStatus() == Status.FINISHED)) {
                    int lastPosition = layoutManager.findLastVisibleItemPosition();
                    // result and items are the same list; e.g. with 20 rows a load starts only
                    // when row 19 is the last visible.
                    if (lastPosition == result.size() - 1) {
                        pageLoad = new BobaeFetchTask(refreshLayoutRef.get(), page, items, recyclerView, layoutManager.findLastVisibleItemPosition(),
                                BookmarkDbHelper.getInstance(contextRef.get()).getBlockedUsers("보배드림")).execute();
                        // Raised as soon as a load starts rather than when it succeeds, so the
                        // page just requested is not asked for again.
                        page++;
                    }
                }
            }
        });

        // setOnRefreshListener replaces any earlier refresh listener, so unlike the scroll
        // listener it needs no removal.
        refreshLayoutRef.get().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                recyclerRef.get().removeOnScrollListener(scrollListener);
                // The new run builds its own adapter, layout manager and scroll listener and
                // restarts paging at page 2.
                new BobaedreamBestTask(contextRef.get(), refreshLayoutRef.get(), recyclerRef.get(), progressBarRef.get()).execute();
            }
        });
    }
}
