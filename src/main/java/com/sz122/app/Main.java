/*
 * Hosts a WebView that shows a bundled HTML page, keeps each link inside that view and reports
 * load progress in the window title. onCreate loads the page first and then checks connectivity.
 * With a network, it installs the progress client and starts an update check through
 * UpdateManager. Without one, it offers the wireless settings and shows a bundled error page
 * instead. The options menu goes home, opens About, reruns the update check or finishes, and Back
 * steps through WebView history before leaving.
 */
package com.sz122.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

@SuppressLint({"SetJavaScriptEnabled"})
public class Main extends Activity {
    private WebView webView;
    private static final int HOME = 0;
    private static final int ABOUT = 1;
    private static final int REFRESH = 2;
    private static final int EXIT = 3;
    final Activity context = this;
    String strURL = "file:///android_asset/index.html";
    String oldTitle = "";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView or the framework throws. FEATURE_PROGRESS enables the
        // title-bar progress bar driven by setProgress.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.main);
        this.webView = (WebView) findViewById(R.id.Explorer);
        this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        // Captures the title before any progress suffix is added, so each update rebuilds from
        // this base instead of piling text up.
        this.oldTitle = this.context.getTitle().toString();
        this.webView.setWebViewClient(new WebViewClient() {
            // Loading the URL here and returning true keeps navigation in this WebView rather than
            // handing it to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Main.this.webView.loadUrl(url);
                return true;
            }
        });
        this.webView.loadUrl(this.strURL);
        if (judgeNet()) {
            this.webView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                    // WebView reports 0 to 100, but the window progress bar runs 0 to 10000, so 37
                    // becomes 3700.
                    Main.this.context.setProgress(progress * 100);
                    if (progress < 100) {
                        Main.this.context.setTitle(Main.this.oldTitle + " (加载了" + progress + "%)");
                    } else {
                        Main.this.context.setTitle(Main.this.oldTitle + " traffic.example [欢迎您]");
                    }
                }
            });
            new UpdateManager(this).checkUpdate();
            return;
        }
        // Inflating the layout again swaps in a new WebView with default settings, which then
        // shows the error page. The webView field still refers to the first view.
        setContentView(R.layout.main);
        ((WebView) findViewById(R.id.Explorer)).loadUrl("file:///android_asset/err.html");
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, HOME, 0, R.string.home).setIcon(R.drawable.home);
        menu.add(Menu.NONE, ABOUT, 1, R.string.about).setIcon(R.drawable.about);
        menu.add(Menu.NONE, REFRESH, 2, R.string.refresh).setIcon(R.drawable.refresh);
        menu.add(Menu.NONE, EXIT, 3, R.string.exit).setIcon(R.drawable.exit);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case HOME:
                Intent intent = new Intent();
                intent.setClass(this, Main.class);
                // This targets Main itself. Under the standard launch mode, the running Main is
                // finished and recreated, which reloads the start page.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case ABOUT:
                Intent intent2 = new Intent();
                intent2.setClass(this, About.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent2);
                break;
            case REFRESH:
                new UpdateManager(this).checkUpdate();
                break;
            case EXIT:
                finish();
                break;
        }
        // Every case, handled or not, still reaches the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when the WebView has history. Otherwise the default handling runs,
        // which closes the activity.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    private boolean judgeNet() {
        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so both null and an
        // unavailable network lead to the prompt.
        if (info != null && info.isAvailable()) {
            return true;
        }
        Toast.makeText(this, "无互联网连接", Toast.LENGTH_SHORT).show();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setTitle("没有可用的网络").setMessage("是否对网络进行设置？");
        dialogBuilder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent mIntent = new Intent("/");
                // Names the system wireless settings screen explicitly. The "/" action passed to
                // the constructor is overwritten by ACTION_VIEW below.
                ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
                mIntent.setComponent(comp);
                mIntent.setAction(Intent.ACTION_VIEW);
                Main.this.startActivityForResult(mIntent, 0);
            }
        }).setNeutralButton("否", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        }).show();
        // Returns at once. The dialog stays up and its buttons act later, after onCreate has
        // already switched to the error page.
        return false;
    }
}
