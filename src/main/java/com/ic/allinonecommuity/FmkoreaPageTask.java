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

/**
 * Appends one further page to the list shared with the adapter of the first-page task, on the UI
 * thread once the page is in, then notifies the adapter. The caller tracks which page comes next.
 */
public class FmkoreaPageTask extends AsyncTask<Void, String, ArrayList<String>> {
    private WeakReference<RecyclerView> recyclerRef;
    private WeakReference<SwipeRefreshLayout> refreshLayoutRef;
    private ArrayList<String> items;
    private ArrayList<String> shownList;
    private ArrayList<String> blockedNames;
    private int startPosition;
    private int page;

    FmkoreaPageTask(SwipeRefreshLayout refreshLayout, int page, ArrayList<String> items, RecyclerView recyclerView, int startPosition, ArrayList<String> blockedNames) {
        this.shownList = items;
        this.items = new ArrayList<>();
        this.page = page;
        this.startPosition = startPosition;
        this.refreshLayoutRef = new WeakReference<>(refreshLayout);
        this.recyclerRef = new WeakReference<>(recyclerView);
        this.blockedNames = blockedNames;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ArrayList<String> doInBackground(Void... voids) {
        try {
            Document doc = Jsoup.connect("https://www.fmkorea.com/index.php?mid=best&page=" + page).timeout(5000).get();
            ArrayList<Element> el = doc.select("div.fm_best_widget ul li");
            StringBuilder tempStr = new StringBuilder();
            boolean notBlocked;

            // As on the first page, only entries that contain a title heading are read as posts.
            for (Element e : el) {
                if (e.select("h3.title").isEmpty()) continue;
                // An author text shorter than two characters throws. Rows from earlier entries
                // stay, and the message rows are appended.
                String author = e.select("span.author").text().substring(2);
                notBlocked = true;

                for (String blockedName : blockedNames) {
                    if (author.equals(blockedName))
                        notBlocked = false;
                }

                if (notBlocked) {
                    tempStr.setLength(0);
                    tempStr.append(e.select("h3.title").text()).append("_z_z");
                    tempStr.append(author).append("_z_z");
                    tempStr.append(e.select("span.regdate").text()).append("_z_z");
                    tempStr.append("추천수").append(' ').append(e.select("span.count").text()).append("_z_z");
                    // Five fields joined by "_z_z": title, author, date, recommendation count and
                    // link, with a trailing separator.
                    tempStr.append("https://www.fmkorea.com").append(e.select("div.li a").attr("href")).append("_z_z");
                    items.add(tempStr.toString());
                }
            }

        } catch (Exception e) {
            // Same five fixed rows as the first-page task, appended after any rows already added.
            items.add("네트워크 상태 확인 후 새로 고침 해보세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            items.add("지속적으로 안될 경우 해결방안_z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            items.add("1. 사이트가 서버 점검 중인지 확인하세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            items.add("2. 최신 버전의 어플인지 확인해보세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            items.add("3. 1, 2번이 아닌 경우 이메일 문의해주세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
        }
        return items;
    }

    @Override
    protected void onPostExecute(ArrayList<String> strings) {
        // The screen may have gone while the page loaded, and its views with it.
        if (refreshLayoutRef.get() == null || recyclerRef.get() == null) return;
        refreshLayoutRef.get().setRefreshing(false);
        // The page's rows are notified as inserted after the rows already shown.
        shownList.addAll(items);
        Objects.requireNonNull(recyclerRef.get().getAdapter()).notifyItemRangeInserted(shownList.size() - items.size(), items.size());
    }
}
