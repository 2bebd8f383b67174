/*
 * Bookmarks two posts through the post view, then starts the app with only the bookmarks tab and
 * reads its list through Harness.rows. The spinner switches between newest first and stored order,
 * and tapping a row must open the post view on the bookmarked URL.
 */
package com.ic.allinonecommuity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The bookmarks tab: the posts bookmarked in the post view, newest first or as stored. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTabTest {
    @Before
    public void setUp() throws Exception {
        Harness.forgetDatabase();
        Harness.startSites();
    }

    /**
     * Keeps only the first column, the title, of each bound row, since the order of posts is what
     * the test compares.
     */
    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (String[] row : Harness.rows(list)) titles.add(row[0]);
        return titles;
    }

    @Test
    public void listsBookmarksInEitherOrderAndOpensThem() throws Exception {
        // Bookmarks are added in this order, so 바람돌이's post is stored first. Each post is opened
        // from the intent that WebActivityTest.tapRowBy gives for that author, then its bookmark
        // icon is pressed.
        for (String author : new String[]{"바람돌이", "새벽감성"}) {
            Harness.openPost(WebActivityTest.tapRowBy(3, author)).findViewById(R.id.bookmark_icon).performClick();
        }
        MainActivity main = Harness.startWithOnlyTab(0);
        RecyclerView list = Harness.inShownTab(main, R.id.recycleview);
        // In the default order the later bookmark, 새벽감성's post, comes first.
        assertEquals(Arrays.asList("오늘 점심 메뉴 추천 받아요", "주말 등산 다녀왔습니다"), titles(list));
        assertEquals(Arrays.asList("오늘 점심 메뉴 추천 받아요", "(7)", "새벽감성", "23:33", "조회 148"),
                Arrays.asList(Harness.rows(list).get(0)));

        Spinner order = Harness.inShownTab(main, R.id.spinner);
        // Position 1 lists bookmarks in stored order, so the first bookmarked post moves to the
        // top. idle lets the selection callback and the refresh run.
        order.setSelection(1);
        Harness.idle();
        assertEquals(Arrays.asList("주말 등산 다녀왔습니다", "오늘 점심 메뉴 추천 받아요"), titles(list));

        // After the reorder, row 0 is the first bookmark, so the extra web must carry that post's
        // URL.
        Intent opened = Harness.tapRow(main, list, 0);
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://m.inven.co.kr/board/powerbbs.php?come_idx=2097&l=1", opened.getStringExtra("web"));
    }
}
