/*
 * Fetches one further listing page by number, parses it into the same six-field "_z_z" rows as
 * PpomppuHotTask, and appends them to the list passed in. It then tells the RecyclerView's adapter
 * which range was inserted. The constructor takes the shared list and the blocked names,
 * doInBackground builds rows into a private list off the UI thread, and onPostExecute appends them
 * on the UI thread. On failure, five notice rows are appended after any rows already built.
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

public class PpomppuMoreTask extends AsyncTask<Void, String, ArrayList<String>> {

    private WeakReference<SwipeRefreshLayout> refreshLayoutRef;
    private WeakReference<RecyclerView> recyclerRef;
    /**
     * Placed straight into the page= query parameter.
     */
    private int page;
    private int lastPosition;
    private ArrayList<String> items;
    private ArrayList<String> shownList;
    /**
     * Rows whose author text equals one of these names exactly are left out.
     */
    private ArrayList<String> blockedList;

    PpomppuMoreTask(SwipeRefreshLayout refreshLayout, int pageNum,
                    ArrayList<String> originItems, RecyclerView rv, int lastPosition, ArrayList<String> blockedList) {
        // The list passed in is kept, not copied. This page's rows gather in items and are
        // appended to it in onPostExecute, on the UI thread that reads it.
        this.shownList = originItems;
        this.items = new ArrayList<>();
        this.page = pageNum;
        this.lastPosition = lastPosition;
        this.refreshLayoutRef = new WeakReference<>(refreshLayout);
        this.recyclerRef = new WeakReference<>(rv);
        this.blockedList = blockedList;
    }


    @Override
    protected ArrayList<String> doInBackground(Void... strings) {
        try {
            // Five-second timeout; an exception here or in the loop below goes to the catch.
            Document doc = Jsoup.connect("https://m.ppomppu.co.kr/new/hot_bbs.php?page=" + page).timeout(5000).get();
            Elements posts = doc.select("div.bbs ul.bbsList li");
            StringBuilder builder = new StringBuilder();
            for (Element post : posts) {
                // The author text compared with each blocked name.
                String username = post.select("div.thumb_sec span.ct").text();
                boolean isBlocked = false;
                for (String temp : blockedList) {
                    if (username.equals(temp)) {
                        isBlocked = true;
                        break;
                    }
                }
                if (isBlocked) {
                    continue;
                }
                // One builder serves every row, so it is emptied first.
                builder.setLength(0);
                // Field order: strong title, author, span.b text, span.hi field, link, span.rp
                // text.
                builder.append(post.select("div.thumb_sec strong").text());
                builder.append("_z_z");
                builder.append(username);
                builder.append("_z_z");
                builder.append(post.select("div.thumb_sec span.b").text());
                builder.append("_z_z");
                // Empty span.hi leaves the fourth field empty; otherwise the text before the first
                // "/" loses its first character, e.g. "x12/3" gives "12".
                if (post.select("span.hi").text().length() != 0)
                    builder.append("조회수 ").append(post.select("span.hi").text().split("/")[0].substring(1));
                builder.append("_z_z");
                // The href goes after the site's "new/" path prefix.
                builder.append("http://m.ppomppu.co.kr/new/").append(post.select("a.noeffect").attr("href"));
                builder.append("_z_z");
                builder.append(post.select("div.thumb_sec span.rp").text());
                items.add(builder.toString());
            }
        } catch (Exception e) {
            // Notice rows keep the six-field layout with "NULL" in the middle three and "^^" last.
            items.add("네트워크 상태 확인 후 새로 고침 해보세요." + "_z_z" + "관리자" + "_z_z" +
                    "NULL" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "^^");
            items.add("지속적으로 안될 경우 해결방안" + "_z_z" + "관리자" + "_z_z" +
                    "NULL" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "^^");
            items.add("1. 사이트가 서버 점검 중인지 확인하세요." + "_z_z" + "관리자" + "_z_z" +
                    "NULL" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "^^");
            items.add("2. 최신 버전의 어플인지 확인해보세요." + "_z_z" + "관리자" + "_z_z" +
                    "NULL" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "^^");
            items.add("3. 1, 2번이 아닌 경우 이메일 문의해주세요." + "_z_z" + "관리자" + "_z_z" +
                    "NULL" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "^^");
        }
        // The same list onPostExecute reads through the items field.
        return items;
    }

    @Override
    protected void onPostExecute(final ArrayList<String> result) {
        // The screen may have gone while the page loaded, and its views with it.
        if (refreshLayoutRef.get() == null || recyclerRef.get() == null) return;
        // Cancel the refresh
        refreshLayoutRef.get().setRefreshing(false);
        // The new rows are announced as inserted after the ones already shown. requireNonNull
        // throws if no adapter is set.
        shownList.addAll(items);
        // The start index is the size before appending; e.g. 30 rows shown and 20 added give size
        // 50, so positions 30 to 49 are announced.
        Objects.requireNonNull(recyclerRef.get().getAdapter()).notifyItemRangeInserted(shownList.size() - items.size(), items.size());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
