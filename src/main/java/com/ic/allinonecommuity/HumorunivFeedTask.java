/*
 * Loads the board's first list page and shows it in a freshly built layout manager and adapter.
 * From then on it pages by itself: a scroll listener starts one page loader at a time once the
 * last row is visible. The refresh listener detaches that scroll listener and runs a new instance
 * of this class. Each run has its own row list, page counter and listener, so a refresh starts
 * over with an empty list and a counter at 1. The context and views are held weakly, and a run
 * that finishes after they are gone leaves the screen untouched.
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

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

//웃대 실시간
public class HumorunivFeedTask extends AsyncTask<Void, String, ArrayList<String>> {

    private ArrayList<String> articles;
    /**
     * The first page loader gets 1, since this run's own fetch asks for page 0, and each later
     * loader gets one more.
     */
    private int pageNumber = 1;
    private WeakReference<SwipeRefreshLayout> refreshLayoutRef;
    private LinearLayoutManager layoutManager;
    /**
     * The paging listener this run adds, removed again when a refresh replaces this run, and the
     * last page load it started; the next starts only once that one has finished.
     */
    private RecyclerView.OnScrollListener scrollListener;
    private AsyncTask<?, ?, ?> pageLoad;
    private WeakReference<RecyclerView> recyclerViewRef;
    private WeakReference<Context> contextRef;
    private WeakReference<ProgressBar> progressBarRef;
    /**
     * Read when the task is built; page loaders get a fresh read of the block list, so names
     * blocked afterwards still filter later pages.
     */
    private ArrayList<String> blockedNames;

    HumorunivFeedTask(Context context, SwipeRefreshLayout swipeRefreshLayout, RecyclerView recyclerView, ProgressBar progressBar) {
        contextRef = new WeakReference<>(context);
        this.progressBarRef = new WeakReference<>(progressBar);
        refreshLayoutRef = new WeakReference<>(swipeRefreshLayout);
        recyclerViewRef = new WeakReference<>(recyclerView);
        this.blockedNames = BookmarkDbHelper.getInstance(context).getBlockedUsers("웃대");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A new list is created for each run on the UI thread; the adapter and this run's page
        // loaders all share this same object.
        articles = new ArrayList<>();
    }

    @Override
    protected ArrayList<String> doInBackground(Void... voids) {
        try {
            Document doc = Jsoup.connect("http://m.humoruniv.com/board/list.html?table=pds&pg=0").timeout(5000).get();
            Elements content = doc.select("div#list_body ul a");
            StringBuilder sb = new StringBuilder();
            loop1:
            for (Element element : content) {
                // Entries without both extra spans (time and views) are not posts.
                if (element.select("span.extra").size() < 2) continue;
                String nickname;
                sb.setLength(0);
                // The title goes in before the author check, and for a blocked row this partial
                // text is discarded by the setLength at the next row.
                sb.append(element.select("span.link_hover").text())
                        .append("_z_z");

                // The author is the style_type1 span's text when it has any, else the hu_nick_txt
                // span's. The chosen name is the one checked against the block list and written
                // into the row.
                if (element.select("span.style_type1").text().length() == 0){
                    nickname = element.select("span.hu_nick_txt").text();
                    for (String blockedName : blockedNames) {
                        if (nickname.equals(blockedName)) {
                            continue loop1;
                        }
                    }
                } else {
                    nickname = element.select("span.style_type1").text();
                    for (String blockedName : blockedNames) {
                        if (nickname.equals(blockedName)) {
                            continue loop1;
                        }
                    }
                }
                // Field order: title, author, second extra span, first extra span, board link,
                // comment count. Both extra spans exist because of the size check above, and there
                // is no cap, so every post entry on the page becomes a row.
                sb.append(nickname)
                        .append("_z_z")
                        .append(element.select("span.extra").get(1).text())
                        .append("_z_z")
                        .append(element.select("span.extra").get(0).text())
                        .append("_z_z")
                        .append("http://m.humoruniv.com/board/")
                        .append(element.select("a").attr("href"))
                        .append("_z_z")
                        .append(element.select("span.comment_num").text());
                articles.add(sb.toString());
            }
        } catch (Exception e) {
            // Rows built before the exception are kept, and these five notice rows come after
            // them.
            articles.add("네트워크 상태 확인 후 새로 고침 해보세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            articles.add("지속적으로 안될 경우 해결방안_z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            articles.add("1. 사이트가 서버 점검 중인지 확인하세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            articles.add("2. 최신 버전의 어플인지 확인해보세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            articles.add("3. 1, 2번이 아닌 경우 이메일 문의해주세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
        }
        return articles;
    }

    @Override
    protected void onPostExecute(ArrayList<String> articles) {
        // The screen may have gone while the page loaded, and its views with it.
        if (contextRef.get() == null || progressBarRef.get() == null || refreshLayoutRef.get() == null || recyclerViewRef.get() == null) return;
        refreshLayoutRef.get().setRefreshing(false);
        progressBarRef.get().setVisibility(View.GONE);
        // Kept in a field because the scroll listener reads the last visible position from it.
        layoutManager = new LinearLayoutManager(contextRef.get());
        recyclerViewRef.get().setLayoutManager(layoutManager);
        recyclerViewRef.get().setHasFixedSize(true);
        recyclerViewRef.get().setAdapter(new BoardListAdapter(contextRef.get(), articles));
        recyclerViewRef.get().addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // The next page is requested only when scrolling has stopped and
                // findLastVisibleItemPosition() on the layout manager equals the last index.
                if(newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager.findLastVisibleItemPosition() == articles.size() - 1
                        && (pageLoad == null || pageLoad.getStatus() == Status.FINISHED)) {
                    // The loader gets the same list object the adapter shows, the current page
                    // number and newly read block names. The counter rises only after the loader
                    // has started, so successive loads get 1, 2, 3 and so on.
                    pageLoad = new HumorunivPageLoader(refreshLayoutRef.get(), pageNumber, HumorunivFeedTask.this.articles, recyclerView, layoutManager.findLastVisibleItemPosition(),
                            BookmarkDbHelper.getInstance(contextRef.get()).getBlockedUsers("웃대")).execute();
                    pageNumber++;
                }
            }
        });

        refreshLayoutRef.get().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without this, this run's listener would stay on the view and keep starting
                // loaders into the old list next to the new run's listener.
                recyclerViewRef.get().removeOnScrollListener(scrollListener);
                // When it finishes, the new run swaps in its own layout manager, adapter, scroll
                // listener and refresh listener.
                new HumorunivFeedTask(contextRef.get(), refreshLayoutRef.get(), recyclerViewRef.get(), progressBarRef.get()).execute();
            }
        });
    }
}
