/*
 * Fetches one page of the humor board's mobile list with Jsoup off the UI thread. It keeps only
 * anchors that carry two extra spans, skips blocked authors and builds a six-field "_z_z" row for
 * each post. Rows collect in a private list during the background step. onPostExecute, on the UI
 * thread, appends them to the caller's list and reports the inserted range to the adapter already
 * set on it. The caller picks the page and supplies the blocked names.
 */
package com.ic.allinonecommuity;

import android.os.AsyncTask;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Appends one page of the mobile humor list to a list passed in, on the UI thread once the page is
 * in. Rows use the same six-field "_z_z" shape as the board loaders.
 */
public class HumorunivPageLoader extends AsyncTask<Void, String, ArrayList<String>>{
    private WeakReference<SwipeRefreshLayout> refreshRef;
    private WeakReference<RecyclerView> recyclerRef;
    /**
     * items holds this task's own rows, shownList is the caller's list that receives them at the
     * end, and blockedNames is checked by exact match.
     */
    private ArrayList<String> items, shownList, blockedNames;
    private int lastPosition, page;

    /**
     * result is appended to in place; page is the pg value in the URL.
     */
    HumorunivPageLoader(SwipeRefreshLayout refresh, int currPage, ArrayList<String> result, RecyclerView recycler, int lastPos, ArrayList<String> blocked) {
        this.shownList = result;
        this.items = new ArrayList<>();
        this.page = currPage;
        this.lastPosition = lastPos;
        refreshRef = new WeakReference<>(refresh);
        recyclerRef = new WeakReference<>(recycler);
        blockedNames = blocked;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ArrayList<String> doInBackground(Void... voids) {
        Element doc;
        Elements posts;
        String nickname;
        // Reused for every row. A row abandoned at a blocked nickname leaves its title behind, and
        // setLength(0) at the start of the next kept anchor clears it.
        StringBuilder stringBuilder = new StringBuilder();

        //Set URL Address.
        String url = "http://m.humoruniv.com/board/list.html?table=pds&pg=" + page;

        //Get JSoup body entire HTML Elements.
        try{
            // A timeout after 5000 ms throws into the catch below.
            doc = Jsoup.connect(url).timeout(5000).get();

            //Boards
            posts = doc.select("div#list_body ul a");

            for(Element e : posts) {
                // Entries without both extra spans (time and views) are not posts.
                if (e.select("span.extra").size() < 2) continue;
                stringBuilder.setLength(0);

                // The title is appended before the block check, which is why each row clears the
                // builder at its start rather than at its end.
                stringBuilder.append(e.select("span.link_hover").text());
                stringBuilder.append("_z_z");
                // The nickname comes from style_type1 when that text is non-empty, otherwise from
                // hu_nick_txt.
                if(e.select("span.style_type1").text().length() == 0) {
                    nickname = e.select("span.hu_nick_txt").text();
                    // A blocked author skips only that row; the board loaders instead stop at the
                    // first match.
                    boolean passBreaker = false;
                    for(String blocked : blockedNames) {
                        if (nickname.equals(blocked))
                            passBreaker = true;
                    }
                    if (passBreaker)
                        continue;
                    stringBuilder.append(nickname);
                } else {
                    nickname = e.select("span.style_type1").text();
                    boolean passBreaker = false;
                    for(String blocked : blockedNames) {
                        if (nickname.equals(blocked))
                            passBreaker = true;
                    }
                    if (passBreaker)
                        continue;
                    stringBuilder.append(nickname);
                }

                // Field order after the nickname: extra index 1, extra index 0, link, then comment
                // count.
                stringBuilder.append("_z_z");
                // Index 1 is written before index 0.
                stringBuilder.append(e.select("span.extra").get(1).text());
                stringBuilder.append("_z_z");
                stringBuilder.append(e.select("span.extra").get(0).text());
                // The href is appended unchanged after the board path; the board loaders instead
                // trim five characters from it.
                stringBuilder.append("_z_z").append("http://m.humoruniv.com/board/").append(e.select("a").attr("href"));
                stringBuilder.append("_z_z");
                stringBuilder.append(e.select("span.comment_num").text());

                items.add(stringBuilder.toString());
            }
        } catch(Exception e) {
            // Rows already built stay ahead of these five notice rows, which keep the six-field
            // shape.
            items.add("네트워크 상태 확인 후 새로 고침 해보세요." + "_z_z" + "관리자" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "^^");
            items.add("지속적으로 안될 경우 해결방안" + "_z_z" + "관리자" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "^^");
            items.add("1. 사이트가 서버 점검 중인지 확인하세요." + "_z_z" + "관리자" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "^^");
            items.add("2. 최신 버전의 어플인지 확인해보세요." + "_z_z" + "관리자" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "^^");
            items.add("3. 1, 2번이 아닌 경우 이메일 문의해주세요." + "_z_z" + "관리자" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "NULL" + "_z_z" + "^^");
        }

        // The same list onPostExecute appends, so the argument there and items are one object.
        return items;
    }

    @Override
    protected void onPostExecute(ArrayList<String> result) {
        // The screen may have gone while the page loaded, and its views with it.
        if (refreshRef.get() == null || recyclerRef.get() == null) return;
        refreshRef.get().setRefreshing(false);

        shownList.addAll(items);
        // With 30 rows shown and 25 added, the list grows to 55 and the range starts at 55 - 25 =
        // 30. A page with no posts reports an empty range at the end.
        recyclerRef.get().getAdapter().notifyItemRangeInserted(shownList.size() - items.size(), items.size());
    }
}
