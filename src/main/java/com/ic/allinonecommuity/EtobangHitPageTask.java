/*
 * Downloads one numbered page of a mobile board listing with Jsoup off the UI thread and turns
 * each post entry into one string of six fields joined by "_z_z", leaving out entries whose author
 * name is in the blocked list. The constructor only stores references. doInBackground fills a
 * private list, and onPostExecute copies it into the caller's list and tells the recycler's
 * adapter which range was inserted.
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
 * Fetches one further page and appends its rows in place to the list it is given, on the UI thread
 * once the page is in. That list is the one the recycler's adapter shows, so only a notify is
 * needed afterwards.
 */
public class EtobangHitPageTask extends AsyncTask<Void, String, ArrayList<String>> {
    private WeakReference<SwipeRefreshLayout> refreshLayoutRef;
    private WeakReference<RecyclerView> recyclerRef;
    private ArrayList<String> items;
    /**
     * The caller's list is changed only in onPostExecute, which AsyncTask runs on the UI thread,
     * so the background work never touches what the adapter is reading.
     */
    private ArrayList<String> shownList;
    private ArrayList<String> blockedNames;
    private int startPosition,page;
    EtobangHitPageTask(SwipeRefreshLayout refreshLayout, int page, ArrayList<String> items, RecyclerView recyclerView, int start, ArrayList<String> blockedNames){
        this.shownList=items;
        // This list holds only this page's rows, and its size later gives the count to notify.
        this.items=new ArrayList<>();
        this.page=page;
        this.startPosition=start;
        this.refreshLayoutRef=new WeakReference<>(refreshLayout);
        this.recyclerRef=new WeakReference<>(recyclerView);
        this.blockedNames=blockedNames;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ArrayList<String> doInBackground(Void... voids) {
        try {
            Document doc = Jsoup.connect("http://www.etobang.co.kr/plugin/mobile/board.php?bo_table=hit&page=" + page).timeout(5000).get();

            ArrayList<Element> el = doc.select("ul.board_list li.subject");
            int i = 0; boolean notBlocked; StringBuilder tempStr = new StringBuilder();
            for (Element value : el) {
                // The first two matched entries (i = 0 and 1) are never read as posts.
                if (1 < i) {
                    Elements tag = value.select("span.name");
                    notBlocked=true;

                    // A name counts as blocked only on exact equality with the name span's text,
                    // and the loop goes on after a match.
                    for (String target : blockedNames) {
                        if (tag.text().equals(target))
                            notBlocked = false;
                    }

                    if(notBlocked){
                        tempStr.setLength(0);
                        // ownText leaves out text of nested elements; if no div exists, first()
                        // yields null and the exception falls to the catch below.
                        tempStr.append(value.select("div").first().ownText()).append("_z_z");
                        tempStr.append(tag.text()).append("_z_z");
                        tempStr.append(value.select("span.datetime").get(0).text()).append("_z_z");
                        tempStr.append("조회수").append(' ').append(value.select("span.hit").text()).append("_z_z");
                        // The href is taken as relative and appended to the plugin base path.
                        tempStr.append("http://www.etobang.co.kr/plugin/mobile/").append(value.select("a").attr("href")).append("_z_z");
                        tempStr.append(value.select("span.comment").text());
                        items.add(tempStr.toString());
                    }
                    else
                        continue; // blocked authors do not count toward the item limit
                }
                // i counts the two skipped entries plus each kept row, because blocked rows
                // continue before reaching it; breaking at 62 caps a page at 60 rows, added while
                // i ran from 2 to 61.
                i++;
                if (i == 62)
                    break;
            }
        } catch (Exception e) {
            // A timeout after 5000 ms, a network error or a missing element above all land here:
            // rows built so far stay, and five fixed rows of the same six-field shape follow, so a
            // failed page still shows something.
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
        // The new rows are announced as inserted after the rows already shown.
        shownList.addAll(items);
        // With 60 rows shown and 55 new, the list grows to 115 and the insert is reported at 60
        // for 55 rows.
        Objects.requireNonNull(recyclerRef.get().getAdapter()).notifyItemRangeInserted(shownList.size() - items.size(), items.size());
    }
}
