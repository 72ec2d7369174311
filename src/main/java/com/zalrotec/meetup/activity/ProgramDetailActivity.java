/*
 * Shows the programme items whose ids arrive in the "ProgramIds" extra as swipeable pages, opening
 * on the page whose id matches the "ProgramId" extra. A pager adapter inflates one page per id on
 * demand, and setContent fills it from the ProgramGateway with time and date, description, linked
 * information, links, media, map location and the optional My Program and calendar buttons. A
 * track label outside the pager follows whichever page is current; it is updated both when that
 * page is built and when the user swipes. Dates are formatted in UTC, so stored start times are
 * shown without a device-zone shift.
 */
package com.zalrotec.meetup.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotec.meetup.R;
import com.zalrotec.meetup.common.DateUtil;
import com.zalrotec.meetup.common.IntentHelper;
import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.common.UIUtils;
import com.zalrotec.meetup.entity.ApplicationInstance;
import com.zalrotec.meetup.entity.Link;
import com.zalrotec.meetup.entity.LinkedItem;
import com.zalrotec.meetup.entity.Media;
import com.zalrotec.meetup.entity.Program;
import com.zalrotec.meetup.gateway.ApplicationInstanceGateway;
import com.zalrotec.meetup.gateway.CustomCategoryGateway;
import com.zalrotec.meetup.gateway.ImageLoader;
import com.zalrotec.meetup.gateway.ProgramGateway;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ProgramDetailActivity extends BaseActivity {

	private ViewPager _viewPager;
    /**
     * Ids in page order; the pager position is the index into this array, so the adapter count and
     * every position lookup depend on it.
     */
    int[] _programIds;
    private ApplicationInstanceGateway _ag;
    /**
     * Both feature flags are read once in onCreate and then applied to every page built
     * afterwards.
     */
    private boolean isEnableMyProgram;
    private TextView _tvInstanceName;
    private boolean isEnableProgramAddToMyCalendar;
    
    /**
     * One loader serves the header image of each page and the thumbnails of its media rows.
     */
    private ImageLoader _imageLoader = null;
    TextView _trackName;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		_imageLoader = new ImageLoader(getApplicationContext());

		setContentView(R.layout.programdetail);
		
        _viewPager = (ViewPager) findViewById(R.id.programdetail_view_pager);
        
        _ag = new ApplicationInstanceGateway(getApplicationContext());
        // getApplicationInstanceData(false) is called again in onResume; here only the My Program
        // switch is taken from it.
        isEnableMyProgram = _ag.getApplicationInstanceData(false).enableMyProgram;
        isEnableProgramAddToMyCalendar = getResources().getBoolean(R.bool.enable_program_add_to_my_calendar);
        
        // This track label belongs to the activity layout, not to a page. It shows the track of the
        // page on screen, and is hidden when that page has none.
        _trackName = (TextView) findViewById( R.id.tvtrackName);
        _trackName.setVisibility(View.GONE);
        _tvInstanceName = (TextView) findViewById(R.id.tvInstanceName);
        // The instance name is only shown when the app hosts several instances; otherwise the view
        // stays hidden and the text set in onResume is never seen.
        if (!Settings.getIsMultiApp(getApplicationContext()))
        	_tvInstanceName.setVisibility(View.GONE);

        Bundle extrasBundle = getIntent().getExtras();
        int currentIx = 0;
        if(extrasBundle != null) {
        	if (extrasBundle.containsKey("ProgramIds")) {
                _programIds = extrasBundle.getIntArray("ProgramIds");
            } else {
                // Without the list the pager has zero pages, and the ProgramId lookup below finds
                // nothing.
                _programIds = new int[0];
            }

            if (extrasBundle.containsKey("ProgramId")) {
                int progId = extrasBundle.getInt("ProgramId");
                // The index stays 0 when the id is absent, and if the id occurs more than once the
                // last match wins. Example: ids {4, 9, 4} with ProgramId 4 open on page 2.
                for (int i = 0; i < _programIds.length; i++) {
                    if (_programIds[i] == progId) {
                        currentIx = i;
                    }
                }
            }
        }
        
        // The adapter has to be set before setCurrentItem, which clamps the index to the adapter's
        // count.
        _viewPager.setAdapter(new MyPagerAdapter());
        _viewPager.setCurrentItem(currentIx);
        // The listener is added after the initial setCurrentItem, so the first page's track comes
        // from setContent; later swipes re-read the program from the gateway to update the label.
        _viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                try {
                    showTrack(ProgramGateway.getInstance(getApplicationContext()).getProgramById(_programIds[position]).getTrack());
                } catch (MeetupException e) {
                    // A failed lookup leaves the label showing the previous page's track.
                    e.printStackTrace();
                }
            }
        });
        
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Read again on every resume, so the label always shows the name of the instance that is
		// active at that moment.
		ApplicationInstance instance = _ag.getApplicationInstanceData(false);
		
		_tvInstanceName .setText(instance.getName());
	}

    private void showTrack(String track) {
        // An empty or null track hides the label instead of showing a blank line.
        _trackName.setVisibility(TextUtils.isEmpty(track) ? View.GONE : View.VISIBLE);
        _trackName.setText(track);
    }

    private View getView(int programId){
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent because instantiateItem adds the view to the pager itself.
        View view = inflater.inflate(R.layout.programdetail2, null);
        setContent(programId, view);

        return view;
    }     
	
	private void setContent(int id, View contentView) {
		try {
			// The formatters and the calendar all use UTC, so the hour, date and weekday come from
			// the stored time without a device-zone shift. SimpleDateFormat holds mutable state,
			// and these instances are local to each call.
			SimpleDateFormat dateformatHHmm = new SimpleDateFormat("HH:mm");
			dateformatHHmm.setTimeZone(TimeZone.getTimeZone("UTC"));						
						
			SimpleDateFormat dateFormatddMMMyyyy = new SimpleDateFormat("dd MMM yyyy");
			dateFormatddMMMyyyy.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			Calendar cal = Calendar.getInstance();
			cal.setTimeZone(TimeZone.getTimeZone("UTC"));
						
			ProgramGateway pg = ProgramGateway.getInstance(getApplicationContext());
			final Program currentProgram = pg.getProgramById(id);
	
			// The calendar only supplies the weekday below; it is set to UTC so the weekday agrees
			// with the UTC date shown.
			cal.setTime(currentProgram.getStartTime());
			// Pages built beside the one on screen leave the track label alone.
			if (id == _programIds[_viewPager.getCurrentItem()])
				showTrack(currentProgram.getTrack());
			
			int weekday = cal.get(Calendar.DAY_OF_WEEK);
						
			ImageView ivMain = (ImageView) contentView.findViewById(R.id.programDetailsIvMain);
			// The tag is set to the same URL passed to DisplayImage; when the program has no media
			// URL, the image view is left as laid out.
			if (currentProgram.getMediaUrl() != null)
			{
				ivMain.setTag(currentProgram.getMediaUrl());
				_imageLoader.DisplayImage(currentProgram.getMediaUrl(), null, ivMain);
			}
			
			final TextView tvTitle = (TextView) contentView.findViewById(R.id.programDetailTvTitle);
			final TextView tvDesc = (TextView) contentView.findViewById(R.id.programDetailTvDescription);
			
			final TextView tvMediaHeader = (TextView)contentView.findViewById(R.id.programDetailTvMediaHeader);
			final TextView tvLinkHeader = (TextView)contentView.findViewById(R.id.programDetailTvLinkHeader);
			
			final TextView tvDateContent = (TextView) contentView.findViewById(R.id.programDetailTvDateContent);
			// Only the start time appears here, as HH:mm in UTC, e.g. 09:30.
			tvDateContent.setText(dateformatHHmm.format(currentProgram.getStartTime()));
			
			// The label's selected state doubles as the toggle state: the click handler reads
			// isSelected() rather than Settings, so the initial setSelected here must match the
			// stored value.
			if (isEnableMyProgram == true) {
				TextView textViewAddOrAddedToMyProgram = (TextView) contentView.findViewById(R.id.textViewAddOrAddedToMyProgram);
				boolean wasAdded = Settings.isAddedToMyProgram(ProgramDetailActivity.this, id);
				if (wasAdded == true) {
					textViewAddOrAddedToMyProgram.setText(R.string.my_program_added);
					textViewAddOrAddedToMyProgram.setSelected(true);
				} else {
					textViewAddOrAddedToMyProgram.setText(R.string.my_program_add);
					textViewAddOrAddedToMyProgram.setSelected(false);
				}
				textViewAddOrAddedToMyProgram.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v) {
						if (v.isSelected()) {
							((TextView)v).setText(R.string.my_program_add);
							v.setSelected(false);
							Settings.setAddedToMyProgram(ProgramDetailActivity.this, id, false);
						} else {
							((TextView)v).setText(R.string.my_program_added);
							v.setSelected(true);
							Settings.setAddedToMyProgram(ProgramDetailActivity.this, id, true);
						}
						// RESULT_OK tells the calling activity that the My Program choice may have
						// changed; it is set on every tap, including one that undoes an earlier
						// tap.
						setResult(RESULT_OK);					
					}
				});
				textViewAddOrAddedToMyProgram.setVisibility(View.VISIBLE);
			}
				
			final TextView tvDate = (TextView) contentView.findViewById(R.id.programDetailTvDate);
			tvDate.setText(dateFormatddMMMyyyy.format(currentProgram.getStartTime()));
	
			final TextView tvDay = (TextView) contentView.findViewById(R.id.programDetailTvDay);
			tvDay.setText(DateUtil.GetDayOfWeek(weekday, getApplicationContext()));
	
			tvTitle.setText(currentProgram.getTitle());
						
			final LinearLayout llLocation = (LinearLayout) contentView.findViewById(R.id.llProgramGeoLocationContainer);
			final LinearLayout llLocationSub = (LinearLayout) contentView.findViewById(R.id.llProgramGeoLocationSubContainer);
			final TextView tvGeoLocation = (TextView) contentView.findViewById(R.id.tvProgramGeoLocation);
	
			UIUtils.makeClickable(getResources(), tvDesc);
			// When a location is present, it is put in front of the description in italics,
			// followed by a blank line. CRLF breaks in the description become <br /> so that
			// Html.fromHtml keeps them. Example: location "Hall A" with description
			// "Talk\r\nPanel" renders as italic Hall A, a blank line, then Talk and Panel on
			// separate lines.
			String locationTextIntro = "";
			String progLocation = currentProgram.getLocation();
			if (progLocation != null && progLocation.length() > 0)
				locationTextIntro = "<i>" + progLocation + "</i><br /><br />";
			tvDesc.setText(Html.fromHtml(locationTextIntro + currentProgram.getDescription().replace("\r\n", "<br />")));				
			
			// Headers and containers below are only ever switched to VISIBLE; with no links, media
			// or coordinates they keep their layout visibility.
			renderLinkedInformation(contentView, currentProgram);
			
			if (currentProgram.getLinks().size() > 0) {
				tvLinkHeader.setVisibility(View.VISIBLE);
				renderLinks(contentView, currentProgram);
			}
			if (currentProgram.getMedias().size() > 0) {
				tvMediaHeader.setVisibility(View.VISIBLE);
				renderMedia(contentView, currentProgram);
			}
			// Both coordinates must be nonzero for the map block to show, so a place with either
			// coordinate exactly 0 gets no map entry.
			if (currentProgram.getLongitude() != 0 && currentProgram.getLatitude() != 0) {
				llLocation.setVisibility(View.VISIBLE);
				tvGeoLocation.setText(currentProgram.getAddress() +  "\r\n" + currentProgram.getCity());
	
				llLocationSub.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intentOpenMap = new Intent(getApplicationContext(), MapViewerActivity.class);
						intentOpenMap.putExtra("long", currentProgram.getLongitude());
						intentOpenMap.putExtra("lat", currentProgram.getLatitude());
						intentOpenMap.putExtra("address", currentProgram.getAddress());
						intentOpenMap.putExtra("city", currentProgram.getCity());
						startActivity(intentOpenMap);					
					}
				});
				
			}
			if(isEnableProgramAddToMyCalendar) {
				Button buttonAddToMyCalendar = (Button)contentView.findViewById(R.id.buttonAddToMyCalendar);
				buttonAddToMyCalendar.setVisibility(View.VISIBLE);
				buttonAddToMyCalendar.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(Intent.ACTION_EDIT);
							intent.setType("vnd.android.cursor.item/event");
							
							Date startTime = currentProgram.getStartTime();
							if(startTime != null) {
								// getTimezoneOffset() gives the device's UTC-minus-local offset in
								// minutes for that date. Adding it shifts the instant so the
								// calendar shows the same wall-clock time this page shows in UTC.
								// Example: a stored 10:00 UTC on a UTC+2 device has offset -120,
								// giving 08:00 UTC, which is 10:00 local.
								long time = startTime.getTime() + startTime.getTimezoneOffset() * 60 * 1000;
								intent.putExtra("beginTime", time);
							}
							Date endTime = currentProgram.getEndTime();
							if(endTime != null) {
								long time = endTime.getTime() + endTime.getTimezoneOffset() * 60 * 1000;
								intent.putExtra("endTime", time);
							}
							
							String title = currentProgram.getTitle();
							if(!TextUtils.isEmpty(title)) {
								intent.putExtra("title", title);
							}
							String description = currentProgram.getDescription();
							if(!TextUtils.isEmpty(description)) {
								// The description may hold HTML, so it is turned into plain text
								// for the calendar app.
								intent.putExtra("description", Html.fromHtml(description).toString());
							}
							String location = currentProgram.getLocation();
							if(!TextUtils.isEmpty(location)) {
								intent.putExtra("eventLocation", location);
							}
							
							// With no app to handle the ACTION_EDIT event intent, the tap does
							// nothing.
							try {
								startActivity(intent);
							} catch(ActivityNotFoundException e) {
								//NO-OP
							}							
						}
					}
				);
			}
		} catch (MeetupException mex) {
			// A gateway failure leaves the page as filled so far and reports the exception's
			// message in a dialog.
			AlertDialog alertDialog;
			alertDialog = new AlertDialog.Builder(ProgramDetailActivity.this).create();
			alertDialog.setTitle(getResources().getString(R.string.errorAlertTitle));
			alertDialog.setMessage(mex.getMessage());
			alertDialog.show();
		}
		
	}
	
	private void renderLinkedInformation(View contentView, Program prog) {
		// A null or empty list returns before the container is made visible, so the section stays
		// as laid out.
		if (prog.getLinkedItems() == null || prog.getLinkedItems().size() == 0) return;
		
		LinearLayout ll = (LinearLayout) contentView.findViewById(R.id.llProgramLinkedItemContainer);
		ll.setVisibility(View.VISIBLE);
		
		LayoutInflater inflater = getLayoutInflater();

		CustomCategoryGateway ccg = new CustomCategoryGateway(getApplicationContext());
		for (final LinkedItem l : prog.getLinkedItems()) {
			View v = inflater.inflate(R.layout.linkrow, ll, false);
			
			TextView tv = (TextView)v.findViewById(R.id.linkRowTextView);
			tv.setText(l.getTitle());		
			
			// Whether the category is in the local database is checked once, while the row is
			// built. A tap uses that result and shows a not-downloaded message instead of opening
			// the detail screen.
			final boolean exists = ccg.customCategoryExistsInDb(l.getId());
			
			tv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if (exists == false) {
						Toast.makeText(getApplicationContext(), getString(R.string.linkedItemInformationNotDownloaded), Toast.LENGTH_SHORT).show();
					} else {
						Intent intentOpenProgram = new Intent(getApplicationContext(), InformationDetailActivity.class);
						intentOpenProgram.putExtra("CustomCategoryId", l.getId());				
						// The detail screen gets a one-element id list, so it shows just this
						// category; REORDER_TO_FRONT brings an already running instance of that
						// activity forward instead of stacking a new one.
						intentOpenProgram.putExtra("CustomCategoryIds", new int[] {l.getId()});
						intentOpenProgram.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						
						startActivity(intentOpenProgram);
					}						
				}
			});
			
			ll.addView(v);
		}
	}
	
	private void renderLinks(View contentView, Program currentProgram) {
		ArrayList<Link> alLinks = currentProgram.getLinks();
		LinearLayout ll = (LinearLayout) contentView.findViewById(R.id.llProgramLinkContainer);
		
		LayoutInflater inflater = getLayoutInflater();

		for (final Link l : alLinks) {
			
			View v = inflater.inflate(R.layout.linkrow, ll, false);
			TextView tv = (TextView)v.findViewById(R.id.linkRowTextView);
			tv.setText(l.getTitle());
			
			tv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri data = Uri.parse(l.getUrl());
					intent.setData(data);
					// When no app handles the link, the tap does nothing.
					try {
						startActivity(intent);
					} catch(ActivityNotFoundException e) {
						//NO-OP
					}
				}
			});
			
			ll.addView(v);
		}
	}
	
	private void renderMedia(View contentView, Program currentProgram) {
		ArrayList<Media> alMedia = currentProgram.getMedias();
		LinearLayout ll = (LinearLayout) contentView.findViewById(R.id.llProgramMediaContainer);
		
		LayoutInflater inflater = getLayoutInflater();

		for (final Media m : alMedia) {
			
			View cont = inflater.inflate(R.layout.mediarow, ll, false);
			TextView title = (TextView)cont.findViewById(R.id.mediaRowTextView);
			ImageView image = (ImageView)cont.findViewById(R.id.mediaRowImageView);
			
			// Thumbnails use the same loader and tag scheme as the page header.
			image.setTag(m.get_thumbUrl());
			_imageLoader.DisplayImage(m.get_thumbUrl(), null, image);
			
			title.setText(m.get_title());	
			
			// Only the "video" and "image" types, compared case-insensitively, get a tap action;
			// rows of any other type show a thumbnail and title but do nothing when tapped. Video
			// rows also drop the thumbnail's background drawable.
			if (m.get_type().equalsIgnoreCase("video")) {
				image.setBackgroundDrawable(null);
				
				cont.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent tostart = new Intent(Intent.ACTION_VIEW);
						tostart.setDataAndType(Uri.parse(m.get_url()), "video/*");
						
						// When IntentHelper.isCallable reports false for the video intent, a toast
						// is shown instead of starting it.
						if (IntentHelper.isCallable(tostart, getApplicationContext()) == true)
							startActivity(tostart);
						else
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.unsupportedDevice), Toast.LENGTH_SHORT).show();							
					}
				});
			} else if (m.get_type().equalsIgnoreCase("image")) {
				cont.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intentOpenImage = new Intent(getApplicationContext(), ImageViewerActivity.class);
						intentOpenImage.putExtra("ImageUrl", m.get_url());
						
						startActivity(intentOpenImage);
					}
				});
			}				
			ll.addView(cont);
		}
	}	
	
    /**
     * Pages are built lazily from _programIds. saveState returns null and the restore and update
     * hooks are empty, so pages are rebuilt from the gateway rather than restored.
     */
    private class MyPagerAdapter extends PagerAdapter {
    	MyPagerAdapter() {
    	}

    	@Override
		public int getCount() {
			return _programIds.length;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
    		// The returned view is also the page key, which lets isViewFromObject match pages by
    		// identity.
    		int progId = _programIds[position];
    		View view = getView(progId);
			((ViewPager)collection).addView(view, 0);
			return view;
		}

		@Override
		public void destroyItem(View collection, int position, Object object) {
			((ViewPager) collection).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View)object);
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public void startUpdate(View container) {
		}
    }	
}
