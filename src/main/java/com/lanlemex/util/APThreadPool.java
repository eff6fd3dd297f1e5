/*
 * Wraps ThreadPoolExecutor instances keyed by tag. Two fixed ones, for tasks and images, are
 * created on first access; getInstanceByTag keeps any others in poolList. The fixed pools are not
 * in poolList, so getInstanceByTag("tag_task") gives a separate pool.
 */
package com.lanlemex.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class APThreadPool {
	private static final int CORE_SIZE = 5;
	private static final int MAX_SIZE = 100;
	private static final int KEEP_ALIVE_TIME_SECONDS = 10;
    public static final String TAG_TASK = "tag_task";
    public static final String TAG_IMAGE = "tag_image";
	private static final String THREAD_NAME = "task_thread_";

	private String tag;
	private ThreadFactory factory;
	private BlockingQueue<Runnable> queue;
	private ThreadPoolExecutor pool;
	private static List<APThreadPool> poolList = new ArrayList<APThreadPool>();

	private static APThreadPool sTaskInstance;
    private static APThreadPool sImageInstance;
    
	private APThreadPool(String tag) {
		this.tag = tag;
		// With 5 core threads, this 10-slot queue and 100 maximum threads, tasks 1–5 start
		// threads, 6–15 wait, 16–110 add threads, and the 111th at once is rejected. Threads above
		// five end after 10 idle seconds.
		queue = new LinkedBlockingQueue<Runnable>(10);
		factory = new ThreadFactory() {
			private final AtomicInteger threadNumber = new AtomicInteger(1);

			@Override
			public Thread newThread(Runnable r) {
				// Each pool has its own counter starting at 1, so thread names repeat across
				// pools.
				return new Thread(r,
						  THREAD_NAME + threadNumber.getAndIncrement());
			}
		};
		pool = new ThreadPoolExecutor(CORE_SIZE, MAX_SIZE,
				KEEP_ALIVE_TIME_SECONDS, TimeUnit.SECONDS, queue, factory);
	}

	public static APThreadPool getImageInstance() {
		if(sImageInstance == null) {
			sImageInstance = new APThreadPool(TAG_IMAGE);
		}
		return sImageInstance;
	}
	
	public static APThreadPool getInstanceByTag(String tag) {
		// A null or empty tag returns null.
		if(!TextUtils.isEmpty(tag)) {
			APThreadPool instance = null;
			for (int i = 0; i < poolList.size(); i++) {
				if(tag.equals(poolList.get(i).tag)) {
					instance = poolList.get(i);
					break;
				}
			}
			
			if(instance == null) {
				instance = new APThreadPool(tag);
				poolList.add(instance);
			}
			
			return instance;
		}
		
		return null;
		
	}
	
	public static APThreadPool getTaskInstance() {
		if(sTaskInstance == null) {
			sTaskInstance = new APThreadPool(TAG_TASK);
		}
		return sTaskInstance;
	}
	public void clear() {
		queue.clear();
	}
	
	public void execute(final Runnable r) {
		try {
			// A rejection, as after onTerminate or when full, is caught and passed to LogUtil.x
			// rather than thrown; submit does not catch it.
			pool.execute(r);
		} catch (Exception e) {
			LogUtil.x(e);
		}
	}
	
	public Executor getExecutor() {
 		return pool;
	}
	
	public void onTerminate() {
		clear();
		pool.shutdown();
	}

	public void remove(Runnable r) {
		// Only finds tasks still waiting that came through execute; submit queues a FutureTask
		// wrapper, not r itself.
		queue.remove(r);
	}

	public Future<?> submit(Runnable r) {
		return pool.submit(r);
	}
}
