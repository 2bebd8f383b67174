/*
 * Drives the block round trip through the UI. It blocks an author from a post opened on tab 1 and
 * opens the block list from MainActivity's drawer button. It then unblocks with the row's cancel
 * button and a confirmation, and finally pulls the tab to refresh and expects that author's row
 * back. Harness supplies the emptied database, the served sites and the waiting and row helpers.
 * MainActivityTest.click presses dialog buttons.
 */
package com.ic.allinonecommuity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The blocked-users screen, from the drawer: it lists the blocks and unblocks after a confirmation. */
@RunWith(RobolectricTestRunner.class)
public class BlockActivityTest {
    @Before
    public void setUp() throws Exception {
        Harness.forgetDatabase();
        Harness.startSites();
    }

    @Test
    public void listsTheBlockedAuthorAndUnblocksThem() throws Exception {
        // The post is opened from the tab 1 row written by the author about to be blocked. The
        // block icon only stores the block after its dialog is confirmed.
        WebActivity post = Harness.openPost(WebActivityTest.tapRowBy(1, "민트초코"));
        post.findViewById(R.id.block_icon).performClick();
        MainActivityTest.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        // The activity is started after the block exists, so its first load already leaves the
        // author out. The list is kept for the reload check at the end.
        MainActivity main = Harness.startWithOnlyTab(1);
        RecyclerView tab = Harness.loadedList(main);
        main.findViewById(R.id.block_user).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(BlockActivity.class.getName(), opened.getComponent().getClassName());
        BlockActivity blocks = Robolectric.buildActivity(BlockActivity.class, opened).setup().get();
        RecyclerView list = blocks.findViewById(R.id.block_recyclerview);
        // Only the block just added is listed, shown with tab 1's site name and the author.
        assertEquals(1, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("뽐뿌", ((TextView) row.itemView.findViewById(R.id.site_name)).getText().toString());
        assertEquals("민트초코", ((TextView) row.itemView.findViewById(R.id.user_name)).getText().toString());

        row.itemView.findViewById(R.id.black_cancel).performClick();
        MainActivityTest.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE); // 해제
        // A single confirmation empties both the adapter and the stored block list.
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(Harness.database().getBlockList().isEmpty());

        // A reload installs a new adapter, so the wait compares adapter references rather than row
        // counts.
        RecyclerView.Adapter<?> before = tab.getAdapter();
        BoardTabsTest.pullToRefresh(Harness.inShownTab(main, R.id.swipe_layout));
        Harness.waitUntil("the reload", () -> tab.getAdapter() != before);
        // Finding the author's row again in the reloaded list shows the unblock reached the tab.
        Harness.rowBy(tab, "민트초코");
    }
}
