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
 * Loads one page of the list and appends rows to the list passed in; it never replaces it.
 * Each row has six fields joined by "_z_z": title, author, date, view count, absolute link and
 * reply count.
 */
public class DcGalleryLoadTask extends AsyncTask<Void, String, ArrayList<String>> {
    private WeakReference<SwipeRefreshLayout> layoutRef;
    private WeakReference<RecyclerView> recyclerRef;
    private int page;
    private int startIndex;
    private ArrayList<String> items;
    private ArrayList<String> shownList;
    private ArrayList<String> blockedNames;

    /**
     * shownList is the adapter's backing list and is changed on the UI thread, once the page is in. start
     * is the position where the appended rows begin.
     */
    DcGalleryLoadTask(SwipeRefreshLayout layout, int page, ArrayList<String> shownList, RecyclerView recyclerView, int start, ArrayList<String> blockedNames){
        this.shownList = shownList;
        items = new ArrayList<>();
        this.page = page;
        startIndex = start;
        layoutRef = new WeakReference<>(layout);
        recyclerRef = new WeakReference<>(recyclerView);
        this.blockedNames = blockedNames;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ArrayList<String> doInBackground(Void... contents) {
        try {
            Document doc = Jsoup.connect("https://gall.dcinside.com/board/lists/?id=hit&page=" + page)
                    .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
                    .timeout(5000)
                    .get();
            Elements rows = doc.select("tbody tr.ub-content");

            StringBuilder str = new StringBuilder();
            for (Element row : rows){
                String author = row.select("span.nickname").text();

                // Rows with a blank nickname are dropped before the blocked-name check.
                if(author.trim().length() == 0)
                    continue;

                boolean isBlockedUser = false;
                for (final String user : blockedNames) {
                    // Exact, case-sensitive match, so blockedNames must not be null.
                    if (author.equals(user)) {
                        isBlockedUser = true;
                        break;
                    }
                }
                if (isBlockedUser) {
                    continue;
                }

                str.setLength(0);
                // get(0) throws when a row has no title link. That ends the loop, and the notice
                // rows follow any rows already added.
                str.append(row.select("td.gall_tit a").get(0).text());
                str.append("_z_z");

                str.append(author);
                str.append("_z_z");

                str.append(row.select("td.gall_date").text());
                str.append("_z_z");

                str.append("조회수 ").append(row.select("td.gall_count").text());
                str.append("_z_z");

                // The href is appended straight after the host, so it is taken as a path.
                str.append("https://gall.dcinside.com");
                str.append(row.select("td.gall_tit a").attr("href"));
                str.append("_z_z");

                str.append(row.select("span.reply_num").text());

                items.add(str.toString());
            }
        } catch (Exception e) {
            // Any failure appends five notice rows in the same six-field format. The unused fields
            // hold the literal text NULL.
            items.add("네트워크 상태 확인 후 새로 고침 해보세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            items.add("지속적으로 안될 경우 해결방안_z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            items.add("1. 사이트가 서버 점검 중인지 확인하세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            items.add("2. 최신 버전의 어플인지 확인해보세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            items.add("3. 1, 2번이 아닌 경우 이메일 문의해주세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
        }

        return items;
    }

    @Override
    protected void onPostExecute(ArrayList<String> items) {
        // The screen may have gone while the page loaded, and its views with it.
        if (layoutRef.get() == null || recyclerRef.get() == null) return;
        layoutRef.get().setRefreshing(false);
        // The page's rows are marked inserted after the rows already shown.
        shownList.addAll(items);
        Objects.requireNonNull(recyclerRef.get().getAdapter())
                .notifyItemRangeInserted(shownList.size()-items.size(), items.size());
    }
}
