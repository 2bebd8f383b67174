/*
 * Fetches the first listing page and builds one "_z_z"-joined row of six fields for each post
 * whose author is not blocked. It then shows those rows in the RecyclerView it was given. If the
 * fetch or the parsing throws, five notice rows follow any rows already built. When scrolling
 * stops on the last row, a PpomppuMoreTask is started for the next page number and appends that
 * page's rows to this task's list. Pull-to-refresh removes this run's scroll listener and starts a
 * new run of this task.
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

public class PpomppuHotTask extends AsyncTask<Void, String, ArrayList<String>> {

    /**
     * Held weakly, so a running task alone does not keep the screen's context or views alive.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<ProgressBar> progressBarRef;
    private WeakReference<SwipeRefreshLayout> refreshLayoutRef;
    private WeakReference<RecyclerView> recyclerRef;
    /**
     * Made in onPreExecute and returned by doInBackground, so it is the same list as
     * onPostExecute's result and the one each PpomppuMoreTask appends to.
     */
    private ArrayList<String> items;
    /**
     * Read once here for page 1; the scroll listener overwrites it with a fresh read each time it
     * starts a page load.
     */
    private ArrayList<String> blockedList;
    /**
     * Recreated in every onPostExecute; the scroll listener asks it for the last visible row.
     */
    private LinearLayoutManager layoutManager;
    /**
     * The paging listener this run adds, removed again when a refresh replaces this run, and the
     * last page load it started; the next starts only once that one has finished.
     */
    private RecyclerView.OnScrollListener scrollListener;
    private AsyncTask<?, ?, ?> pageLoad;
    /**
     * This task loads page 1, so the first page load asks for 2 and each load started adds one.
     */
    private int page = 2;

    PpomppuHotTask(Context context, SwipeRefreshLayout refreshLayout, RecyclerView rv, ProgressBar progressBar) {
        this.contextRef = new WeakReference<>(context);
        this.progressBarRef = new WeakReference<>(progressBar);
        this.refreshLayoutRef = new WeakReference<>(refreshLayout);
        this.recyclerRef = new WeakReference<>(rv);
        this.blockedList = BookmarkDbHelper.getInstance(context).getBlockedUsers("뽐뿌");
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.items = new ArrayList<>();
    }

    @Override
    protected ArrayList<String> doInBackground(Void... strings) {
        try {
            // Five-second timeout; any exception here or while parsing below goes to the catch,
            // and rows built before it stay.
            Document doc = Jsoup.connect("https://m.ppomppu.co.kr/new/hot_bbs.php?page=1").timeout(5000).get();
            Elements posts = doc.select("div.bbs ul.bbsList li");
            StringBuilder builder = new StringBuilder();
            for (Element post : posts) {
                // The author text that is compared, exactly and case-sensitively, with each
                // blocked name.
                String username = post.select("div.thumb_sec span.ct").text();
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
                // The builder is shared by all rows, so it is emptied before each.
                builder.setLength(0);
                // Field order: strong title, author, span.b text, span.hi field, link, span.rp
                // text.
                builder.append(post.select("div.thumb_sec strong").text());
                builder.append("_z_z");
                builder.append(username);
                builder.append("_z_z");
                builder.append(post.select("div.thumb_sec span.b").text());
                builder.append("_z_z");
                // The fourth field stays empty when span.hi has no text; otherwise the part before
                // the first "/" loses its first character, e.g. "x12/3" gives "12", and is labeled
                // 조회수.
                if (post.select("span.hi").text().length() != 0)
                    builder.append("조회수 ").append(post.select("span.hi").text().split("/")[0].substring(1));
                builder.append("_z_z");
                // The href is put after the site's "new/" path prefix to make the link.
                builder.append("http://m.ppomppu.co.kr/new/").append(post.select("a.noeffect").attr("href"));
                builder.append("_z_z");
                builder.append(post.select("div.thumb_sec span.rp").text());
                items.add(builder.toString());
            }
        } catch (Exception e) {
            // Notice rows use the same six fields, with "NULL" in the middle three and "^^" last,
            // so the list can hold them like posts.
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
        // Kept in a field so onRefresh can detach it; each run adds its own listener.
        recyclerRef.get().addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Acts only once scrolling is idle and the last load has finished, so one stop at
                // the bottom starts at most one load.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && (pageLoad == null || pageLoad.getStatus() == Status.FINISHED)) {
                    int lastPosition = layoutManager.findLastVisibleItemPosition();
                    // result is items, to which PpomppuMoreTask appends, so the last index moves
                    // with each page; with 30 rows a load starts when row 29 is the last visible.
                    if (lastPosition == result.size() - 1) {
                        // The blocked names are read again and stored, so a user blocked after
                        // page 1 is filtered from the next page on.
                        pageLoad = new PpomppuMoreTask(refreshLayoutRef.get(), page, items, recyclerView, layoutManager.findLastVisibleItemPosition(),
                                blockedList = BookmarkDbHelper.getInstance(contextRef.get()).getBlockedUsers("뽐뿌")).execute();
                        // Advanced when the load starts, not when it succeeds, so a page is
                        // requested once.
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
                new PpomppuHotTask(contextRef.get(), refreshLayoutRef.get(), recyclerRef.get(), progressBarRef.get()).execute();
            }
        });
    }
}
