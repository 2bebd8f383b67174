/*
 * Serves as the paging step of a board list. The caller passes the list its adapter already shows,
 * and this task builds a separate list of rows on the background thread. On the UI thread it
 * merges those rows into the shown list and reports the exact inserted range to the adapter. Views
 * are held only weakly, so a run that finishes after the screen is gone changes nothing, not even
 * the shown list. On any exception the new rows end with five fixed notice rows whose middle
 * fields are "NULL".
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

/**
 * Fetches one board page and appends every table row whose author is not blocked to the caller's
 * list, one "_z_z"-joined string per post, on the UI thread once the page is in.
 */
public class DogdripFeedTask extends AsyncTask<Void, String, ArrayList<String>> {

    /**
     * Rows built by this run only: the background thread writes here, and shownList is changed
     * only in onPostExecute on the UI thread.
     */
    private ArrayList<String> articles;
    private ArrayList<String> shownList;
    private int page;
    private WeakReference<SwipeRefreshLayout> refreshLayoutRef;
    private WeakReference<RecyclerView> recyclerViewRef;
    private int startPosition;
    /**
     * Each name is compared for exact, case-sensitive equality with the author cell's text, and a
     * match drops the whole row.
     */
    private ArrayList<String> blockedNames;

    DogdripFeedTask(SwipeRefreshLayout swipeRefreshLayout, int page, ArrayList<String> articles, RecyclerView recyclerView, int startPositon, ArrayList<String> blockedNames) {
        this.shownList = articles;
        this.articles = new ArrayList<>();
        this.page = page;
        this.startPosition = startPositon;
        refreshLayoutRef = new WeakReference<>(swipeRefreshLayout);
        recyclerViewRef = new WeakReference<>(recyclerView);
        this.blockedNames = blockedNames;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ArrayList<String> doInBackground(Void... voids) {
        try {
            Document doc = Jsoup.connect("http://www.dogdrip.net/index.php?mid=dogdrip&page=" + page).timeout(5000).get();
            Elements content = doc.select("tbody tr");
            StringBuilder sb = new StringBuilder();
            // The label lets a match in the inner loop skip straight to the next row instead of
            // only ending the inner loop.
            loop1:
            for (Element element : content) {
                String nickname = element.select("td.author").text();
                for (String blockedName : blockedNames) {
                    if (nickname.equals(blockedName)) {
                        continue loop1;
                    }
                }
                // One builder is reused for every row, so it is cleared first to keep the previous
                // row's text out.
                sb.setLength(0);
                // Six fields joined by "_z_z": title, author, time, vote label with count and a
                // trailing space, the row's link as found, and the primary-text span. Splitting on
                // "_z_z" gives six parts, as it does for the notice rows below.
                sb.append(element.select("td span.title-link").text())
                        .append("_z_z")
                        .append(nickname)
                        .append("_z_z")
                        .append(element.select("td.time").text())
                        .append("_z_z")
                        .append("추천수 ")
                        .append(element.select("td.voteNum").text())
                        .append(" ")
                        .append("_z_z")
                        .append(element.select("td.title a").attr("href"))
                        .append("_z_z")
                        .append(element.select("td span.text-primary").text());
                articles.add(sb.toString());
            }
        } catch (Exception e) {
            // Rows added before the exception stay in the list, so a failure partway through a
            // page yields those rows followed by these five.
            articles.add("네트워크 상태 확인 후 새로 고침 해보세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            articles.add("지속적으로 안될 경우 해결방안_z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            articles.add("1. 사이트가 서버 점검 중인지 확인하세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            articles.add("2. 최신 버전의 어플인지 확인해보세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            articles.add("3. 1, 2번이 아닌 경우 이메일 문의해주세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
        }
        return articles;
    }

    @Override
    protected void onPostExecute(ArrayList<String> articles) {
        // The screen may have gone while the page loaded, and its views with it.
        if (refreshLayoutRef.get() == null || recyclerViewRef.get() == null) return;
        refreshLayoutRef.get().setRefreshing(false);
        // The new rows are appended here, on the UI thread, and notified as inserted.
        shownList.addAll(articles);
        // Example: with 20 rows shown and 15 new ones, the size after the merge is 35, so rows 20
        // to 34 are reported as inserted.
        Objects.requireNonNull(recyclerViewRef.get().getAdapter()).notifyItemRangeInserted(shownList.size() - articles.size(), articles.size());
    }
}
