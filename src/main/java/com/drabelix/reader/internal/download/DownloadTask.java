/*
 * Downloads one URL into a file as a registry task. run streams the HTTP body into filepath plus
 * ".tmp" and reports percent through the registry's notifyProgress as the body arrives, then swaps
 * the temporary file in for the target. However it goes, run ends by setting finished and calling
 * notifyChanged, which saves the record's JSON and tells the listeners. Those listeners then read
 * status: 0 for a file in place, 1 otherwise.
 */
package com.drabelix.reader.internal.download;

import android.content.Context;

import com.lanlemex.util.LogUtil;
import com.drabelix.reader.internal.AppHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file (a font) through the task registry: the bytes go to a ".tmp" file that is
 * renamed to filepath once complete. Progress (percent) reaches the registry's listeners while
 * it runs; at the end status is 0 when the file is there, 1 when the download failed.
 */
public class DownloadTask extends DownloadRecord implements Runnable {
	public static final String TYPE = "type_download_file";

	/**
	 * Transient, so Gson neither writes nor reads it; a record that DownloadStore restores from
	 * its JSON has no context.
	 */
	private transient Context context;
	public String url;
	public String filepath;
	public String key;
	public int status;
	/**
	 * Per-run progress, also left out of the JSON. It starts at 0, so the first report comes once
	 * at least 1% has arrived.
	 */
	public transient int percent;

	public DownloadTask(Context context, String url, String filepath, String key) {
		super(TYPE);
		this.context = context.getApplicationContext();
		this.url = url;
		this.filepath = filepath;
		this.key = key;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public void run() {
		DownloadStore registry = AppHolder.getInstance(context).getTaskManager();
		File target = new File(filepath);
		File temp = new File(filepath + ".tmp");
		try {
			download(registry, temp);
			// Any earlier file at filepath is removed before the rename puts the new one there; a
			// failed rename still ends with status 1.
			if (target.exists()) target.delete();
			status = temp.renameTo(target) ? 0 : 1;
		} catch (IOException e) {
			LogUtil.x(e);
			temp.delete();
			// The partial temporary file is dropped, so a later run starts from an empty file.
			status = 1;
		}
		finished = true;
		registry.notifyChanged(this);
	}

	private void download(DownloadStore registry, File temp) throws IOException {
		temp.getParentFile().mkdirs();
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(20000);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			long total = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					// Reports only when the whole percent rises. With total 200000 and done 8192,
					// 100*8192/200000 is 4, so 4 is sent, and later reads that still give 4 send
					// nothing. When the length is unknown (-1) or 0, no progress is sent at all.
					if (total > 0 && (int) (100 * done / total) > percent) {
						percent = (int) (100 * done / total);
						registry.notifyProgress(this, percent);
					}
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
