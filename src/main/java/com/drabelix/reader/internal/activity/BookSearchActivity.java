/*
 * Search entry screen with a keyword box, a type selector for exact (1011) or fuzzy (1012) search,
 * and a list of past keywords. The search button, the keyboard action and taps on history rows all
 * lead to startSearch. startSearch rejects an empty keyword with a toast. Otherwise it moves the
 * keyword to the front of the stored history, trims that history to ten entries, opens
 * BookSearchResultActivity and finishes. The chosen type is saved through AppHelper.edit under
 * "search_type", and onCreate reads "search_type" from the "pref_local" preferences, falling back
 * to exact.
 */
package com.drabelix.reader.internal.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.adapter.ListMenuAdapter;
import com.lanlemex.model.APMenu;
import com.lanlemex.model.APMenuItem;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.util.WindowUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.ListLayout;
import com.drabelix.reader.internal.AppHelper;
import com.drabelix.reader.internal.adapter.HistoryAdapter;
import com.drabelix.reader.internal.json.entity.SearchHistoryList;

import java.util.ArrayList;
import java.util.List;

public class BookSearchActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, APActionBar.OnActionBarListener {

	protected ImageView backButton;

	protected TextView searchTypeView;
	
	/**
	 * The order here matches the rows of the type popup, which onItemClick relies on to map a
	 * position to an item.
	 */
	protected List<APMenuItem> menuItems;
	
	protected PopupWindow menuPopup;
	
	EditText searchEdit;
	
	private ImageView searchButton;
	
	private TextView clearHistoryView;
	
	private ListLayout historyList;
	
	/**
	 * Set to the exact item before the stored preference is read, so it is not null once onCreate
	 * has run.
	 */
	private APMenuItem selectedSearchType;
	
	final void startSearch(String keyword) {
		if(TextUtils.isEmpty(keyword)) {
			APUtil.toast(context, "请输入搜索内容", Toast.LENGTH_SHORT);
		} else {
			if(!TextUtils.isEmpty(keyword)) {
				SearchHistoryList searchHistoryList = AppHelper.loadObject(
						this, 
						"search_history", 
						SearchHistoryList.class);
				// A missing history object or list is replaced, so the first search starts a fresh
				// history.
				if(searchHistoryList == null) {
					searchHistoryList = new SearchHistoryList();
				}
				if(searchHistoryList.getList() == null) {
					searchHistoryList.setList(new ArrayList<String>());
				}
				List<String> searchList = searchHistoryList.getList();
				// Only the first equal entry is removed before the keyword is put in front, so a
				// repeat search moves up instead of being duplicated. For example, [a, b, c] with
				// a search for b becomes [b, a, c].
				for(int i=0; i<searchList.size(); i++) {
					if(keyword.equals(searchList.get(i))) {
						searchList.remove(i);
						break;
					}
				}
				searchList.add(0, keyword);
				// Entries are dropped from the end, so with ten stored keywords a new one pushes
				// out the oldest.
				while(searchList.size() > 10) {
					searchList.remove(searchList.size() - 1);
				}
				AppHelper.saveObject(
						this, 
						"search_history", 
						searchHistoryList);
			}
			APUtil.hideSoftInputFromWindow(context, searchEdit);
			Intent intent = new Intent(context, BookSearchResultActivity.class);
			intent.putExtra("key_search", keyword);
			// The search_type extra is always "0". Fuzzy search is signalled only by is_fuzzy,
			// which is added only for type 1012.
			intent.putExtra("search_type", "0");
			if(selectedSearchType.id == 1012) {
				//模糊搜索
				intent.putExtra("is_fuzzy", true);
			}
			startActivity(intent);
			// Finishing here means the back button from the results does not return to this
			// screen.
			finish();
		}
	}
	
	/**
	 * Never returns null: a missing object or list becomes an empty list.
	 */
	private List<String> loadSearchHistory() {
		SearchHistoryList searchHistoryList = AppHelper.loadObject(
				this, 
				"search_history", 
				SearchHistoryList.class);
		List<String> historyList = null;
		if(searchHistoryList != null) {
			historyList = searchHistoryList.getList();
		}
		if(historyList == null) {
			historyList = new ArrayList<String>();
		}
		return historyList;
	}
	
	@Override
	public void onAction(APActionBar actionBar, int id, View view) {
		// A linear lookup by id. An id that matches no item changes nothing and saves nothing.
		for(int i=0; i<menuItems.size(); i++) {
			APMenuItem menuItem = menuItems.get(i);
			if(menuItem.id == id) {
				selectedSearchType = menuItem;
				searchTypeView.setText(selectedSearchType.name);
				AppHelper.edit(context).putInt("search_type", menuItem.id).commit();
				break;
			}
		}
	}

	@Override
	public void onActionUp(APActionBar actionBar) {
		finish();
	}
	
	@Override
	public void onClick(View view) {
		if(searchButton == view) {
			startSearch(
					searchEdit.getText().toString().trim());
		} else if(backButton == view) {
			finish();
		} else if(searchTypeView == view) {
			if(menuItems.size() > 0) {
				View menuView = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "ap_menu_actionbar"), null);
				ListView listView = (ListView) menuView.findViewById(ResourceUtil.getId(context, "list_view"));
				listView.setAdapter(new ListMenuAdapter(context, menuItems));
				listView.setOnItemClickListener(this);
				// Any popup still showing is dismissed before a new one replaces it.
				if(menuPopup != null) {
					menuPopup.dismiss();
					menuPopup = null;
				}
				menuPopup = WindowUtil.generatePopupWindow(context, menuView, true);
				menuPopup.showAsDropDown(searchTypeView);
			}
		} else if(clearHistoryView == view) {
			// After storing null, the list is rebound from storage, and loadSearchHistory turns a
			// missing object into an empty list.
			AppHelper.saveObject(this, "search_history", null);
			historyList.setAdapter(
					new HistoryAdapter(
							this, 
							loadSearchHistory()));
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_book_search"));
		
		Intent intent = getIntent();
		String keyword = "";
		if(intent != null) {
			keyword = intent.getStringExtra("key_search");
		}
		
		menuItems = new ArrayList<APMenuItem>();
		APMenu apMenu = new APMenu();
		selectedSearchType = apMenu.add(1011, -1, "精确搜索").showAsText();
		apMenu.add(1012, -1, "模糊搜索").showAsText();
		
		// A stored id that matches no item leaves the exact type selected.
		int apSearchType = context.getSharedPreferences("pref_local", Context.MODE_PRIVATE).getInt("search_type", 1011);
		List<APMenuItem> searchTypes = apMenu.getMenuItems();
		for(int i=0; i<searchTypes.size(); i++) {
			APMenuItem addItem = searchTypes.get(i);
			menuItems.add(addItem);
			if(apSearchType == addItem.id) {
				selectedSearchType = addItem;
			}
		}
		
		// 顶部操作栏
		backButton = (ImageView) findViewById(ResourceUtil.getId(context, "action_up"));
		searchTypeView = (TextView) findViewById(ResourceUtil.getId(context, "action_search_type"));
		
		searchEdit = (EditText) findViewById(ResourceUtil.getId(context, "edit_search"));
		searchButton = (ImageView) findViewById(ResourceUtil.getId(context, "image_search"));
		
		clearHistoryView = (TextView) findViewById(ResourceUtil.getId(context, "text_view_clear_history"));
		historyList = (ListLayout) findViewById(ResourceUtil.getId(context, "list_layout"));
		
		backButton.setOnClickListener(this);
		
		searchTypeView.setText(selectedSearchType.name);
		searchTypeView.setOnClickListener(this);
		
		searchEdit.setText(keyword);
		searchEdit.setOnEditorActionListener(new SearchEditorActionListener(this));
		
		searchButton.setOnClickListener(this);
		
		clearHistoryView.setOnClickListener(this);
		
		historyList.setAdapter(
				new HistoryAdapter(
						this, 
						loadSearchHistory()));
		historyList.setOnItemClickListener(
				new HistoryItemClickListener(this));
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(position < menuItems.size()) {
			APMenuItem apMenuItem = menuItems.get(position);
			// onAction never reads its action bar argument, so passing null is enough here.
			onAction(null, apMenuItem.id, view);
		}
		// The popup is closed even when the position is out of range.
		menuPopup.dismiss();
		menuPopup = null;
	}

	/** Searches on the keyboard's search action (or Enter). */
	static class SearchEditorActionListener implements TextView.OnEditorActionListener {
		final BookSearchActivity activity;

		SearchEditorActionListener(BookSearchActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			// This handles the search or done IME action, or an Enter key-down. Returning true
			// consumes the event so the key is not processed further.
			if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
					|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
				activity.startSearch(activity.searchEdit.getText().toString().trim());
				return true;
			}
			return false;
		}
	}

	/** Searches again for the keyword of the tapped history row. */
	static class HistoryItemClickListener implements ListLayout.OnItemClickListener {
		final BookSearchActivity activity;

		HistoryItemClickListener(BookSearchActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(ListLayout parent, int index, View view) {
			// The history keyword goes through startSearch, so it moves to the front of the
			// history and a new search starts.
			activity.startSearch((String) parent.getAdapter().getItem(index));
		}
	}
}
