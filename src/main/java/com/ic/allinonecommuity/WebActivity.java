/*
 * Shows one post in a WebView, using the "web" address and the "totInfo" "_z_z" record passed in
 * the launching Intent. onCreate picks a layout from the address and loads an ad. It then wires
 * the toolbar: close, a block/report dialog, a bookmark toggle backed by BookmarkDbHelper, and
 * share. Long-pressing an image, or a page-started download, queues a file into the public
 * Downloads folder through DownloadManager once write-storage permission is held. The lifecycle
 * methods forward pause and resume to the WebView and tear it down on destroy.
 */
package com.ic.allinonecommuity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

public class WebActivity extends AppCompatActivity {
    private ProgressBar progressBar;
    private WebView webView;
    private ImageView bookmarkIcon;
    private BookmarkDbHelper postStorage;
    /**
     * 1 while the current url matches field 4 of a stored bookmark, 0 otherwise; the bookmark icon
     * mirrors this flag.
     */
    private int bookmarked = 0;
    /**
     * Set by the dialog's radio buttons: 0 only blocks the author, 1 also sends a report and needs
     * a reason.
     */
    private int blockMode = 0;
    private String url = null;
    private String postRecord = null;
    private AdView mAdView;

    @Override
    public void onBackPressed() {
        // Back walks the WebView's own history first and closes the activity only when there is no
        // earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = super.getIntent();
        // The activity requires extras: with none, requireNonNull throws, and a missing "web"
        // value fails at the contains calls below.
        url = Objects.requireNonNull(intent.getExtras()).getString("web");
        postRecord = intent.getExtras().getString("totInfo");
        // Addresses containing any of three hosts get activity_web, all others activity_web2. Both
        // layouts must hold every view id looked up below.
        if (url.contains("dcinside.com") || url.contains("inven.co.kr") || url.contains("ruliweb.com"))
            setContentView(R.layout.activity_web);
        else
            setContentView(R.layout.activity_web2);

        postStorage = BookmarkDbHelper.getInstance(WebActivity.this);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // title
        TextView webTitleTextView = findViewById(R.id.webview_title);
        // Field 0 of the record is the title; field 1 is read as the author when blocking, and
        // field 4 as the address when matching bookmarks.
        webTitleTextView.setText(postRecord.split("_z_z")[0]);
        // progress bar 설정
        progressBar = findViewById(R.id.web_progressbar);
        progressBar.setMax(100);
        // close btn click listener
        findViewById(R.id.web_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The dialog is built once here and reused; the block icon's listener resets its controls
        // before each show.
        AlertDialog.Builder blockAlertBuilder = new AlertDialog.Builder(WebActivity.this, R.style.StyleAlertDialog);
        AlertDialog dialog;
        View view = getLayoutInflater().inflate(R.layout.block_dialog, null);
        final RadioButton blockOnlyButton = view.findViewById(R.id.rb1);
        RadioButton reportButton = view.findViewById(R.id.rb2);
        final EditText reasonText = view.findViewById(R.id.et);
        Objects.requireNonNull(blockOnlyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                blockMode = 0;
                Objects.requireNonNull(reasonText).setVisibility(View.GONE);
            }
        });
        Objects.requireNonNull(reportButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                blockMode = 1;
                Objects.requireNonNull(reasonText).setVisibility(View.VISIBLE);
            }
        });
        blockAlertBuilder.setView(view);
        dialog = blockAlertBuilder.create();
        dialog.setButton(Dialog.BUTTON_POSITIVE, "확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String commApp = null;
                // In report mode an empty reason shows a toast and returns before anything is
                // stored, so nothing is blocked. Otherwise ReportUserTask is started with the
                // address and reason, and the block is stored as in block-only mode.
                if (blockMode == 1) {
                    // 신고 이유와 함께 신고 전송
                    if (reasonText.getText().length() == 0) {
                        Toast.makeText(WebActivity.this, "신고 이유를 적어주세요.", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        return;
                    } else {
                        new ReportUserTask(WebActivity.this, url, reasonText.getText().toString())
                                .execute();
                    }
                } else {
                    Toast.makeText(WebActivity.this, "차단 완료, 다음부터 이 유저의 글은 보이지 않습니다.", Toast.LENGTH_SHORT).show();
                }

                // postRecord must have at least two "_z_z" fields; otherwise this throws.
                String postAuthor = postRecord.split("_z_z")[1];
                // The first substring that matches picks the community label, so the order of
                // these checks decides the result for an address containing more than one. If none
                // matches, commApp stays null and is passed as null.
                if (url.contains("ppomppu.co.kr")) {
                    commApp = "뽐뿌";
                } else if (url.contains("slrclub.com")) {
                    commApp = "SLR";
                    // For two communities only the text before the first space is kept, so "name
                    // 123" is stored as "name".
                    postAuthor = postAuthor.split(" ")[0];
                } else if (url.contains("inven.co.kr")) {
                    commApp = "인벤";
                    postAuthor = postAuthor.split(" ")[0];
                } else if (url.contains("theqoo.net")) {
                    commApp = "더쿠";
                } else if (url.contains("etobang.co.kr")) {
                    commApp = "이토방";
                } else if (url.contains("mlbpark")) {
                    commApp = "MLBPARK";
                } else if (url.contains("ruliweb.com")) {
                    commApp = "루리웹";
                } else if (url.contains("dogdrip.net")) {
                    commApp = "개드립";
                } else if (url.contains("instiz.net")) {
                    commApp = "인스티즈";
                } else if (url.contains("ygosu.com")) {
                    commApp = "와이고수";
                } else if (url.contains("nate.com")) {
                    commApp = "네이트";
                } else if (url.contains("bobaedream.co.kr")) {
                    commApp = "보배드림";
                } else if (url.contains("fmkorea.com")) {
                    commApp = "에펨";
                } else if (url.contains("humoruniv.com")) {
                    commApp = "웃대";
                } else if (url.contains("dcinside.com")) {
                    commApp = "디씨";
                } else if (url.contains("gasengi.com")) {
                    commApp = "가생이";
                } else if (url.contains("clien.net")) {
                    commApp = "클리앙";
                } else if (url.contains("todayhumor.co.kr")) {
                    commApp = "오유";
                } else if (url.contains("chuing.net")) {
                    commApp = "츄잉";
                }
                if (postAuthor.trim().length() == 0) {
                    // A blank author is stored as the literal text "NULL" rather than an empty
                    // string.
                    postAuthor = "NULL";
                }
                postStorage.addBlockIfAbsent(commApp, postAuthor);
            }
        });
        dialog.setButton(Dialog.BUTTON_NEGATIVE, "취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        findViewById(R.id.block_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blockMode = 0;
                blockOnlyButton.setChecked(true);
                reasonText.setText("");
                Objects.requireNonNull(reasonText).setVisibility(View.GONE);
                dialog.show();
            }
        });


        bookmarkIcon = findViewById(R.id.bookmark_icon);
        final ImageView shareIcon = findViewById(R.id.shar_icon);
        // Each stored record must have at least five fields; a shorter one throws here and is not
        // caught in onCreate.
        ArrayList<String> bookmarks = postStorage.getBookmarks();

        for (int i = 0; i < bookmarks.size(); i++) {
            if (url.equals(bookmarks.get(i).split("_z_z")[4])) {
                bookmarkIcon.setImageResource(R.drawable.ic_bookmark2_black_24dp);
                bookmarked = 1;
                break;
            }
        }
        // bookmark btn click listener
        bookmarkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The icon and flag change before the storage call. The delete needs a stored
                    // string equal to postRecord, while the check above matched only field 4.
                    if (bookmarked == 1) {
                        bookmarkIcon.setImageResource(R.drawable.ic_bookmark_black_24dp);
                        bookmarked = 0;
                        // Deletes and inserts use the whole postRecord string, so the stored entry
                        // must match it exactly.
                        postStorage.deleteBookmark(postRecord);
                        Toast.makeText(WebActivity.this, "즐겨찾기가 해지되었습니다.", Toast.LENGTH_SHORT).show();
                    } else {
                        bookmarkIcon.setImageResource(R.drawable.ic_bookmark2_black_24dp);
                        bookmarked = 1;

                        postStorage.insertBookmark(postRecord);
                        Toast.makeText(WebActivity.this, "즐겨찾기가 추가되었습니다.", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(WebActivity.this, "즐겨찾기 (추가/삭제) 실패", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // share btn click listener
        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the plain page address as text through the system chooser, not the record
                // or the title.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "공유"));
            }
        });
        // webview 설정
        webView = findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setBlockNetworkImage(false);
        // Caching is set to LOAD_CACHE_ELSE_NETWORK, so a cached copy is used whenever one exists,
        // even a stale one. Built-in zoom is on but its on-screen buttons are hidden, which leaves
        // pinch zoom only.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are accepted only for this WebView instance; the CookieManager
        // itself is shared.
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setLongClickable(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // The bar's maximum was set to 100, matching the 0 to 100 range the WebView
                // reports. Each progress update also clears the WebView cache.
                progressBar.setProgress(progress);
                webView.clearCache(true);
            }
        });

        // A plain WebViewClient keeps link clicks inside this WebView rather than handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Without the permission, the press only asks for it with request code 1 and
                // downloads nothing; the user must long-press again after granting.
                if (ContextCompat.checkSelfPermission(WebActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(WebActivity.this, "저장을 위해서는 파일 액세스 권한이 필요합니다.", Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(WebActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    WebView.HitTestResult result = ((WebView) v).getHitTestResult();
                    final String extra = result.getExtra();
                    int type = result.getType();

                    // Only image hits show the save dialog and return true to consume the press.
                    // Other hits fall through to false, so default long-press handling still runs.
                    if (type == WebView.HitTestResult.IMAGE_TYPE ||
                            type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                WebActivity.this);
                        builder.setTitle("저장");
                        builder.setMessage("이미지를 저장하시겠습니까?");
                        builder.setPositiveButton("저장",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialogInterface,
                                            int i) {
                                        // Only addresses starting with "http" are downloaded;
                                        // others, such as data URIs, do nothing. A null extra
                                        // makes requireNonNull throw.
                                        if (Objects.requireNonNull(extra).startsWith("http")) {
                                            // Download the image
                                            DownloadManager dm = (DownloadManager) WebActivity.this.getSystemService(Context.DOWNLOAD_SERVICE);

                                            if (extra.contains("simg.donga.com")) {
                                                // For one image host the address is rewritten to a
                                                // different host before the request, and the file
                                                // name also comes from the rewritten address.
                                                String changeUrl = extra.replace("simg.donga.com", "dimg.donga.com");
                                                DownloadManager.Request request = new DownloadManager.Request(
                                                        Uri.parse(changeUrl));
                                                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                                                        fileName(changeUrl));
                                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                                request.setDestinationUri(Uri.fromFile(file));
                                                dm.enqueue(request);
                                            } else {
                                                DownloadManager.Request request = new DownloadManager.Request(
                                                        Uri.parse(extra));
                                                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                                                        fileName(extra));
                                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                                request.setDestinationUri(Uri.fromFile(file));
                                                dm.enqueue(request);
                                            }
                                            Toast.makeText(WebActivity.this, "이미지를 다운로드 중입니다.", Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    String fileName(String url) {
                                        // The extension is simply the last four characters:
                                        // "a.png" gives the current millisecond count plus ".png",
                                        // while "a.jpeg" gives the count plus "jpeg" with no dot.
                                        String ext = url.substring(url.length() - 4);
                                        return System.currentTimeMillis() + ext;
                                    }
                                });
                        builder.setNegativeButton("취소",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        dialog.cancel();
                                    }
                                });
                        builder.show();
                        return true;
                    }
                }
                return false;
            }
        });
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Same permission gate as the long press, also with request code 1. When
                // permission is missing, this download is dropped, not queued for later.
                if (ContextCompat.checkSelfPermission(WebActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(WebActivity.this, "저장을 위해서는 파일 액세스 권한이 필요합니다.", Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(WebActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Request request = new DownloadManager.Request(
                            Uri.parse(url));
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                            fileName(url));
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationUri(Uri.fromFile(file));
                    dm.enqueue(request);
                    Toast.makeText(WebActivity.this, "다운로드 중입니다.", Toast.LENGTH_LONG).show();
                }
            }

            // Same four-character rule as the image saver, applied to the download address.
            String fileName(String url) {
                String ext = url.substring(url.length() - 4);
                return System.currentTimeMillis() + ext;
            }
        });
        webView.loadUrl(url); // url 로 이동
    }

    @Override
    public void onDestroy() {
        // The page is blanked and loading stopped before the ad is destroyed. The WebView is then
        // removed from its parent before destroy is called.
        webView.loadUrl("about:blank");
        webView.stopLoading();
        progressBar = null;
        mAdView.destroy();
        mAdView = null;
        if (webView != null) {
            ViewGroup layout = (ViewGroup) webView.getParent();
            layout.removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Reflection calls WebView.onPause on the view; any failure, including a null webView,
            // is ignored.
            Class.forName("android.webkit.WebView").getMethod("onPause").invoke(webView, (Object[]) null);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the one both download paths use when asking for write permission.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Mirrors onPause: WebView.onResume is called through reflection and any failure is
            // ignored.
            Class.forName("android.webkit.WebView").getMethod("onResume").invoke(webView, (Object[]) null);
        } catch (Exception ignored) {
        }
    }
}
