/*
 * Downloads one later page of the board off the UI thread and builds rows in the same six-field
 * string layout as the first-page loader. On the UI thread it appends them to the caller's list
 * and tells the recycler's current adapter which range was inserted. Parsed rows go first into
 * pageItems, are reordered there, and are copied into items only after that. A failure after
 * parsing therefore leaves items holding just the message rows. The caller's list is changed only
 * in onPostExecute.
 */
package com.ic.allinonecommuity;

import android.os.AsyncTask;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Fetches one later board page and appends its rows to a list owned by ChuingBoardLoader, on the UI
 * thread once the page is in.
 */
public class ChuingPageLoader extends AsyncTask<Void, String, ArrayList<String>>{
    private WeakReference<SwipeRefreshLayout> refreshRef;
    private WeakReference<RecyclerView> recyclerRef;
    /**
     * items holds what this run will append; shownList is the caller's list, which the adapter
     * also reads.
     */
    private ArrayList<String> items, shownList, blockedNames, pageItems;
    private int lastPosition, page;

    /**
     * result is appended to in place by onPostExecute; currPage is the page number in the URL.
     */
    ChuingPageLoader(SwipeRefreshLayout refresh, int currPage, ArrayList<String> result, RecyclerView recycler, int lastPos, ArrayList<String> blocked) {
        this.shownList = result;
        this.items = new ArrayList<>();
        this.page = currPage;
        this.lastPosition = lastPos;
        refreshRef = new WeakReference<SwipeRefreshLayout>(refresh);
        recyclerRef = new WeakReference<RecyclerView>(recycler);
        blockedNames = blocked;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Fresh for each run; it receives parsed rows before the reorder.
        pageItems = new ArrayList<>();
    }

    @Override
    protected ArrayList<String> doInBackground(Void... voids) {
        Element doc;
        ArrayList<Element> postsNotices;
        String nickname;
        StringBuilder stringBuilder = new StringBuilder();

        //Set URL Address.
        String url = "http://www.chuing.net/zboard/zboard.php?id=infochu&m_id=&page=" + page;

        //Get JSoup body entire HTML Elements.
        try{
            doc = Jsoup.connect(url).timeout(5000).get();

            //Boards
            postsNotices = doc.select("table.info_bg tbody tr.list0");

            // Selected under table.info_bg here, unlike the first-page selector. A blocked
            // nickname returns items holding only the notice row, since rows already in pageItems
            // are never copied over.
            for(Element e : postsNotices) {
                nickname = e.select("div nobr span.list_name").text();
                for (String blocked : blockedNames) {
                    if (nickname.equals(blocked)) {
                        items.add("츄잉 게시판은 운영자가 관리하므로 사용자 차단 시 이용 불가." + "_z_z" + "관리자" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "^^");
                        return items;
                    }
                }
                stringBuilder.setLength(0);
                // Same six fields and order as the first-page loader, so the adapter splits both
                // kinds of row the same way.
                stringBuilder.append("[").append(e.select("td.han.list_vspace").text()).append("] ").append(e.select("tbody tr span.list_title").text());
                stringBuilder.append("_z_z").append(nickname);
                stringBuilder.append("_z_z").append(e.select("td.eng.list_vspace").eq(1).text());
                stringBuilder.append("_z_z").append("조회 ").append(e.select("td.eng.list_vspace").eq(3).text());
                stringBuilder.append("_z_z").append("http://www.chuing.net/zboard/").append(e.select("td.list_vspace:eq(2) a").attr("href"));
                stringBuilder.append("_z_z").append(e.select("tbody span.list_comment").text());

                pageItems.add(stringBuilder.toString());
            }

            Elements posts = doc.select("table.info_bg tbody tr.list1");
            for(Element e : posts) {
                nickname = e.select("div nobr span.list_name").text();

                stringBuilder.setLength(0);
                stringBuilder.append("[").append(e.select("td.han.list_vspace").text()).append("] ").append(e.select("tbody tr span.list_title").text());
                stringBuilder.append("_z_z").append(nickname);
                stringBuilder.append("_z_z").append(e.select("td.eng.list_vspace").eq(1).text());
                stringBuilder.append("_z_z").append("조회 ").append(e.select("td.eng.list_vspace").eq(3).text());
                stringBuilder.append("_z_z").append("http://www.chuing.net/zboard/").append(e.select("td.list_vspace:eq(2) a").attr("href"));
                stringBuilder.append("_z_z").append(e.select("tbody span.list_comment").text());

                pageItems.add(stringBuilder.toString());
            }

            // Fixed reordering of the parsed rows
            Collections.swap(pageItems, 1, 13);
            // Together with the swap above, this needs at least 25 rows. With fewer, the exception
            // is caught before addAll, so this page contributes only the five message rows.
            Collections.swap(pageItems, 3, 14);
            Collections.swap(pageItems, 5, 15);
            Collections.swap(pageItems, 7, 16);
            Collections.swap(pageItems, 9, 17);
            Collections.swap(pageItems, 11, 18);
            Collections.swap(pageItems, 13, 19);
            Collections.swap(pageItems, 15, 20);
            Collections.swap(pageItems, 17, 21);
            Collections.swap(pageItems, 19, 22);
            Collections.swap(pageItems, 21, 23);
            Collections.swap(pageItems, 23, 24);
            Collections.swap(pageItems, 2, 22);
            Collections.swap(pageItems, 4, 22);
            Collections.swap(pageItems, 6, 14);
            Collections.swap(pageItems, 8, 22);
            Collections.swap(pageItems, 10, 20);
            Collections.swap(pageItems, 12, 14);
            Collections.swap(pageItems, 14, 16);
            Collections.swap(pageItems, 16, 22);
            Collections.swap(pageItems, 18, 24);
            Collections.swap(pageItems, 22, 24);

            // Reached only after every swap has succeeded.
            items.addAll(pageItems);
        } catch(Exception e) {
            items.add("네트워크 상태 확인 후 새로 고침 해보세요." + "_z_z" + "관리자" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "^^");
            items.add("지속적으로 안될 경우 해결방안" + "_z_z" + "관리자" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "^^");
            items.add("1. 사이트가 서버 점검 중인지 확인하세요." + "_z_z" + "관리자" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "^^");
            items.add("2. 최신 버전의 어플인지 확인해보세요." + "_z_z" + "관리자" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "^^");
            items.add("3. 1, 2번이 아닌 경우 이메일 문의해주세요." + "_z_z" + "관리자" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "^^");
        }

        return items;
    }

    @Override
    protected void onPostExecute(ArrayList<String> result) {
        // The screen may have gone while the page loaded, and its views with it.
        if (refreshRef.get() == null || recyclerRef.get() == null) return;
        refreshRef.get().setRefreshing(false);

        // Changes the list that the adapter and ChuingBoardLoader's scroll check both read, which
        // is why this happens here on the UI thread.
        shownList.addAll(items);
        // The start index is the old size. For example, 25 shown plus 25 new gives 50, so the
        // range starts at 25 with a count of 25. This assumes an adapter is already set on the
        // recycler.
        recyclerRef.get().getAdapter().notifyItemRangeInserted(shownList.size() - items.size(), items.size());
    }
}
