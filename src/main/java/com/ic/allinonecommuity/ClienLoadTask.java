/*
 * Loads the first list of posts from a Clien community board page in the background. Each usable
 * row becomes one string of six fields joined by "_z_z", and rows by names in the "클리앙" blocked
 * list are left out. On the UI thread the rows are shown in the RecyclerView through a
 * BoardListAdapter, and a scroll listener is added. Each time the user comes to rest at the last
 * row, that listener hands the same list and the next page number to a ClienPageTask. A swipe
 * refresh removes that listener and starts a fresh ClienLoadTask.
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

public class ClienLoadTask extends AsyncTask<Void, String, ArrayList<String>> {
    /**
     * Rows built by this run. doInBackground returns this list, so the result in onPostExecute is
     * this same object, and each page task receives it too.
     */
    private ArrayList<String> items;
    private ArrayList<String> blockedNames;
    private WeakReference<Context> contextRef;
    private WeakReference<RecyclerView> recyclerViewRef;
    private WeakReference<ProgressBar> progressBarRef;
    private WeakReference<SwipeRefreshLayout> refreshLayoutRef;
    /**
     * Set in onPostExecute and read by the scroll listener to find the last visible row.
     */
    private LinearLayoutManager layoutManager;
    /**
     * The paging listener this run adds, removed again when a refresh replaces this run, and the
     * last page load it started; the next starts only once that one has finished.
     */
    private RecyclerView.OnScrollListener scrollListener;
    private AsyncTask<?, ?, ?> pageLoad;
    /**
     * Page number handed to the next ClienPageTask and raised by one after each start, so the
     * first page task gets 1 and the second gets 2.
     */
    private int pageNumber = 1;

    ClienLoadTask(Context context, SwipeRefreshLayout refreshLayout, RecyclerView recyclerView, ProgressBar progressBar) {
        this.contextRef = new WeakReference<>(context);
        this.progressBarRef = new WeakReference<>(progressBar);
        this.refreshLayoutRef = new WeakReference<>(refreshLayout);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // Read once, on the thread that builds the task, and used for every row of this run; the
        // page tasks read the blocked list again each time.
        this.blockedNames = BookmarkDbHelper.getInstance(context).getBlockedUsers("클리앙");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A fresh list for each run, made on the UI thread before doInBackground fills it.
        items = new ArrayList<>();
    }

    @Override
    protected ArrayList<String> doInBackground(Void... voids) {

        String url = "https://www.clien.net/service/group/community?&od=T33&po=0";
        try {
            // Blocking fetch with a 5000 ms timeout; any failure here or while parsing lands in
            // the catch below.
            Document doc = Jsoup.connect(url).timeout(5000).get();
            Elements rows = doc.select("div.list_item");

            StringBuilder stringBuilder = new StringBuilder();

            int i = 0;

            for (Element row : rows) {

                // Indexes 0 and 1 are skipped, so rows 0 to 21 give at most the 20 rows from 2 to
                // 21. The continue statements below also skip i++, which leaves this test
                // unchanged because i is already past 1 there.
                if (i > 1) { // 상단 고정글 공지 제외

                    stringBuilder.setLength(0);

                    // 없으면 패스
                    if (!row.select("div.list_time span.time").isEmpty()) {
                        // Rows without a time span are passed over. Field 0 is the text of the
                        // second span inside the link.
                        stringBuilder.append(row.select("a span:eq(1)").text()); //0
                        stringBuilder.append("_z_z");

                        // An empty nickname gets the fixed name "이미지" as field 1, so blocking that
                        // name drops every such row.
                        if (row.select("span.nickname").text().length() == 0) {
                            boolean noBlock = true;

                            for (String blockedName : blockedNames) {
                                if ("이미지".equals(blockedName)) {
                                    noBlock = false;
                                    break;
                                }
                            }

                            if (noBlock) {
                                stringBuilder.append("이미지_z_z");
                            } else {
                                continue;
                            }
                        } else {
                            boolean noBlock = true;

                            // A row is dropped only when its nickname text equals a blocked name
                            // exactly, by String.equals.
                            String nickname = row.select("span.nickname").text();

                            for (String blockedName : blockedNames) {
                                if (nickname.equals(blockedName)) {
                                    noBlock = false;
                                    break;
                                }
                            }

                            if (noBlock) {
                                stringBuilder.append(row.select("span.nickname").text()); //1
                                stringBuilder.append("_z_z");
                            } else {
                                continue;
                            }
                        }

                        // Field 2 is the first child node of the time span, appended through its
                        // string form, so later nodes in the span are left out.
                        stringBuilder.append(row.select("div.list_time span.time").first().childNode(0)); //2
                        stringBuilder.append("_z_z");
                        stringBuilder.append("조회 ");
                        // Field 3 is the hit count after a "조회 " label. Field 4 is the post's href
                        // prefixed with the site origin, and field 5 is the text of span.rSymph05.
                        stringBuilder.append(row.select("div.list_hit").text());
                        stringBuilder.append("_z_z");
                        stringBuilder.append("https://www.clien.net");
                        stringBuilder.append(row.select("a.list_subject").attr("href"));
                        stringBuilder.append("_z_z");
                        stringBuilder.append(row.select("span.rSymph05").text());
                        items.add(stringBuilder.toString());

                    }
                }
                i++;
            }

        } catch (Exception e) {
            // On any failure, five fixed notice rows in the same six-field shape are appended
            // after whatever rows were already built, so a parse error part way through keeps the
            // earlier rows.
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

        // Each run makes a new layout manager and adapter, so a refresh replaces the whole list
        // rather than adding to it.
        layoutManager = new LinearLayoutManager(contextRef.get());
        recyclerViewRef.get().setLayoutManager(layoutManager);
        recyclerViewRef.get().setHasFixedSize(true);

        recyclerViewRef.get().setAdapter(new BoardListAdapter(contextRef.get(), result));

        // Checked on every scroll state change; a page load starts only when all three conditions
        // hold.
        recyclerViewRef.get().addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                //최근에 보였던 항목 중 마지막 항목의 position 을 알려줌
                if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager.findLastVisibleItemPosition() == result.size() - 1
                        && (pageLoad == null || pageLoad.getStatus() == Status.FINISHED)) {
                    // Example: with 20 rows, coming to rest with position 19 visible and no page
                    // load running starts one. result and items are one list, so the end position
                    // follows any rows added to it. Blocked names are read fresh for each page.
                    pageLoad = new ClienPageTask(refreshLayoutRef.get(), pageNumber, items, recyclerView, layoutManager.findLastVisibleItemPosition(), BookmarkDbHelper.getInstance(contextRef.get()).getBlockedUsers("클리앙")).execute();
                    // Raised right after a request starts. A second idle at the end before it
                    // finishes asks for nothing.
                    pageNumber++;
                }
            }
        });

        refreshLayoutRef.get().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without this, the old listener would stay on the view beside the new run's
                // listener, and both could start page loads.
                recyclerViewRef.get().removeOnScrollListener(scrollListener);
                // The new task rereads the blocked names and, when it finishes, builds a new list,
                // layout manager and adapter.
                new ClienLoadTask(contextRef.get(), refreshLayoutRef.get(), recyclerViewRef.get(), progressBarRef.get()).execute();
            }
        });
    }
}
