/*
 * Runs one test per board tab. Each row of tabs() gives the tab index, site name, page size and a
 * Columns lambda that turns a posts.tsv line into the strings that tab shows. The test blocks one
 * author and checks the first page. It then scrolls to the last row for the second page, tries the
 * floating button against the app bar, and pulls to refresh. expected builds the wanted rows from
 * Harness.posts. The reflection helpers read private fields of RecyclerView and
 * SwipeRefreshLayout, and BlockActivityTest and BoardRulesTest reuse them.
 */
package com.ic.allinonecommuity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each board tab as MainActivity shows it, on the stand-in sites: the first page without the
 * blocked author, the next page appended on scrolling to the last row, and pull-to-refresh back to
 * the first page.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BoardTabsTest {
    /**
     * The author left out of every tab that blocks, and the author blocked on 츄잉 in
     * BoardRulesTest.
     */
    static final String BLOCKED = "민트초코";

    /** A post's columns as a tab shows them, from title, author, time, views, replies and the page's day. */
    interface Columns {
        String[] of(String title, String author, String time, String views, String replies, String day);
    }

    /**
     * {1} names each run after its site. The lambdas differ in title prefix, reply brackets and
     * view label. SLR puts author and time in one column and shows nothing for 0 replies. 더쿠
     * always shows its own name as author, and 네이트 shows the page's day instead of the time.
     * MLBPARK alone uses 30 posts per page.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> tabs() {
        return Arrays.asList(new Object[][]{
                {1, "뽐뿌", 25, (Columns) (t, a, time, v, r, d) -> cols(t, "(" + r + ")", a, time, "조회수 " + v)},
                {2, "SLR", 25, (Columns) (t, a, time, v, r, d) -> cols(t, r.equals("0") ? "" : "(" + r + ")", a + " " + time, "", "")},
                {3, "인벤", 25, (Columns) (t, a, time, v, r, d) -> cols(t, "(" + r + ")", a, time, "조회 " + v)},
                {4, "더쿠", 25, (Columns) (t, a, time, v, r, d) -> cols(t, "(" + r + ")", "더쿠", time, "조회수 " + v)},
                {5, "이토방", 25, (Columns) (t, a, time, v, r, d) -> cols(t, "(" + r + ")", a, time, "조회수 " + v)},
                {6, "MLBPARK", 30, (Columns) (t, a, time, v, r, d) -> cols("[불펜] " + t, "[" + r + "]", a, time, "조회 " + v)},
                {7, "루리웹", 25, (Columns) (t, a, time, v, r, d) -> cols("유머 " + t, "(" + r + ")", a, time, "조회 " + v)},
                {8, "개드립", 25, (Columns) (t, a, time, v, r, d) -> cols(t, "(" + r + ")", a, time, "추천수 " + v)},
                {9, "인스티즈", 25, (Columns) (t, a, time, v, r, d) -> cols(t, "(" + r + ")", a, time, "조회수 " + v)},
                {10, "와이고수", 25, (Columns) (t, a, time, v, r, d) -> cols("[자유] " + t, "(" + r + ")", a, time, v)},
                {11, "네이트", 25, (Columns) (t, a, time, v, r, d) -> cols(t, "(" + r + ")", a, d, "")},
                {12, "보배드림", 25, (Columns) (t, a, time, v, r, d) -> cols(t, "[" + r + "]", a, time, "조회 " + v)},
                {13, "에펨", 25, (Columns) (t, a, time, v, r, d) -> cols(t, "", a, time, "추천수 " + v)},
                {14, "웃대", 25, (Columns) (t, a, time, v, r, d) -> cols(t, "[" + r + "]", a, time, "조회 " + v)},
                {15, "디씨", 25, (Columns) (t, a, time, v, r, d) -> cols(t, "[" + r + "]", a, time, "조회수 " + v)},
                {16, "가생이", 25, (Columns) (t, a, time, v, r, d) -> cols(t, "(" + r + ")", a, time, "")},
                {17, "클리앙", 25, (Columns) (t, a, time, v, r, d) -> cols(t, "(" + r + ")", a, time, "조회 " + v)},
                {18, "오유", 25, (Columns) (t, a, time, v, r, d) -> cols(t, "[" + r + "]", a, time, "조회 " + v)},
                {19, "츄잉", 25, (Columns) (t, a, time, v, r, d) -> cols("[정보] " + t, "[" + r + "]", a, time, "조회 " + v)},
        });
    }

    private final int tab;
    private final String site;
    private final int pageSize;
    private final Columns columns;

    /**
     * The runner passes each tabs() row to this constructor in order: tab, site, page size,
     * columns.
     */
    public BoardTabsTest(int tab, String site, int pageSize, Columns columns) {
        this.tab = tab;
        this.site = site;
        this.pageSize = pageSize;
        this.columns = columns;
    }

    /**
     * The varargs array is returned as is, so each lambda can list its columns inline.
     */
    static String[] cols(String... columns) {
        return columns;
    }

    @Before
    public void setUp() throws Exception {
        Harness.forgetDatabase();
        Harness.startSites();
    }

    @Test
    public void showsPagesWithoutTheBlockedAuthorAndReloads() throws Exception {
        // The anonymous board shows every post as 더쿠, and 츄잉 blocks as a whole; BoardRulesTest has both.
        boolean blocks = !site.equals("더쿠") && !site.equals("츄잉");
        // The block is stored before the activity starts, so even the first load filters it.
        if (blocks) Harness.database().addBlockIfAbsent(site, BLOCKED);
        MainActivity activity = Harness.startWithOnlyTab(tab);
        RecyclerView list = Harness.loadedList(activity);
        List<String[]> first = expected(1, blocks);
        assertRows(first, Harness.rows(list));

        // The second page is expected after the first, in the same order as in posts.tsv.
        List<String[]> both = new ArrayList<>(first);
        both.addAll(expected(2, blocks));
        assertNextPageComesOnce(list, first.size(), both);

        // the app bar scrolled away with the list; the floating button brings back both
        activity.appBarLayout.setExpanded(false, false);
        Harness.drawFrames(activity);
        // A Y below 0 is the state in which the fragments' settling check would show the button.
        assertTrue(activity.appBarLayout.getY() < 0);
        FloatingActionButton toTop = Harness.inShownTab(activity, R.id.fbutton);
        toTop.performClick();
        Harness.drawFrames(activity);
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals(0, activity.appBarLayout.getY(), 0);
        // isOrWillBeHidden also accepts a hide animation that is still running.
        assertTrue(toTop.isOrWillBeHidden());

        RecyclerView.Adapter<?> before = list.getAdapter();
        // Counted before the pull, so the reload is shown to leave the same number of listeners
        // rather than one more per load.
        int listeners = scrollListeners(list);
        pullToRefresh(Harness.inShownTab(activity, R.id.swipe_layout));
        Harness.waitUntil("the reload", () -> list.getAdapter() != before);
        assertNotSame(before, list.getAdapter());
        assertRows(first, Harness.rows(list));
        // the load the pull replaced took its paging listener with it
        assertEquals(site + ": scroll listeners", listeners, scrollListeners(list));
    }

    /**
     * Comes to rest on the last row, and once more while the next page loads: the page's rows join
     * the list on the main thread, once, announced as inserted after the others.
     */
    private void assertNextPageComesOnce(RecyclerView list, int shown, List<String[]> both) throws Exception {
        List<String> notices = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notices.add("changed");
            }

            @Override
            public void onItemRangeChanged(int start, int count) {
                notices.add("changed " + start + "+" + count);
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                notices.add("inserted " + start + "+" + count);
            }
        });
        // Resting on row shown-1, the last row, is what lets the drag below ask for the next page.
        list.scrollToPosition(shown - 1);
        Harness.idle();
        Harness.dragOn(list);
        Harness.finishLoads();
        // Read before idle() lets the main looper run. Rows added straight from the loading thread
        // would already be counted here.
        assertEquals(site + ": rows added off the main thread", shown, list.getAdapter().getItemCount());
        // The second drag happens while the page is still loading. The single insert notice
        // asserted below shows it started no second request.
        Harness.dragOn(list);
        Harness.finishLoads();
        Harness.idle();
        assertRows(both, Harness.rows(list));
        // Exactly one range insert is allowed. For example, 25 shown rows and 50 in both give
        // "inserted 25+25". A full redraw would have been recorded as "changed".
        assertEquals(site, Arrays.asList("inserted " + shown + "+" + (both.size() - shown)), notices);
    }

    /** The rows a page of posts.tsv gives, the blocked author's left out. */
    private List<String[]> expected(int page, boolean blocks) throws Exception {
        List<String[]> posts = Harness.posts();
        // Page p's day is today minus p-1 days in yyyyMMdd form, so page 2 is yesterday. Only
        // 네이트's columns use it.
        String day = LocalDate.now().minusDays(page - 1).format(DateTimeFormatter.BASIC_ISO_DATE);
        List<String[]> rows = new ArrayList<>();
        // Page p covers posts (p-1)*pageSize up to p*pageSize, capped at the list's size. With 25
        // per page, page 2 is posts 25 to 49.
        for (String[] p : posts.subList((page - 1) * pageSize, Math.min(posts.size(), page * pageSize))) {
            // Column 1 of a posts.tsv line is the author.
            if (blocks && p[1].equals(BLOCKED)) continue;
            rows.add(columns.of(p[0], p[1], p[2], p[3], p[4], day));
        }
        return rows;
    }

    private void assertRows(List<String[]> expected, List<String[]> shown) {
        // The sizes are compared first, so a missing or extra row fails before the row-by-row
        // check.
        assertEquals(site, expected.size(), shown.size());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(site + " row " + i, Arrays.asList(expected.get(i)), Arrays.asList(shown.get(i)));
        }
    }

    /** The scroll listeners the list holds: its fragment's and the paging of each load. */
    static int scrollListeners(RecyclerView list) throws Exception {
        // This reads the library's private mScrollListeners field by name. setAccessible is needed
        // because it is not public.
        Field listeners = RecyclerView.class.getDeclaredField("mScrollListeners");
        listeners.setAccessible(true);
        return ((List<?>) listeners.get(list)).size();
    }

    /** What a pull on the list does: the layout calls its refresh listener. */
    static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // mListener holds the listener given to setOnRefreshListener. Calling it directly stands
        // in for the touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The layout is first put in its refreshing state, as a real pull would leave it, before
        // the listener runs.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
