/*
 * Loads the first page of a mobile board list and turns each article entry into one string item.
 * Each item has six "_z_z"-joined fields: category and title, author, two fields read by
 * child-node position, an absolute link, and badge text. The first three entries are skipped, and
 * so are entries whose author exactly equals a blocked name. Once the page is in, the task shows
 * the items in the RecyclerView and adds a scroll listener that starts a YgosuFeedTask for the
 * next page when the last row is visible. It also adds a refresh listener that removes that scroll
 * listener and starts a fresh YgosuLoadTask.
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

public class YgosuLoadTask extends AsyncTask<Void, String, ArrayList<String>> {
    private WeakReference<Context> contextRef;
    private WeakReference<SwipeRefreshLayout> refreshRef;
    private WeakReference<RecyclerView> recyclerRef;
    private WeakReference<ProgressBar> progressRef;
    private ArrayList<String> items;
    private ArrayList<String> blockedNames;
    /**
     * The layout manager is created in onPostExecute and read by the scroll listener to find the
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

    YgosuLoadTask(Context context, SwipeRefreshLayout layout, RecyclerView recyclerView, ProgressBar progressBar) {
        contextRef = new WeakReference<>(context);
        progressRef = new WeakReference<>(progressBar);
        refreshRef = new WeakReference<>(layout);
        recyclerRef = new WeakReference<>(recyclerView);

        // The names are read once, when the task is built, and are compared by exact string
        // equality.
        blockedNames = BookmarkDbHelper.getInstance(context).getBlockedUsers("와이고수");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Each run gets a new list, which doInBackground fills and returns.
        items = new ArrayList<>();
    }

    @Override
    protected ArrayList<String> doInBackground(Void... contents) {
        try {

            Document doc = Jsoup.connect("https://m.ygosu.com/board/real_article/?searcht=&search=&page=1")
                    .timeout(5000)
                    .get();
            Elements rows = doc.select("ul.li2#article_list li");
            StringBuilder str = new StringBuilder();
            // Counts the entries seen, so the ones at positions 0, 1 and 2 are never turned into
            // items.
            int index = 0;
            for (Element row : rows){
                // A blocked row's continue skips the increment below, but index is already above 2
                // by then, so every later entry is still read.
                if(index > 2) {
                    String user =
                            String.valueOf(row.select("p").first().childNode(0));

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

                    str.append(row.select("a span.category").text());
                    str.append(" ");
                    // toString gives the node's HTML form, so &nbsp; entities are replaced with
                    // plain spaces.
                    str.append(row.select("a").first().childNode(1).toString().replace("&nbsp;"," "));

                    str.append("_z_z");
                    str.append(user);
                    str.append("_z_z");
                    // Fields are taken by child-node position (0, 2 and 4), so a p with fewer
                    // child nodes throws and the catch block takes over.
                    str.append(row.select("p").first().childNode(2));
                    str.append("_z_z");

                    str.append(row.select("p").first().childNode(4));
                    str.append("_z_z");

                    // The href is made absolute by prefixing the host.
                    str.append("http://m.ygosu.com").append(row.select("a").attr("href"));
                    str.append("_z_z");

                    str.append(row.select("span.badge").text());
                    items.add(str.toString());
                }

                index += 1;
            }
        } catch (Exception e) {
            // Any failure appends five fixed message rows, with NULL in the third, fourth and link
            // fields, after whatever rows were parsed before it.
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

        // A new layout manager is made on each run, and the scroll listener reads this one.
        layoutManager = new LinearLayoutManager(contextRef.get());
        recyclerRef.get().setLayoutManager(layoutManager);
        recyclerRef.get().setHasFixedSize(true);
        // The adapter shows the returned list, which is this.items, and later pages reach the
        // screen through that same list.
        recyclerRef.get().setAdapter(new BoardListAdapter(contextRef.get(), items));

        recyclerRef.get().addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // The check runs only once scrolling stops.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && (pageLoad == null || pageLoad.getStatus() == Status.FINISHED)) {
                    // For example, with 27 items shown a visible position of 26 equals
                    // items.size()-1 and starts the next page.
                    int lastPosition = layoutManager.findLastVisibleItemPosition();
                    //마지막 줄이 보이는 경우 새로고침 - 다음 페이지 로드
                    if((items.size()-1) == (lastPosition)){
                        // The feed task gets the list the adapter shows, the next page number, and
                        // the last visible position as its start. The blocked names are read again
                        // here, so names blocked after the first load still apply to this page.
                        pageLoad = new YgosuFeedTask(refreshRef.get(), page, YgosuLoadTask.this.items, recyclerView, layoutManager.findLastVisibleItemPosition(),
                                BookmarkDbHelper.getInstance(contextRef.get()).getBlockedUsers("와이고수"))
                                .execute();
                        // The first load started here asks for page 2, and the next one for page
                        // 3.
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
                // The new task starts with an empty list and page 2 again. Its onPostExecute
                // installs a new adapter, layout manager, scroll listener and refresh listener.
                new YgosuLoadTask(contextRef.get(), refreshRef.get(), recyclerRef.get(), progressRef.get()).execute();
            }
        });
    }
}
