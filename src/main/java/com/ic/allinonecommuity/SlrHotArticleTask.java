/*
 * Loads the first screen of a hot-article list into a RecyclerView and sets up paging on scroll
 * and swipe-to-refresh. doInBackground first reads the desktop page's paging links to pick a
 * starting page number. It then parses the mobile list into "_z_z"-joined six-field strings,
 * skipping blocked authors. onPostExecute installs a new layout manager and adapter over those
 * strings. It also adds a scroll listener that starts an SlrPageTask for the next lower page once
 * the last row is visible, and a refresh listener that swaps this run for a fresh
 * SlrHotArticleTask.
 */
package com.ic.allinonecommuity;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class SlrHotArticleTask extends AsyncTask<Void, String, ArrayList<String>> {
    private WeakReference<Context> contextRef;
    private WeakReference<RecyclerView> recyclerViewRef;
    private WeakReference<SwipeRefreshLayout> refreshLayoutRef;
    private WeakReference<ProgressBar> progressBarRef;
    private LinearLayoutManager layoutManager;
    /**
     * The paging listener this run adds, removed again when a refresh replaces this run, and the
     * last page load it started; the next starts only once that one has finished.
     */
    private RecyclerView.OnScrollListener scrollListener;
    private AsyncTask<?, ?, ?> pageLoad;
    private ArrayList<String> results;
    private int page;
    private ArrayList<String> blockedNames;

    SlrHotArticleTask(Context context, SwipeRefreshLayout refreshLayout, RecyclerView recyclerView, ProgressBar progressBar) {
        this.contextRef = new WeakReference<>(context);
        this.progressBarRef = new WeakReference<>(progressBar);
        this.refreshLayoutRef = new WeakReference<>(refreshLayout);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // The blocked list is read once here, at construction, and filters only this first list.
        // Each later page load reads it again, so blocks added in between apply to new pages.
        this.blockedNames = BookmarkDbHelper.getInstance(context).getBlockedUsers("SLR");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A fresh list is made per run, on the UI thread, before doInBackground starts filling it.
        results = new ArrayList<>();
    }

    @Override
    protected ArrayList<String> doInBackground(Void... params) {
        try {
            Connection connection = Jsoup.connect("http://www.slrclub.com/l/hot_article/").timeout(5000);
            Document doc = connection.get();
            Iterator<Element> it = doc.select("div#slrct table#bbs_foot td.paging a").iterator();
            // count numbers the paging links from 1, so the tenth link's text becomes page. With
            // fewer than ten links, page stays 0. Link text that is not a number throws and ends
            // in the catch block.
            int count = 1;
            while (it.hasNext()) {
                if (count == 10) {
                    page = Integer.parseInt(it.next().text());
                    break;
                }
                it.next();
                count++;
            }
            // This second request sets no timeout of its own, unlike the first one.
            connection = Jsoup.connect("http://m.slrclub.com/l/hot_article/");
            doc = connection.get();
            ArrayList<Element> datas = doc.select("ul.list li");
            StringBuilder sb = new StringBuilder();
            for (Element data : datas) {
                String name = data.select("div.article div.article-info").text();
                boolean isBlocked = false;
                for (String blockedName : blockedNames) {
                    // Only the first space-separated word of the author line is compared. The
                    // whole line is still stored as the second field.
                    if (name.split(" ")[0].equals(blockedName)) {
                        isBlocked = true;
                        break;
                    }
                }
                if (!isBlocked) {
                    sb.setLength(0);
                    sb.append(data.select("div.article div.subject a").text()).append("_z_z");
                    sb.append(name).append("_z_z");
                    sb.append(" ").append("_z_z");
                    sb.append(" ").append("_z_z");
                    // The href is joined to a fixed host prefix to make a full link.
                    sb.append("http://m.slrclub.com").append(data.select("div.article div.subject a").attr("href")).append("_z_z");
                    // A comment count of "0" is stored as an empty field.
                    sb.append(data.select("div.cmt2").text().equals("0") ? "" : data.select("div.cmt2").text());
                    this.results.add(sb.toString());
                }
            }
        } catch (Exception e) {
            results.add("네트워크 상태 확인 후 새로 고침 해보세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            results.add("지속적으로 안될 경우 해결방안_z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            results.add("1. 사이트가 서버 점검 중인지 확인하세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            results.add("2. 최신 버전의 어플인지 확인해보세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            results.add("3. 1, 2번이 아닌 경우 이메일 문의해주세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
        }
        return results;
    }

    @Override
    protected void onPostExecute(ArrayList<String> results) {
        // The screen may have gone while the page loaded, and its views with it.
        if (contextRef.get() == null || progressBarRef.get() == null || refreshLayoutRef.get() == null || recyclerViewRef.get() == null) return;
        refreshLayoutRef.get().setRefreshing(false);
        progressBarRef.get().setVisibility(View.GONE);
        layoutManager = new LinearLayoutManager(contextRef.get());
        recyclerViewRef.get().setLayoutManager(layoutManager);
        recyclerViewRef.get().setHasFixedSize(true);
        // The adapter receives the same list object that doInBackground filled, which is also
        // this.results. Page tasks therefore append straight into what it shows.
        recyclerViewRef.get().setAdapter(new BoardListAdapter(contextRef.get(), results));
        recyclerViewRef.get().addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
            //아래로 스크롤 끝까지 내렸을때
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Triggers when scrolling stops with findLastVisibleItemPosition() at the last index. The same list is
                    // handed on, so the page task appends to what the adapter shows.
                    if (layoutManager.findLastVisibleItemPosition() == results.size() - 1 && (pageLoad == null || pageLoad.getStatus() == Status.FINISHED)) {
                        // page counts down. If the starting page was 57, the first stop at the
                        // bottom loads 56, the next loads 55, and so on. A stop while a load is
                        // still running does nothing.
                        page--;
                        pageLoad = new SlrPageTask(refreshLayoutRef.get(), page, SlrHotArticleTask.this.results, recyclerViewRef.get(), layoutManager.findLastVisibleItemPosition(), BookmarkDbHelper.getInstance(contextRef.get()).getBlockedUsers("SLR")).execute();
                    }
                }
            }
        });
        refreshLayoutRef.get().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            //새로고침
            @Override
            public void onRefresh() {
                // The new run adds its own scroll listener, so this one is removed first to leave
                // a single paging listener on the view.
                recyclerViewRef.get().removeOnScrollListener(scrollListener);
                // The new task builds a new adapter, scroll listener and refresh listener in its
                // own onPostExecute.
                new SlrHotArticleTask(contextRef.get(), refreshLayoutRef.get(), recyclerViewRef.get(), progressBarRef.get()).execute();
            }
        });
    }
}
