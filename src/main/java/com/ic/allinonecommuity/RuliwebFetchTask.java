/*
 * Fetches one page of a board list with Jsoup on the background thread and builds a row per post.
 * Rows that contain a td.padding_8 cell are skipped, and so are posts by excluded writers. Rows go
 * into a private list. onPostExecute appends them to the caller's list on the UI thread and
 * notifies the inserted range. Any exception ends parsing. Rows built before it stay, and five
 * fixed notice rows follow them.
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
 * Fetches one page of Ruliweb humor best posts. Rows are appended to the caller's list, on the UI
 * thread once the page is in, in the same six-field "_z_z" format as BobaeFetchTask.
 */
public class RuliwebFetchTask extends AsyncTask<Void, String, ArrayList<String>> {
    private ArrayList<String> results;
    /**
     * The caller's displayed list, changed only in onPostExecute on the UI thread.
     */
    private ArrayList<String> shownList;
    private int page;
    private WeakReference<SwipeRefreshLayout> refreshLayoutRef;
    private WeakReference<RecyclerView> recyclerRef;
    private int startIndex;
    private ArrayList<String> excludedWriters;

    RuliwebFetchTask(SwipeRefreshLayout swipeRefreshLayout, int pageNum, ArrayList<String> results, RecyclerView view, int startIndex, ArrayList<String> blockedWriters) {
        this.shownList = results;
        this.results = new ArrayList<>();
        this.page = pageNum;
        this.startIndex = startIndex;
        this.refreshLayoutRef = new WeakReference<>(swipeRefreshLayout);
        this.recyclerRef = new WeakReference<>(view);
        excludedWriters = blockedWriters;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ArrayList<String> doInBackground(Void... voids) {
        try {
            // The page number is passed as the page query parameter; a 5000 ms timeout sends a
            // slow load to the catch branch.
            Document document = Jsoup.connect("http://m.ruliweb.com/best/humor?page=" + page).timeout(5000).get();
            Elements posts = document.select("div.board_main table.board_list_table tr.table_body");
            StringBuilder sb = new StringBuilder();
            outer:
            for (Element post : posts) {
                // Rows with a td.padding_8 cell are dropped before anything else is read from
                // them.
                if (!post.select("td.padding_8").isEmpty()) continue;
                String writer = post.select("td.subject div.info span.writer").text();
                for(String exWriter : excludedWriters) {
                    // The labeled continue skips the whole post, not just the rest of the inner
                    // loop.
                    if(writer.equals(exWriter)) continue outer;
                }
                sb.setLength(0);
                /*title*/
                sb.append(post.select("td.subject div.info a.board_name").text());
                sb.append(" ");
                sb.append(post.select("td.subject div.title a.subject_link").text());
                sb.append("_z_z");
                /*writer*/
                sb.append(writer);
                sb.append("_z_z");
                /*time*/
                sb.append(post.select("td.subject div.info span.time").text().substring(2));
                sb.append("_z_z");
                /*hit*/
                sb.append(post.select("td.subject div.info span.hit").text());
                sb.append("_z_z");
                /*link*/
                sb.append(post.select("td.subject div.title a.subject_link").attr("href"));
                sb.append("_z_z");
                /*replyCount*/
                sb.append(post.select("td.subject div.title span.num_reply span.num").text());
                results.add(sb.toString());
            }

        } catch (Exception e) {
            // Notice rows keep the six-field shape with NULL fillers.
            results.add("네트워크 상태 확인 후 새로 고침 해보세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            results.add("지속적으로 안될 경우 해결방안_z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            results.add("1. 사이트가 서버 점검 중인지 확인하세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            results.add("2. 최신 버전의 어플인지 확인해보세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            results.add("3. 1, 2번이 아닌 경우 이메일 문의해주세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
        }
        return results;
    }

    @Override
    protected void onPostExecute(ArrayList<String> results) {
        // The screen may have gone while the page loaded, and its views with it.
        if (refreshLayoutRef.get() == null || recyclerRef.get() == null) return;
        refreshLayoutRef.get().setRefreshing(false);
        shownList.addAll(results);
        // The start index is taken after addAll: with 10 rows shown and 20 new, size is 30 and the
        // range starts at 30 - 20 = 10 for 20 items.
        Objects.requireNonNull(recyclerRef.get().getAdapter()).notifyItemRangeInserted(shownList.size() - results.size(), results.size());
    }
}
