/*
 * Loads page 1 of a best-posts listing with Jsoup, builds one "_z_z"-joined string per post and
 * drops blocked authors. On the UI thread it then installs a fresh layout manager and adapter on
 * the recycler. It adds a scroll listener that starts the next page task whenever scrolling stops
 * on the last row and no earlier page load is still running. A pull-to-refresh drops that listener
 * and runs a new instance of this task, which starts over from page 1.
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

public class FmkoreaBestTask extends AsyncTask<Void, String, ArrayList<String>> {
    private WeakReference<Context> contextRef;
    private WeakReference<RecyclerView> recyclerRef;
    private WeakReference<ProgressBar> progressBarRef;
    private WeakReference<SwipeRefreshLayout> refreshLayoutRef;
    /**
     * The manager is kept as a field because the scroll listener asks it for the last visible row
     * long after onPostExecute has returned.
     */
    private LinearLayoutManager layoutManager;
    /**
     * The paging listener this run adds, removed again when a refresh replaces this run, and the
     * last page load it started; the next starts only once that one has finished.
     */
    private RecyclerView.OnScrollListener scrollListener;
    private AsyncTask<?, ?, ?> pageLoad;
    private ArrayList<String> items;
    private ArrayList<String> blockedNames;
    /**
     * Starts at 2 because this task fetches page 1 itself; a refresh builds a new task, so
     * counting restarts at 2.
     */
    private int nextPage=2;

    FmkoreaBestTask(Context context, SwipeRefreshLayout refreshLayout,  RecyclerView recyclerView, ProgressBar progressBar){
        this.contextRef = new WeakReference<>(context);
        this.progressBarRef = new WeakReference<>(progressBar);
        this.refreshLayoutRef=new WeakReference<>(refreshLayout);
        this.recyclerRef=new WeakReference<>(recyclerView);
        // Read once, on the thread that constructs the task, under the key passed here.
        this.blockedNames=BookmarkDbHelper.getInstance(context).getBlockedUsers("에펨");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A new list for each run; doInBackground returns this same object, and it becomes the
        // adapter's list, so rows appended by page tasks show up in the adapter.
        items = new ArrayList<>();
    }

    @Override
    protected ArrayList<String> doInBackground(Void... voids) {
        try {
            Document doc = Jsoup.connect("https://www.fmkorea.com/index.php?mid=best&page=1").timeout(5000).get();
            ArrayList<Element> el = doc.select("div.fm_best_widget ul li");

            boolean notBlocked; StringBuilder tempStr = new StringBuilder();
            for (Element value : el) {
                // Entries without a title heading are skipped and produce no row.
                if(!value.select("h3.title").isEmpty()) {
                    notBlocked=true;
                    // The first two characters of the author text are dropped before comparing and
                    // storing; text shorter than two characters throws, and the catch below
                    // handles it.
                    String author = value.select("span.author").text().substring(2);

                    for (String blockedName : blockedNames) {
                        if (author.equals(blockedName))
                            notBlocked = false;
                    }

                    if(notBlocked) {
                        tempStr.setLength(0);
                        tempStr.append(value.select("h3.title").text()).append("_z_z");
                        tempStr.append(author).append("_z_z");
                        tempStr.append(value.select("span.regdate").text()).append("_z_z");
                        tempStr.append("추천수").append(' ').append(value.select("span.count").text()).append("_z_z");
                        // The href is appended directly to the site origin, so a root-relative
                        // path yields a full link.
                        tempStr.append("https://www.fmkorea.com").append(value.select("div.li a").attr("href")).append("_z_z");
                        items.add(tempStr.toString());
                    }
                }
            }
        } catch (Exception e) {
            // On any exception, rows already built stay and five fixed rows of the same field
            // shape are appended.
            items.add("네트워크 상태 확인 후 새로 고침 해보세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            items.add("지속적으로 안될 경우 해결방안_z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            items.add("1. 사이트가 서버 점검 중인지 확인하세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            items.add("2. 최신 버전의 어플인지 확인해보세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            items.add("3. 1, 2번이 아닌 경우 이메일 문의해주세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
        }
        return items;
    }

    /**
     * The parameter is the very list the field holds, so the listener's size check sees rows
     * appended by later pages.
     */
    @Override
    protected void onPostExecute(final ArrayList<String> items) {
        // The screen may have gone while the page loaded, and its views with it.
        if (contextRef.get() == null || progressBarRef.get() == null || refreshLayoutRef.get() == null || recyclerRef.get() == null) return;
        refreshLayoutRef.get().setRefreshing(false);
        progressBarRef.get().setVisibility(View.GONE);
        // A new manager and adapter on every run mean a refresh replaces the rows shown rather
        // than adding to them.
        layoutManager = new LinearLayoutManager(contextRef.get());
        recyclerRef.get().setLayoutManager(layoutManager);recyclerRef.get().setHasFixedSize(true);
        recyclerRef.get().setAdapter(new BoardListAdapter(contextRef.get(), items));
        recyclerRef.get().addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                // Fires when scrolling stops with findLastVisibleItemPosition() on the last row. The page task appends to
                // this task's list, which is also the adapter's list. Blocked names are read again
                // for each page.
                if (newState== RecyclerView.SCROLL_STATE_IDLE && layoutManager.findLastVisibleItemPosition() == (items.size() - 1)
                        && (pageLoad == null || pageLoad.getStatus() == Status.FINISHED)) {
                    // view is the recycler raising the event, and the page task appends to this
                    // run's list.
                    pageLoad = new FmkoreaPageTask(refreshLayoutRef.get(), nextPage, FmkoreaBestTask.this.items, view, layoutManager.findLastVisibleItemPosition(), BookmarkDbHelper.getInstance(contextRef.get()).getBlockedUsers("에펨")).execute();
                    // Incremented right after starting the fetch, so the next trigger, once this
                    // fetch is done, asks for the following page.
                    nextPage++;
                }
            }
        });

        // This listener is set again on each run, so only the newest task handles a pull.
        refreshLayoutRef.get().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The old listener has to go first, or scrolling would keep starting page loads
                // that append to the list the replaced adapter used.
                recyclerRef.get().removeOnScrollListener(scrollListener);
                new FmkoreaBestTask(contextRef.get(), refreshLayoutRef.get(),recyclerRef.get(),progressBarRef.get()).execute();
            }
        });
    }
}
