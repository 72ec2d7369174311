/*
 * Lists application instances loaded through ApplicationInstanceGateway and opens a details screen
 * for the tapped one. refreshInformation checks connectivity and then either shows the error
 * container or starts a background thread that runs getAppInstances. That method replaces
 * _instances and always posts returnRes to the UI thread, which copies _instances into the
 * adapter, dismisses the progress dialog and stops the swipe spinner. When the hide_all_events
 * resource flag is set, a code entry field is shown and the list is narrowed to instances whose
 * saved code still validates, while an entered code that validates opens its instance directly.
 */
package com.zalrotec.meetup.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotec.meetup.R;
import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.entity.ApplicationInstance;
import com.zalrotec.meetup.gateway.ApplicationInstanceGateway;
import com.zalrotec.meetup.gateway.ImageLoader;
import com.zalrotec.meetup.gateway.NetworkUtil;
import com.zalrotec.meetup.uiwidgets.MultiSwipeRefreshLayout;

import java.util.ArrayList;

public class SelectInstanceActivity extends BaseListActivity {

    /**
     * Reassigned by the background thread after each load; the adapter keeps the list object
     * created in onCreate, so rows only change when returnRes copies this list's items into the
     * adapter.
     */
    ArrayList<ApplicationInstance> _instances;
    ApplicationInstanceAdapter _adapter;
    ProgressDialog _progressDialog;
    int[] _categoryIds;

    /**
     * Read once from a boolean resource in onCreate; when true, the code entry field is shown, the
     * list is filtered by code validity and the field is cleared after each load.
     */
    boolean hideAllEvents;

    LinearLayout _errorContainer;
    Button _btnTryAgain;

	ListView _listView;
	
	EditText etInstanceCode;
	Button btnSubmit;
	
	View listEmptyView;
	
	private MultiSwipeRefreshLayout multiSwipeRefreshLayout;

    /** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.selectinstance);
        
        _instances = new ArrayList<ApplicationInstance>();
        // ArrayAdapter mutates the list it is given on add and clear, so the adapter's rows live
        // in this first list object even after _instances is reassigned.
        this._adapter = new ApplicationInstanceAdapter(this, R.layout.informationrow, _instances);
        
        _errorContainer = (LinearLayout)findViewById(R.id.selectinstance_llErrorContainer);
        _btnTryAgain = (Button)findViewById(R.id.selectinstance_buttonTryAgain);
        
        // Reruns the same connectivity check and load, so a retry while still offline just keeps
        // the error container visible.
        _btnTryAgain.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v)
			{
				refreshInformation();
			}
        });

        setListAdapter(this._adapter);
        
        _listView = getListView();
        
        //handles the click on an instance in the list
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        	  Context context = view.getContext(); 
        	  // The clicked row's ApplicationInstance is fetched from the adapter, which means the
        	  // adapter's list at click time, not _instances.
        	  ApplicationInstance appIns = (ApplicationInstance)adapterView.getItemAtPosition(position);
        	  openApplicationInstance(context, appIns);
          }
        });
        
		hideAllEvents = getResources().getBoolean(R.bool.hide_all_events);
		// The code entry container is only made visible and wired up in this mode; etInstanceCode
		// and btnSubmit stay null otherwise, so any use of them must be guarded by hideAllEvents.
		if(hideAllEvents) {
			View rlInstanceCodeContainer = findViewById(R.id.selectinstance_llInstanceCodeContainer);
			rlInstanceCodeContainer.setVisibility(View.VISIBLE);			
			
			etInstanceCode = (EditText) rlInstanceCodeContainer.findViewById(R.id.selectinstance_txtInstanceCode);
			etInstanceCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					// Only the IME Done action triggers a load, and it returns false so default
					// handling still runs; every other action returns true and is consumed.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						// A blank code shows a toast and starts no load, so the filter never runs
						// from this field with an empty code.
						if (TextUtils.isEmpty(etInstanceCode.getText())) {
							Toast.makeText(SelectInstanceActivity.this, R.string.createaccountAppCodeRequired, Toast.LENGTH_SHORT).show();	
						} else {
							refreshInformation();
						}
					} else {
						handled = true;
					}
					return handled;
				}
			});
			
			btnSubmit = (Button) rlInstanceCodeContainer.findViewById(R.id.selectinstance_btnSubmit);
			btnSubmit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (TextUtils.isEmpty(etInstanceCode.getText())) {
						Toast.makeText(SelectInstanceActivity.this, R.string.createaccountAppCodeRequired, Toast.LENGTH_SHORT).show();	
					} else {
						refreshInformation();
					}
				}
			});
			
			listEmptyView = findViewById(android.R.id.empty);

			// The empty view is attached only in this mode, where filtering can leave no rows at
			// all.
			_listView.setEmptyView(listEmptyView);
		}
        

        // Must be assigned before refreshInformation runs at startup, because the thread created
        // there takes this Runnable as its body.
        this._viewAppInstances = new Runnable(){
            @Override
            public void run() {
            	getAppInstances();
            }
        };

        // Found first, since refreshInformation stops its spinner when offline.
        multiSwipeRefreshLayout = (MultiSwipeRefreshLayout) findViewById(R.id.multiSwipeRefreshLayout);
        refreshInformation();
        
		multiSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh, android.R.color.white,
				android.R.color.white, android.R.color.white);
		// Lets the pull-to-refresh gesture start from either the list or the empty view, so
		// refresh still works when the list has no rows.
		multiSwipeRefreshLayout.setSwipeableChildren(android.R.id.list, android.R.id.empty);
		
		multiSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				refreshInformation();
			}
		});
    }

    /**
     * Sends the instance as the "instance" extra; SelectInstanceDetailsActivity reads it back with
     * getSerializable, so ApplicationInstance must stay Serializable.
     */
    private void openApplicationInstance(Context context, ApplicationInstance appIns) {
		Intent intentSelectInstanceDetails = new Intent(context, SelectInstanceDetailsActivity.class);
		intentSelectInstanceDetails.putExtra("instance", appIns);
		startActivity(intentSelectInstanceDetails);		
	}

	@Override
	protected void onResume() {
    	super.onResume();
		
		// Moves focus to the list so the code field is not focused when the screen returns.
		if (hideAllEvents) {
			clearFocus();
		}
	}

	public void refreshInformation()
    {
        //check if we have a connection
		if (!NetworkUtil.hasNetworkConnectivity(getApplicationContext())) {
			_errorContainer.setVisibility(View.VISIBLE);
			multiSwipeRefreshLayout.setRefreshing(false);
		} else {
			_errorContainer.setVisibility(View.GONE);
			
	    	Thread thread = new Thread(null, _viewAppInstances, "ZalroTecBackground");
	        thread.start();
	        // The dialog is shown after the thread starts, but returnRes is posted to the UI
	        // thread, which is still busy in this method, so the dialog already exists when
	        // returnRes dismisses it.
	        _progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.selectInstanceLoading), true);
		}
    }
	
    Runnable _viewAppInstances;
    /**
     * Runs on the background thread; gateway calls here may block, and every UI change is posted
     * with runOnUiThread.
     */
    private void getAppInstances(){

        try{
            ApplicationInstanceGateway ag = new ApplicationInstanceGateway(getApplicationContext());
            
            _instances = ag.getApplicationInstances();
            
			if (hideAllEvents) {
				// Example: A has a saved valid code, B has none and the entered code validates for
				// B, and C follows. A is kept, B is opened and the loop stops, so C is never
				// checked and the list holds only A.
				ArrayList<ApplicationInstance> _validInstances = new ArrayList<ApplicationInstance>();
				
				for (ApplicationInstance ai : _instances) {
					boolean hasValidInstanceCode = false;
						
					// A MeetupException from one instance's checks is swallowed, which leaves that
					// instance out without stopping the loop.
					try {
						boolean hasVisitedInstanceBefore = ag.hasVisitedInstanceBefore(ai.getId());
						// has visit this instance before, checking if existing instance code is still valid
						if (hasVisitedInstanceBefore) {
							String instanceCode = ag.getVisistedInstanceCode(ai.getId());
							// The saved code is checked with fixed extra arguments, whereas the
							// entered code below is checked with the push flag and names stored
							// for that instance.
							hasValidInstanceCode = ag.isValidInstanceCode(ai, instanceCode, true, null, null, false);
						}
						
						// keep instances whose saved code is still valid, otherwise try the entered code and open on success
						if (hasValidInstanceCode) {
							_validInstances.add(ai);
						} else {
							
							// if no instance code is provided skip this instance
							String newInstanceCode = etInstanceCode.getText().toString();
							// Without an entered code, an instance whose saved code is missing or
							// invalid is silently dropped from the list.
							if (TextUtils.isEmpty(newInstanceCode)) {
								continue;
							}
							
							Boolean push = ag.getVisitedInstanceEnablePush(ai.getId());
							String firstName = ag.getVisitedInstanceFirstName(ai.getId());
							String lastName = ag.getVisitedInstanceLastName(ai.getId());

							if (ag.isValidInstanceCode(ai, newInstanceCode, push, firstName, lastName, true)) {
								openApplicationInstance(this, ai);
								break;
							}							
						}
					} catch (MeetupException e) {}					
				}
				
				// With no valid saved codes and no entered code, this becomes empty and the empty
				// view is shown.
				_instances = _validInstances;
			} 
            
        	Log.i("Retrieved instances: ", "" + _instances.size());
        }
        catch(final MeetupException e){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alertDialog = new AlertDialog.Builder(SelectInstanceActivity.this).create();
                    alertDialog.setTitle(getResources().getString(R.string.errorAlertTitle));
                    alertDialog.setMessage(e.getMessage());
                    alertDialog.show();
                    _errorContainer.setVisibility(View.VISIBLE);
                }
            });
        }
        // Posted on both success and failure so the progress dialog and swipe spinner are always
        // reset.
        runOnUiThread(returnRes);
    }

    /**
     * Rebuilds the adapter from _instances on the UI thread, then clears the entered code in hide
     * mode so the next refresh does not try it again.
     */
    private Runnable returnRes = new Runnable() {
        @Override
        public void run() {
            _adapter.clear();
            if(_instances != null && _instances.size() > 0){

                for(ApplicationInstance ai : _instances){
                    _adapter.add(ai);
                }
            }
            _progressDialog.dismiss();
            _adapter.notifyDataSetChanged();
            
    		if (hideAllEvents) {
    			clearFocus();
				etInstanceCode.setText(null);
    		}
    		
    		multiSwipeRefreshLayout.setRefreshing(false);
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // The progress dialog belongs to this activity's window, so it is dismissed before the
        // activity state is saved.
        if (_progressDialog != null) {_progressDialog.dismiss(); }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back sends the whole task to the background instead of finishing this activity, so
            // the list is still there when the app is reopened.
            moveTaskToBack(true);
        	return true;
        }
    	return super.onKeyDown(keyCode, event);
    }

    private void clearFocus() {
		_listView.requestFocus();
	}    
	
    //nested adapter class
    private class ApplicationInstanceAdapter extends ArrayAdapter<ApplicationInstance> {

        private ArrayList<ApplicationInstance> items;
        private ImageLoader _imageLoader;
        private LayoutInflater inflater;

        /**
         * items is the same list handed to super, so getView reads exactly the rows the adapter's
         * add and clear have produced.
         */
        public ApplicationInstanceAdapter(Context context, int textViewResourceId, ArrayList<ApplicationInstance> items) {
                super(context, textViewResourceId, items);
                inflater = LayoutInflater.from(context);
                _imageLoader = new ImageLoader(getApplicationContext());
                this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder vh;
        	
        	// Rows are recycled: a new row is inflated and its views cached in a ViewHolder tag
        	// only when no convertView is supplied.
        	if (convertView == null) {
        		convertView = inflater.inflate(R.layout.instancerow, null);
        		vh = new ViewHolder();
        		
        		vh.imageView = (ImageView) convertView.findViewById(R.id.rowInstanceIcon);
                vh.textView = (TextView) convertView.findViewById(R.id.rowInstanceNameLine);
                
                convertView.setTag(vh);
        	} else {
        		vh = (ViewHolder) convertView.getTag();
        	}

			ApplicationInstance ai = items.get(position);
            if (ai != null) {
                vh.textView.setText(ai.getName());
                
                if(ai.getListLogoUrl() != null){
                	// The row's image view is tagged with the logo URL before ImageLoader is asked
                	// to display it.
                	vh.imageView.setTag(ai.getListLogoUrl());
                    _imageLoader.DisplayImage(ai.getListLogoUrl(), null, vh.imageView);
                    vh.imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.imageframe));
                }
                else{
                	// Rows without a logo get a transparent drawable and no frame, which also
                	// resets a recycled row that previously showed a logo.
                	vh.imageView.setImageDrawable(getResources().getDrawable(R.drawable.trans4040));
                    vh.imageView.setBackgroundDrawable(null);
                }
            }
            return convertView;
        }
        
        private class ViewHolder {
        	public ImageView imageView;
        	public TextView textView;
        }
    }
}
