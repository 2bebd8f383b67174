/*
 * Loads page 1 of the bestofbest listing off the UI thread, reading posts from a fixed window of
 * anchors, then on the UI thread shows them through a new layout manager and BoardListAdapter. A
 * scroll listener starts TodayHumorPageTask for each later page with the shared items list and the
 * page counter, and a refresh listener starts a fresh first load. Rows use six "_z_z" fields, and
 * a fetch failure appends five fixed message rows.
 */
package com.ic.allinonecommuity;

import android.content.Context;
import android.os.AsyncTask;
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

public class TodayHumorFirstLoadTask extends AsyncTask<Void, String, ArrayList<String>> {
  private WeakReference<Context> contextRef;
  /**
   * doInBackground returns this list, so it is also result in onPostExecute; each page load
   * appends to it.
   */
  private ArrayList<String> items;
  /**
   * Page 1 is fetched by this task, so paging starts at 2.
   */
  private int page = 2;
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
  private ArrayList<String>  blockedNames;

  TodayHumorFirstLoadTask(Context context, SwipeRefreshLayout swipe, RecyclerView recyclerView,ProgressBar progressBar) {
    super();
    contextRef = new WeakReference<>(context);
    progressBarRef = new WeakReference<>(progressBar);
    refreshLayoutRef = new WeakReference<>(swipe);
    recyclerViewRef = new WeakReference<>(recyclerView);
    blockedNames = BookmarkDbHelper.getInstance(context).getBlockedUsers("오유");
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    items = new ArrayList<>();
  }
  @Override
  protected ArrayList<String> doInBackground(Void... params) {
    try {
      Document doc = Jsoup.connect("http://m.todayhumor.co.kr/list.php?table=bestofbest"+"&page=1").timeout(5000).get();
      Elements links = doc.select("a");
      StringBuilder sb = new StringBuilder();
      int index = 0;

      loop : for (Element element : links) {
        // Only anchors at index 9 to 33 (25 anchors) are treated as posts. A blocked writer jumps
        // past the index increment, so each blocked anchor moves the window one anchor further.
        if(8 < index && index < 34) {
          // An anchor without a writer span gives an empty writer, which only matches an empty
          // blocked name.
          String writer = element.select("span.list_writer").text();
          for (String userName : blockedNames) {
            if (writer.equals(userName)) {
              continue loop;
            }
          }
          sb.setLength(0);

          // Any failure inside drops just this anchor, and index still advances.
          try {
            // The title's first child node is taken as its HTML string; an image tag first, such
            // as an img node followed by a text node, starts with "<im", so child 1 holds the text
            // instead.
            String imgOrTitle = String.valueOf(element.select("h2.listSubject").get(0).childNode(0));

            // The length check keeps substring from throwing on a one- or two-character first
            // node, which would otherwise drop the anchor through the catch below.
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
            // The href is joined straight onto the site root, so this expects a relative href.
            sb.append("http://m.todayhumor.co.kr/");
            sb.append(element.attr("href"));
            sb.append("_z_z");
            sb.append(element.select("span.memo_count").text());

            items.add(sb.toString());
          }catch (Exception ignored){}
        }
        index++;
      }
    }
    catch(Exception e){
      items.add("네트워크 상태 확인 후 새로 고침 해보세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
      items.add("지속적으로 안될 경우 해결방안_z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
      items.add("1. 사이트가 서버 점검 중인지 확인하세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
      items.add("2. 최신 버전의 어플인지 확인해보세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
      items.add("3. 1, 2번이 아닌 경우 이메일 문의해주세요._z_z관리자_z_zNULL_z_zNULL_z_zNULL_z_z^^");
    }
    return items;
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
    // A new adapter each run, so after a refresh the screen shows only the new run's rows.
    recyclerViewRef.get().setAdapter(new BoardListAdapter(contextRef.get(), result));
    recyclerViewRef.get().addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
      // Load more data for reyclerview
      @Override
      public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        // Waiting for the last load keeps page numbers fetched in order and stops two loads
        // appending to items at once.
        if (newState == RecyclerView.SCROLL_STATE_IDLE && (pageLoad == null || pageLoad.getStatus() == Status.FINISHED)) {
          // A further page is requested only when scrolling comes to rest and findLastVisibleItemPosition() equals the last
          // index of result.
          if(layoutManager.findLastVisibleItemPosition() == result.size() - 1){
            // items is result, so each page grows result and the trigger shifts: 25 rows fire at
            // position 24, then at 49 once 25 more arrive. Blocked writers are reread here, so
            // later pages follow new blocks.
            pageLoad = new TodayHumorPageTask(refreshLayoutRef.get(),
                    page, items, recyclerView, layoutManager.findLastVisibleItemPosition(),
                    BookmarkDbHelper.getInstance(contextRef.get()).getBlockedUsers("오유")).execute();
            page++;
          }
        }
      }

    });

    refreshLayoutRef.get().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh () {
        // Removing the listener stops paging into this run's items; the new run brings its own
        // listener, page counter and list.
        recyclerViewRef.get().removeOnScrollListener(scrollListener);
        new TodayHumorFirstLoadTask(contextRef.get(), refreshLayoutRef.get(), recyclerViewRef.get(), progressBarRef.get()).execute();
      }
    });
  }
}
