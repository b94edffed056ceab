/*
 * Shows an about screen whose text view holds a fixed description with the installed version name
 * spliced in. It offers one options-menu item that returns to Main. The layout must be set before
 * the text view is looked up. If the package lookup fails, getVersionName falls back to an empty
 * string.
 */
package com.sz122.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class About extends Activity 
{
	private static final int REBACK = Menu.FIRST;
	private TextView help_Text = null;
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		// This is the versionName string, shown after "V" in the text
		// below.
		String versionName = getVersionName(this);
		
		help_Text = (TextView) findViewById(R.id.help_Text);
		help_Text.setText("程序名称：随州交警网 for Android 2.2+\n" +
						  "功能简介：可以免费实时查询依据法律法规可供公开查询的湖北省范围内机动车、驾驶员的基本信息和交通违法信息，本查询程序支持主流浏览器，在Windows、Linux、Apple、Android等操作系统上测试通过；\n" +
						  "当前版本: V " + versionName +" \n发布日期:2013-01-25\n更新日期:2015-04-26\n程序制作: 王明(M.Wang)\u00a0\nQQ: 10001\nE-mail: author@mail.example\n");
	}
	/**获取版本号
	 * @return 当前应用的版本号
	 */
	private String getVersionName(Context context)
	{
		// Stays empty if the lookup throws, so the screen then shows "V " with nothing after it.
		String versionName = "";
		try
		{
			// Uses the hard-coded package name, not context.getPackageName(). Flag value 0 asks
			// for no extra sections of package data.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.sz122.app", 0);
			versionName = packageInfo.versionName;
		}
		catch(PackageManager.NameNotFoundException  e){e.printStackTrace();}
		return versionName;
	}
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Item id REBACK (Menu.FIRST) is the id matched in onOptionsItemSelected.
		menu.add(Menu.NONE, REBACK, 1, R.string.reback).setIcon(R.drawable.reback);
		return true;
	}
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		    case REBACK:
		    	//回到主界面
				Intent intent = new Intent();
				intent.setClass(About.this, Main.class);
				//清除Activity堆栈
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				
		        break;
		    default:;
		}

		// Every item goes on to the superclass, REBACK too after Main is started, so the
		// superclass result is what the menu receives.
		return super.onOptionsItemSelected(item);
	}
}
