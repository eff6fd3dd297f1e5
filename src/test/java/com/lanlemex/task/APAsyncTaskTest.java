/*
 * Runs two APAsyncTasks, one returning a value and one throwing. It checks that the listener gets
 * each result under its task name on the main thread, while doInBackground runs on another thread.
 */
package com.lanlemex.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.drabelix.reader.internal.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class APAsyncTaskTest {

	@Test
	public void resultOrNullOnFailureReachesTheListenerOnTheMainThread() throws Exception {
		final Thread mainThread = Thread.currentThread();
		// Keyed by task name; a HashMap accepts the null name the second task uses.
		final Map<String, Object> results = new HashMap<String, Object>();
		final Map<String, Thread> workers = new HashMap<String, Thread>();
		APAsyncTask.OnAsyncTaskListener listener = new APAsyncTask.OnAsyncTaskListener() {
			@Override
			public void onAsyncTaskFinish(String name, Object result) {
				// Fails the test if a result is delivered off the main thread.
				assertSame(mainThread, Thread.currentThread());
				results.put(name, result);
			}
		};
		new APAsyncTask("detail", listener) {
			@Override
			protected Object doInBackground() {
				workers.put("detail", Thread.currentThread());
				return "book 42";
			}
		}.execute();
		new APAsyncTask(null, listener) {
			@Override
			protected Object doInBackground() throws Exception {
				// An exception in the background gives the listener a null result.
				throw new IllegalStateException("not JSON");
			}
		}.execute();

		// Waits until both tasks have reported.
		TestSupport.waitUntil(() -> results.size() == 2);
		assertEquals("book 42", results.get("detail"));
		// A size of 2 means the null key's entry exists, so this null is the failed task's
		// reported result.
		assertNull(results.get(null));
		assertNotSame(mainThread, workers.get("detail"));
	}
}
