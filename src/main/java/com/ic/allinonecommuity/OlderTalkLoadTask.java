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
 * Loads one earlier day's talk list and appends it to the list the adapter already shows, on the
 * UI thread once the day is in.
 */
public class OlderTalkLoadTask extends AsyncTask<Void, String, ArrayList<String>> {
    private ArrayList<String> blockedNames, results, shownList;
    private WeakReference<SwipeRefreshLayout> refreshLayoutRef;
    private WeakReference<RecyclerView> recyclerRef;
    private int date,lastVisiblePosition;

    /**
     * shownList is the adapter's own list and is changed in place by onPostExecute. date is a
     * yyyyMMdd value such as 20240314.
     */
    OlderTalkLoadTask(SwipeRefreshLayout refreshLayout,int date,ArrayList<String> shownList,RecyclerView recyclerView,int lastVisiblePos,ArrayList<String> blockedNames) {
        this.shownList=shownList; this.results=new ArrayList<>(); this.date=date; this.lastVisiblePosition=lastVisiblePos;
        refreshLayoutRef=new WeakReference<>(refreshLayout); recyclerRef=new WeakReference<>(recyclerView);
        this.blockedNames =blockedNames;
    }

    @Override
    protected ArrayList<String> doInBackground(Void... arg){
        try {
            //실시간쏟아지는수다
            Document doc = Jsoup.connect("https://pann.nate.com/today/view/" +date).timeout(5000).get();
            Elements posts = doc.select("div.bridge_talk ul.talk-list li");
            StringBuilder sb=new StringBuilder();

            boolean pass=false;
            for (Element post : posts) {
                for (String blockedName : blockedNames) {
                    if (post.select("a.name").text().equals(blockedName)) { pass=true; break; }
                }
                if (pass) {pass=false; continue; }

                sb.setLength(0);
                sb.append(post.select("a").attr("title")).append("_z_z");  //글 제목
                sb.append(post.select("a.name").text()).append("_z_z"); //닉네임
                sb.append(date).append("_z_z");   //글작성 날짜
                sb.append("_z_z");   //글작성 시간(없음)
                sb.append("http://m.pann.nate.com");  //홈페이지
                sb.append(post.select("a").eq(0).attr("href"));
                sb.append("_z_z");
                sb.append(post.select("span.reple-num").text());

                results.add(sb.toString());
            }
        }
        catch (Exception e) {
            // On failure, the five notice rows are appended after the rows already loaded rather
            // than replacing them.
            results.add("네트워크 상태 확인 후 새로 고침 해보세요."+"_z_z"+"관리자"+"_z_z"+"NULL"+"_z_z"+"NULL"+"_z_z"+"NULL"+"_z_z"+"^^");
            results.add("지속적으로 안될 경우 해결방안"+"_z_z"+"관리자"+"_z_z"+"NULL"+"_z_z"+"NULL"+"_z_z"+"NULL"+"_z_z"+"^^");
            results.add("1. 사이트가 서버 점검 중인지 확인하세요."+"_z_z"+"관리자"+"_z_z"+"NULL"+"_z_z"+"NULL"+"_z_z"+"NULL"+"_z_z"+"^^");
            results.add("2. 최신 버전의 어플인지 확인해보세요."+"_z_z"+"관리자"+"_z_z"+"NULL"+"_z_z"+"NULL"+"_z_z"+"NULL"+"_z_z"+"^^");
            results.add("3. 1, 2번이 아닌 경우 이메일 문의해주세요."+"_z_z"+"관리자"+"_z_z"+"NULL"+"_z_z"+"NULL"+"_z_z"+"NULL"+"_z_z"+"^^");
        }
        return results;
    }

    @Override
    protected void onPostExecute (ArrayList<String> result) {
        // The screen may have gone while the page loaded, and its views with it.
        if (refreshLayoutRef.get() == null || recyclerRef.get() == null) return;
        refreshLayoutRef.get().setRefreshing(false);
        // The adapter is told that the day's rows were inserted after the rows already shown, so
        // they appear without building a new adapter.
        shownList.addAll(results);
        Objects.requireNonNull(recyclerRef.get().getAdapter()).notifyItemRangeInserted(shownList.size()-results.size(), results.size());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
