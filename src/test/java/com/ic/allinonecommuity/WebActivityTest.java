/*
 * Drives WebActivity through Robolectric, always reaching it the way a user does: a MainActivity
 * with one tab loads its list from the sites Harness starts, a row is tapped, and the intent it
 * fires is opened as the post. Each test then acts on the post's views and reads the outcome
 * through shadows: the latest toast and dialog, the WebView's history, listeners and loaded URL,
 * the DownloadManager's queued requests, and the app database through Harness. Bookmarks and
 * blocks are checked again in a freshly started MainActivity, so they must reach storage, not just
 * the open activity. The report test also reads the log the report server appends to.
 */
package com.ic.allinonecommuity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The post view, opened from a board tab's row: reading, bookmarking, sharing, blocking, saving. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    /**
     * The link of the row by 바람돌이 on tab 1; it must come back unchanged as the intent's "web"
     * extra, the WebView's loaded URL, the shared text and the reported url.
     */
    private static final String PPOMPPU_POST = "http://m.ppomppu.co.kr/new/bbs_view.php?id=hot&no=1";

    @Before
    public void setUp() throws Exception {
        // Wiping the database first matters because the tests below assert exact contents, such as
        // an empty bookmarks list or a blocked-users list of exactly one name.
        Harness.forgetDatabase();
        Harness.startSites();
    }

    /** Opens the tab at this index and taps the first row by the author. */
    static Intent tapRowBy(int tab, String author) throws Exception {
        // The row is found by its author, not its position, so the tests hold whatever order the
        // site returns.
        MainActivity main = Harness.startWithOnlyTab(tab);
        RecyclerView list = Harness.loadedList(main);
        // Gives back the intent the tap started rather than an activity; Harness.openPost builds
        // the WebActivity from it, and the same intent can be opened twice.
        return Harness.tapRow(main, list, Harness.rowBy(list, author));
    }

    static int iconOf(WebActivity post) {
        // The resource the icon's drawable was created from; it tells the empty bookmark icon from
        // the filled one without comparing bitmaps.
        return shadowOf(((ImageView) post.findViewById(R.id.bookmark_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aRowOpensThePostWhichBackWalksThroughAndCloseEnds() throws Exception {
        Intent intent = tapRowBy(1, "바람돌이");
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(PPOMPPU_POST, intent.getStringExtra("web"));

        WebActivity post = Harness.openPost(intent);
        assertEquals("주말 등산 다녀왔습니다", ((TextView) post.findViewById(R.id.webview_title)).getText().toString());
        WebView web = post.findViewById(R.id.web_view);
        assertEquals(PPOMPPU_POST, shadowOf(web).getLastLoadedUrl());
        // Calling the chrome client by hand takes the place of a page loading; the activity must
        // copy the value, 60 here, to its progress bar.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 60);
        assertEquals(60, ((ProgressBar) post.findViewById(R.id.web_progressbar)).getProgress());

        // With two entries the view can go back, so back must step back in the WebView once and
        // leave the activity running; close then finishes it regardless of history.
        shadowOf(web).pushEntryToHistory(PPOMPPU_POST);
        shadowOf(web).pushEntryToHistory("http://m.ppomppu.co.kr/new/bbs_view.php?id=hot&no=2");
        post.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(post.isFinishing());
        post.findViewById(R.id.web_close).performClick();
        assertTrue(post.isFinishing());
    }

    @Test
    public void bookmarkingAddsThePostToTheBookmarksTabAndTappingAgainRemovesIt() throws Exception {
        Intent intent = tapRowBy(1, "바람돌이");
        WebActivity post = Harness.openPost(intent);
        // ic_bookmark means not bookmarked and ic_bookmark2 means bookmarked, as the toast after
        // the click confirms.
        assertEquals(R.drawable.ic_bookmark_black_24dp, iconOf(post));
        post.findViewById(R.id.bookmark_icon).performClick();
        assertEquals("즐겨찾기가 추가되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_bookmark2_black_24dp, iconOf(post));
        // Row column 0 is the title.
        RecyclerView bookmarks = Harness.inShownTab(Harness.startWithOnlyTab(0), R.id.recycleview);
        assertEquals("주말 등산 다녀왔습니다", Harness.rows(bookmarks).get(0)[0]);

        // A second activity from the same intent starts with the filled icon, so the state is read
        // from storage, not kept in the first activity.
        WebActivity again = Harness.openPost(intent);
        assertEquals(R.drawable.ic_bookmark2_black_24dp, iconOf(again));
        again.findViewById(R.id.bookmark_icon).performClick();
        assertEquals("즐겨찾기가 해지되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_bookmark_black_24dp, iconOf(again));
        bookmarks = Harness.inShownTab(Harness.startWithOnlyTab(0), R.id.recycleview);
        assertEquals(0, bookmarks.getAdapter().getItemCount());
    }

    @Test
    public void shareSendsThePostsLinkThroughAChooser() throws Exception {
        WebActivity post = Harness.openPost(tapRowBy(1, "바람돌이"));
        post.findViewById(R.id.shar_icon).performClick();
        // The share is wrapped in a chooser; the ACTION_SEND intent itself travels in its
        // EXTRA_INTENT extra.
        Intent chooser = shadowOf(post).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(PPOMPPU_POST, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void blockingTheAuthorHidesTheirRowsOnThatSitesTab() throws Exception {
        // SLR shows the author with the time; the block keeps the name alone
        WebActivity post = Harness.openPost(tapRowBy(2, "민트초코"));
        post.findViewById(R.id.block_icon).performClick();
        MainActivityTest.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("차단 완료, 다음부터 이 유저의 글은 보이지 않습니다.", ShadowToast.getTextOfLatestToast());
        // Blocks are stored per site name: tab 2 is SLR here, while tab 1's blocks go under "뽐뿌".
        assertEquals(Collections.singletonList("민트초코"), Harness.database().getBlockedUsers("SLR"));

        // Reloading tab 2 from the site checks that the block filters freshly loaded rows; column
        // 2 is the author, hence startsWith.
        List<String[]> rows = Harness.rows(Harness.loadedList(Harness.startWithOnlyTab(2)));
        for (String[] row : rows) assertFalse(row[2].startsWith("민트초코"));
    }

    @Test
    public void reportingNeedsAReasonAndThenSendsItAndBlocks() throws Exception {
        File log = new File(Harness.RUN, "reports.log");
        // The log keeps growing across tests and runs, so only the bytes past this length belong
        // to this test.
        long before = log.length();
        WebActivity post = Harness.openPost(tapRowBy(1, "바람돌이"));
        View blockIcon = post.findViewById(R.id.block_icon);

        blockIcon.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Choosing rb2 reveals the reason field; confirming with it empty must toast and block no
        // one.
        dialog.findViewById(R.id.rb2).performClick();
        EditText reason = dialog.findViewById(R.id.et);
        assertEquals(View.VISIBLE, reason.getVisibility());
        MainActivityTest.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("신고 이유를 적어주세요.", ShadowToast.getTextOfLatestToast());
        assertTrue(Harness.database().getBlockList().isEmpty());

        blockIcon.performClick();
        // The same Dialog object is shown again, and reopening resets the reason field to hidden,
        // so rb2 is chosen once more.
        assertEquals(View.GONE, reason.getVisibility());
        dialog.findViewById(R.id.rb2).performClick();
        reason.setText("광고 글입니다");
        MainActivityTest.click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The block is stored at once, while the report toast only follows the server's answer,
        // hence the wait below.
        assertEquals(Collections.singletonList("바람돌이"), Harness.database().getBlockedUsers("뽐뿌"));
        Harness.waitUntil("the report's answer", () -> "해당 유저를 차단 및 신고하였습니다. 다음부터 이 유저의 글은 보이지 않습니다."
                .equals(ShadowToast.getTextOfLatestToast()));
        byte[] all = Files.readAllBytes(log.toPath());
        // Decodes only the appended tail; the int casts hold while the log stays under 2 GB.
        String sent = new String(all, (int) before, all.length - (int) before, StandardCharsets.UTF_8);
        assertEquals("url=" + PPOMPPU_POST + "\tmsg=광고 글입니다\n", sent);
    }

    @Test
    public void imagesAndFilesAreDownloadedOnlyWithTheStoragePermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WebActivity post = Harness.openPost(tapRowBy(1, "바람돌이"));
        WebView web = post.findViewById(R.id.web_view);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Makes the next long press see an image at this URL.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "http://simg.donga.com/cat.jpg"));

        // what a long press does: the view's long-click listener runs
        View.OnLongClickListener longPress = shadowOf(web).getOnLongClickListener();
        // Without the permission the long press is not consumed: it toasts, asks for
        // WRITE_EXTERNAL_STORAGE and queues no download.
        assertFalse(longPress.onLongClick(web));
        assertEquals("저장을 위해서는 파일 액세스 권한이 필요합니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(post).getLastRequestedPermission().requestedPermissions));
        assertEquals(0, downloads.getRequestCount());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission it is consumed and opens a dialog whose positive button saves.
        assertTrue(longPress.onLongClick(web));
        MainActivityTest.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE); // 저장
        assertEquals(1, downloads.getRequestCount()); // the download manager numbers its requests from 0
        // images on simg.donga.com are fetched from dimg.donga.com
        assertEquals("http://dimg.donga.com/cat.jpg", shadowOf(downloads.getRequest(0)).getUri().toString());
        // The saved file is named by digits, not after cat.jpg, and lands in a Download folder.
        assertTrue(shadowOf(downloads.getRequest(0)).getDestination().getPath().matches(".*/Download/\\d+\\.jpg"));

        // A file download goes straight to the DownloadManager with no dialog, since the
        // permission is already granted, so it becomes request 1.
        shadowOf(web).getDownloadListener().onDownloadStart("http://m.ppomppu.co.kr/files/list.zip", "", "", "application/zip", 10);
        assertEquals(2, downloads.getRequestCount());
        assertEquals("http://m.ppomppu.co.kr/files/list.zip", shadowOf(downloads.getRequest(1)).getUri().toString());
    }
}
