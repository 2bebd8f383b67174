/*
 * Loads page 1 of a gallery's hit listing off the UI thread, builds six-field "_z_z" rows, and on
 * the UI thread shows them through a new layout manager and BoardListAdapter. A scroll listener
 * then starts DcGalleryLoadTask for page 2, 3 and on, each given this run's results list and page
 * counter, and a refresh listener starts a fresh first load. Blocked writers are read once for
 * page 1 and again for every later page.
 */
package com.ic.allinonecommuity;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DcInsideFirstLoadTask extends AsyncTask<Void, String, ArrayList<String>> {
  private WeakReference<Context> contextRef;
  /**
   * This task fetches page 1 itself, so the first scroll-triggered load asks for page 2.
   */
  private int page = 2;
  /**
   * doInBackground returns this same object, so result in onPostExecute and results are one list,
   * handed both to the adapter and to each page load.
   */
  private ArrayList<String> results;
  private WeakReference<ProgressBar> progressBarRef;
  private WeakReference<SwipeRefreshLayout> refreshLayoutRef;
  private WeakReference<RecyclerView> recyclerViewRef;
  private LinearLayoutManager layoutManager;
  /**
   * The paging listener this run adds, removed again when a refresh replaces this run, and the last
   * page load it started; the next starts only once that one has finished.
   */
  private RecyclerView.OnScrollListener scrollListener;
  private AsyncTask<?, ?, ?> pageLoad;
  private ArrayList<String> blockedNames;

  DcInsideFirstLoadTask(Context context, SwipeRefreshLayout swipe, RecyclerView recyclerView,
                        ProgressBar progressBar) {
    super();
    contextRef = new WeakReference<>(context);
    progressBarRef = new WeakReference<>(progressBar);
    refreshLayoutRef = new WeakReference<>(swipe);
    recyclerViewRef = new WeakReference<>(recyclerView);
    blockedNames = BookmarkDbHelper.getInstance(context).getBlockedUsers("디씨");
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    // Each run starts from an empty list before doInBackground fills it.
    results = new ArrayList<>();
  }
  @Override
  protected ArrayList<String> doInBackground(Void... params) {
    try {
      Document doc = Jsoup.connect(
              "https://gall.dcinside.com/board/lists/?id=hit&page=1").header(
                      "Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
              .timeout(5000).get();
      Elements rows = doc.select("tbody tr.ub-content");
      StringBuilder sb = new StringBuilder();
      int index = 0;

      loop : for (Element element : rows) {
        // Rows 0 to 2 never become entries; blank or blocked rows skip the increment below, which
        // no longer matters once index is past 2.
        if(index > 2) {
          Log.i("ssss", element.select("td.gall_tit a").attr("href"));
          String name = element.select("span.nickname").text();

          if (name.trim().length() == 0)
            continue;
          for (String userName : blockedNames) {
            if (name.equals(userName))
              continue loop;
          }
          sb.setLength(0);
          // get(0) throws on a row with no title link; the outer catch then ends the whole parse,
          // keeping earlier rows and adding the five message rows.
          sb.append(element.select("td.gall_tit a").get(0).text());
          sb.append("_z_z");
          sb.append(name);
          sb.append("_z_z");
          sb.append(element.select("td.gall_date").text());
          sb.append("_z_z");
          sb.append("조회수 ");
          sb.append(element.select("td.gall_count").text());
          sb.append("_z_z");
          sb.append("https://gall.dcinside.com");
          sb.append(element.select("td.gall_tit a").attr("href"));
          sb.append("_z_z");
          sb.append(element.select("span.reply_num").text());

          results.add(sb.toString());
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
  protected void onPostExecute(final ArrayList<String> result) {
    // The screen may have gone while the page loaded, and its views with it.
    if (contextRef.get() == null || progressBarRef.get() == null || refreshLayoutRef.get() == null || recyclerViewRef.get() == null) return;
    refreshLayoutRef.get().setRefreshing(false);
    progressBarRef.get().setVisibility(View.GONE);
    layoutManager = new LinearLayoutManager(contextRef.get());
    recyclerViewRef.get().setLayoutManager(layoutManager);
    recyclerViewRef.get().setHasFixedSize(true);
    recyclerViewRef.get().setAdapter(new BoardListAdapter(contextRef.get(), result));
    recyclerViewRef.get().addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
      // Load more data for reyclerview
      @Override
      public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        // Waiting for the last load keeps page numbers fetched in order and stops two loads
        // appending to results at once.
        if (newState == RecyclerView.SCROLL_STATE_IDLE && (pageLoad == null || pageLoad.getStatus() == Status.FINISHED)) {
          // A further page is requested only when scrolling comes to rest and findLastVisibleItemPosition() equals the last
          // index of result.
          if(layoutManager.findLastVisibleItemPosition() == result.size() - 1){
            // The new page appends to results, which is result, so result.size() grows and the
            // trigger moves; with 25 rows it fires at position 24, and after 25 more at 49.
            // Blocked writers are read anew here, so blocks added since the first load apply to
            // later pages.
            pageLoad = new DcGalleryLoadTask(refreshLayoutRef.get(),
                                  page, results, recyclerView,
                                  layoutManager.findLastVisibleItemPosition(),
                                  BookmarkDbHelper.getInstance(contextRef.get()).getBlockedUsers("디씨")).execute();
            page++;
          }
        }
      }
    });

    refreshLayoutRef.get().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh () {
        // If left in place, the old listener would keep paging into the old run's list next to the
        // new run's listener.
        recyclerViewRef.get().removeOnScrollListener(scrollListener);
        new DcInsideFirstLoadTask(contextRef.get(), refreshLayoutRef.get(),
                recyclerViewRef.get(), progressBarRef.get()).execute();
      }
    });
  }
}
