/*
 * Checks the bookmark and block tables of BookmarkDbHelper directly. Each test closes and clears
 * the helper's static handles in setUp and then opens a fresh instance, so rows left by earlier
 * tests never show up.
 */
package com.ic.allinonecommuity;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** The rules of BookMark.db that the bookmarks and the blocks rest on. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkDbHelperTest {
    private BookmarkDbHelper db;

    @Before
    public void setUp() throws Exception {
        Harness.forgetDatabase();
        db = Harness.database();
    }

    @Test
    public void bookmarksDropSingleQuotesOnTheWayInAndOut() {
        // A bookmark is one string of title, author, time, views and URL joined by _z_z. The
        // apostrophe in this first title is what the test watches.
        db.insertBookmark("it's_z_z글쓴이_z_z12:00_z_z조회 1_z_zhttp://m.inven.co.kr/1");
        db.insertBookmark("다른 글_z_z글쓴이_z_z12:00_z_z조회 1_z_zhttp://m.inven.co.kr/2");
        // getBookmarks returns the title with the apostrophe gone. Deleting by the original quoted
        // string still removes that row, so the same stripping must apply on delete.
        assertEquals("its_z_z글쓴이_z_z12:00_z_z조회 1_z_zhttp://m.inven.co.kr/1", db.getBookmarks().get(0));
        db.deleteBookmark("it's_z_z글쓴이_z_z12:00_z_z조회 1_z_zhttp://m.inven.co.kr/1");
        assertEquals(Collections.singletonList("다른 글_z_z글쓴이_z_z12:00_z_z조회 1_z_zhttp://m.inven.co.kr/2"), db.getBookmarks());
    }

    @Test
    public void blocksAreUniquePerSiteAndUserAndRemovedOnlyForBoth() {
        db.addBlockIfAbsent("뽐뿌", "하늘색");
        // The repeated site and user pair adds no second row, while the same user under SLR is a
        // separate block.
        db.addBlockIfAbsent("뽐뿌", "하늘색");
        db.addBlockIfAbsent("SLR", "하늘색");
        db.addBlockIfAbsent(null, "달빛산책");
        // getBlockList joins site and user with ,;,; in insertion order, and the null site comes
        // back as the text null.
        assertEquals(Arrays.asList("뽐뿌,;,;하늘색", "SLR,;,;하늘색", "null,;,;달빛산책"), db.getBlockList());
        assertEquals(Collections.singletonList("하늘색"), db.getBlockedUsers("뽐뿌"));

        db.deleteBlock("뽐뿌", "하늘색");
        assertEquals(Collections.emptyList(), db.getBlockedUsers("뽐뿌"));
        assertEquals(Collections.singletonList("하늘색"), db.getBlockedUsers("SLR"));
    }
}
