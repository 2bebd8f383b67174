/*
 * Fetches one numbered page of the instiz.net board list in the background and turns each table
 * row, except those by blocked writers, into one string of six fields joined by "_z_z". On the UI
 * thread the rows are appended to the caller's list and announced to the RecyclerView's adapter as
 * an insertion at its end. Any exception instead yields five fixed notice rows in the same format.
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

public class InstizPageTask extends AsyncTask<Void, String, ArrayList<String>> {

    private int page;
    /**
     * Filled on the worker thread; onPostExecute reads this field, not its result argument, though
     * both are the same list.
     */
    private ArrayList<String> items;
    private ArrayList<String> shownList;
    private int startPosition;
    private WeakReference<SwipeRefreshLayout> refreshRef;
    private WeakReference<RecyclerView> recyclerRef;
    private ArrayList<String> blockedWriters;

    /**
     * currentItems is appended to in place, on the UI thread once the page is in. position is the
     * row index at which this load was triggered.
     */
    InstizPageTask(SwipeRefreshLayout refreshLayout, int currentPage, ArrayList<String> currentItems, RecyclerView recyclerView, int position, ArrayList<String> blockedUsers) {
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
            // Jsoup's timeout is in milliseconds, so a reply slower than 5 seconds throws and
            // lands in the catch.
            Document doc = Jsoup.connect("https://www.instiz.net/bbs/list.php?id=pt&page=" + page + "&srt=3&k=&srd=1").timeout(5000).get();
            Elements eles = doc.select("table.mainboard tr");
            StringBuilder sb = new StringBuilder();
            int index = 0;
            for (Element e : eles) {
                // Rows with index 0 through 17, the first 18, are skipped; after that index stops
                // changing.
                if(17 >= index) {
                    index++;
                    continue;
                }
                String postWriter = e.select("td.listnm a").text();
                boolean blocked = false;
                //차단한 유저는 파싱이 안되게
                for(String blockUser : blockedWriters) {
                    if(postWriter.equals(blockUser)) {
                        blocked = true;
                        break;
                    }
                }

                if(!blocked) {
                    sb.setLength(0);
                    sb.append(e.select("td span#subject a").text());
                    sb.append("_z_z").append(postWriter);
                    // A row with fewer than three listno cells throws here and ends the whole
                    // parse in the catch.
                    sb.append("_z_z").append(e.select("td.listno").get(1).text());
                    sb.append("_z_z").append("조회수 ").append(e.select("td.listno").get(2).text());
                    sb.append("_z_z").append("http://www.instiz.net").append(e.select("td.listsubject a").attr("href").substring(2));
                    sb.append("_z_z").append(e.select("td.listsubject a.cmt2").text());

                    items.add(sb.toString());
                }
            }
            return items;
        } catch (Exception ignored) {
            // Rows parsed before the failure stay in items, ahead of these notices.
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
        // Notifies this page's rows as inserted after the rows already shown.
        shownList.addAll(items);
        // With 20 rows shown and 15 loaded, shownList reaches 35 and rows 20 to 34 are announced.
        Objects.requireNonNull(recyclerRef.get().getAdapter()).notifyItemRangeInserted(shownList.size() - items.size(), items.size());
    }
}
