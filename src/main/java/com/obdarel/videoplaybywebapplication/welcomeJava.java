/*
 * Checks that the network works and then tests a fixed list of server addresses one at a time on a
 * background thread. It opens WebViewActivity with the first address that answers HTTP 200. Each
 * test goes through checkInternet, which first requests a fixed public HTTPS address. Only if that
 * answers 200 does it call getUrlcode for the current index. A failing address moves urlIndex on
 * and calls checkInternet again, so the search is a chain of nested calls on one thread. Status
 * text reaches the UI through mHandler as a "text|code" string. The activity finishes when an
 * intent with EXIT_TAG SINGLETASK arrives.
 */
package com.obdarel.videoplaybywebapplication;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class welcomeJava extends Activity {

    /**
     * Status of the last address tested; checkInternet tests further only while it is not 200.
     */
    private int httpcode = 0;
    /**
     * Used as both connect and read timeout in both kinds of request.
     */
    private int waitMilliSecond = 5000;//超时时间

    private String newAddress = "";

    // 以下为想要检查的Http地址数组
    private String[] Arrurl = {
            "http://line-one.example:8880/index.php?t=android&v=3.0&u=demo",
            "http://line-two.example:8880/index.php?t=android&v=3.0&u=demo",
            "http://line-three.example:8880/index.php?t=android&v=3.0&u=demo",
            "http://line-four.example:8880/index.php?t=android&v=3.0&u=demo",
            "http://line-five.example:8880/index.php?t=android&v=3.0&u=demo",
            "http://line-six.example:9966/index.php?t=android&v=3.0&u=demo",
    };

    /**
     * Index of the address being tested; it reaches Arrurl.length after the last one fails.
     */
    private int urlIndex = 0;

    Message msg = new Message();
    /**
     * Created while the activity is built on the main thread, so handleMessage runs there and may
     * touch views.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Expects a String with the status and the code split by '|': the first part is the
            // status text, the second follows "code:".
            String s = (String) msg.obj;
            TextView tvMain = findViewById(R.id.textView);
            TextView tvHttpcode = findViewById(R.id.textCode);
            // "[|]" matches a literal pipe, because a bare | is regex alternation.
            tvMain.setText(s.split("[|]")[0]);
            tvHttpcode.setText("code:" + s.split("[|]")[1]);
        }
    };

    Runnable showBlocked = new Runnable() { //全部线路被封时标红
        @Override
        public void run() {
            TextView tvMain = findViewById(R.id.textView);
            tvMain.setBackgroundColor(Color.parseColor("#FF0000"));
            tvMain.setTextColor(Color.parseColor("#00FF00"));
        }
    };

    /**
     * 初始化操作
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //强制竖屏
        // Network requests can't run on the main thread, so the whole check chain runs on this
        // worker thread.
        new Thread(new Runnable() { //在后台线程检查网络
            @Override
            public void run() {
                checkInternet();
            }
        }).start();
    }

    /**
     * UrlcodeGet函数，传入一个Http地址并检查其httpcode，200就是正常了，正常则跳转到浏览器界面
     * @param address http 地址
     */
    public void getUrlcode(String address)  {
        try {
            // 新建一个URL对象
            URL url = new URL(address);
            HttpURLConnection conn = (HttpURLConnection) url
                    .openConnection();
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(waitMilliSecond);
            conn.setReadTimeout(waitMilliSecond);
            conn.connect();
            httpcode = conn.getResponseCode();
            conn.disconnect();
            // 得到HttpResponse的状态码
            if (httpcode == HttpURLConnection.HTTP_OK) {
                //TODO 连通了，httpcode为200
                msg.obj = "线路[" + (urlIndex+1) + "]...ok|" + httpcode;
                mHandler.sendMessage(msg);
                // Keeps the ok status on screen for a second before the switch.
                SystemClock.sleep(1000);
                newAddress = address;
				//TODO 传递新地址跳转到浏览器界面
                Intent intent=new Intent(this,WebViewActivity.class);
                // Read by WebViewActivity.onCreate as the page to load.
                intent.putExtra("GoUrl",newAddress);     //第二个参数  是你传递内容
                startActivity(intent);
            } else {
                //TODO 没能连通，httpcode为其他代码，辣么继续……
                if ((urlIndex + 1) >= Arrurl.length) {
                    // On the last address, e.g. urlIndex 5 of 6, 5 + 1 >= 6, so the all-blocked
                    // text and red style are shown and no further test follows.
                    urlIndex++;
                    msg.obj = "全部线路被封，请下载最新APP|" + httpcode;
                    runOnUiThread(showBlocked); //视图只能在主线程改动
                    mHandler.sendMessage(msg);
                } else {
                    urlIndex++;
                    Message msg = new Message();
                    // After the increment urlIndex equals the 1-based number of the failed
                    // address, e.g. index 0 fails and 1 is shown.
                    msg.obj = "线路[" + urlIndex + "]...|" + httpcode;
                    mHandler.sendMessage(msg);
                    // The general network is checked again before the next address is tried.
                    checkInternet();
                }
            }
        } catch (MalformedURLException e) {
            //TODO 网址出现异常
            urlIndex++;
            Message msg = new Message();
            // A malformed address counts as failed, shown with code 600, and moves on like a
            // non-200 answer.
            if (urlIndex < Arrurl.length) {
                msg.obj = "线路[" + urlIndex + "]...|600";
                mHandler.sendMessage(msg);
                checkInternet();
            } else {
                msg.obj = "全部线路被封，请下载最新APP|600";
                runOnUiThread(showBlocked); //视图只能在主线程改动
                mHandler.sendMessage(msg);
            }
        } catch (IOException e) {
            // Timeouts and unreachable hosts land here and move on the same way.
            urlIndex++;
            Message msg = new Message();
            if (urlIndex < Arrurl.length) {
                msg.obj = "线路[" + urlIndex + "]...|600";
                mHandler.sendMessage(msg);
                checkInternet();
            } else {
                msg.obj = "全部线路被封，请下载最新APP|600";
                runOnUiThread(showBlocked); //视图只能在主线程改动
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * checkInternet 函数，检查网络畅通与否
     */
    public void checkInternet() {
        try {
            // A fixed public site used only to tell whether the device has working internet.
            URL url = new URL("https://www.baidu.com");
            HttpURLConnection conn = (HttpURLConnection) url
                    .openConnection();
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(waitMilliSecond);
            conn.setReadTimeout(waitMilliSecond);
            conn.connect();
            int httpret = conn.getResponseCode();
            conn.disconnect();
            if(httpret == HttpURLConnection.HTTP_OK){
                // Skips the test once an address has already returned 200.
                if (httpcode != HttpURLConnection.HTTP_OK) {
                    getUrlcode(Arrurl[urlIndex]);
                }
            }else{
                // A non-200 from the connectivity test ends the chain, showing that code.
                Message msg = new Message();
                msg.obj = "网络不可用，请重试...|" + httpret;
                mHandler.sendMessage(msg);
            }
        } catch (MalformedURLException e) {
            // Exceptions in the connectivity test are shown with code 601 and also end the chain.
            Message msg = new Message();
            msg.obj = "网络不可用，请重试...|601";
            mHandler.sendMessage(msg);
        } catch (IOException e) {
            Message msg = new Message();
            msg.obj = "网络不可用，请重试...|601";
            mHandler.sendMessage(msg);
        }
    }
    /**
     * 重写返回键事件，直接退出即可
     */
    @Override
    public void onBackPressed() {
        // Closes this screen instead of using the default back handling.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String data = intent.getStringExtra("EXIT_TAG");
        if (data != null && !TextUtils.isEmpty(data)) {
            // Only this exact value finishes the activity; other values are ignored.
            if ("SINGLETASK".equals(data)) {
                finish();
            }
        }
    }
}
