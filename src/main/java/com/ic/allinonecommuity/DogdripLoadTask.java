/*
 * Loads the first page of a board, turns each row into one string item, and shows those items in
 * the RecyclerView once the page is in. Each item has six fields joined by "_z_z": title, author,
 * time, a labelled vote count, link, and a span's text. Rows whose author exactly equals a name in
 * blockedNames are dropped. After showing the list, the task adds a scroll listener that starts a
 * DogdripFeedTask for the next page whenever the last row is visible. It also adds a refresh
 * listener that drops that scroll listener and starts a new DogdripLoadTask.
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

public class DogdripLoadTask extends AsyncTask<Void, String, ArrayList<String>> {
    private WeakReference<Context> contextRef;
    private WeakReference<SwipeRefreshLayout> refreshRef;
    private WeakReference<RecyclerView> recyclerRef;
    private WeakReference<ProgressBar> progressRef;
    private ArrayList<String> items;
    private ArrayList<String> blockedNames;
    /**
     * The layout manager is built in onPostExecute and read by the scroll listener to find the
     * last visible row.
     */
    private LinearLayoutManager layoutManager;
    /**
     * The paging listener this run adds, removed again when a refresh replaces this run, and the
     * last page load it started; the next starts only once that one has finished.
     */
    private RecyclerView.OnScrollListener scrollListener;
    private AsyncTask<?, ?, ?> pageLoad;
    /**
     * This starts at 2 because doInBackground fetches page 1; it goes up by one for each page load
     * the listener starts.
     */
    private int page = 2;

    DogdripLoadTask(Context context, SwipeRefreshLayout layout , RecyclerView recyclerView, ProgressBar progressBar){
        contextRef = new WeakReference<>(context);
        progressRef = new WeakReference<>(progressBar);
        refreshRef = new WeakReference<>(layout);
        recyclerRef = new WeakReference<>(recyclerView);

        // The names are read once, on the thread that builds the task, and rows are matched
        // against them by exact string equality.
        blockedNames = BookmarkDbHelper.getInstance(context).getBlockedUsers("개드립");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Each run gets a fresh list, which doInBackground fills and returns.
        items = new ArrayList<>();
    }

    @Override
    protected ArrayList<String> doInBackground(Void... contents) {
        try {

            Document doc = Jsoup.connect("http://www.dogdrip.net/index.php?mid=dogdrip&page=1")
                    .timeout(5000)
                    .get();
            // Every tbody row is read; only blocked authors are skipped.
            Elements rows = doc.select("tbody tr");
            StringBuilder str = new StringBuilder();
            for (Element row : rows){

                String user = row.select("td.author").text();
                boolean isBlockedUser = false;
                for (final String blocked : blockedNames) {
                    if (user.equals(blocked)) {
                        isBlockedUser = true;
                        break;
                    }
                }
                if (isBlockedUser) {
                    continue;
                }

                str.setLength(0);

                str.append(row.select("td span.title-link").text());
                str.append("_z_z");
                str.append(user);
                str.append("_z_z");
                str.append(row.select("td.time").text());
                str.append("_z_z");

                str.append("추천수 ").append(row.select("td.voteNum").text());
                str.append(" _z_z");

                str.append(row.select("td.title a").attr("href"));
                str.append("_z_z");

                str.append(row.select("td span.text-primary").text());
                items.add(str.toString());
            }
        } catch (Exception e) {
            // Any exception, whether from the network or from parsing, appends five fixed message
            // rows with NULL in the time, count and link fields. Rows parsed before the failure
            // stay ahead of them.
            items.add("네트워크 상태 확인 후 새로 고침 해보세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            items.add("지속적으로 안될 경우 해결방안_z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            items.add("1. 사이트가 서버 점검 중인지 확인하세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            items.add("2. 최신 버전의 어플인지 확인해보세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            items.add("3. 1, 2번이 아닌 경우 이메일 문의해주세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
        }


        return items;
    }

    @Override
    protected void onPostExecute(final ArrayList<String> items) {
        // The screen may have gone while the page loaded, and its views with it.
        if (contextRef.get() == null || progressRef.get() == null || refreshRef.get() == null || recyclerRef.get() == null) return;
        refreshRef.get().setRefreshing(false);
        progressRef.get().setVisibility(View.GONE);

        // A new layout manager is made on each run, and the scroll listener below reads this one.
        layoutManager = new LinearLayoutManager(contextRef.get());
        recyclerRef.get().setLayoutManager(layoutManager);
        recyclerRef.get().setHasFixedSize(true);
        // The adapter gets the list doInBackground returned, which is this.items, so later pages
        // reach the screen through the same list.
        recyclerRef.get().setAdapter(new BoardListAdapter(contextRef.get(), items));

        recyclerRef.get().addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // The check runs only once scrolling stops.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && (pageLoad == null || pageLoad.getStatus() == Status.FINISHED)) {
                    // For example, with 20 rows a visible position of 19 equals items.size()-1 and
                    // starts the next page load.
                    int lastPosition = layoutManager.findLastVisibleItemPosition();
                    //마지막 줄이 보이는 경우 새로고침 - 다음 페이지 로드
                    if((items.size()-1) == (lastPosition)){
                        // The feed task gets the same list the adapter shows, the next page
                        // number, and the last visible position as its start. The blocked names
                        // are read again here, so a name blocked since the first load also applies
                        // to this page.
                        pageLoad = new DogdripFeedTask(refreshRef.get(), page, DogdripLoadTask.this.items, recyclerView, layoutManager.findLastVisibleItemPosition(),
                                BookmarkDbHelper.getInstance(contextRef.get()).getBlockedUsers("개드립"))
                                .execute();
                        // The first page load asks for page 2 and the next one for page 3.
                        page++;
                    }
                }
            }
        });
        //기기의 새로고침 이벤트
        refreshRef.get().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //초기화는 제일 처음 리스트를 로딩하는 부분과 같음
                recyclerRef.get().removeOnScrollListener(scrollListener);
                // The new task has its own fresh list and its page counter back at 2. Its
                // onPostExecute replaces the adapter, the layout manager and this refresh
                // listener.
                new DogdripLoadTask(contextRef.get(), refreshRef.get(), recyclerRef.get(), progressRef.get()).execute();
            }
        });
    }
}
