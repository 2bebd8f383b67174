/*
 * Downloads one list page with Jsoup on the background thread and turns each post into a row,
 * skipping posts whose writer is in the excluded list. Rows go into a private list. On the UI
 * thread, onPostExecute moves them into the caller's list and tells the adapter which range was
 * inserted. Any exception during download or parsing ends the loop. Rows parsed before it stay,
 * and five fixed notice rows are added after them.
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
 * Fetches one page of the bobaedream best list and appends rows to a list shared with the caller,
 * on the UI thread once the page is in. Each row is
 * title_z_zwriter_z_ztime_z_zviews_z_zlink_z_z[replies].
 */
public class BobaeFetchTask extends AsyncTask<Void, String, ArrayList<String>> {
    private ArrayList<String> results;
    /**
     * The caller's list, which the adapter displays; it is only changed in onPostExecute, on the
     * UI thread, while the background thread writes only to results.
     */
    private ArrayList<String> shownList;
    private int page;
    private WeakReference<SwipeRefreshLayout> refreshLayoutRef;
    private WeakReference<RecyclerView> recyclerRef;
    private int startIndex;
    private ArrayList<String> excludedWriters;

    BobaeFetchTask(SwipeRefreshLayout swipeRefreshLayout, int pageNum, ArrayList<String> results, RecyclerView view, int startIndex, ArrayList<String> blockedWriters) {
        this.shownList = results;
        this.results = new ArrayList<>();
        this.page = pageNum;
        this.startIndex = startIndex;
        this.refreshLayoutRef = new WeakReference<>(swipeRefreshLayout);
        this.recyclerRef = new WeakReference<>(view);
        this.excludedWriters = blockedWriters;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ArrayList<String> doInBackground(Void... voids) {
        try {
            // The page number is appended to the path; a connection slower than 5000 ms throws and
            // goes to the catch branch.
            Document document = Jsoup.connect("http://m.bobaedream.co.kr/board/new_writing/best/" + page).timeout(5000).get();
            Elements posts = document.select("div.content ul.rank li");
            StringBuilder sb = new StringBuilder();
            outer:
            for (Element post : posts) {
                // The three span.block elements are read by index: 0 is the writer, 1 the time, 2
                // the view count; a post with fewer throws and ends parsing for the whole page.
                String writer = post.select("a div.txt2 span.block").get(0).text();
                for(String exWriter : excludedWriters) {
                    // The labeled continue skips the whole post, not just the rest of the inner
                    // loop.
                    if(writer.equals(exWriter)) continue outer;
                }

                // One builder is reused for every post, so it is cleared before each row.
                sb.setLength(0);
                /*title*/
                sb.append(post.select("a div.txt span.cont").text());
                sb.append("_z_z");
                /*writer*/
                sb.append(writer);
                sb.append("_z_z");
                /*time*/
                sb.append(post.select("a div.txt2 span.block").get(1).text());
                sb.append("_z_z");
                /*viewNum*/
                sb.append(post.select("a div.txt2 span.block").get(2).text());
                sb.append("_z_z");
                /*link*/
                sb.append("http://m.bobaedream.co.kr");
                sb.append(post.select("a").attr("href"));
                sb.append("_z_z");
                // The reply count is wrapped in brackets, e.g. "12" becomes "[12]", and a post
                // with no count gives "[]".
                sb.append("[");
                sb.append(post.select("div.txt5 span.num").text());
                sb.append("]");
                results.add(sb.toString());
            }

        } catch (Exception e) {
            // Notice rows keep the six-field shape with NULL fillers, so screens split them the
            // same way as real posts.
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
        // The start index is taken after addAll: with 20 rows shown and 15 new, size is 35 and the
        // range starts at 35 - 15 = 20 for 15 items.
        Objects.requireNonNull(recyclerRef.get().getAdapter()).notifyItemRangeInserted(shownList.size() - results.size(), results.size());
    }
}
