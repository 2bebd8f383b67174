/*
 * Fetches one further page of the same theqoo best list in the background. It builds rows in the
 * same six-field "_z_z" form as TheqooLoadTask, with the same 14-row skip and the same single
 * notice when "더쿠" is blocked. On the UI thread it appends those rows to the list it was given and
 * tells the adapter of the inserted range. That list is the one TheqooLoadTask passed to its
 * adapter.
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

public class TheqooPageTask extends AsyncTask<Void, String, ArrayList<String>> {

    private ArrayList<String> items;
    /**
     * The load task's shared list, while items holds only this page's rows until onPostExecute.
     */
    private ArrayList<String> shownList;
    private ArrayList<String> blockedNames;
    private WeakReference<RecyclerView> recyclerViewRef;

    private WeakReference<SwipeRefreshLayout> refreshLayoutRef;

    private int startPosition;
    /**
     * Page number placed in the URL, from 2 upward as TheqooLoadTask counts it.
     */
    private int page;

    TheqooPageTask(SwipeRefreshLayout refreshLayout, int page, ArrayList<String> items, RecyclerView recyclerView, int lastPosition, ArrayList<String> blockedNames) {
        // Kept by reference. This page's rows are appended to the list passed in by
        // onPostExecute, on the UI thread.
        this.shownList = items;
        this.items = new ArrayList<>();
        this.page = page;
        this.startPosition = lastPosition;
        this.refreshLayoutRef = new WeakReference<>(refreshLayout);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // Read fresh by the caller for each page, so a name blocked after the first load applies
        // to later pages.
        this.blockedNames = blockedNames;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ArrayList<String> doInBackground(Void... voids) {
        // Example: page 3 requests the list URL ending in page=3.
        String url = "https://theqoo.net/index.php?mid=square&filter_mode=best&page=" + page;

        try {
            Document doc = Jsoup.connect(url).timeout(5000).get();
            Elements rows = doc.select("div.in_content tbody tr");

            StringBuilder stringBuilder = new StringBuilder();

            int i = 0;
            for (Element row : rows) {
                // The same fixed skip of indexes 0 through 13 as on the first page.
                if (i > 13) { // 상단 고정글 제외 ( 총 14개 )
                    boolean isNoBlock = true;

                    for (String blockedName : blockedNames) {
                        if ("더쿠".equals(blockedName)) {
                            items.add("더쿠는 익명으로 운영됩니다. 사용자 차단 시 이용 불가._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
                            isNoBlock = false;
                            break;
                        }
                    }

                    if (isNoBlock) {
                        stringBuilder.setLength(0);
                        // A row without a title link throws here, and the catch adds the notices
                        // after the rows built so far.
                        stringBuilder.append(row.select("td.title a").get(0).text()); //0
                        stringBuilder.append("_z_z");
                        stringBuilder.append("더쿠_z_z");
                        stringBuilder.append(row.select("td.time").text()); //2
                        stringBuilder.append("_z_z");
                        stringBuilder.append("조회수 ");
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
            // On failure, the five notices join this page's rows and so land at the end of the
            // shown list rather than in place of it.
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
        if (refreshLayoutRef.get() == null || recyclerViewRef.get() == null) return;
        // Ends the refresh spinner in case one is showing.
        refreshLayoutRef.get().setRefreshing(false);

        // This page's rows are inserted after the rows already shown.
        shownList.addAll(items);
        // The start is the list size before the append. Example: 30 rows shown and 20 loaded give
        // a list of 50 and an insert of 20 rows at position 30. requireNonNull throws if the view
        // has no adapter.
        Objects.requireNonNull(recyclerViewRef.get().getAdapter()).notifyItemRangeInserted(shownList.size() - items.size(), items.size());
    }
}
