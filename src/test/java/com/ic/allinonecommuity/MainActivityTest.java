/*
 * Drives MainActivity through its launch intent and its drawer buttons. The tests check the tab
 * list built from the order5 and checkBox5 preferences, the notice dialog, tab settings in the
 * drag list, the theme switch and restart, backup and restore of BookMark.db, the contact e-mail
 * and the back-button sequence. Each test resets the database and makes sure the site server runs,
 * and most start through Harness.startWithOnlyTab(0). Dialogs are found with ShadowDialog and
 * toasts with ShadowToast after each click.
 */
package com.ic.allinonecommuity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.woxthebox.draglistview.DragListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's start and its drawer: tabs, notice, tab settings, theme, backup, e-mail, back button. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        Harness.forgetDatabase();
        Harness.startSites();
    }

    static List<String> tabTitles(MainActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        // String.valueOf turns a null tab text into the word null instead of throwing.
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        return titles;
    }

    static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        Harness.idle();
    }

    @Test
    public void opensWithTheSavedTabsAndTheNoticeUntilItIsTurnedOff() {
        // Taking the manifest's launcher intent also checks that MainActivity is the launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ic.allinonecommuity");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // order5 lists slot numbers in display order, with slot 3, 인벤, moved to the front.
        // checkBox5 flags are indexed by slot, so slot 2, SLR, is off: 20 slots minus one gives 19
        // tabs.
        Harness.prefs().edit().putString("order5", "3,0,1,2,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19")
                .putString("checkBox5", "1,1,0,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1").commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(Arrays.asList("인벤", "스크랩", "뽐뿌", "더쿠", "이토방"), tabTitles(activity).subList(0, 5));
        assertEquals(19, tabTitles(activity).size());
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        click(notice, DialogInterface.BUTTON_NEGATIVE); // 다시보지 않기
        assertFalse(notice.isShowing());

        // Clears the recorded dialogs so that the second launch shows the negative button's saved
        // choice keeping the notice away.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void tabSettingsRebuildTheTabsWhenTheDrawerCloses() throws Exception {
        // Presets updateCheck as startWithOnlyTab does, so no notice dialog covers the drawer.
        Harness.prefs().edit().putInt("updateCheck", 11).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        DragListView dragList = activity.findViewById(R.id.draglistview);
        // Passing false opens the drawer without animation, so it is open at once.
        drawer.openDrawer(GravityCompat.START, false);

        // drag 인벤 to the top, then untick SLR, now fourth: its flag is kept under its own slot
        dragList.getAdapter().changeItemPosition(3, 0);
        // changeItemPosition only moves the adapter's row. The listener call is what writes
        // order5, as the next assertion shows.
        dragEnded(dragList, 3, 0);
        assertEquals("3,0,1,2,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19", Harness.prefs().getString("order5", null));
        CheckBox slr = checkBoxAt(dragList, 3);
        assertEquals("SLR", slr.getText().toString());
        assertTrue(slr.isChecked());
        // Unticking SLR changes the flag at its slot, index 2 of checkBox5, although SLR now sits
        // at list position 3.
        slr.performClick();
        assertEquals("1,1,0,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1", Harness.prefs().getString("checkBox5", null));
        assertFalse(checkBoxAt(dragList, 3).isChecked());
        assertTrue(checkBoxAt(dragList, 2).isChecked());
        // The tab bar keeps all 20 tabs while the drawer is open; the new settings only take
        // effect when it closes.
        assertEquals(20, tabTitles(activity).size());

        drawer.closeDrawer(GravityCompat.START, false);
        Harness.idle();
        assertEquals(Arrays.asList("인벤", "스크랩", "뽐뿌", "더쿠", "이토방"), tabTitles(activity).subList(0, 5));
        assertEquals(19, tabTitles(activity).size());
        // 인벤 now leads, and the pager shows its board fragment.
        assertTrue(Harness.shownFragment(activity) instanceof InvenBoardFragment);
    }

    static CheckBox checkBoxAt(DragListView dragList, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = dragList.getAdapter();
        // View type 0 is assumed for every row. The holder is bound off screen, as Harness.rows
        // does.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(dragList.getRecyclerView(), 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView.findViewById(R.id.list_drag_item_text);
    }

    /** What dropping a dragged row does: the list calls its drag listener. */
    static void dragEnded(DragListView dragList, int from, int to) throws Exception {
        // mDragListListener is a private field of DragListView. Reading it by reflection calls the
        // listener the activity registered, as a real drop would.
        Field listener = DragListView.class.getDeclaredField("mDragListListener");
        listener.setAccessible(true);
        ((DragListView.DragListListener) listener.get(dragList)).onItemDragEnded(from, to);
    }

    @Test
    public void confirmingTheThemeSwitchRestartsInTheDarkTheme() {
        MainActivity activity = Harness.startWithOnlyTab(0);
        // The positive button stores theme 1, finishes the activity and starts MainActivity again.
        // The test follows that intent into a new activity.
        activity.findViewById(R.id.setTheme).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog, DialogInterface.BUTTON_POSITIVE); // 네
        assertEquals(1, Harness.prefs().getInt("theme", 0));
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        MainActivity dark = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        TypedValue card = new TypedValue();
        dark.getTheme().resolveAttribute(R.attr.c_cardColor, card, true);
        // In the dark theme, c_cardColor resolves to this opaque ARGB value.
        assertEquals(0xFF303030, card.data);
    }

    @Test
    public void backsUpAndRestoresTheBookmarks() throws Exception {
        // the device's layout: /data/data/<package>/databases is the app's database folder
        File databases = RuntimeEnvironment.getApplication().getDatabasePath("BookMark.db").getParentFile();
        // The link makes the device path data/<package>/databases lead to the folder that
        // getDatabasePath uses.
        File appData = new File(Environment.getDataDirectory(), "data/com.ic.allinonecommuity");
        appData.mkdirs();
        File link = new File(appData, "databases");
        // Deleted first because createSymbolicLink throws if the link is left over from an earlier
        // run.
        Files.deleteIfExists(link.toPath());
        Files.createSymbolicLink(link.toPath(), databases.toPath());
        // Granted so that checks on the write permission pass during backup and restore.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity activity = Harness.startWithOnlyTab(0);
        Harness.database().insertBookmark("백업된 글_z_z글쓴이_z_z12:00_z_z조회 1_z_zhttp://m.inven.co.kr/1");
        activity.findViewById(R.id.database).performClick();
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL); // 백업
        assertEquals("백업 완료", ShadowToast.getTextOfLatestToast());
        File backup = new File(Environment.getExternalStorageDirectory(), "BookMark.db");
        assertTrue(backup.exists());

        // This bookmark is added after the backup, so the restore must drop it and leave only the
        // backed-up one.
        Harness.database().insertBookmark("나중 글_z_z글쓴이_z_z12:00_z_z조회 1_z_zhttp://m.inven.co.kr/2");
        activity.findViewById(R.id.database).performClick();
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE); // 복원
        assertEquals("복원 완료", ShadowToast.getTextOfLatestToast());
        // Closing and reopening makes the count below come from the file as it now lies on disk.
        Harness.forgetDatabase();
        assertEquals(1, Harness.database().getBookmarks().size());
        // The title is the first _z_z field of the stored string.
        assertEquals("백업된 글", Harness.database().getBookmarks().get(0).split("_z_z")[0]);
    }

    @Test
    public void theContactEntryStartsAnEmail() {
        MainActivity activity = Harness.startWithOnlyTab(0);
        activity.findViewById(R.id.email_send).performClick();
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:contact@mail.example", email.getDataString());
    }

    @Test
    public void backClosesTheDrawerThenExitsOnASecondPressAndAsksForARatingAfter15Exits() {
        MainActivity activity = Harness.startWithOnlyTab(0);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The first back press only closes the drawer. drawFrames runs the close animation so that
        // isDrawerOpen turns false.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        Harness.drawFrames(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        // The second press only shows the toast; the third finishes the activity and stores
        // exitCheck1 as 1.
        activity.onBackPressed();
        assertEquals("종료는 한번 더 눌러주세요.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(1, Harness.prefs().getInt("exitCheck1", 0));

        // With 15 stored exits, the next back press shows the rating dialog.
        Harness.prefs().edit().putInt("exitCheck1", 15).commit();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        again.onBackPressed();
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        // The dialog's custom frame holds the image as its first child, and the shadow drawable
        // tells which resource built it.
        ImageView image = (ImageView) ((ViewGroup) rating.findViewById(R.id.custom)).getChildAt(0);
        assertEquals(R.drawable.rating_image, shadowOf(image.getDrawable()).getCreatedFromResId());
        click(rating, DialogInterface.BUTTON_POSITIVE); // 별점주기
        // The positive button stores exitCheck2 as 1, opens the app's store page by URL and
        // finishes the activity.
        assertEquals(1, Harness.prefs().getInt("exitCheck2", 0));
        assertEquals("https://play.google.com/store/apps/details?id=com.ic.allinonecommuity",
                shadowOf(again).getNextStartedActivity().getDataString());
        assertTrue(again.isFinishing());
    }
}
