/*
 * Serves as the paging step of the board's real-time list. It fetches a page on the background
 * thread into a private list, merges that list into the caller's shown list on the UI thread, and
 * reports the inserted range. Fields are read by position inside each item, from child nodes of
 * its first paragraph and first link, rather than by class names alone. Any exception, including a
 * missing paragraph or link, appends five notice rows with "NULL" fields after whatever rows were
 * already built.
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
import org.jsoup.select.Elements;

/**
 * Fetches one list page and appends every non-blocked post to the caller's list, one "_z_z"-joined
 * string per post, on the UI thread once the page is in. It then tells the adapter which rows were
 * inserted.
 */
public class YgosuFeedTask extends AsyncTask<Void, String, ArrayList<String>> {

    /**
     * Written only on the background thread; shownList is changed only in onPostExecute.
     */
    private ArrayList<String> articles;
    private ArrayList<String> shownList;
    private int page;
    private WeakReference<SwipeRefreshLayout> refreshLayoutRef;
    private WeakReference<RecyclerView> recyclerViewRef;
    private int startPosition;
    /**
     * Compared for exact equality with the author string built from the item's first paragraph; a
     * match drops that item.
     */
    private ArrayList<String> blockedNames;

    YgosuFeedTask(SwipeRefreshLayout swipeRefreshLayout, int page, ArrayList<String> articles, RecyclerView recyclerView, int startPositon, ArrayList<String> blockedNames) {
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
            Document doc = Jsoup.connect("https://m.ygosu.com/board/real_article/?searcht=&search=&page=" + page).timeout(5000).get();
            Elements content = doc.select("ul.li2#article_list li");
            StringBuilder sb = new StringBuilder();
            // The label lets a blocked match skip straight to the next index. Indices count every
            // item, blocked or not, so the three skipped ones are always the first three.
            loop1:
            for (int i = 0, len = content.size(); i < len; i++) {
                // 앞의 세 항목은 건너뜀
                if(i > 2) {
                    // The author is the first child node of the item's first paragraph, turned
                    // into a string.
                    String nickname = String.valueOf(content.get(i).select("p").first().childNode(0));
                    for (String blockedName : blockedNames) {
                        if (nickname.equals(blockedName)) {
                            continue loop1;
                        }
                    }
                    sb.setLength(0);
                    // The title is the category text, a space, and the link's second child node
                    // with "&nbsp;" entities turned into spaces. Then come author, the paragraph's
                    // third and fifth child nodes, the link on the mobile host, and badge text,
                    // all joined by "_z_z".
                    sb.append(content.get(i).select("a span.category").text())
                            .append(" ")
                            .append(content.get(i).select("a").first().childNode(1).toString().replace("&nbsp;", " "))
                            .append("_z_z")
                            .append(nickname)
                            .append("_z_z")
                            .append(content.get(i).select("p").first().childNode(2))
                            .append("_z_z")
                            .append(content.get(i).select("p").first().childNode(4))
                            .append("_z_z")
                            .append("http://m.ygosu.com")
                            .append(content.get(i).select("a").attr("href"))
                            .append("_z_z")
                            .append(content.get(i).select("span.badge").text());
                    articles.add(sb.toString());
                }
            }
        } catch (Exception e) {
            // Rows built before the exception are kept, and these five notice rows follow them.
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
        // The rows above join the shared list here and are notified as inserted after the rows
        // already shown.
        shownList.addAll(articles);
        // Example: with 30 rows shown and 17 new ones, the size after the merge is 47, so the
        // range starts at 30 and covers 17 rows.
        Objects.requireNonNull(recyclerViewRef.get().getAdapter()).notifyItemRangeInserted(shownList.size() - articles.size(), articles.size());
    }
}
