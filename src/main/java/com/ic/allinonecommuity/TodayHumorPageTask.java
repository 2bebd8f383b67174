/*
 * Started from TodayHumorFirstLoadTask's scroll listener with the next page number. doInBackground
 * fills only its own results, never shownList, and onPostExecute on the UI thread appends them and
 * announces the new range to the adapter. On a fetch failure the five message rows are appended
 * like posts, after the rows already shown.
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
 * Fetches one later bestofbest page and appends it to the list shared with the first load's
 * adapter, on the UI thread once the page is in. It uses the same anchor window and six-field
 * "_z_z" format.
 */
public class TodayHumorPageTask extends AsyncTask<Void, String, ArrayList<String>> {
  private WeakReference<SwipeRefreshLayout> refreshLayoutRef;
  private WeakReference<RecyclerView> recyclerViewRef;
  /**
   * Filled on the background thread only, kept apart from shownList so the adapter's list never
   * changes off the UI thread.
   */
  private ArrayList<String> results;
  /**
   * Owned by the caller and shared with the adapter; only onPostExecute adds to it.
   */
  private ArrayList<String> shownList;
  private int page;
  private int position;
  private ArrayList<String>  blockedNames;

  TodayHumorPageTask(SwipeRefreshLayout swipe, int page, ArrayList<String> shownList,
                     RecyclerView recycler, int pos, ArrayList<String> names) {
    super();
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
      Document doc = Jsoup.connect("http://m.todayhumor.co.kr/list.php?table=bestofbest"
                                    + "&page=" + page).timeout(5000).get();
      Elements links = doc.select("a");
      StringBuilder sb = new StringBuilder();
      int index = 0;

      loop : for (Element element : links) {
        // A blocked writer skips the increment below, so the window moves one anchor further per
        // blocked post; with one blocked post, anchor 34 is the last one read.
        if(8 < index && index < 34) {
          String writer = element.select("span.list_writer").text();
          for (String userName : blockedNames) {
            if (writer.equals(userName)) {
              continue loop;
            }
          }
          sb.setLength(0);

          // A failure inside drops only this anchor, and index still advances.
          try {
            String imgOrTitle = String.valueOf(element.select("h2.listSubject").get(0).childNode(0));
            // An image node first in the title means the text is the second child, as with an img
            // tag followed by the title text.
            if (imgOrTitle.length() > 2 && imgOrTitle.substring(0, 3).equals("<im")) {
              imgOrTitle = String.valueOf(element.select("h2.listSubject").get(0).childNode(1));
            }

            sb.append(imgOrTitle);
            sb.append("_z_z");
            sb.append(writer);
            sb.append("_z_z");
            sb.append(element.select("span.listDate").text());
            sb.append("_z_z");
            sb.append("조회 ");
            sb.append(element.select("span.list_viewCount").text());
            sb.append("_z_z");
            sb.append("http://m.todayhumor.co.kr/");
            sb.append(element.attr("href"));
            sb.append("_z_z");
            sb.append(element.select("span.memo_count").text());
            results.add(sb.toString());
          }catch (Exception ignored){

          }
        }
        index++;
      }
    }
    catch(Exception e){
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
    // The page's rows are inserted after the rows already shown.
    shownList.addAll(results);
    // The range starts at the old size: 30 rows shown plus 25 fetched gives 55, so rows 30 to 54
    // are announced; an empty page announces a zero-length range.
    Objects.requireNonNull(recyclerViewRef.get().getAdapter()).notifyItemRangeInserted(
                                                        shownList.size() - results.size(), results.size());
  }
}
