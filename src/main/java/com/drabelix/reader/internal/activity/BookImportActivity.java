/*
 * Browses the external storage directory tree, starting at its root, to import a .txt file as a
 * shelf book. showDirectory is the single place that sets currentNode, the path label, the up
 * label's visibility and the list contents; taps, the up label, the back key and
 * loadStartDirectory all go through it. The root is recognised by comparing paths with the
 * external storage directory; at the root, up is hidden and back finishes the activity. Choosing a
 * .txt file registers it in BookCatalogCache when it is new and queues chapter detection, then
 * opens the reader and closes this screen.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlemex.util.FileUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APActionBar.OnActionBarListener;
import com.drabelix.reader.internal.AppHolder;
import com.drabelix.reader.internal.adapter.FileListAdapter;
import com.drabelix.reader.internal.db.BookCatalogCache;
import com.drabelix.reader.internal.local.file.FileItem;
import com.drabelix.reader.internal.local.file.FileNode;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.task.ChapterDetectTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地导书
 */
public class BookImportActivity extends BaseActivity implements
		OnItemClickListener, OnActionBarListener {

	private APActionBar actionBar;
	private TextView pathText;
	private TextView upText;
	private ListView listView;

	private FileListAdapter adapter;
	private List<FileItem> items;

	/**
	 * The directory being shown; it stays null when storage is not mounted at start, which is why
	 * the up and back handlers check for null.
	 */
	FileNode currentNode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceUtil.getLayoutId(context, "activity_book_import"));

		actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("本地导入");
		actionBar.setOnActionBarListener(this);

		pathText = (TextView) findViewById(ResourceUtil.getId(context, "text_path"));
		upText = (TextView) findViewById(ResourceUtil.getId(context, "text_up"));
		listView = (ListView) findViewById(ResourceUtil.getId(context, "list_view"));

		// Does nothing at the root or when the node has no parent.
		upText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentNode != null && !isRootDirectory(currentNode)) {
					FileNode parent = (FileNode) currentNode.getParent();
					if (parent != null) showDirectory(parent);
				}
			}
		});

		items = new ArrayList<FileItem>();
		adapter = new FileListAdapter(this, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		loadStartDirectory();
	}

	/**
	 * A new intent restarts browsing from the storage root and drops the current position.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		loadStartDirectory();
	}

	private static boolean isRootDirectory(FileNode node) {
		// A plain string comparison with the external storage path.
		return Environment.getExternalStorageDirectory().getPath()
				.equals(node.getPath());
	}

	final void showDirectory(FileNode node) {
		currentNode = node;
		pathText.setText(currentNode.getPath());
		if (isRootDirectory(currentNode)) {
			upText.setVisibility(View.INVISIBLE);
		} else {
			upText.setVisibility(View.VISIBLE);
		}
		// Children are loaded before they are read, and a null child list leaves the screen empty.
		currentNode.loadChildren();
		List<FileItem> children = currentNode.getChildren();
		items.clear();
		if (children != null) {
			items.addAll(children);
		}
		adapter.notifyDataSetChanged();
	}

	private void loadStartDirectory() {
		// SD卡不可用?
		if (!FileUtil.isSdcardMounted()) {
			// Without mounted storage, the path is cleared and the list is detached from the
			// adapter, and no directory is shown.
			pathText.setText("");
			listView.setAdapter(null);
			return;
		}

		String rootPath = Environment.getExternalStorageDirectory().getPath();

		// The root node is built with a null parent, so walking up always stops here.
		FileNode rootNode = new FileNode(null, new File(rootPath));
		showDirectory(rootNode);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Items are declared as FileItem but are cast to FileNode to check for a directory and
		// read the path.
		FileNode node = (FileNode) adapter.getItem(position);
		// The check is case-sensitive: "a.txt" opens, while "a.TXT" and any other name are
		// ignored.
		if (node.isDirectory()) {
			// 点击的是文件夹
			showDirectory(node);
		} else if (node.getName().endsWith(".txt")) {
			// 点击的是txt文件，进行一些初始化操作，打开阅读界面
			ShelfBook book = ShelfBook.fromNativeBook(node.getPath());

			// 检测是否已经初始化，没有就初始化
			BookCatalogCache cache = BookCatalogCache.getInstance(this);
			// Only the first import of a path registers the book, flags the shelf as changed and
			// queues chapter detection; later taps just open the reader.
			if (cache.getShelfBook(book.getBookid()) == null) {
				cache.addShelfBook(book);
				AppHolder.getInstance(this).setShelfChanged(true);
				// 开始初始化
				ChapterDetectTask task = new ChapterDetectTask(this, book);
				AppHolder.getInstance(this).getTaskManager().addTask(task);
			}

			Intent intent = new Intent(this, BookReaderActivity.class);
			// The reader is opened as if launched from the shelf, and this screen finishes so back
			// does not return to the browser.
			intent.putExtra("from", "from_book_shelf");
			intent.putExtra("shelf_book", book);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back moves up one level; at the root, or where no parent exists, it finishes
			// instead. Returning true consumes the key either way.
			if (currentNode != null && !isRootDirectory(currentNode)) {
				FileNode parent = (FileNode) currentNode.getParent();
				if (parent != null) {
					showDirectory(parent);
				} else {
					finish();
				}
			} else {
				finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onActionUp(APActionBar actionBar) {
		finish();
	}

	@Override
	public void onAction(APActionBar actionBar, int id, View extra) {
	}

}
