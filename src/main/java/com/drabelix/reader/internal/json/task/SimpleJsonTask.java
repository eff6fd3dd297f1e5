package com.drabelix.reader.internal.json.task;

import android.content.Context;

import com.lanlemex.task.APAsyncTask;
import com.drabelix.reader.internal.json.request.JsonRequest;

/**
 * Sends a JsonRequest in the background and hands the parsed answer (null on failure) to the
 * listener on the main thread, under the task's name.
 */
public class SimpleJsonTask extends APAsyncTask {
    private JsonRequest request;
    private Class<?> responseClass;

    private SimpleJsonTask(String name, OnAsyncTaskListener listener) {
        super(name, listener);
    }

    public static SimpleJsonTask from(Context context, String name, OnAsyncTaskListener listener) {
        return new SimpleJsonTask(name, listener);
    }

    public void configAndExecute(JsonRequest request, Class<?> responseClass) {
        this.request = request;
        this.responseClass = responseClass;
        execute();
    }

    @Override
    protected Object doInBackground() throws Exception {
        return request.performRequest(responseClass);
    }
}
