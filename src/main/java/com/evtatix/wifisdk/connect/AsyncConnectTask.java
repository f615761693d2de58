package com.evtatix.wifisdk.connect;

import android.os.AsyncTask;

import java.util.Map;

/**
 * 热点链接任务
 */
public abstract class AsyncConnectTask extends AsyncTask<Integer, Integer, Map> {

	/**
	 * 取消链接当前任务
	 */
	public abstract void cancel();
}
