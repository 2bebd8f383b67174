/*
 * Loads one numbered page of a board's post list from the web off the UI thread and appends its
 * rows to a list that a RecyclerView adapter already shows. Each post row becomes one string of
 * six fields joined by "_z_z". doInBackground fetches and parses the page with Jsoup and drops
 * rows whose nickname is in blockedNames. onPostExecute then stops the refresh spinner, grows the
 * caller's list and notifies the adapter of the inserted range. Both views are held weakly, so the
 * append is skipped if either is gone.
 */
package com.ic.allinonecommuity;

import android.os.AsyncTask;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class BullpenPageTask extends AsyncTask<Void, String, ArrayList<String>> {
    private WeakReference<SwipeRefreshLayout> refreshLayoutRef;
    private WeakReference<RecyclerView> recyclerViewRef;
    private ArrayList<String> results;
    private ArrayList<String> shownList;
    private int page;
    private int startPosition;
    private ArrayList<String> blockedNames;

    BullpenPageTask(SwipeRefreshLayout refreshLayout, int page, ArrayList<String> pagingList, RecyclerView recyclerView, int startPosition, ArrayList<String> blockedNames) {
        // The list is kept by reference, not copied. Every row added here lands in the caller's
        // list, appended by onPostExecute on the UI thread.
        this.shownList = pagingList;
        this.results = new ArrayList<>();
        this.page = page;
        this.startPosition = startPosition;
        this.refreshLayoutRef = new WeakReference<>(refreshLayout);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        this.blockedNames = blockedNames;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    // 리스트 로딩
    @Override
    protected ArrayList<String> doInBackground(Void... params) {
        try {
            // The page number goes into the query string. The 5000 ms timeout makes a stalled
            // request throw into the catch block below instead of waiting longer.
            Connection connection = Jsoup.connect("http://mlbpark.donga.com/mp/b.php?p=" + page + "&m=list&b=bullpen&query=&select=&user=").timeout(5000);
            Document doc = connection.get();
            ArrayList<Element> datas = doc.select("div.contents table.tbl_type01 tbody tr");
            StringBuilder sb = new StringBuilder();
            int count = 0;
            for (Element data : datas) {
                // The first eight table rows (count 0 to 7) are never added. count rises for every
                // row, kept or blocked, so for rows 0 to 20 only rows 8 to 20 can be added.
                if (count > 7) {
                    // 차단 유저 체크
                    String nickname = data.select("td.t_left span.nick").text();
                    boolean isBlocked = false;
                    for (String blockedName : blockedNames) {
                        // Nicknames must match exactly. An empty blockedNames list lets every row
                        // through.
                        if (nickname.equals(blockedName)) {
                            isBlocked = true;
                            break;
                        }
                    }
                    if (isBlocked) {
                        count++;
                        continue;
                    }
                    // One builder is reused for every row. Resetting its length clears the
                    // previous row before the six fields are written: bracketed category with
                    // title, nickname, date, views, link and reply count.
                    sb.setLength(0);
                    //카테 및 제목
                    sb.append("[").append(data.select("a.list_word").text()).append("] ").append(data.select("div.tit a.txt").text()).append("_z_z");
                    //닉네임
                    sb.append(nickname).append("_z_z");
                    // 작성 시간
                    sb.append(data.select("td span.date").text()).append("_z_z");
                    // 조회수
                    sb.append("조회 ").append(data.select("td.t_right span.viewV").text()).append("_z_z");
                    // 글 링크
                    sb.append(data.select("div.tit a.txt").attr("href")).append("_z_z");
                    // 댓글 수
                    sb.append(data.select("a.replycnt span.replycnt").text());
                    this.results.add(sb.toString());
                }
                count++;
            }
        } catch (Exception e) {
            // Rows parsed before a failure stay in results. These five fixed rows, in the same
            // six-field shape, are appended after them.
            results.add("네트워크 상태 확인 후 새로 고침 해보세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            results.add("지속적으로 안될 경우 해결방안_z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            results.add("1. 사이트가 서버 점검 중인지 확인하세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            results.add("2. 최신 버전의 어플인지 확인해보세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            results.add("3. 1, 2번이 아닌 경우 이메일 문의해주세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
        }
        return this.results;
    }

    @Override
    protected void onPostExecute(ArrayList<String> results) {
        // The screen may have gone while the page loaded, and its views with it.
        if (refreshLayoutRef.get() == null || recyclerViewRef.get() == null) return;
        refreshLayoutRef.get().setRefreshing(false); // 새로고침 완료
        // The new rows join the shared list the adapter reads and are notified as inserted.
        shownList.addAll(results);
        // The range starts where the old list ended. With 30 rows shown and 25 new, size becomes
        // 55 and rows 30 to 54 are announced. requireNonNull throws if the RecyclerView has no
        // adapter.
        Objects.requireNonNull(recyclerViewRef.get().getAdapter()).notifyItemRangeInserted(shownList.size() - results.size(), results.size());
    }
}
