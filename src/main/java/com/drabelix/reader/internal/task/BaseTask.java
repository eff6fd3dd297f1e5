package com.drabelix.reader.internal.task;

import android.content.Context;

import com.lanlemex.util.LogUtil;
import com.drabelix.reader.internal.AppHolder;
import com.drabelix.reader.internal.download.DownloadRecord;

/**
 * A task of the task registry (AppHolder.getTaskManager()) that may be cancelled. It is marked
 * finished when its work is complete or it was cancelled; either way the registry saves it and
 * tells its listeners, so an unfinished one can be taken up again later.
 */
public abstract class BaseTask extends DownloadRecord implements Runnable {
	protected transient Context context;
	private transient volatile boolean cancelled;

	protected BaseTask(Context context, String type) {
		super(type);
		this.context = context.getApplicationContext();
	}

	/** Stops the task at its next step. */
	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void run() {
		boolean complete = false;
		try {
			complete = execute();
		} catch (Exception e) {
			LogUtil.x(e);
		}
		finished = complete || cancelled;
		AppHolder.getInstance(context).getTaskManager().notifyChanged(this);
	}

	/** Does the work (blocking); true when it is complete. */
	protected abstract boolean execute() throws Exception;
}
