/*
 * Hosts the app's main screen, which holds up to twenty board tabs in a ViewPager, a drawer with a
 * drag list for reordering tabs, and buttons for the blocked-posts screen, theme switching,
 * database backup or restore, and email. Tab order and visibility come from two comma-separated
 * preferences, order5 and checkBox5, which onCreate reads and onDrawerClosed reads again.
 * onDrawerClosed then rebuilds tabTitles and gives the pager a new TabPagerAdapter, which maps
 * each title back to a fragment. Play in-app updates are checked in onCreate and resumed in
 * onResume. The banner ad follows the activity's pause, resume and destroy calls.
 */
package com.ic.allinonecommuity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.woxthebox.draglistview.DragListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * The activity registers itself with the NavigationView as the item-selection listener, so
 * onNavigationItemSelected receives drawer menu taps.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Built near the end of onCreate over dragItems. The drag listener reads its item list back to
     * write the new tab order.
     */
    private CheckBoxListAdapter dragAdapter;
    /**
     * Holds one (tab id, title) pair for each of the 20 tabs in the saved order, whether or not
     * the tab is checked. The id is the index 0–19 that is added to web_title0001.
     */
    private ArrayList<Pair<Long, String>> dragItems = new ArrayList<>();
    private ViewPager viewPager;
    private AdView adView;
    /**
     * Holds the titles of the visible tabs only, in display order. TabPagerAdapter uses its size
     * as the page count and its entries for titles and fragment choice, so any change must be
     * followed by a new adapter.
     */
    private ArrayList<String> tabTitles = new ArrayList<>();
    /**
     * Time of the last back press that only showed the exit toast. It starts at 0, so the first
     * press always falls outside the one-second window.
     */
    private long lastBackPressTime = 0;
    public AppBarLayout appBarLayout;
    private TabPagerAdapter tabAdapter;
    private AppUpdateManager updateManager;
    /**
     * Passed to every startUpdateFlowForResult call, so the update flow's result comes back to the
     * activity under this code.
     */
    private final int requestCode = 200;
    /**
     * Holds 0 for AppTheme and any other value for AppTheme2. The theme dialog reads it to choose
     * its message and to compute the toggled value.
     */
    private int themeIndex;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Both arrays come from splitting order5 and checkBox5. orderKeys[position] is a tab id, and
     * checkedFlags is indexed by that id, not by position.
     */
    private String[] orderKeys, checkedFlags;


    /**
     * Deletes every file under dir, recursing into subdirectories. The directories themselves are
     * left in place, so the tree survives with only its files removed. A null argument means the
     * app cache directory.
     */
    private void clearDirectory(File dir) {
        if (dir == null) {
            dir = this.getCacheDir();
        }
        if (dir == null)
            return;
        // listFiles returns null for a directory that cannot be listed. The for-each loop then
        // throws, and the empty catch ends the call with nothing deleted.
        File[] files = dir.listFiles();
        try {
            for (File file : files) {
                if (file.isDirectory()) {
                    clearDirectory(file);
                } else {
                    // The boolean result of delete is ignored, so a file that fails to delete does
                    // not stop the loop.
                    file.delete();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called from the getAppUpdateInfo success listener in onCreate. It starts a full-screen
     * blocking update only when one is available and the IMMEDIATE type is allowed. In every other
     * case nothing happens.
     */
    private void startImmediateUpdate(AppUpdateInfo appUpdateInfo) {
        // 업데이트 가능 상태이고 즉시 업데이트가 허용될 때
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            try {
                // A SendIntentException is only printed, and the activity carries on as if no
                // update existed.
                updateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, requestCode);
            } catch (IntentSender.SendIntentException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Called each time the activity resumes. If an immediate update was already started and the
     * user left it, this restarts the same flow so the update screen appears again.
     */
    private void resumeUpdateInProgress(AppUpdateInfo appUpdateInfo) {
        // 진행 중이던 업데이트를 다시 시작
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            try {
                updateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, requestCode);
            } catch (IntentSender.SendIntentException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returning false tells NavigationView not to show the tapped item as selected. No menu item
     * performs any action here.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Copies the app's BookMark.db from the internal data directory to a file of the same name at
     * the root of external storage. The whole file is copied through a single channel transfer.
     */
    public void backupDatabase() {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            // The path is built by hand from the data directory plus the fixed package folder. If
            // the package name or the database file name changes, the copy finds nothing.
            File dbfilePath = new File(data, "/data/com.ic.allinonecommuity/databases/BookMark.db");
            File backupFilePath = new File(sd, "BookMark.db");


            // If the database does not exist yet, the copy is skipped entirely and no exception is
            // raised.
            if(dbfilePath.exists()){
                try (FileChannel fctxt = new FileInputStream(dbfilePath).getChannel();
                     FileChannel tctxt = new FileOutputStream(backupFilePath).getChannel()) {
                    tctxt.transferFrom(fctxt, 0, fctxt.size());
                }
            }
            // The toast depends only on whether the backup file exists after this point, not on
            // whether the copy above ran.
            if (backupFilePath.exists()) {
                Toast.makeText(MainActivity.this, "백업 완료", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MainActivity.this, "백업 실패", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, "에러 발생", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Overwrites the live BookMark.db with the backup at the external storage root, using the same
     * fixed paths as backupDatabase. FileOutputStream truncates the target before the transfer.
     */
    public void restoreDatabase() {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            // When external storage cannot be written, the method returns without any toast.
            if (sd.canWrite()) {
                File currentDBPath = new File(data, "/data/com.ic.allinonecommuity/databases/BookMark.db");
                File backupDBPath = new File(sd, "BookMark.db");

                // If the backup file is missing, FileInputStream throws, and the outer catch shows
                // the error toast. In that case the current database is not opened for writing,
                // because the input stream is opened first.
                try (FileChannel src = new FileInputStream(backupDBPath).getChannel();
                     FileChannel dst = new FileOutputStream(currentDBPath).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                }
                Toast.makeText(MainActivity.this, "복원 완료", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, "에러 발생", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Back presses resolve in order: close an open drawer; else show the rating prompt if the exit
     * count has reached 15; else require a second press within one second to exit.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout navDrawer = findViewById(R.id.drawer_layout);
        if (navDrawer.isDrawerOpen(GravityCompat.START)) {
            navDrawer.closeDrawer(GravityCompat.START);
        } else {
            // exitCheck1 counts completed exits and is incremented only while exitCheck2 is 0. For
            // example, after 15 double-press exits, the next back press shows the dialog instead
            // of leaving.
            if (prefs.getInt("exitCheck1", 0) >= 15) {
                // exitCheck2 becomes 1 only from the positive button. After that the count stops
                // growing, and this dialog is never built again.
                if (prefs.getInt("exitCheck2", 0) == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.Theme_AppCompat_Dialog_Alert);
                    LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                    View dialogView = inflater.inflate(R.layout.alertdialog_image, null);
                    builder.setView(dialogView)
                            .setCancelable(false)
                            .setPositiveButton("별점주기", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The positive button sets exitCheck2 and resets exitCheck1,
                                    // then opens the Play Store listing and closes the activity.
                                    prefsEditor.putInt("exitCheck2", 1);
                                    prefsEditor.putInt("exitCheck1", 0);
                                    prefsEditor.commit();
                                    // The checkEx key is cleared through a separate editor with
                                    // apply, independently of the commit just above.
                                    prefs.edit().remove("checkEx").apply();
                                    dialog.cancel();
                                    Intent shopIntent=new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ic.allinonecommuity"));
                                    startActivity(shopIntent);
                                    finish();
                                }
                            })
                            .setNegativeButton("아직 좀 더 써볼게요.", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Resetting only exitCheck1 means the prompt returns after
                                    // another 15 exits.
                                    prefsEditor.putInt("exitCheck1", 0);
                                    prefsEditor.commit();
                                    dialog.cancel();
                                }
                            });
                    builder.show();
                }
            } else {
                long currentTimeMillis = System.currentTimeMillis();
                long currentPressTime = currentTimeMillis - lastBackPressTime;
                // Example: a press at t=5000 stores 5000 and shows the toast. A second press at
                // t=5800 gives a gap of 800, which is at most 1000, so the activity exits. A press
                // at t=6200 would only reset the timer.
                if (1000 >= currentPressTime) {
                    if (prefs.getInt("exitCheck2", 0) == 0) {
                        prefsEditor.putInt("exitCheck1", prefs.getInt("exitCheck1", 0) + 1);
                        prefsEditor.commit();
                    }
                    super.onBackPressed();
                } else {
                    // Recording the time on the first press is what lets a second press within one
                    // second exit.
                    this.lastBackPressTime = currentTimeMillis;
                    Toast.makeText(this, "종료는 한번 더 눌러주세요.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    /**
     * The order of setup matters. The theme must be set before setContentView inflates the layout.
     * Tab titles and drag items are built from preferences before the adapters that read them. The
     * pager is created before the TabLayout and the drawer listener use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        updateManager = AppUpdateManagerFactory.create(this);
        // The check runs asynchronously. startImmediateUpdate runs only if the update info request
        // succeeds, and failures are ignored.
        updateManager.getAppUpdateInfo().addOnSuccessListener((appUpdateInfo) -> startImmediateUpdate(appUpdateInfo));

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        themeIndex = prefs.getInt("theme", 0);
        // A theme change takes effect only here, which is why the theme dialog restarts the
        // activity.
        setTheme((themeIndex == 0) ? R.style.AppTheme : R.style.AppTheme2);


        setContentView(R.layout.activity_main);


        // Both keys are deleted on every launch. Nothing in this class reads order4 or checkBox4.
        prefs.edit().remove("order4").apply();
        prefs.edit().remove("checkBox4").apply();

        // The default lists the ids 0 to 19 in natural order. The loops below index 20 entries, so
        // a stored value with fewer items, or with ids outside 0–19, throws during onCreate.
        String orderKey = prefs.getString("order5", "0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19");
        orderKeys = orderKey.split(",");

        // This class only reads checkBox5, with every tab visible by default. A "1" at index n
        // shows tab n.
        String checkedKey = prefs.getString("checkBox5", "1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1");
        checkedFlags = checkedKey.split(",");

        // 탭 제목 문자열 리소스 id는 web_title0001부터 순서대로 이어짐
        for (int i = 0; i < 20; i++) {
            // Example: order "2,0,1,…" with flags "1,0,1,…". Position 0 gives id 2, whose flag is
            // "1", so web_title0003 comes first. Id 0 is checked and added next. Id 1 has flag "0"
            // and is skipped.
            if (checkedFlags[Integer.parseInt(orderKeys[i])].equals("1"))
                tabTitles.add(getString(R.string.web_title0001 + Integer.parseInt(orderKeys[i])));
        }

        // Unlike tabTitles, the drag list always gets all 20 tabs, so unchecked tabs can still be
        // reordered.
        for (int i = 0; i < 20; i++) {
            dragItems.add(new Pair<>(Long.parseLong(orderKeys[i]), getString(R.string.web_title0001 + Integer.parseInt(orderKeys[i]))));
        }


        // The completion listener is empty, and the banner request below is sent without waiting
        // for initialization to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        this.adView = this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


        appBarLayout = findViewById(R.id.appbarlayout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // This listener keeps drawer edits in sync with the pager. Order or checkbox changes made
        // in the drawer reach the tabs only when it closes.
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // The adapter's destroyItem keeps old fragments in place, so the pager's existing
                // page views are removed here before the titles are rebuilt.
                viewPager.removeAllViews();
                tabTitles.clear();
                // This is the same read-and-filter as in onCreate. It picks up the latest order5,
                // which is written by the drag listener, and checkBox5.
                String key = prefs.getString("checkBox5", "1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1");
                checkedFlags = key.split(",");

                String key2 = prefs.getString("order5", "0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19");
                orderKeys = key2.split(",");

                for (int i = 0; i < 20; i++) {
                    if (checkedFlags[Integer.parseInt(orderKeys[i])].equals("1"))
                        tabTitles.add(getString(R.string.web_title0001 + Integer.parseInt(orderKeys[i])));
                }

                // A fresh adapter makes the pager and the linked TabLayout request every page and
                // title again from the rebuilt tabTitles.
                tabAdapter = new TabPagerAdapter(getSupportFragmentManager());
                viewPager.setAdapter(tabAdapter);
            }
        });

        // The toggle is added as a second drawer listener. syncState sets the toolbar's drawer
        // icon to match the drawer's current open state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();


        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        // The adapter reads tabTitles, which is already filled, so getCount is correct from the
        // first layout.
        tabAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.viewpager);

        // Up to two pages on each side of the current one are kept created. Because of the
        // adapter's resume behaviour, only the page on screen is resumed.
        viewPager.setOffscreenPageLimit(2);

        viewPager.setAdapter(tabAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        // Tab labels come from the adapter's getPageTitle. The TabLayout follows each adapter swap
        // made in onDrawerClosed.
        tabLayout.setupWithViewPager(viewPager);

        /* Drag Tab 설정 부분 */

        DragListView dragListView = findViewById(R.id.draglistview);

        dragListView.setDragListListener(new DragListView.DragListListenerAdapter() {

            @Override
            public void onItemDragStarted(int position) {
                //딱히 쓸 일 없음
            }

            // Drops onto the same position are ignored. Any real move rewrites order5 from the
            // adapter's current list.
            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                if (fromPosition != toPosition) {
                    // The list must still hold exactly 20 pairs. Each pair's first value is the
                    // tab id, so the stored string has the same form as the default, for example
                    // "3,0,1,2,4,…".
                    prefsEditor.putString("order5", dragAdapter.getItemList().get(0).first + "," + dragAdapter.getItemList().get(1).first + "," + dragAdapter.getItemList().get(2).first + "," + dragAdapter.getItemList().get(3).first
                            + "," + dragAdapter.getItemList().get(4).first + "," + dragAdapter.getItemList().get(5).first + "," + dragAdapter.getItemList().get(6).first + "," + dragAdapter.getItemList().get(7).first + "," + dragAdapter.getItemList().get(8).first + "," + dragAdapter.getItemList().get(9).first
                            + "," + dragAdapter.getItemList().get(10).first + "," + dragAdapter.getItemList().get(11).first + "," + dragAdapter.getItemList().get(12).first + "," + dragAdapter.getItemList().get(13).first + "," + dragAdapter.getItemList().get(14).first + "," + dragAdapter.getItemList().get(15).first
                            + "," + dragAdapter.getItemList().get(16).first + "," + dragAdapter.getItemList().get(17).first + "," + dragAdapter.getItemList().get(18).first + "," + dragAdapter.getItemList().get(19).first);
                    prefsEditor.apply();
                }
            }
        });
        /* 페이지가 바뀌면 AppBar를 다시 펼침 */
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                appBarLayout.setExpanded(true, true);
            }
        });
        dragListView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter shares the dragItems list built above. list_drag_item_img2 is passed in the
        // adapter's constructor, and the trailing false and the activity are passed to it as well.
        dragAdapter = new CheckBoxListAdapter(dragItems, R.layout.list_drag_item, R.id.list_drag_item_img2, false, MainActivity.this);
        // The second argument is passed to DragListView.setAdapter, which accepts it as a flag
        // controlling whether the list keeps its RecyclerView's animation.
        dragListView.setAdapter(dragAdapter, true);
        dragListView.setCanDragHorizontally(false);


        findViewById(R.id.block_user).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                /* 차단한 글 */
                Intent intent = new Intent(MainActivity.this, BlockActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.setTheme).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.Theme_AppCompat_Dialog_Alert);
                builder.setMessage((themeIndex == 0) ? "다크테마로 바꾸겠습니까?" : "기본테마로 바꾸겠습니까?")
                        .setPositiveButton("네", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Stores the opposite theme index. The new activity reads it in
                                // onCreate, and finish closes the current one, so the restart
                                // applies the theme.
                                prefsEditor.putInt("theme", (themeIndex == 0) ? 1 : 0);
                                prefsEditor.apply();
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        })
                        .setNegativeButton("아니요", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.show();
            }
        });

        findViewById(R.id.database).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.Theme_AppCompat_Dialog_Alert);
                builder.setMessage("백업파일은 메인저장소 최상위폴더에 저장됩니다.\n복원시 백업파일은 메인저장소 최상위폴더에 놓아주세요.")
                        .setPositiveButton("취소", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .setNeutralButton("백업", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                    // The backup runs only if write permission was already granted
                                    // when the button was tapped. Otherwise the tap only triggers
                                    // the permission request, with request code 1.
                                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(MainActivity.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                1);
                                    } else {
                                        backupDatabase();
                                    }
                            }
                        })
                        .setNegativeButton("복원", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Restore follows the same rule: without permission, the tap only
                                // requests it, and the user must tap restore again.
                                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(MainActivity.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            1);
                                } else {
                                    restoreDatabase();
                                }
                            }
                        });
                builder.show();
            }
        });

        findViewById(R.id.email_send).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The empty catch covers devices with no app for the mailto intent, where
                // startActivity throws.
                try {
                    Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@mail.example"));
                    startActivity(email);
                } catch (Exception e) {
                }
            }
        });

        // updateCheck defaults to 10, so this notice appears on every launch until "don't show
        // again" stores 11. No other value is ever written.
        if (prefs.getInt("updateCheck", 10) == 10) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setCancelable(false)
                    .setTitle("공지 & 업데이트")
                    .setMessage("✔ 일부폰에 영상 다운로드 안되던 부분 수정\n"
                            + "✔ 버그는 카톡 @예시채널 채널로 문의주세요.\n"
                            + "✔ 스크랩, 게시물 새로고침은 아래로 당겨주세요.")
                    .setPositiveButton("닫기", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("다시보지 않기", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            prefsEditor.putInt("updateCheck", 11);
                            prefsEditor.commit();
                            dialog.cancel();
                        }
                    });
            builder.show();
        }
    }

    /**
     * The adapter is an inner class, so it reads the activity's current tabTitles on every call.
     * Page count, titles and fragment choice therefore always follow the list's present contents.
     */
    public class TabPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        /**
         * Under BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, pages other than the current one are kept
         * at most at the STARTED state.
         */
        TabPagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);// 현재 프래그먼트만 resume 시킴 (지연 로딩)
        }

        /**
         * Leaving this empty means the adapter never removes a page's fragment, even when the page
         * scrolls out of range.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // 프래그먼트를 제거하지 않음
        }

        @Override
        public int getItemPosition(Object object) {
            // 갱신 시 페이지를 다시 만듦
            return POSITION_NONE;

        }

        @Override
        public int getCount() {
            return tabTitles.size();
        }

        /**
         * The fragment is chosen by comparing the title string, not the position. For example, a
         * tabTitles entry equal to web_title0005 yields that board's fragment wherever it sits in
         * the order.
         */
        @Override

        public androidx.fragment.app.Fragment getItem(int i) {
            if (tabTitles.get(i).equals(getString(R.string.web_title0001))) {
                return new ScrapFragment();
            } else if (tabTitles.get(i).equals(getString(R.string.web_title0002))) {
                return new PpomppuBoardFragment();
            } else if (tabTitles.get(i).equals(getString(R.string.web_title0003))) {
                return new SlrBoardFragment();
            } else if (tabTitles.get(i).equals(getString(R.string.web_title0004))) {
                return new InvenBoardFragment();
            } else if (tabTitles.get(i).equals(getString(R.string.web_title0005))) {
                return new TheqooBoardFragment();
            } else if (tabTitles.get(i).equals(getString(R.string.web_title0006))) {
                return new EtobangBoardFragment();
            } else if (tabTitles.get(i).equals(getString(R.string.web_title0007))) {
                return new MlbParkBoardFragment();
            } else if (tabTitles.get(i).equals(getString(R.string.web_title0008))) {
                return new RuliwebBoardFragment();
            } else if (tabTitles.get(i).equals(getString(R.string.web_title0009))) {
                return new DogdripBoardFragment();
            } else if (tabTitles.get(i).equals(getString(R.string.web_title0010))) {
                return new InstizBoardFragment();
            } else if (tabTitles.get(i).equals(getString(R.string.web_title0011))) {
                return new YgosuBoardFragment();
            } else if (tabTitles.get(i).equals(getString(R.string.web_title0012))) {
                return new NateBoardFragment();
            } else if (tabTitles.get(i).equals(getString(R.string.web_title0013))) {
                return new BobaedreamBoardFragment();
            } else if (tabTitles.get(i).equals(getString(R.string.web_title0014))) {
                return new FmkoreaBoardFragment();
            } else if (tabTitles.get(i).equals(getString(R.string.web_title0015))) {
                return new HumorunivBoardFragment();
            } else if (tabTitles.get(i).equals(getString(R.string.web_title0016))) {
                return new DcInsideBoardFragment();
            } else if (tabTitles.get(i).equals(getString(R.string.web_title0017))) {
                return new GasengiBoardFragment();
            } else if (tabTitles.get(i).equals(getString(R.string.web_title0018))) {
                return new ClienBoardFragment();
            } else if (tabTitles.get(i).equals(getString(R.string.web_title0019))) {
                return new TodayHumorBoardFragment();
            } else if (tabTitles.get(i).equals(getString(R.string.web_title0020))) {
                return new ChuingBoardFragment();
            } else {
                // A title that matches none of the twenty strings falls through to the same
                // fragment type as web_title0018.
                return new ClienBoardFragment();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }

    }

    /**
     * The ad is destroyed before super.onDestroy. The cache directory is emptied afterwards by
     * passing null to clearDirectory.
     */
    @Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();
        clearDirectory(null);
    }

    /**
     * The banner is paused before the activity pauses, and in onResume it is resumed only after
     * the activity resumes.
     */
    @Override
    public void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
        // The null check only matters before onCreate has created the manager. After that, every
        // resume asks for update info again, so an interrupted immediate update is reopened.
        if (updateManager != null) {
            updateManager
                    .getAppUpdateInfo()
                    .addOnSuccessListener((appUpdateInfo) -> resumeUpdateInProgress(appUpdateInfo));
        }
    }

}
