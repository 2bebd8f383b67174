/*
 * Checks the rows a board tab produces outside normal paging: the help rows added when a page
 * request fails, and the boards that cannot block a single author. Each test clears the database
 * and starts the sites. It then opens MainActivity with only tab 1, 4 or 19, and reads the rows
 * back as string arrays through Harness.
 */
package com.ic.allinonecommuity;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The rules of the board tabs beside the plain list: the help rows, and boards that can't block one author. */
@RunWith(RobolectricTestRunner.class)
public class BoardRulesTest {
    @Before
    public void setUp() throws Exception {
        Harness.forgetDatabase();
        Harness.startSites();
    }

    @Test
    public void aPageTheSiteRefusesAddsTheHelpRows() throws Exception {
        RecyclerView list = Harness.loadedList(Harness.startWithOnlyTab(1));
        Harness.scrollToEnd(list);
        // Two pages of 25 rows on tab 1 give 50 rows before the failing request.
        Harness.waitUntil("page 2", () -> list.getAdapter().getItemCount() == 50);
        // page 3 lies past the posts, and the stand-in answers 404
        Harness.scrollToEnd(list);
        // 55 is the 50 posts plus five help rows. The assertions then look at the first help row,
        // index 50, and the last, index 54.
        Harness.waitUntil("the help rows", () -> list.getAdapter().getItemCount() == 55);
        List<String[]> rows = Harness.rows(list);
        // The help row fills every column: a message, a face, an author column, and two
        // placeholder columns.
        assertEquals(Arrays.asList("네트워크 상태 확인 후 새로 고침 해보세요.", "(^^)", "관리자", "NULL", "NULL"), Arrays.asList(rows.get(50)));
        assertEquals("3. 1, 2번이 아닌 경우 이메일 문의해주세요.", rows.get(54)[0]);
    }

    @Test
    public void blockingTheAnonymousBoardShowsItsNotice() throws Exception {
        // Blocking this board's own name as author is enough to turn its whole list into one
        // notice row.
        Harness.database().addBlockIfAbsent("더쿠", "더쿠");
        List<String[]> rows = Harness.rows(Harness.loadedList(Harness.startWithOnlyTab(4)));
        assertEquals(1, rows.size());
        assertEquals("더쿠는 익명으로 운영됩니다. 사용자 차단 시 이용 불가.", rows.get(0)[0]);
    }

    @Test
    public void anOperatorsRowByABlockedAuthorEndsTheListWithItsNotice() throws Exception {
        // the blocked author's first list0 row is post 7; the list0 rows before it stay
        Harness.database().addBlockIfAbsent("츄잉", BoardTabsTest.BLOCKED);
        List<String[]> rows = Harness.rows(Harness.loadedList(Harness.startWithOnlyTab(19)));
        List<String[]> posts = Harness.posts();
        // Rows come from posts 0, 2 and 4, with the board's prefix added to each title. The notice
        // is the fourth and last row, so nothing after the blocked author's row is shown.
        assertEquals(4, rows.size());
        for (int i = 0; i < 3; i++) assertEquals("[정보] " + posts.get(2 * i)[0], rows.get(i)[0]);
        assertEquals("츄잉 게시판은 운영자가 관리하므로 사용자 차단 시 이용 불가.", rows.get(3)[0]);
    }
}
