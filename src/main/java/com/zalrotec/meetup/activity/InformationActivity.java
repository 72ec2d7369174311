/*
 * Shows the stored custom categories as a list, with categories that have a folder gathered under
 * folder rows, and lets the user open a folder or a category's detail screen. Loading runs on a
 * background thread: refreshInformation, or a swipe or timed refresh through silentRefresh and the
 * gateway's notifiedRefresh, leads to getCustomCategories filling _categories. After that,
 * returnRes rebuilds the adapter on the UI thread. Folder navigation is kept in _groupStack:
 * clicking a folder row pushes it, the back key pops it, and each change reruns returnRes over the
 * list already loaded. onResume picks a full reload, a silent one or none, using the static
 * _created flag and the active instance id.
 */
package com.zalrotec.meetup.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotec.meetup.R;
import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.entity.ApplicationInstance;
import com.zalrotec.meetup.entity.CategoryFolder;
import com.zalrotec.meetup.entity.CustomCategory;
import com.zalrotec.meetup.entity.INotifiableActivity;
import com.zalrotec.meetup.gateway.ApplicationInstanceGateway;
import com.zalrotec.meetup.gateway.CustomCategoryGateway;
import com.zalrotec.meetup.gateway.ImageLoader;
import com.zalrotec.meetup.gateway.NetworkUtil;
import com.zalrotec.meetup.uiwidgets.MultiSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class InformationActivity extends BaseListActivity implements INotifiableActivity<CustomCategory>
{
	/**
	 * Last list loaded from the database; it is replaced as a whole on the background thread and
	 * read by returnRes on the UI thread.
	 */
	ArrayList<CustomCategory> _categories;
	CustomCategoryAdapter _adapter;
	/**
	 * Ids of the plain category rows shown for the current folder, in display order, passed to the
	 * detail screen with the chosen id; null when nothing is loaded.
	 */
	int[] _categoryIds;
	Runnable _viewCustomCategories;
	ProgressDialog _progressDialog;
	ListView _listView;
	/**
	 * Instance id the list was loaded for; onResume compares it with the active one to detect a
	 * switch.
	 */
	int _lastLoadedInstanceId;
	/**
	 * Static, so it is shared by every instance; set in onCreate so the first onResume after
	 * creation skips a reload, since onCreate already starts one.
	 */
	static Boolean _created = false;

	private ApplicationInstanceGateway _ag;
	private TextView _tvInstanceName;
	TextView _tvGroupName;
	/**
	 * The top of the stack is the folder being shown; an empty stack means the root level.
	 */
	private Stack<CategoryFolder> _groupStack = new Stack<CategoryFolder>();

	private MultiSwipeRefreshLayout multiSwipeRefreshLayout;

	@Override
	public void onCreate(Bundle icicle) {

		_created = true;

		// Read before anything loads, so a later instance change can be detected in onResume.
		_lastLoadedInstanceId = Settings.GetActiveInstanceId(getApplicationContext());
		super.onCreate(icicle);
		setContentView(R.layout.information);
		_categories = new ArrayList<CustomCategory>();
		// The adapter keeps the first list object; later loads assign a new list to _categories,
		// and returnRes copies its rows into the adapter.
		_adapter = new CustomCategoryAdapter(this, R.layout.informationrow, _categories);
		setListAdapter(_adapter);

		_ag = new ApplicationInstanceGateway(getApplicationContext());
		_tvInstanceName = (TextView) findViewById(R.id.tvInstanceName);
		if (!Settings.getIsMultiApp(this.getApplicationContext())) {
			_tvInstanceName.setVisibility(View.GONE);
		}

		_tvGroupName =(TextView)findViewById(R.id.tvgroupName);
		_tvGroupName.setVisibility(View.GONE);

        multiSwipeRefreshLayout = (MultiSwipeRefreshLayout) findViewById(R.id.multiSwipeRefreshLayout);
        multiSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh, android.R.color.white, android.R.color.white, android.R.color.white);
        multiSwipeRefreshLayout.setSwipeableChildren(android.R.id.list, android.R.id.empty);
        multiSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

				Toast.makeText(InformationActivity.this, R.string.informationRetrievingInformation, Toast.LENGTH_SHORT).show();
				// A swipe goes through the notified refresh rather than refreshInformation, so no
				// progress dialog appears; NotifyCallback turns the spinner off.
				silentRefresh();
            }

        });
		_listView = getListView();
		_listView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
						CustomCategory custCat = (CustomCategory) adapterView.getItemAtPosition(position);
						// Folder rows are entries built in returnRes. Opening one reloads nothing;
						// returnRes only filters the loaded _categories again for the new top of
						// the stack.
						if (custCat.isGroup()) {
							_groupStack.push(custCat.getCategoryFolder());
							_tvGroupName.setText(custCat.get_name());
							_tvGroupName.setVisibility(View.VISIBLE);
							runOnUiThread(returnRes);
						} else {
							Intent intentOpenInfoCategory = new Intent(view.getContext(),InformationDetailActivity.class);
							intentOpenInfoCategory.putExtra("CustomCategoryId", custCat.get_id());
							intentOpenInfoCategory.putExtra("CustomCategoryIds", _categoryIds);
							// The clicked row's position is used as the request code.
							startActivityForResult(intentOpenInfoCategory, position);
						}
					}
				}
		);

		_viewCustomCategories = new Runnable(){
			public void run() {
				getCustomCategories();
			}
		};

		refreshInformation();

	};

	public void refreshInformation() {
		// Without a network connection it only warns, and the load still runs, because
		// getCustomCategories reads from the local database.
		if (!NetworkUtil.hasNetworkConnectivity(getApplicationContext())) {
			Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.refreshNoInternet), Toast.LENGTH_SHORT);
			toast.show();
		}
		_adapter.clear();
		Thread thread =  new Thread(null, _viewCustomCategories, "ZalroTecBackground");
		thread.start();
		// Shown after the thread starts; returnRes dismisses it once the data is posted back.
		_progressDialog = ProgressDialog.show(this,null, getResources().getString(R.string.informationRetrievingInformation),  true);
	}

	private void getCustomCategories() {
		try
		{
			CustomCategoryGateway ccg = new CustomCategoryGateway(getApplicationContext());
			// On a MeetupException, _categories keeps its previous value and returnRes still runs
			// below, so the dialog closes and the old rows are drawn again.
			_categories = ccg.getCustomCategoriesFromDb();
			Log.i("Retrieved customcategories: ", ""+_categories.size());

		} catch (final MeetupException e) {
			runOnUiThread(new Runnable()
			{
				public void run()
				{


					AlertDialog alertDialog = new AlertDialog.Builder(InformationActivity.this).create();
					alertDialog.setTitle(getResources().getString(R.string.errorAlertTitle));
					alertDialog.setMessage(e.getMessage());
					alertDialog.show();
				}
			});

		}
		runOnUiThread(returnRes);
	}

	private Runnable returnRes = new Runnable() {

		public void run() {
			_categoryIds = null;
			// Cleared first, so rows of categories that are gone do not stay.
			_adapter.clear();
			if (_categories != null && _categories.size() > 0) {
				_categoryIds = new int[_categories.size()];
				int i;
				Map<CategoryFolder, ArrayList<CustomCategory>> dictGroups = new HashMap<CategoryFolder, ArrayList<CustomCategory>>();
				ArrayList<CustomCategory> currentRootCategories = new ArrayList<CustomCategory>();
				CategoryFolder currentGroup = null;
				// Only the top folder is matched, so inside a folder any category from another
				// folder is left out.
				if (!_groupStack.isEmpty()) {
					currentGroup = _groupStack.peek();
				}

				for (i = 0; i < _categories.size(); i++) {

					CustomCategory cc = _categories.get(i);
					// Example: A has no folder, B and C are in folder F and D is in G. The root
					// shows rows F and G, then A; after F is opened it shows B and C and drops D.
					if ((currentGroup == null && cc.getCategoryFolder() == null) || (cc.getCategoryFolder() != null && cc.getCategoryFolder().equals(currentGroup))) {
						currentRootCategories.add(cc);
					} else if (currentGroup == null) {
						if (!dictGroups.containsKey(cc.getCategoryFolder())) {
							ArrayList<CustomCategory> alGroup = new ArrayList<CustomCategory>();
							alGroup.add(cc);
							dictGroups.put(cc.getCategoryFolder(), alGroup);
						}
						else {
							dictGroups.get(cc.getCategoryFolder()).add(cc);
						}
					}

				}
				// Folder rows appear only at the root, because dictGroups is filled only when
				// currentGroup is null.
				Set<CategoryFolder> unsortedgroupnames = dictGroups.keySet();
				List<CategoryFolder> groupnames = asSortedList(unsortedgroupnames);
				// Each folder row copies the folder's name, icon and the folder itself, so getView
				// draws it and the click handler treats it as a group.
				for (CategoryFolder group : groupnames) {
					CustomCategory cc = new CustomCategory();
					cc.set_name(group.name);
					cc.setIsGroup(true);
					cc.setCategoryFolder(group);
					cc.setMediaUrl(group.iconUrl);
					_adapter.add(cc);
				}

				// Replaces the array sized above, so it holds only the ids of plain category rows
				// and never folder rows.
				_categoryIds = new int[currentRootCategories.size()];
				for (i = 0; i < currentRootCategories.size(); i++) {
					CustomCategory cc = currentRootCategories.get(i);
					_adapter.add(cc);
					_categoryIds[i] = cc.get_id();
				}
			}
			_progressDialog.dismiss();
			_adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Close any Dialogs that were open before doing any updates.
		_progressDialog.dismiss();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		ApplicationInstance instance = _ag.getApplicationInstanceData(false);
		_tvInstanceName.setText(instance.getName());


		// An instance switch forces a full reload with the dialog; otherwise a time-based silent
		// refresh may run; the first resume after onCreate does neither and only clears the flag.
		if (!_created && _lastLoadedInstanceId != Settings.GetActiveInstanceId(getApplicationContext())) {
			_lastLoadedInstanceId = Settings.GetActiveInstanceId(getApplicationContext());
			refreshInformation();
		}
		else {

			if (!_created) {
				Date resumeDate = new Date();
				Date lastRefresh = Settings.getLastRefreshTime("InformationList", this.getApplicationContext());
				// Whole minutes, truncated: 1,050,000 ms elapsed gives 17, and a refresh happens
				// only when this is strictly greater than the interval.
				long minutes = (resumeDate.getTime() - lastRefresh.getTime())/(60 * 1000);
				if (minutes > Settings.getRefreshInterval()) {
					// The time is stored before the load starts, so a resume before the load ends
					// does not start another.
					Settings.updateRefreshTime("InformationList", this.getApplicationContext());
					silentRefresh();
				}
			}
			else {
				_created = false;
			}
		}

    }

	private void silentRefresh(){
		MyNotifiedRefreshRunnable notifiedrefresh = new MyNotifiedRefreshRunnable();
		notifiedrefresh.setData(this);
		Thread thread =  new Thread(null, notifiedrefresh, "ZalroTecBackground");
		thread.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!_groupStack.isEmpty()) {
				_tvGroupName.setVisibility(View.GONE);
				// Popping and rerunning returnRes on the loaded list shows the parent level again,
				// or the root.
				_groupStack.pop();
				runOnUiThread(returnRes);

			}
			else
			{
				// return to start
				Intent startIntent = new Intent(this, StartActivity.class);
				//bring an existing StartActivity to the front
				startIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				//start main StartActivity
				startActivity(startIntent);
			}
			// Back is consumed in both branches, so the back key never finishes this activity
			// directly.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Draws both folder rows and category rows; items is the list given at construction.
	 */
	private class CustomCategoryAdapter extends ArrayAdapter<CustomCategory>
	{

		private ArrayList<CustomCategory> items;
		private LayoutInflater inflater;
		private ImageLoader _imageLoader;

		public CustomCategoryAdapter(Context context, int textViewResourceId, ArrayList<CustomCategory> items)
		{
			super(context, textViewResourceId, items);
			this.inflater = LayoutInflater.from(context);
			this._imageLoader = new ImageLoader(getApplicationContext());
			this.items = items;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			ViewHolder vh;
			// Views are inflated and looked up only for a new row; a recycled row reuses the
			// holder stored in its tag.
			if (v == null)
			{
				v = inflater.inflate(R.layout.informationrow, null);

				vh = new ViewHolder();
				vh.imageView = (ImageView) v.findViewById(
						R.id.rowInformationIcon);
				vh.textView = (TextView) v.findViewById(
						R.id.rowInformationTitleLine);

				v.setTag(vh);
			}
			else {

				 vh = (ViewHolder) v.getTag();
			}

			CustomCategory cc = items.get(position);
			if (cc != null)
			{
				vh.textView.setText(cc.get_name());
				// Both branches set the image and the background, so a recycled row never keeps
				// the previous row's icon or frame.
				if(cc.getMediaUrl() != null){
					vh.imageView.setTag(cc.getMediaUrl());
					this._imageLoader.DisplayImage(cc.getMediaUrl(), null,   vh.imageView);
					vh.imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.imageframe));
				}
				else{
					vh.imageView.setImageDrawable(getResources().getDrawable(R.drawable.trans4040));
					vh.imageView.setBackgroundDrawable(null);
				}
			}
			return v;
		}


		private class ViewHolder
		{
			public ImageView imageView;
			public TextView textView;
		}
	}


	//////////////// Callback routines
	public void NotifyCallback(String event, boolean noUpdates)
	{
		// With noUpdates set, the database reload is skipped; the spinner is stopped either way.
		// getCustomCategories posts its own UI work, so it can be called from the thread this
		// callback runs on.
		if(!noUpdates){
			getCustomCategories();
		}
		runOnUiThread(new Runnable() {
						  public void run() {
							  multiSwipeRefreshLayout.setRefreshing(false);
						  }
					  });
	}

	//////////////// Notified call routines
	class MyNotifiedRefreshRunnable implements Runnable{

		private INotifiableActivity<CustomCategory> _activity;

		public MyNotifiedRefreshRunnable(){ }
		/**
		 * Must be called before run; it holds the activity passed to notifiedRefresh as the
		 * callback target.
		 */
		public void setData(INotifiableActivity<CustomCategory> activity) {
			this._activity = activity;
		}

		public void run() {

			CustomCategoryGateway ccg = new CustomCategoryGateway(getApplicationContext());
			ccg.notifiedRefresh(_activity);
		}

	}

	/**
	 * Copies into a new list so the map's key set is left unchanged, then sorts by the elements'
	 * natural order; an empty collection gives an empty list.
	 */
	public static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> c) {
		List<T> list = new ArrayList<T>(c);
		java.util.Collections.sort(list);
		return list;
	}

}
