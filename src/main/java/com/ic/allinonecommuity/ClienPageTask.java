/*
 * Fetches one later page of a community board listing off the UI thread and turns each post row
 * into a six-field string joined by "_z_z": title, writer, time, views, link and comment count.
 * doInBackground fills only results, and onPostExecute alone adds to shownList, so the caller's
 * list changes only on the UI thread. If fetching or parsing throws, five fixed message rows in
 * the same six-field format follow whatever rows were already gathered.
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

public class ClienPageTask extends AsyncTask<Void, String, ArrayList<String>> {
  private WeakReference<SwipeRefreshLayout> refreshLayoutRef;
  private WeakReference<RecyclerView> recyclerViewRef;
  private ArrayList<String> results;
  private ArrayList<String> shownList;
  private ArrayList<String> blockedNames;
  private int page;
  private int position;

  ClienPageTask(SwipeRefreshLayout swipe, int page, ArrayList<String> shownList,
                RecyclerView recycler, int pos, ArrayList<String> names) {
    super();
    // Rows gather in results and join shownList, the adapter's list, on the UI thread.
    this.shownList = shownList;
    results = new ArrayList<>();
    this.page = page;
    position = pos;
    refreshLayoutRef = new WeakReference<>(swipe);
    recyclerViewRef = new WeakReference<>(recycler);
    blockedNames = names;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
  }
  @Override
  protected ArrayList<String> doInBackground(Void... params){
    try {
      Document doc = Jsoup.connect("https://www.clien.net/service/group/community?&od=T33&po=" + page).timeout(5000).get();
      Elements rows = doc.select("div.list_item");
      StringBuilder sb = new StringBuilder();
      int index = 0;

      loop : for (Element element : rows) {
        // The first two rows never become entries; index is only incremented in this branch, so it
        // stays at 2 afterwards.
        if(index < 2) {
          index++;
          continue;
        }

        sb.setLength(0);
        // Only rows holding a time span become entries; any other row is passed over silently.
        if (!element.select("div.list_time span.time").isEmpty()) {
          sb.append(element.select("a span:eq(1)").text());
          sb.append("_z_z");

          // A row without a nickname gets the literal "이미지" as writer, so putting that literal in
          // blockedNames hides every such row.
          if (element.select("span.nickname").text().length() == 0) {
            for (String userName : blockedNames) {
              if ("이미지".equals(userName)) {
                continue loop;
              }
            }

            sb.append("이미지");
            sb.append("_z_z");
          } else {
            String name = element.select("span.nickname").text();
            for (String userName : blockedNames) {
              if (name.equals(userName)) {
                continue loop;
              }
            }
            sb.append(name);
            sb.append("_z_z");
          }

          // Takes only the time span's first child node, so anything after that node inside the
          // span is left out.
          sb.append(element.select("div.list_time span.time").first().childNode(0));
          sb.append("_z_z");
          sb.append("조회 ");
          sb.append(element.select("div.list_hit").text());
          sb.append("_z_z");
          sb.append("https://www.clien.net");
          sb.append(element.select("a.list_subject").attr("href"));
          sb.append("_z_z");
          sb.append(element.select("span.rSymph05").text());

          results.add(sb.toString());
        }
      }
    }
    catch(Exception e){
      // Rows parsed before the exception stay in results; a failure after 3 rows returns 8 rows,
      // the 3 posts and then these five.
      results.add("네트워크 상태 확인 후 새로 고침 해보세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
      results.add("지속적으로 안될 경우 해결방안_z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
      results.add("1. 사이트가 서버 점검 중인지 확인하세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
      results.add("2. 최신 버전의 어플인지 확인해보세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
      results.add("3. 1, 2번이 아닌 경우 이메일 문의해주세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
    }
    return results;
  }

  @Override
  protected void onPostExecute(ArrayList<String> result) {
    // The screen may have gone while the page loaded, and its views with it.
    if (refreshLayoutRef.get() == null || recyclerViewRef.get() == null) return;
    refreshLayoutRef.get().setRefreshing(false);
    shownList.addAll(results);
    // The range starts at the old size: with 20 rows shown and 15 fetched, shownList grows to 35
    // and rows 20 to 34 are announced.
    Objects.requireNonNull(recyclerViewRef.get().getAdapter()).notifyItemRangeInserted(shownList.size() - results.size(), results.size());
  }
}
