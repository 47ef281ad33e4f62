/*
 * Shows a web page in a WebView, opening the address passed in the GoUrl intent extra and keeping
 * every link navigation inside the same view. Downloads go to an outside app that can open web
 * links. The WebChromeClient stores the address of the first pages as the home address. The back
 * key checks this home address to choose between going back in history and the press-twice exit.
 * Exit starts welcomeJava with an EXIT_TAG extra. Full-screen video moves the player view into a
 * separate layout in landscape, and the page scroll position is restored when it closes.
 */
package com.obdarel.videoplaybywebapplication;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

@SuppressLint({"SetJavaScriptEnabled", "Registered"})
public class WebViewActivity extends Activity {
    private ImageView return_back;
    private WebView mWebView;
    private FrameLayout mLayout;
    private TextView mTitle;
    public static final String TAG = "WebActivity";
    // Counts how many received titles have overwritten indexURL; once it reaches 2 the home
    // address stays fixed.
    private int getUrlTep = 0; //建立个分水岭
    private String indexURL = ""; //主页地址，用于返回键拦截比较
    private String url;
    // Time in milliseconds of the last back press that showed the exit prompt; it starts at zero,
    // so the first press always prompts.
    private long mExitTime;
    private FrameLayout hideLayout;
    private View mCustomView; // 放大的视频
    private WebChromeClient.CustomViewCallback mCustomViewCallback; // 回调
    // Page scroll offset saved on entering full-screen video and restored after leaving it.
    private int scrollY;

    @SuppressLint({"QueryPermissionsNeeded", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        mTitle = findViewById(R.id.title);// 标题
        hideLayout = findViewById(R.id.hideLayout);
        mTitle.setSelected(true);// 标题栏部分自动滚动
        mWebView = findViewById(R.id.webView);
        mLayout = findViewById(R.id.fl_video);// 放置全屏的视频
        return_back = findViewById(R.id.return_back);// 标题栏的返回按钮
        url = getIntent().getStringExtra("url");// 获取传递过来的url
		indexURL = indexURL.trim().toLowerCase();// indexURL 初始为空，由 onReceivedTitle 填入
        // The first load is requested before setWebView attaches the settings and clients.
        loadUrl(getIntent().getStringExtra("GoUrl"));// 加载url
        setWebView();// 设置WebView

    }

    /**
     * 加载url
     *
     * @param url 需要加载的网址
     */
    private void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    /**
     * 对返回键进行监听
     */
    @Override
    public void onBackPressed() {

        // 拦截特定 URL 返回事件
        String nowUrl = mWebView.getUrl().trim().toLowerCase();
        // Goes back only while history exists and the page is not the recorded home page, so on
        // the home page the key falls through to the exit logic even if history remains; both
        // sides are trimmed and lower-cased the same way.
        if (mWebView.canGoBack() && !nowUrl.equals(indexURL)) {
            mWebView.goBack(); //返回上个页面
        } else {
            // Two presses within one second exit: a press at 5000 ms prompts and stores 5000, and
            // a second at 5600 ms gives 600, not above 1000, so it exits; at 6200 ms it would
            // prompt again.
            if ((System.currentTimeMillis() - mExitTime) > 1000) {
                Toast.makeText(WebViewActivity.this, "再按一次退出", Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                // 退出程序处理
                Intent intent = new Intent(WebViewActivity.this, welcomeJava.class);
                // welcomeJava finishes itself in onNewIntent when it receives this tag and value.
                intent.putExtra("EXIT_TAG", "SINGLETASK");
                startActivity(intent);// 回到初始页面
            }
        }
    }


    @SuppressLint("ObsoleteSdkInt")
    @SuppressWarnings("deprecation")
    private void setWebView() {
        WebSettings settings = mWebView.getSettings(); // 获取WebSettings对象
        settings.setAppCacheEnabled(true);// 建议开启
        settings.setDomStorageEnabled(true);// 建议开启 - 开启 LocalStorage
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptEnabled(true); // if the web app uses JavaScript you must enable JavaScript on your WebView
        settings.setAllowContentAccess(true); // 允许访问 content:// 资源
        // 屏幕适配
        settings.setUseWideViewPort(true);// 将图片调整到适合WebView的大小
        settings.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); //支持内容重新布局
        // Cached copies are ignored and each load is fetched from the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 低版本兼容setMixedContentMode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets http resources load inside https pages; the setting exists only from API 21,
            // hence the version check.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        mWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {//作用：打开新网页时不调用系统浏览器， 而是在本WebView中显示
                Log.e("xgw", "shouldOver:" + url);
                mWebView.loadUrl(url);
                // Returning true tells the WebView the request was handled here, since the url was
                // already loaded above.
                return true;
            }
        });
        mWebView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
                // 处理下载事件(浏览器下载)
                downloadByBrowser(url);
            }

            /**
             * 使用浏览器下载
             *
             * @param url 要下载资源的地址
             */
            private void downloadByBrowser(String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The BROWSABLE category limits the match to apps that can open web links.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));
                try {
                    // If no app matches, the error is logged and the download is dropped.
                    startActivity(intent);
                } catch (ActivityNotFoundException e) { //没有能打开此地址的应用
                    Log.e("xgw", "download:" + url, e);
                }
            }
        });
        // 定义 WebChromeClient
        mWebView.setWebChromeClient(new WebChromeClient() {
            //处理全屏的，注意设置 WebChromeClient 才起作用
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                // Only one custom view at a time; a second request is dismissed at once through
                // its own callback.
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                    return;
                }

                scrollY = mWebView.getScrollY();
                hideLayout.setVisibility(View.VISIBLE);

                mCustomView = view;
                mCustomView.setVisibility(View.VISIBLE);
                mCustomViewCallback = callback;

                // The video view is placed in fl_video and raised above the WebView.
                mLayout.addView(mCustomView);
                mLayout.setVisibility(View.VISIBLE);
                mLayout.bringToFront();

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置全屏的相关属性
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//设置横屏

            }

            //视频播放退出全屏会被调用的
            public void onHideCustomView() {
                super.onHideCustomView();
                // Guards against a hide without a matching show.
                if (mCustomView == null) {
                    return;
                }
                mCustomView.setVisibility(View.GONE);
                mLayout.removeView(mCustomView);
                mCustomView = null;
                mLayout.setVisibility(View.GONE);
                // Exceptions from the callback are ignored so the rest of the restore still runs.
                try {
                    mCustomViewCallback.onCustomViewHidden();
                } catch (Exception e) {
                }

                // Runs 300 ms later on the main looper, after the orientation requests below have
                // been made.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        hideLayout.setVisibility(View.GONE);
                        mWebView.scrollTo(0, scrollY);
                        mWebView.clearFocus();
                    }
                }, 300);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//设置竖屏

                // 退出全屏的时候把当前的屏幕方向设置成重力控制
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//清除全屏

            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                mTitle.setText("" + title);// 设置标题栏标题
                super.onReceivedTitle(view, title);
                // Only the first two titles set indexURL, each time to the url current at that
                // title, so the home address ends as the url seen at the second title.
                if (getUrlTep < 2) {
                    indexURL = mWebView.getUrl().trim().toLowerCase();
                    getUrlTep++;
                }
            }
        });

    }

    //处理小屏和大屏时候界面的显示
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Hides the title-bar controls in landscape, as in full-screen video, and shows them again
        // in portrait.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:    //竖屏
                return_back.setVisibility(View.VISIBLE);
                mTitle.setVisibility(View.VISIBLE);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:    //横屏
                return_back.setVisibility(View.GONE);
                mTitle.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the activity lifecycle to the WebView, which resumes its paused work.
        mWebView.onResume(); //恢复 WebView
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // CookieSyncManager.getInstance needs a prior createInstance, so it is created before use.
        CookieSyncManager.createInstance(WebViewActivity.this);// 清除cookie即退出账号
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
        
        // Clients are detached before destroy so the WebView keeps no callbacks into this
        // activity.
        mWebView.setWebChromeClient(null);
        mWebView.setWebViewClient(null);
        mWebView.getSettings().setJavaScriptEnabled(false);
        // Passing true also deletes the disk cache files.
        mWebView.clearCache(true);
        mWebView.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWebView.onPause(); //hiding,  and maybe destroyed
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.return_back:
                // Unlike the back key, this button neither compares with indexURL nor asks for a
                // second press.
                if (mWebView.canGoBack()) {
                    mWebView.goBack(); //返回上个页面
                } else {
                    Intent intent = new Intent(WebViewActivity.this, welcomeJava.class);
                    intent.putExtra("EXIT_TAG", "SINGLETASK");
                    startActivity(intent);// 回到初始页面
                }
                break;
            default:
                break;
        }
    }
}
