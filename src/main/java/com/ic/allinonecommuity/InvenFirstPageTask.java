/*
 * Loads page 1 of an inven.co.kr mobile board, builds the RecyclerView's layout manager and
 * adapter from it, and sets up paging and pull-to-refresh. Rows are six "_z_z"-joined fields,
 * skipping items with an empty writer and those whose writer's first word is blocked. When
 * scrolling stops on the last row, an InvenPageTask for the next page appends to the list passed
 * to the adapter. A refresh detaches this run's scroll listener and starts a fresh first-page
 * task, which installs a new adapter and listener.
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

public class InvenFirstPageTask extends AsyncTask<Void, String, ArrayList<String>> {
    /**
     * Next page to fetch; starts at 2 because this task itself loads page 1, and grows by one for
     * each page load started.
     */
    private int page = 2;
    private ArrayList<String> items;
    private WeakReference<SwipeRefreshLayout> refreshRef;
    private WeakReference<ProgressBar> progressBarRef;
    private WeakReference<RecyclerView> recyclerRef;
    private LinearLayoutManager layoutManager;
    /**
     * The paging listener this run adds, removed again when a refresh replaces this run, and the
     * last page load it started; the next starts only once that one has finished.
     */
    private RecyclerView.OnScrollListener scrollListener;
    private AsyncTask<?, ?, ?> pageLoad;
    private WeakReference<Context> contextRef;
    private ArrayList<String> blockedWriters;


    InvenFirstPageTask(Context context, SwipeRefreshLayout refreshLayout, RecyclerView contentList,
                       ProgressBar progressBar) {
        contextRef = new WeakReference<>(context);
        progressBarRef = new WeakReference<>(progressBar);
        refreshRef = new WeakReference<>(refreshLayout);
        recyclerRef = new WeakReference<>(contentList);
        // Read once here, on the constructing thread, for page 1; each later page load reads the
        // blocked list again.
        blockedWriters = BookmarkDbHelper.getInstance(context).getBlockedUsers("인벤");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        items = new ArrayList<>();
    }

    @Override
    protected ArrayList<String> doInBackground(Void... voids) {
        try {
            Document doc = Jsoup.connect("http://m.inven.co.kr/board/powerbbs.php?come_idx=2097&p=1").timeout(5000).get();
            Elements eles = doc.select("li.articleSubject");
            StringBuilder sb = new StringBuilder();
            for (Element e : eles) {
                if(e.select("em.writer").text().equals("")) {
                    continue;
                }
                String postWriter = e.select("em.writer").text();
                boolean blocked = false;
                //차단한 유저는 파싱이 안되게
                for(String blockUser : blockedWriters) {
                    // Only the first space-separated word of the writer is compared: a writer text
                    // "A B" is blocked by an entry "A".
                    if(postWriter.split(" ")[0].equals(blockUser)) {
                        blocked = true;
                        break;
                    }
                }
                if(!blocked) {
                    sb.setLength(0);
                    sb.append(e.select("span.title").text());
                    sb.append("_z_z").append(postWriter);
                    sb.append("_z_z").append(e.select("span.postdate").text());
                    sb.append("_z_z").append(e.select("span.hit").text());
                    sb.append("_z_z").append(e.select("a.subject").attr("href"));
                    sb.append("_z_z").append(e.select("a.cmtWrapForList").text());
                    items.add(sb.toString());
                }
            }
            // The returned list is items itself, so the list handed to the adapter and the list
            // later page tasks append to are one object.
            return items;
        } catch (Exception ignored) {
            // On any failure the rows parsed so far are kept and these five notice rows follow;
            // their date, views and link fields hold "NULL".
            items.add("네트워크 상태 확인 후 새로 고침 해보세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            items.add("지속적으로 안될 경우 해결방안_z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            items.add("1. 사이트가 서버 점검 중인지 확인하세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            items.add("2. 최신 버전의 어플인지 확인해보세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            items.add("3. 1, 2번이 아닌 경우 이메일 문의해주세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");

            return items;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<String> result) {
        // The screen may have gone while the page loaded, and its views with it.
        if (contextRef.get() == null || progressBarRef.get() == null || refreshRef.get() == null || recyclerRef.get() == null) return;
        refreshRef.get().setRefreshing(false);
        progressBarRef.get().setVisibility(View.GONE);
        // The layout manager and adapter are replaced on every run, so a refresh starts from page
        // 1's rows rather than appending to the old ones.
        layoutManager = new LinearLayoutManager(contextRef.get());
        recyclerRef.get().setLayoutManager(layoutManager);
        recyclerRef.get().setHasFixedSize(true);
        recyclerRef.get().setAdapter(new BoardListAdapter(contextRef.get(), result));
        recyclerRef.get().addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Once scrolling stops, the next page loads when layoutManager.findLastVisibleItemPosition() equals the last
                // index of result.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager.findLastVisibleItemPosition() == result.size() - 1
                        && (pageLoad == null || pageLoad.getStatus() == Status.FINISHED)) {
                    // A load starts only if none is running; because page tasks append to result,
                    // result.size() - 1 keeps tracking the current last row, e.g. index 19 with 20
                    // rows, then 34 once 15 more arrive.
                    pageLoad = new InvenPageTask(refreshRef.get(), page, items, recyclerView,
                            layoutManager.findLastVisibleItemPosition(), BookmarkDbHelper.getInstance(contextRef.get()).getBlockedUsers("인벤")).execute();
                    // The page number advances when the load starts, not when it finishes, so a
                    // page that failed is not requested again by scrolling.
                    page++;
                }
            }
        });
        refreshRef.get().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without this removal the old run's listener would keep starting page loads
                // alongside the new run's listener.
                recyclerRef.get().removeOnScrollListener(scrollListener);
                new InvenFirstPageTask(contextRef.get(), refreshRef.get(), recyclerRef.get(), progressBarRef.get()).execute();
            }
        });
    }
}
