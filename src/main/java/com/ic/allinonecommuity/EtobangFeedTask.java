/*
 * Loads the first page of the board's live list, then builds a fresh layout manager and adapter
 * around it. From there it drives further pages itself: a scroll listener starts one page task at
 * a time when the last row comes into view. The refresh listener removes that scroll listener and
 * starts a new run of this class. Each run owns its own list, page counter and listener, so a
 * refresh begins again from a new list and page 2. Weak references to the context and views mean a
 * finished run does nothing if the screen is gone.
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

//이토방 실시간
public class EtobangFeedTask extends AsyncTask<Void, String, ArrayList<String>> {

    private ArrayList<String> articles;
    /**
     * This is the page number handed to the next page load. It starts at 2 because this run's own
     * fetch asks for page 1, and it goes up by one for each load started.
     */
    private int pageNumber = 2;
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
     * Read once when the task is built; each page load reads the block list again, so names
     * blocked later still apply to later pages.
     */
    private ArrayList<String> blockedNames;

    EtobangFeedTask(Context context, SwipeRefreshLayout swipeRefreshLayout, RecyclerView recyclerView, ProgressBar progressBar) {
        contextRef = new WeakReference<>(context);
        progressBarRef = new WeakReference<>(progressBar);
        refreshLayoutRef = new WeakReference<>(swipeRefreshLayout);
        recyclerViewRef = new WeakReference<>(recyclerView);
        blockedNames = BookmarkDbHelper.getInstance(context).getBlockedUsers("이토방");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A new list is created for each run on the UI thread before the fetch; the adapter and
        // every page load started by this run share this one object.
        articles = new ArrayList<>();
    }

    @Override
    protected ArrayList<String> doInBackground(Void... voids) {
        try {
            Document doc = Jsoup.connect("http://www.etobang.co.kr/plugin/mobile/board.php?bo_table=hit&page=1").timeout(5000).get();
            Elements content = doc.select("ul.board_list li.subject");
            StringBuilder sb = new StringBuilder();
            // 차단된 글은 개수에 포함되지 않음
            int count = 0;
            loop1:
            for (Element element : content) {
                // The first two matched items never reach the block check and always count, so
                // they are dropped whatever their author.
                if(1 < count) {
                    String nickname = element.select("span.name").text();
                    for (String blockedName : blockedNames) {
                        if(nickname.equals(blockedName)){
                            continue loop1;
                        }
                    }
                    sb.setLength(0);
                    // Fields joined by "_z_z": the first div's own text as title, author, first
                    // timestamp, view label with count, link prefixed with the board's base path,
                    // and comment count. A missing div or timestamp throws, which ends the loop in
                    // the catch below.
                    sb.append(element.select("div").first().ownText())
                            .append("_z_z")
                            .append(nickname)
                            .append("_z_z")
                            .append(element.select("span.datetime").get(0).text())
                            .append("_z_z")
                            .append("조회수 ")
                            .append(element.select("span.hit").text())
                            .append("_z_z")
                            .append("http://www.etobang.co.kr/plugin/mobile/")
                            .append(element.select("a").attr("href"))
                            .append("_z_z")
                            .append(element.select("span.comment").text());
                    articles.add(sb.toString());
                }
                // Trace: items counted 0 and 1 are dropped, rows are added while the count runs
                // from 2 to 61, and the increment to 62 ends the loop.
                if(++count == 62) break; //최대 60개 실시간 건져오면 끝
            }
        } catch (Exception e) {
            // Rows built before the exception are kept, and these five notice rows follow them.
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
        // Kept in a field because the scroll listener asks it for the last visible position.
        layoutManager = new LinearLayoutManager(contextRef.get());
        recyclerViewRef.get().setLayoutManager(layoutManager);
        recyclerViewRef.get().setHasFixedSize(true);
        recyclerViewRef.get().setAdapter(new BoardListAdapter(contextRef.get(), articles));
        recyclerViewRef.get().addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // A page is requested only when scrolling has stopped and findLastVisibleItemPosition() on
                // the layout manager equals the last index, and no page is loading.
                if(newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager.findLastVisibleItemPosition() == articles.size() - 1
                        && (pageLoad == null || pageLoad.getStatus() == Status.FINISHED)) {
                    // The load receives the same list object the adapter was built on, the current
                    // page number and freshly read block names. pageNumber rises only after the
                    // load has started, so the first load gets 2 and the next gets 3.
                    pageLoad = new EtobangHitPageTask(refreshLayoutRef.get(), pageNumber, EtobangFeedTask.this.articles, recyclerView, layoutManager.findLastVisibleItemPosition(),
                            BookmarkDbHelper.getInstance(contextRef.get()).getBlockedUsers("이토방")).execute();
                    pageNumber++;
                }
            }
        });

        refreshLayoutRef.get().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without this, this run's listener would stay on the view and keep starting page
                // loads into the old list alongside the new run's listener.
                recyclerViewRef.get().removeOnScrollListener(scrollListener);
                // When it finishes, the new run replaces the layout manager, adapter, scroll
                // listener and this refresh listener.
                new EtobangFeedTask(contextRef.get(), refreshLayoutRef.get(), recyclerViewRef.get(), progressBarRef.get()).execute();
            }
        });
    }
}
