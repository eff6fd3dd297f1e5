package com.lanlemex.task;

import android.os.Handler;
import android.os.Looper;

import com.lanlemex.util.APThreadPool;
import com.lanlemex.util.LogUtil;

/**
 * Runs doInBackground on the task pool and hands its result to the listener on the main thread,
 * with the task's name unchanged. A failure (an exception) is reported as a null result.
 */
public abstract class APAsyncTask {

	public interface OnAsyncTaskListener {
		void onAsyncTaskFinish(String name, Object result);
	}

	protected String name;
	protected OnAsyncTaskListener listener;

	protected APAsyncTask(String name, OnAsyncTaskListener listener) {
		this.name = name;
		this.listener = listener;
	}

	protected abstract Object doInBackground() throws Exception;

	public void execute() {
		final Handler handler = new Handler(Looper.getMainLooper());
		APThreadPool.getTaskInstance().execute(new Runnable() {
			@Override
			public void run() {
				Object result = null;
				try {
					result = doInBackground();
				} catch (Exception e) {
					LogUtil.x(e);
				}
				final Object finalResult = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (null != listener) {
							listener.onAsyncTaskFinish(name, finalResult);
						}
					}
				});
			}
		});
	}
}
