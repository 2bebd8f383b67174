/*
 * Shared helpers for the Robolectric tests. One starts the site server as a separate JVM and waits
 * on its ports; others reset the bookmark database's static handles, seed preferences, drive the
 * main looper, and read or tap RecyclerView rows. Tests usually call forgetDatabase and startSites
 * in setUp, build an activity, wait for lists with waitUntil or loadedList, and inspect them with
 * rows. The only state kept is the server process, which a shutdown hook destroys when the JVM
 * exits.
 */
package com.ic.allinonecommuity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Starts the stand-in sites and drives the app as a user would, for the tests. */
final class Harness {
    /**
     * The path is relative, so it resolves against the working directory, and tests must run where
     * stubs/sites is found.
     */
    static final File SITES = new File("stubs/sites");
    /**
     * Holds the server's log and is created on demand by startSites.
     */
    static final File RUN = new File(SITES, "run");

    private Harness() {
    }

    /** Starts stubs/sites/SiteServer.java once, unless something already listens on its ports. */
    static synchronized void startSites() throws Exception {
        // Both ports answering counts as running, so a server started by an earlier test class or
        // another process is reused, not started twice. synchronized keeps parallel callers from
        // racing here.
        if (listening(80) && listening(443)) return;
        RUN.mkdirs();
        // Runs the server with the same JDK that runs the tests, passing the .java file straight
        // to the java launcher in source-file mode.
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        Process server = new ProcessBuilder(java, new File(SITES, "SiteServer.java").getPath())
                .redirectErrorStream(true).redirectOutput(new File(RUN, "server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls every 100 ms for up to 60 s. If the process dies or the time runs out, the log's
        // text goes into the exception so the cause shows in the test failure.
        long end = System.currentTimeMillis() + 60_000;
        while (!(listening(80) && listening(443))) {
            if (!server.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("stand-in sites did not start: " + new String(
                        Files.readAllBytes(new File(RUN, "server.log").toPath()), StandardCharsets.UTF_8));
            }
            Thread.sleep(100);
        }
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket()) {
            // Each probe waits at most 500 ms; any IOException, refused or timed out, means
            // nothing listens.
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The posts of stubs/sites/posts.tsv: title, author, time, views, replies. */
    static List<String[]> posts() throws IOException {
        List<String[]> posts = new ArrayList<>();
        for (String line : Files.readAllLines(new File(SITES, "posts.tsv").toPath(), StandardCharsets.UTF_8)) {
            // Lines starting with # and blank lines are skipped. The rest are split on tabs, and
            // String.split drops trailing empty columns.
            if (!line.startsWith("#") && !line.trim().isEmpty()) posts.add(line.split("\t"));
        }
        return posts;
    }

    /** BookmarkDbHelper keeps its database in a static field; each test opens its own. */
    static void forgetDatabase() throws Exception {
        // Each static field is closed if set and then nulled, so the next getInstance opens the
        // database again. With no open database the null check just skips the close.
        for (String name : new String[]{"instance", "db"}) {
            Field field = BookmarkDbHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            if (field.get(null) != null) ((AutoCloseable) field.get(null)).close();
            field.set(null, null);
        }
    }

    static BookmarkDbHelper database() {
        return BookmarkDbHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Shows only the tab at this index of the tab list (0 is the bookmarks tab), no notice. */
    static MainActivity startWithOnlyTab(int index) {
        StringBuilder flags = new StringBuilder();
        // Builds 20 comma-separated flags with 1 only at the index; index 0 gives 1,0,0,… with
        // seventeen more zeros. commit writes synchronously, so the values are stored before the
        // activity is built.
        for (int i = 0; i < 20; i++) flags.append(i == 0 ? "" : ",").append(i == index ? "1" : "0");
        prefs().edit().putString("checkBox5", flags.toString()).putInt("updateCheck", 11).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void idle() {
        // Runs the main-looper tasks due within the next 50 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Draws the screen for a second of frames, as the display would, so that animations run. */
    static void drawFrames(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        // The window must already be laid out, since the bitmap takes the decor view's measured
        // size.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty steps of 16 ms advance about a second of looper time, drawing after each so that
        // frame-driven animations move on.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(canvas);
        }
    }

    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Each round idles the looper first, so results posted to the main thread land before the
        // condition is checked. The 30 s limit is real time, and the 20 ms sleeps give background
        // threads time to work.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** The fragment the view pager shows. */
    static Fragment shownFragment(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Asks the adapter for the item of the current page; the cast assumes the adapter deals in
        // Fragments.
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    static <T extends View> T inShownTab(MainActivity activity, int id) {
        // Throws if the fragment has no view yet, and the cast to T is unchecked.
        return shownFragment(activity).getView().findViewById(id);
    }

    /** Waits for the shown tab's list, then returns it. */
    static RecyclerView loadedList(MainActivity activity) throws InterruptedException {
        RecyclerView list = inShownTab(activity, R.id.recycleview);
        // A list with no adapter, or one with no items, counts as not loaded yet.
        waitUntil("the tab's first page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** Each row's five columns as the list shows them: title, replies, author, time, views. */
    @SuppressWarnings("unchecked")
    static List<String[]> rows(RecyclerView list) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Binds a fresh holder for each position instead of reading on-screen children, so
            // rows scrolled off screen are included too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            String[] columns = new String[5];
            for (int c = 0; c < 5; c++) {
                // Relies on child_tv0 through child_tv0 + 4 being consecutive ids. Text is trimmed
                // before it is compared.
                columns[c] = ((TextView) holder.itemView.findViewById(R.id.child_tv0 + c)).getText().toString().trim();
            }
            rows.add(columns);
        }
        return rows;
    }

    /** Taps a row of the list and returns the intent it started. */
    static Intent tapRow(Activity activity, RecyclerView list, int position) {
        // Scrolls and idles first so that a holder is attached at the position;
        // findViewHolderForAdapterPosition gives null for rows that are not laid out.
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Gives null if the click started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The position of the first row by this author (third column). */
    static int rowBy(RecyclerView list, String author) {
        List<String[]> rows = rows(list);
        // startsWith lets an author cell with more text after the name still match; the first
        // match wins.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i)[2].startsWith(author)) return i;
        throw new AssertionError("no row by " + author);
    }

    static WebActivity openPost(Intent intent) {
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    /** Scrolls the list to its last row as a fling would, and lets it come to rest. */
    static void scrollToEnd(RecyclerView list) throws InterruptedException {
        // The smooth scroll runs on looper time, and waitUntil's idling drives it until the scroll
        // state is idle again.
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        waitUntil("the list to come to rest", () -> list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
    }

    /**
     * Waits until every load started so far has done its network work and handed its result to the
     * main thread, and runs none of those results: the loads run one after another on AsyncTask's
     * serial executor, so a marker queued behind them runs when they are done.
     */
    static void finishLoads() throws InterruptedException {
        // The marker only shows that the background work is done. Results already posted to the
        // main looper stay queued until a later idle runs them.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        if (!done.await(30, TimeUnit.SECONDS)) throw new AssertionError("the loads did not finish");
    }

    /** A finger drags the list on by a little and lets go, so that it comes to rest where it was. */
    static void dragOn(RecyclerView list) {
        long now = SystemClock.uptimeMillis();
        // Down at the centre, two moves 100 px up spread over a second, then up at the same point.
        // The slow moves leave little velocity, so no fling follows the release.
        float x = list.getWidth() / 2f, y = list.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (long t : new long[]{100, 900}) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + t, MotionEvent.ACTION_MOVE, x, y - 100, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, y - 100, 0));
    }
}
