/*
 * Loads one numbered page of the mobile hot-article list off the UI thread and appends its rows to
 * the list the RecyclerView's adapter already shows. doInBackground turns each list item into six
 * "_z_z"-joined fields: title, author line, two blank fields, full link and comment count. It
 * skips items whose author's first word is in blockedNames. onPostExecute stops the refresh
 * spinner, adds the rows to the shared list and notifies the adapter of the inserted range. It
 * does nothing if either weakly held view is gone.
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

public class SlrPageTask extends AsyncTask<Void, String, ArrayList<String>> {
    private WeakReference<SwipeRefreshLayout> refreshLayoutRef;
    private WeakReference<RecyclerView> recyclerViewRef;
    private ArrayList<String> results;
    private ArrayList<String> shownList;
    private int page;
    private int startPosition;
    private ArrayList<String> blockedNames;

    SlrPageTask(SwipeRefreshLayout refreshLayout, int page, ArrayList<String> pagingList, RecyclerView recyclerView, int startPosition, ArrayList<String> blockedNames) {
        // This page's rows gather in results; onPostExecute appends them to pagingList, the
        // adapter's list, on the UI thread.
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
    protected ArrayList<String> doInBackground(Void... voids) {
        try {
            // The page number is appended to the list path. The 5000 ms timeout turns a stalled
            // request into an exception handled below.
            Connection connection = Jsoup.connect("http://m.slrclub.com/l/hot_article/" + this.page).timeout(5000);
            Document doc = connection.get();
            ArrayList<Element> datas = doc.select("ul.list li");
            StringBuilder sb = new StringBuilder();
            for (Element data : datas) {
                // 차단 유저 체크
                String name = data.select("div.article div.article-info").text();
                boolean isBlocked = false;
                for (String blockedName : blockedNames) {
                    // Only the text before the first space of the author line is compared, and the
                    // match must be exact.
                    if (name.split(" ")[0].equals(blockedName)) {
                        isBlocked = true;
                        break;
                    }
                }
                if (!isBlocked) {
                    sb.setLength(0);
                    //제목
                    sb.append(data.select("div.article div.subject a").text()).append("_z_z");
                    //닉네임 및 작성 시간
                    sb.append(name).append("_z_z");
                    // 빈 항목
                    sb.append(" ").append("_z_z");
                    // 빈 항목
                    sb.append(" ").append("_z_z");
                    // 글 링크
                    sb.append("http://m.slrclub.com").append(data.select("div.article div.subject a").attr("href")).append("_z_z");
                    // 댓글 수
                    sb.append(data.select("div.cmt2").text().equals("0") ? "" : data.select("div.cmt2").text());
                    this.results.add(sb.toString());
                }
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
    protected void onPostExecute(ArrayList<String> result) {
        // The screen may have gone while the page loaded, and its views with it.
        if (refreshLayoutRef.get() == null || recyclerViewRef.get() == null) return;
        refreshLayoutRef.get().setRefreshing(false); // 새로고침 완료
        // result is this page's rows, announced as inserted after the rows already shown.
        shownList.addAll(result);
        // With 20 rows shown and 18 added, size is 38 and rows 20 to 37 are announced as inserted.
        // requireNonNull throws if no adapter is set.
        Objects.requireNonNull(recyclerViewRef.get().getAdapter()).notifyItemRangeInserted(shownList.size() - result.size(), result.size());
    }
}
