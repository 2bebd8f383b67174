/*
 * Fetches the first page of a best-posts listing and builds one "_z_z"-joined row of six fields
 * for each table row. Table rows that contain a td.padding_8 cell are skipped, and so are posts
 * whose author is blocked. The rows are shown in the given RecyclerView. If the fetch or the
 * parsing throws, five notice rows follow any rows already built. A scroll listener starts a
 * RuliwebFetchTask for the next page number when scrolling stops on the last row, and
 * pull-to-refresh removes that listener and starts a new run of this task.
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

public class RuliwebHumorTask extends AsyncTask<Void, String, ArrayList<String>> {

    /**
     * Held weakly, so a running task alone does not keep the screen's context or views alive.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<ProgressBar> progressBarRef;
    private WeakReference<SwipeRefreshLayout> refreshLayoutRef;
    private WeakReference<RecyclerView> recyclerRef;
    /**
     * Made in onPreExecute and returned by doInBackground, so it is the same list as
     * onPostExecute's result and the one handed to each page load.
     */
    private ArrayList<String> items;
    /**
     * Replaced on every run; the scroll listener reads the last visible position from it.
     */
    private LinearLayoutManager layoutManager;
    /**
     * The paging listener this run adds, removed again when a refresh replaces this run, and the
     * last page load it started; the next starts only once that one has finished.
     */
    private RecyclerView.OnScrollListener scrollListener;
    private AsyncTask<?, ?, ?> pageLoad;
    /**
     * Page 1 is loaded here, so the first page load asks for 2 and each load started adds one.
     */
    private int page = 2;
    /**
     * Read once for page 1; page loads get a fresh read of the same names.
     */
    private ArrayList<String> blockedList;
    RuliwebHumorTask(Context context, SwipeRefreshLayout refreshLayout, RecyclerView rv, ProgressBar progressBar) {
        this.contextRef = new WeakReference<>(context);
        this.progressBarRef = new WeakReference<>(progressBar);
        this.refreshLayoutRef = new WeakReference<>(refreshLayout);
        this.recyclerRef = new WeakReference<>(rv);
        this.blockedList = BookmarkDbHelper.getInstance(context).getBlockedUsers("루리웹");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.items = new ArrayList<>();
    }

    @Override
    protected ArrayList<String> doInBackground(Void... strings) {
        try {
            // Five-second timeout; any exception here or in the loop goes to the catch, and rows
            // built before it stay.
            Document doc = Jsoup.connect("http://m.ruliweb.com/best/humor?page=1").timeout(5000).get();
            Elements posts = doc.select("div.board_main table.board_list_table tr.table_body");
            StringBuilder builder = new StringBuilder();
            for (Element post : posts) {
                // Table rows holding a td.padding_8 cell are passed over before any field is read.
                if (!post.select("td.padding_8").isEmpty())
                    continue;
                // Compared exactly and case-sensitively with each blocked name.
                String username = post.select("td.subject div.info span.writer").text();
                boolean isBlocked = false;
                for (String temp : blockedList) {
                    if (username.equals(temp)) {
                        isBlocked = true;
                        break;
                    }
                }
                if (isBlocked) {
                    continue;
                }
                // One builder serves every row, so it is emptied first.
                builder.setLength(0);
                // The title field is the board name, a space, then the subject text.
                builder.append(post.select("td.subject div.info a.board_name").text());
                builder.append(" ");
                builder.append(post.select("td.subject div.title a.subject_link").text());
                builder.append("_z_z");
                builder.append(username);
                builder.append("_z_z");
                // The first two characters of the time text are dropped, e.g. "xy10" gives "10"; a
                // text shorter than two characters throws and ends parsing through the catch.
                builder.append(post.select("td.subject div.info span.time").text().substring(2));
                builder.append("_z_z");
                // The remaining fields are the hit text, the subject href as given with no host
                // added, and the reply count.
                builder.append(post.select("td.subject div.info span.hit").text());
                builder.append("_z_z");
                builder.append(post.select("td.subject div.title a.subject_link").attr("href"));
                builder.append("_z_z");
                builder.append(post.select("td.subject div.title span.num_reply span.num").text());
                items.add(builder.toString());
            }
        } catch (Exception e) {
            // Notice rows keep the six-field layout with "NULL" in the middle three and "^^" last,
            // so they fit in the same list as posts.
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
        // A new layout manager and adapter on every run, so a refresh replaces all rows shown
        // before, appended pages included.
        layoutManager = new LinearLayoutManager(contextRef.get());
        recyclerRef.get().setLayoutManager(layoutManager);
        recyclerRef.get().setHasFixedSize(true);
        recyclerRef.get().setAdapter(new BoardListAdapter(contextRef.get(), result));
        // Kept in a field so onRefresh can detach it; each run adds its own listener, and earlier
        // ones would otherwise stay attached.
        recyclerRef.get().addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Acts only when scrolling is idle and the last load has finished, so one stop at
                // the bottom starts at most one load.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && (pageLoad == null || pageLoad.getStatus() == Status.FINISHED)) {
                    int lastPosition = layoutManager.findLastVisibleItemPosition();
                    // result and items are one list; e.g. with 25 rows a load starts when row 24
                    // is the last visible.
                    if (lastPosition == result.size() - 1) {
                        // The blocked names are read again here, so the page load gets the current
                        // list.
                        pageLoad = new RuliwebFetchTask(refreshLayoutRef.get(), page, items, recyclerView, layoutManager.findLastVisibleItemPosition(),
                                BookmarkDbHelper.getInstance(contextRef.get()).getBlockedUsers("루리웹")).execute();
                        // Advanced when the load starts, not when it succeeds, so a page is asked
                        // for once.
                        page++;
                    }
                }
            }
        });

        // setOnRefreshListener replaces any earlier refresh listener, so only the scroll listener
        // needs removing.
        refreshLayoutRef.get().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                recyclerRef.get().removeOnScrollListener(scrollListener);
                // The new run sets its own adapter and layout manager and pages again from 2.
                new RuliwebHumorTask(contextRef.get(), refreshLayoutRef.get(), recyclerRef.get(), progressBarRef.get()).execute();
            }
        });
    }

}
