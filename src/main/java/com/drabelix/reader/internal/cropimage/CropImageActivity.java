package com.drabelix.reader.internal.cropimage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.IOUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActivity;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Crops the image given as the intent's data to its largest centred square, scaled to
 * OUTPUT_SIZE, and writes it as PNG to the path in EXTRA_OUTPUT. A subclass sets a layout with an
 * ImageView "image_crop", then calls initOnCreate; its save and cancel actions call
 * handleSaveClicked and handleCancelClicked. The result is RESULT_OK with EXTRA_OUTPUT once saved.
 */
public class CropImageActivity extends APActivity {
	public static final String EXTRA_OUTPUT = "output";
	static final int OUTPUT_SIZE = 200;

	private Bitmap bitmap;
	private String outputPath;

	protected void initOnCreate() {
		outputPath = getIntent().getStringExtra(EXTRA_OUTPUT);
		InputStream in = null;
		try {
			in = getContentResolver().openInputStream(getIntent().getData());
			bitmap = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			bitmap = null;
		} finally {
			IOUtil.closeQuietly(in);
		}
		if (bitmap == null) {
			APUtil.toast(this, "无法打开图片", Toast.LENGTH_SHORT);
			handleCancelClicked();
		} else {
			((ImageView) findViewById(ResourceUtil.getId(this, "image_crop"))).setImageBitmap(bitmap);
		}
	}

	protected void handleSaveClicked() {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
		Bitmap scaled = Bitmap.createScaledBitmap(square, OUTPUT_SIZE, OUTPUT_SIZE, true);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(outputPath);
			scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			APUtil.toast(this, "图片保存失败", Toast.LENGTH_SHORT);
			return;
		} finally {
			IOUtil.closeQuietly(out);
		}
		setResult(RESULT_OK, new Intent().putExtra(EXTRA_OUTPUT, outputPath));
		finish();
	}

	protected void handleCancelClicked() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
