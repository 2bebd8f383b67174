/*
 * Fetches today's talk list with jsoup on a background thread and turns each post by an author who
 * is not blocked into a row string of six "_z_z"-joined fields. On the UI thread it then builds a
 * fresh layout manager and BoardListAdapter over those rows. A scroll listener then pages
 * backwards: whenever the list rests on its last row and no earlier load is running, it steps date
 * back one day and starts OlderTalkLoadTask, which appends into the same list the adapter holds. A
 * swipe refresh starts a whole new run of this task.
 */
package com.ic.allinonecommuity;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TodayTalkLoadTask extends AsyncTask<Void, String, ArrayList<String>> {
    private ArrayList<String> blockedNames, results;
    private WeakReference<Context> contextRef;
    private WeakReference<ProgressBar> progressBarRef;
    private WeakReference<SwipeRefreshLayout> refreshLayoutRef;
    private WeakReference<RecyclerView> recyclerRef;
    /**
     * This is set to today's yyyyMMdd in doInBackground and then moved back one day per older-day
     * load.
     */
    private int date=0;
    private LinearLayoutManager lm;
    /**
     * The paging listener this run adds, removed again when a refresh replaces this run, and the
     * last page load it started; the next starts only once that one has finished.
     */
    private RecyclerView.OnScrollListener scrollListener;
    private AsyncTask<?, ?, ?> pageLoad;

    TodayTalkLoadTask(Context c, SwipeRefreshLayout refreshLayout, RecyclerView recyclerView, ProgressBar progressBar) {
        contextRef=new WeakReference<>(c); progressBarRef=new WeakReference<>(progressBar);
        refreshLayoutRef=new WeakReference<>(refreshLayout); recyclerRef=new WeakReference<>(recyclerView);
        // Blocked authors are read once, on the constructing thread, under the fixed board key
        // shown. A post is skipped only when its author text equals one of them exactly.
        this.blockedNames= BookmarkDbHelper.getInstance(c).getBlockedUsers("네이트");
    }

    @Override
    protected ArrayList<String> doInBackground(Void... arg){
        try {
            //실시간쏟아지는수다
            SimpleDateFormat dayTime = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            String str = dayTime.format(new Date());
            date = Integer.parseInt(str);
            // Any failure here, including the 5000 ms timeout, falls to the catch block.
            Document doc = Jsoup.connect("https://pann.nate.com/today/view/" +str).timeout(5000).get();
            Elements posts = doc.select("div.bridge_talk ul.talk-list li");
            StringBuilder sb=new StringBuilder();

            boolean pass=false;
            for (Element post : posts) {
                for (String blockedName : blockedNames) {
                    if (post.select("a.name").text().equals(blockedName)) { pass=true; break;}
                }
                if (pass){pass=false; continue; }

                sb.setLength(0);
                sb.append(post.select("a").attr("title")).append("_z_z");  //글 제목
                sb.append(post.select("a.name").text()).append("_z_z"); //닉네임
                // Today's date string fills the date field, and the time field is left empty. The
                // link field joins the mobile host with the first anchor's href.
                sb.append(str).append("_z_z");   //글작성 날짜
                sb.append("_z_z");   //글작성 시간(없음)
                sb.append("http://m.pann.nate.com");  //홈페이지
                sb.append(post.select("a").eq(0).attr("href"));
                sb.append("_z_z");
                sb.append(post.select("span.reple-num").text());

                results.add(sb.toString());
            }
        }
        catch (Exception e) {
            // On any exception, five fixed notice rows are added after any rows built before the
            // failure. They keep the six-field shape, with placeholder fields and "^^" in the
            // reply-count slot.
            results.add("네트워크 상태 확인 후 새로 고침 해보세요."+"_z_z"+"관리자"+"_z_z"+"NULL"+"_z_z"+"NULL"+"_z_z"+"NULL"+"_z_z"+"^^");
            results.add("지속적으로 안될 경우 해결방안"+"_z_z"+"관리자"+"_z_z"+"NULL"+"_z_z"+"NULL"+"_z_z"+"NULL"+"_z_z"+"^^");
            results.add("1. 사이트가 서버 점검 중인지 확인하세요."+"_z_z"+"관리자"+"_z_z"+"NULL"+"_z_z"+"NULL"+"_z_z"+"NULL"+"_z_z"+"^^");
            results.add("2. 최신 버전의 어플인지 확인해보세요."+"_z_z"+"관리자"+"_z_z"+"NULL"+"_z_z"+"NULL"+"_z_z"+"NULL"+"_z_z"+"^^");
            results.add("3. 1, 2번이 아닌 경우 이메일 문의해주세요."+"_z_z"+"관리자"+"_z_z"+"NULL"+"_z_z"+"NULL"+"_z_z"+"NULL"+"_z_z"+"^^");
        }
        // The returned list is the results field itself, so onPostExecute's result and results are
        // the same object.
        return results;
    }

    @Override
    protected void onPostExecute (ArrayList<String> result) {
        // The screen may have gone while the page loaded, and its views with it.
        if (contextRef.get() == null || progressBarRef.get() == null || refreshLayoutRef.get() == null || recyclerRef.get() == null) return;
        refreshLayoutRef.get().setRefreshing(false);
        progressBarRef.get().setVisibility(View.GONE);
        // lm is kept in a field because the scroll listener asks it for the last visible row.
        lm = new LinearLayoutManager(contextRef.get());
        recyclerRef.get().setLayoutManager(lm);
        recyclerRef.get().setHasFixedSize(true);
        recyclerRef.get().setAdapter(new BoardListAdapter(contextRef.get(),result));

        //무한스크롤 시작
        recyclerRef.get().addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Only one older-day load runs at a time: a new one starts when none has been
                // started or the last one has finished.
                if(newState== RecyclerView.SCROLL_STATE_IDLE && (pageLoad == null || pageLoad.getStatus() == Status.FINISHED)) {
                    // result grows as older days are appended to it, so this threshold moves to
                    // the new last row after each load.
                    if(lm.findLastVisibleItemPosition()==result.size()-1) {
                        // Steps back one day, so 20240315 becomes 20240314, 20240301 becomes
                        // 20240229 and 20240101 becomes 20231231.
                        Calendar day = Calendar.getInstance();
                        // The date is split into calendar fields with a zero-based month. For
                        // example, 20240301 gives year 2024, month index 2 and day 1.
                        day.set(date / 10000, date / 100 % 100 - 1, date % 100);
                        day.add(Calendar.DATE, -1);
                        date = day.get(Calendar.YEAR) * 10000 + (day.get(Calendar.MONTH) + 1) * 100 + day.get(Calendar.DATE);
                        // results is passed as the list to extend because the adapter holds that
                        // same list. Blocked authors are re-read, so blocks added since the first
                        // load also apply.
                        pageLoad = new OlderTalkLoadTask(refreshLayoutRef.get(),date,results,recyclerView,lm.findLastVisibleItemPosition(),BookmarkDbHelper.getInstance(contextRef.get()).getBlockedUsers("네이트")).execute();
                    }
                }
            }
        });

        refreshLayoutRef.get().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without this, this run's listener would keep paging from its own date alongside
                // the listener the new run adds.
                recyclerRef.get().removeOnScrollListener(scrollListener);
                new TodayTalkLoadTask(contextRef.get(),refreshLayoutRef.get(),recyclerRef.get(),progressBarRef.get()).execute();
            }
        });
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A fresh list is made here for each run, before doInBackground fills it.
        results=new ArrayList<>();
    }
}
