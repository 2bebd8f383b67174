/*
 * Loads page 1 of a theqoo square board with filter_mode=best in the background and builds one
 * "_z_z"-joined string of six fields per post row. On the UI thread the rows are shown in the
 * RecyclerView through a BoardListAdapter. Every row carries the fixed name "더쿠", so blocking that
 * name yields a single notice row instead of posts. Coming to rest at the last row starts a
 * TheqooPageTask for the next page, which appends to the same list. A swipe refresh removes the
 * paging listener and starts a new TheqooLoadTask.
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

public class TheqooLoadTask extends AsyncTask<Void, String, ArrayList<String>> {

    /**
     * Returned from doInBackground and also handed to each page task, so it is the list the
     * adapter was built with.
     */
    private ArrayList<String> items;
    private ArrayList<String> blockedNames;
    private WeakReference<Context> contextRef;
    private WeakReference<RecyclerView> recyclerViewRef;
    private WeakReference<ProgressBar> progressBarRef;
    private WeakReference<SwipeRefreshLayout> refreshLayoutRef;
    private LinearLayoutManager layoutManager;
    /**
     * The paging listener this run adds, removed again when a refresh replaces this run, and the
     * last page load it started; the next starts only once that one has finished.
     */
    private RecyclerView.OnScrollListener scrollListener;
    private AsyncTask<?, ?, ?> pageLoad;
    /**
     * The first load reads page=1, so the first page task asks for page 2 and the next for page 3.
     */
    private int pageNumber = 2;

    TheqooLoadTask(Context context, SwipeRefreshLayout refreshLayout, RecyclerView recyclerView, ProgressBar progressBar) {
        this.contextRef = new WeakReference<>(context);
        this.progressBarRef = new WeakReference<>(progressBar);
        this.refreshLayoutRef = new WeakReference<>(refreshLayout);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // Read once at construction; each page task gets a freshly read list.
        this.blockedNames = BookmarkDbHelper.getInstance(context).getBlockedUsers("더쿠");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        items = new ArrayList<>();
    }

    @Override
    protected ArrayList<String> doInBackground(Void... voids) {
        String url = "https://theqoo.net/index.php?mid=square&filter_mode=best&page=1";

        try {
            // 5000 ms timeout; failures from here or from parsing go to the catch.
            Document doc = Jsoup.connect(url).timeout(5000).get();
            Elements rows = doc.select("div.in_content tbody tr");

            StringBuilder stringBuilder = new StringBuilder();

            int i = 0;
            for (Element row : rows) {

                // The first 14 rows, indexes 0 through 13, are skipped, so a page of 14 or fewer
                // rows yields no posts.
                if (i > 13) {  // 상단 고정글 제외 ( 총 14 개 )
                    boolean noBlock = true;

                    for (String blockedName : blockedNames) {
                        // Checked again for each row, but a match breaks out of the row loop after
                        // one notice, so the list holds just that row.
                        if ("더쿠".equals(blockedName)) {
                            items.add("더쿠는 익명으로 운영됩니다. 사용자 차단 시 이용 불가._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
                            noBlock = false;
                            break;
                        }
                    }

                    if (noBlock) {
                        stringBuilder.setLength(0);
                        // get(0) throws when a row has no title link, which ends the loop through
                        // the catch and keeps the rows already built. Field 1 is always "더쿠".
                        stringBuilder.append(row.select("td.title a").get(0).text()); //0
                        stringBuilder.append("_z_z");
                        stringBuilder.append("더쿠_z_z");
                        stringBuilder.append(row.select("td.time").text()); //2
                        stringBuilder.append("_z_z");
                        stringBuilder.append("조회수 ");
                        // Field 3 is the first td.m_no cell after a "조회수 " label. Field 4 is the
                        // href prefixed with the site origin, and field 5 is the reply count link
                        // text.
                        stringBuilder.append(row.select("td.m_no").get(0).text());
                        stringBuilder.append("_z_z");
                        stringBuilder.append("http://theqoo.net");
                        stringBuilder.append(row.select("td.title a").attr("href"));
                        stringBuilder.append("_z_z");
                        stringBuilder.append(row.select("td.title a.replyNum").text());
                        items.add(stringBuilder.toString());
                    } else {
                        // 더쿠 자체가 차단된 경우 안내 한 줄만 남기고 중단
                        break;
                    }
                }
                i++;
            }

        } catch (Exception e) {
            // Five fixed notice rows in the six-field shape, appended after any rows already
            // built.
            items.add("네트워크 상태 확인 후 새로 고침 해보세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            items.add("지속적으로 안될 경우 해결방안_z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            items.add("1. 사이트가 서버 점검 중인지 확인하세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            items.add("2. 최신 버전의 어플인지 확인해보세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            items.add("3. 1, 2번이 아닌 경우 이메일 문의해주세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
        }

        return items;
    }

    @Override
    protected void onPostExecute(ArrayList<String> result) {
        // The screen may have gone while the page loaded, and its views with it.
        if (contextRef.get() == null || progressBarRef.get() == null || refreshLayoutRef.get() == null || recyclerViewRef.get() == null) return;

        refreshLayoutRef.get().setRefreshing(false);
        progressBarRef.get().setVisibility(View.GONE);

        // Each run makes a new layout manager and adapter, so a refresh replaces the list.
        layoutManager = new LinearLayoutManager(contextRef.get());
        recyclerViewRef.get().setLayoutManager(layoutManager);
        recyclerViewRef.get().setHasFixedSize(true);

        recyclerViewRef.get().setAdapter(new BoardListAdapter(contextRef.get(), result));

        recyclerViewRef.get().addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                //최근에 보였던 항목 중 마지막 항목의 position 을 알려줌
                if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager.findLastVisibleItemPosition() == result.size() - 1
                        && (pageLoad == null || pageLoad.getStatus() == Status.FINISHED)) {
                    // result and items are one list, which TheqooPageTask appends to, so the end
                    // position tested above moves with each loaded page. A page load that is still
                    // running blocks the next one.
                    pageLoad = new TheqooPageTask(refreshLayoutRef.get(), pageNumber, items, recyclerView, layoutManager.findLastVisibleItemPosition(), BookmarkDbHelper.getInstance(contextRef.get()).getBlockedUsers("더쿠")).execute();
                    // Raised right after a request starts. A second idle at the end before the
                    // first finishes asks for nothing.
                    pageNumber++;
                }
            }
        });

        refreshLayoutRef.get().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Drops the old listener so that only the new run's listener starts page loads.
                recyclerViewRef.get().removeOnScrollListener(scrollListener);
                new TheqooLoadTask(contextRef.get(), refreshLayoutRef.get(), recyclerViewRef.get(), progressBarRef.get()).execute();
            }
        });
    }
}
