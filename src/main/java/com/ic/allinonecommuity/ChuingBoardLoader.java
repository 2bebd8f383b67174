/*
 * Fetches page 1 of the board off the UI thread and turns each notice and post row into one
 * delimited string. On the UI thread it then installs a list adapter over those strings. The list
 * it fills is the same object it returns. ChuingPageLoader later appends further pages to that
 * list in place, so the scroll check below sees the grown size. Blocked names are read once in the
 * constructor. A swipe refresh drops this run's paging listener and starts a fresh loader, which
 * builds a new list and a new adapter.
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
import java.util.Collections;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Loads page 1 of the board and hands the rows to a new BoardListAdapter. Each row is one string of
 * six fields joined by "_z_z": bracketed han cell plus title, nickname, second eng cell, fourth
 * eng cell prefixed with "조회 ", absolute link, comment text.
 */
public class ChuingBoardLoader extends AsyncTask<Void, String, ArrayList<String>> {
    /**
     * Views are held weakly so a screen that has gone can be collected while the request runs;
     * onPostExecute checks each one before use.
     */
    private WeakReference<SwipeRefreshLayout> refreshRef;
    private WeakReference<RecyclerView> recyclerRef;
    private WeakReference<ProgressBar> progressRef;
    private LinearLayoutManager layoutManager;
    /**
     * The paging listener this run adds, removed again when a refresh replaces this run, and the
     * last page load it started; the next starts only once that one has finished.
     */
    private RecyclerView.OnScrollListener scrollListener;
    private AsyncTask<?, ?, ?> pageLoad;
    private ArrayList<String> items, blockedNames;
    private WeakReference<Context> contextRef;
    /**
     * Next page number to request. doInBackground fetches page 1, so paging starts at 2 and rises
     * by one for each started request.
     */
    private int page = 2;

    ChuingBoardLoader(Context context, SwipeRefreshLayout refresh, RecyclerView recycler, ProgressBar progress) {
        contextRef = new WeakReference<>(context);
        progressRef = new WeakReference<>(progress);
        refreshRef = new WeakReference<>(refresh);
        recyclerRef = new WeakReference<>(recycler);

        // Read on the calling thread at construction and compared only against rows from the first
        // selection in doInBackground.
        blockedNames = BookmarkDbHelper.getInstance(context).getBlockedUsers("츄잉");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Created here rather than in the constructor; doInBackground fills it and returns this
        // same instance.
        items = new ArrayList<>();
    }


    @Override
    protected ArrayList<String> doInBackground(Void... voids) {
        Element doc;
        ArrayList<Element> postsNotices, posts;
        String nickname;
        StringBuilder stringBuilder = new StringBuilder();

        try{
            // Waits at most 5000 ms; a timeout or any other failure lands in the catch below.
            doc = Jsoup.connect("http://www.chuing.net/zboard/zboard.php?id=infochu&m_id=&page=1").timeout(5000).get();

            //Boards
            postsNotices = doc.select("tbody tr.list0");

            // Only these rows are compared with blocked names. On a match, one notice row is added
            // after any rows already parsed and the method returns at once, so no further rows are
            // parsed and no reordering happens.
            for(Element e : postsNotices) {
                nickname = e.select("div nobr span.list_name").text();
                for (String blocked : blockedNames) {
                    if (nickname.equals(blocked)) {
                        items.add("츄잉 게시판은 운영자가 관리하므로 사용자 차단 시 이용 불가." + "_z_z" + "관리자" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "^^");
                        return items;
                    }
                }
                stringBuilder.setLength(0);
                // Fields are: han cell text in brackets plus title, nickname, second matching eng
                // cell (eq is zero-based), view label plus fourth eng cell, site base plus the
                // link's relative href, and comment text. A selector that matches nothing gives an
                // empty field, not a failure.
                stringBuilder.append("[").append(e.select("td.han.list_vspace").text()).append("] ").append(e.select("tbody tr span.list_title").text());
                stringBuilder.append("_z_z").append(nickname);
                stringBuilder.append("_z_z").append(e.select("td.eng.list_vspace").eq(1).text());
                stringBuilder.append("_z_z").append("조회 ").append(e.select("td.eng.list_vspace").eq(3).text());
                stringBuilder.append("_z_z").append("http://www.chuing.net/zboard/").append(e.select("td.list_vspace:eq(2) a").attr("href"));
                stringBuilder.append("_z_z").append(e.select("tbody span.list_comment").text());

                items.add(stringBuilder.toString());
            }

            posts = doc.select("table.info_bg tbody tr.list1");
            for(Element e : posts) {
                nickname = e.select("div nobr span.list_name").text();

                stringBuilder.setLength(0);
                stringBuilder.append("[").append(e.select("td.han.list_vspace").text()).append("] ").append(e.select("tbody tr span.list_title").text());
                stringBuilder.append("_z_z").append(nickname);
                stringBuilder.append("_z_z").append(e.select("td.eng.list_vspace").eq(1).text());
                stringBuilder.append("_z_z").append("조회 ").append(e.select("td.eng.list_vspace").eq(3).text());
                stringBuilder.append("_z_z").append("http://www.chuing.net/zboard/").append(e.select("td.list_vspace:eq(2) a").attr("href"));
                stringBuilder.append("_z_z").append(e.select("tbody span.list_comment").text());

                items.add(stringBuilder.toString());
            }

            // Fixed reordering of the parsed rows
            Collections.swap(items, 1, 13);
            // Together with the swap just above, this sequence needs at least 25 rows. With fewer,
            // a swap throws IndexOutOfBoundsException, the catch runs, and its five message rows
            // are appended after the rows already parsed. Index 0 is never moved. The row parsed
            // second goes 1→13→19→22 and ends at index 2 through the swap of 2 and 22.
            Collections.swap(items, 3, 14);
            Collections.swap(items, 5, 15);
            Collections.swap(items, 7, 16);
            Collections.swap(items, 9, 17);
            Collections.swap(items, 11, 18);
            Collections.swap(items, 13, 19);
            Collections.swap(items, 15, 20);
            Collections.swap(items, 17, 21);
            Collections.swap(items, 19, 22);
            Collections.swap(items, 21, 23);
            Collections.swap(items, 23, 24);
            Collections.swap(items, 2, 22);
            Collections.swap(items, 4, 22);
            Collections.swap(items, 6, 14);
            Collections.swap(items, 8, 22);
            Collections.swap(items, 10, 20);
            Collections.swap(items, 12, 14);
            Collections.swap(items, 14, 16);
            Collections.swap(items, 16, 22);
            Collections.swap(items, 18, 24);
            Collections.swap(items, 22, 24);

        } catch(Exception e) {
            // Message rows keep the six-field layout, with a fixed author and NULL placeholders,
            // so the adapter can split them like real rows.
            items.add("네트워크 상태 확인 후 새로 고침 해보세요." + "_z_z" + "관리자" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "^^");
            items.add("지속적으로 안될 경우 해결방안" + "_z_z" + "관리자" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "^^");
            items.add("1. 사이트가 서버 점검 중인지 확인하세요." + "_z_z" + "관리자" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "^^");
            items.add("2. 최신 버전의 어플인지 확인해보세요." + "_z_z" + "관리자" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "^^");
            items.add("3. 1, 2번이 아닌 경우 이메일 문의해주세요." + "_z_z" + "관리자" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "^^");
        }

        return items;
    }

    @Override
    protected void onPostExecute(ArrayList<String> result) {
        // The screen may have gone while the page loaded, and its views with it.
        if (contextRef.get() == null || progressRef.get() == null || refreshRef.get() == null || recyclerRef.get() == null) return;
        // Ends the spinner from a swipe refresh and hides the first-load progress bar.
        refreshRef.get().setRefreshing(false);

        progressRef.get().setVisibility(View.GONE);

        // Kept in a field because the scroll listener reads the last visible position from it.
        layoutManager = new LinearLayoutManager(contextRef.get());

        recyclerRef.get().setLayoutManager(layoutManager);
        recyclerRef.get().setHasFixedSize(true);
        // The adapter gets the same list that paging appends to, so later inserts only need a
        // range notification.
        recyclerRef.get().setAdapter(new BoardListAdapter(contextRef.get(), result));

        // Fires when scrolling stops and findLastVisibleItemPosition() equals result's last index. The next page is
        // appended to the same items list. page advances as soon as a request starts; a second stop
        // at the bottom before it finishes asks for nothing.
        recyclerRef.get().addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                // Example: with 25 rows, stopping while row 24 is visible starts page 2 and moves
                // page to 3. After those rows are appended, result.size() is 50, because result is
                // the shared list, so the trigger moves to row 49.
                if(newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager.findLastVisibleItemPosition() == result.size() - 1
                        && (pageLoad == null || pageLoad.getStatus() == Status.FINISHED)) {
                    // Blocked names are read again here, so changes made since construction apply
                    // to later pages.
                    pageLoad = new ChuingPageLoader(refreshRef.get(), page, items, view, layoutManager.findLastVisibleItemPosition(), BookmarkDbHelper.getInstance(contextRef.get()).getBlockedUsers("츄잉")).execute();
                    page++;
                }
            }

        });

        // Setting a listener replaces the previous one, so only the newest loader's handler runs
        // on a swipe.
        refreshRef.get().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Removing this run's listener first stops the old list's bottom check from
                // starting page loads once the new loader installs its own.
                recyclerRef.get().removeOnScrollListener(scrollListener);
                new ChuingBoardLoader(contextRef.get(), refreshRef.get(), recyclerRef.get(), progressRef.get()).execute();
            }
        });
    }
}
