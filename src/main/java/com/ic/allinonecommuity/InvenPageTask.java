/*
 * Fetches one numbered page of the same inven.co.kr board as the first-page task, filters and
 * formats its items into "_z_z"-joined strings the same way, and appends them on the UI thread to
 * the caller's list before announcing the insertion to the RecyclerView's adapter. If the screen's
 * views have been collected, the rows are dropped. Any exception yields five fixed notice rows
 * instead.
 */
package com.ic.allinonecommuity;

import android.os.AsyncTask;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class InvenPageTask extends AsyncTask<Void, String, ArrayList<String>> {
    private int page;
    /**
     * This page's rows alone; shownList receives them in onPostExecute, and their count sets the
     * size of the announced insertion.
     */
    private ArrayList<String> items;
    /**
     * Shared with the caller; when started from InvenFirstPageTask it is the list that was passed
     * to the adapter.
     */
    private ArrayList<String> shownList;
    private int startPosition;
    private WeakReference<SwipeRefreshLayout> refreshRef;
    private WeakReference<RecyclerView> recyclerRef;
    private ArrayList<String> blockedWriters;

    /**
     * currentItems is extended in place, on the UI thread once the page is in. position is the row
     * index where the load was triggered.
     */
    InvenPageTask(SwipeRefreshLayout refreshLayout, int currentPage, ArrayList<String> currentItems, RecyclerView recyclerView, int position, ArrayList<String> blockedUsers) {
        shownList = currentItems;
        items = new ArrayList<>();
        page = currentPage;
        startPosition = position;
        refreshRef = new WeakReference<>(refreshLayout);
        recyclerRef = new WeakReference<>(recyclerView);
        blockedWriters = blockedUsers;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ArrayList<String> doInBackground(Void... voids) {
        try {
            // Only the p query parameter changes between pages; 5000 is the number of milliseconds
            // before the request throws.
            Document doc = Jsoup.connect("http://m.inven.co.kr/board/powerbbs.php?come_idx=2097&p=" + page).timeout(5000).get();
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
                    // The writer's first word is matched exactly, so "A B" is blocked by "A" but
                    // not by "a".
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
                    // The href is stored as given, whereas the instiz task rewrites it into an
                    // absolute link.
                    sb.append("_z_z").append(e.select("a.subject").attr("href"));
                    sb.append("_z_z").append(e.select("a.cmtWrapForList").text());
                    items.add(sb.toString());
                }
            }
            return items;
        } catch (Exception ignored) {
            // Any failure, from the network or from parsing, keeps already parsed rows and adds
            // these notices after them.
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
        if (refreshRef.get() == null || recyclerRef.get() == null) return;
        refreshRef.get().setRefreshing(false);
        // Signals this page's rows as inserted after the rows already shown.
        shownList.addAll(items);
        // The insertion begins at the size before the append: 35 shown plus 12 loaded gives 47, so
        // rows 35 to 46 are announced.
        Objects.requireNonNull(recyclerRef.get().getAdapter()).notifyItemRangeInserted(shownList.size() - items.size(), items.size());
    }
}
