/*
 * Loads one further page of the same sports board and turns each list item into a six-field "_z_z"
 * row, the same way the first-page task does. The rows are then appended to the list the caller's
 * adapter already shows. Parsing runs off the UI thread into a private list; only onPostExecute,
 * on the UI thread, touches the shared list and then tells the adapter where the new rows begin.
 * The caller passes in the page number and the blocked nicknames, and decides when to start this
 * task.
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
 * Fetches one more board page and appends its rows to the list the caller already shows, on the UI
 * thread once the page is in.
 */
public class GasengiPageTask extends AsyncTask<Void, String, ArrayList<String>> {
    /**
     * Page number used as the final page= value of the URL; the caller supplies 2 and up.
     */
    private int page;
    private int position;
    /**
     * Private to this task, so the background thread never touches the list on screen.
     */
    private ArrayList<String> results;
    private ArrayList<String> shownList;
    private WeakReference<SwipeRefreshLayout> refreshRef;
    private WeakReference<RecyclerView> recyclerRef;
    /**
     * Supplied by the caller for each page, so blocks added since the previous page take effect.
     */
    private ArrayList<String> blockedlist;

    GasengiPageTask(SwipeRefreshLayout refreshLayout, int page, ArrayList<String> results, RecyclerView recyclerView, int position, ArrayList<String> blockedlist) {
        // The caller's own list object; rows are appended to it in place by onPostExecute.
        this.shownList = results;
        this.results = new ArrayList<>();
        this.page = page;
        this.position = position;
        this.refreshRef = new WeakReference<SwipeRefreshLayout>(refreshLayout);
        this.recyclerRef = new WeakReference<RecyclerView>(recyclerView);
        this.blockedlist = blockedlist;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ArrayList<String> doInBackground(Void... voids) {
        try {
            // Five-second timeout; any exception, a timeout included, goes to the catch.
            Document listdoc = Jsoup.connect("http://www.gasengi.com/m/bbs/board.php?bo_table=sports&page=1&page=" + page).timeout(5000).get();
            Elements listPosts = listdoc.select("form ul li");

            // As on the first page, index counts only the two skipped leading items and stays at 2
            // afterwards.
            int index = 0;
            StringBuilder tempString = new StringBuilder();

            for (Element element : listPosts) {
                // the first two list items are skipped
                if (index <= 1) {
                    index++;
                    continue;
                }
                String listNickname = element.select("span.member").text();
                boolean isBlockedUser = false;
                for (String blocked : blockedlist) {
                    if (listNickname.equals(blocked)) {
                        isBlockedUser = true;
                        break;
                    }
                }
                if (isBlockedUser) {
                    continue;
                }
                tempString.setLength(0);
                // A missing subject link, or one with fewer than two child nodes, throws here, and
                // the catch drops the rest of the page.
                tempString.append(element.select("a.subject").first().childNode(1));
                tempString.append("_z_z");
                tempString.append(listNickname);
                tempString.append("_z_z");
                tempString.append(element.select("span.wr_date").text());
                tempString.append("_z_z");
                // Same six-field layout as the first page, blank fourth field included.
                tempString.append(" _z_z");
                tempString.append("http://www.gasengi.com");
                // Drops the first five characters of href and joins the rest to the host prefix;
                // an href shorter than five characters throws into the catch.
                tempString.append(element.select("a").attr("href").substring(5));
                tempString.append("_z_z");
                tempString.append(element.select("span.cmt").text());
                results.add(tempString.toString());
            }
        } catch (Exception e) {
            // On failure these notice rows are appended after the rows already in the list.
            results.add("\ub124\ud2b8\uc6cc\ud06c \uc0c1\ud0dc \ud655\uc778 \ud6c4 \uc0c8\ub85c \uace0\uce68 \ud574\ubcf4\uc138\uc694._z_z\uad00\ub9ac\uc790_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            results.add("\uc9c0\uc18d\uc801\uc73c\ub85c \uc548\ub420 \uacbd\uc6b0 \ud574\uacb0\ubc29\uc548_z_z\uad00\ub9ac\uc790_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            results.add("1. \uc0ac\uc774\ud2b8\uac00 \uc11c\ubc84 \uc810\uac80 \uc911\uc778\uc9c0 \ud655\uc778\ud558\uc138\uc694._z_z\uad00\ub9ac\uc790_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            results.add("2. \ucd5c\uc2e0 \ubc84\uc804\uc758 \uc5b4\ud50c\uc778\uc9c0 \ud655\uc778\ud574\ubcf4\uc138\uc694._z_z\uad00\ub9ac\uc790_z_zNULL_z_zNULL_z_zNULL_z_z^^");
            results.add("3. 1, 2\ubc88\uc774 \uc544\ub2cc \uacbd\uc6b0 \uc774\uba54\uc77c \ubb38\uc758\ud574\uc8fc\uc138\uc694._z_z\uad00\ub9ac\uc790_z_zNULL_z_zNULL_z_zNULL_z_z^^");
        }
        // The returned list is this.results, the same list onPostExecute reads.
        return results;
    }

    @Override
    protected void onPostExecute(final ArrayList<String> strings) {
        // The screen may have gone while the page loaded, and its views with it.
        if (refreshRef.get() == null || recyclerRef.get() == null) return;
        // Uses the field rather than the argument; both refer to the same list.
        refreshRef.get().setRefreshing(false);
        // The page's rows are announced as inserted after the rows already shown.
        shownList.addAll(results);
        // If 20 rows were shown and this page adds 18, the list grows to 38 and the range starts
        // at 38 - 18 = 20 with a count of 18. The adapter must already be set, or requireNonNull
        // throws.
        Objects.requireNonNull(recyclerRef.get().getAdapter()).notifyItemRangeInserted(shownList.size() - results.size(), results.size());
    }
}
