/*
 * Shows one participant's profile, fetched by the id passed in the launching intent, and lets the
 * user call or text the phone number or copy the profile into the device's contacts app. onCreate
 * sets up the gateways and views, then calls populateData once; onResume runs on every return to
 * the screen and refreshes the instance name label. populateData fills each table row or hides it
 * when its field is empty, and keeps plain-text copies of some fields in final locals that the
 * add-to-address-book listener reads later. A MeetupException from the lookup is shown in an alert
 * dialog instead of the profile.
 */
package com.zalrotec.meetup.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalrotec.meetup.R;
import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.common.UIUtils;
import com.zalrotec.meetup.entity.ApplicationInstance;
import com.zalrotec.meetup.entity.Participant;
import com.zalrotec.meetup.fragment.CallOrSmsDialogFragment;
import com.zalrotec.meetup.gateway.ApplicationInstanceGateway;
import com.zalrotec.meetup.gateway.ImageLoader;
import com.zalrotec.meetup.gateway.ParticipantGateway;

import java.util.ArrayList;

public class ParticipantDetailActivity extends BaseFragmentActivity {

	private ApplicationInstanceGateway _ag;
	private ParticipantGateway _pg;
	private ImageLoader _imageLoader;
	/**
	 * Its text is set in onResume and read again when the contact is exported, so it is shared
	 * state even while hidden.
	 */
	private TextView _tvInstanceName;
	/**
	 * Gets a click listener only when a participant is found; otherwise the button does nothing.
	 */
	private Button _btnAddToAddressBook;
	
	@Override
	public void onCreate(final Bundle icicle) {
		
		super.onCreate(icicle);
		setContentView(R.layout.participantdetail);

		_ag = new ApplicationInstanceGateway(this.getApplicationContext());
		_pg = new ParticipantGateway(this.getApplicationContext());
        _imageLoader=new ImageLoader(this.getApplicationContext());
		
		_tvInstanceName = (TextView) findViewById(R.id.tvInstanceName);
		
		// Only the label's visibility depends on the multi-app setting; onResume still sets its
		// text, and the exported contact notes still include it.
		if (!Settings.getIsMultiApp(getApplicationContext())) {
			_tvInstanceName.setVisibility(View.GONE);
		}
		
		final Bundle extrasBundle = this.getIntent().getExtras();
		// Stays 0 when the extras or the "ParticipantId" key are missing, and that id is still
		// passed to the lookup.
		int participantId=0;
		
		_btnAddToAddressBook = (Button) findViewById(R.id.participantAddToAddressBookButton);
		
		if (extrasBundle != null && extrasBundle.containsKey("ParticipantId")) {
			participantId = extrasBundle.getInt("ParticipantId");
		}
		
		populateData(participantId);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Runs after onCreate on the first show too, so the label is filled by the time the export
		// button can be tapped.
		ApplicationInstance instance = _ag.getApplicationInstanceData(false);
		_tvInstanceName.setText(instance.getName());
	}

	private void populateData(int participantId) {
	
		try {
			// When this returns null, no view is filled, no row is hidden and the export button
			// gets no listener.
			final Participant participant = _pg.getParticipantById(participantId);
							
			if (participant!=null) {
				ImageView img = (ImageView) findViewById(R.id.ivParticipantIcon);
				
				TextView tvName = (TextView) findViewById(R.id.tvParticipantName);
				
				TableRow trTitle = (TableRow) findViewById(R.id.participantDetailTitleRow);
				TextView tvTitle = (TextView) findViewById(R.id.participantTvTitleContent);
				
				TableRow trPhone = (TableRow) findViewById(R.id.participantDetailPhoneRow);
				TextView tvPhone = (TextView) findViewById(R.id.participantTvPhoneContent);
				
				TableRow trEmail = (TableRow) findViewById(R.id.participantDetailEmailRow);
				TextView tvEmail = (TextView) findViewById(R.id.participantTvEmailContent);
				
				TableRow trCompany = (TableRow) findViewById(R.id.participantDetailCompanyRow);
				TextView tvCompany = (TextView) findViewById(R.id.participantTvCompanyContent);
				
				TableRow trWebsite = (TableRow) findViewById(R.id.participantDetailWebsiteRow);
				TextView tvWebsite = (TextView) findViewById(R.id.participantTvWebsiteContent);
				
				TableRow trTwitter = (TableRow) findViewById(R.id.participantDetailTwitterRow);
				TextView tvTwitter = (TextView) findViewById(R.id.participantTvTwitterContent);
				
				TableRow trFacebook = (TableRow) findViewById(R.id.participantDetailFacebookRow);
				TextView tvFacebook = (TextView) findViewById(R.id.participantTvFacebookContent);
				
				TableRow trInstagram = (TableRow) findViewById(R.id.participantDetailInstagramRow);
				TextView tvInstagram = (TextView) findViewById(R.id.participantTvInstagramContent);
				
				TableRow trLinkedIn = (TableRow) findViewById(R.id.participantDetailLinkedInRow);
				TextView tvLinkedIn = (TextView) findViewById(R.id.participantTvLinkedInContent);
				
				TableRow trInterests = (TableRow) findViewById(R.id.participantDetailInterestsRow);
				TableRow trInterests2 = (TableRow) findViewById(R.id.participantDetailInterestsRow2);
				TextView tvInterests = (TextView) findViewById(R.id.participantTvInterestsContent);

				TableRow trAbout = (TableRow) findViewById(R.id.participantDetailAboutRow);
				TableRow trAbout2 = (TableRow) findViewById(R.id.participantDetailAboutRow2);
				TextView tvAbout = (TextView) findViewById(R.id.participantTvAboutContent);

				Resources resources = getResources();
				
				// Email, website and social rows are made clickable before their text is set;
				// title, phone, company, interests and notes are not passed to this helper.
				UIUtils.makeClickable(resources, tvEmail);
				UIUtils.makeClickable(resources, tvWebsite);
												
				UIUtils.makeClickable(resources, tvTwitter);
				UIUtils.makeClickable(resources, tvFacebook);
				UIUtils.makeClickable(resources, tvInstagram);
				UIUtils.makeClickable(resources, tvLinkedIn);
				
				final String name = participant.getName();
				
				tvName.setText(name);
				// A null or empty photo URL removes the image view from the layout instead of
				// leaving an empty frame.
				if (participant.getPhotoUrl() != null && !participant.getPhotoUrl().equals("")) {
					img.setTag(participant.getPhotoUrl());
					_imageLoader.DisplayImage(participant.getPhotoUrl(), null, img);
					img.setBackgroundDrawable(getResources().getDrawable(R.drawable.imageframe));
				} else {
					img.setVisibility(View.GONE);
				}
				
				// Each exported field starts as an empty string, so a hidden row still sends "" to
				// the contacts app.
				String title = "";
				if (TextUtils.isEmpty(participant.getTitle())) {
					trTitle.setVisibility(View.GONE);
				}
				else {
					// The title is shown as the raw string, while the exported copy below is
					// converted with Html.fromHtml to plain text.
					tvTitle.setText(participant.getTitle());
					// For the contact export
					title = Html.fromHtml(participant.getTitle()).toString();
				}				
				
				String phone = "";
				if (participant.getPhone() == null || participant.getPhone().equals("")) {
					trPhone.setVisibility(View.GONE);
				}
				else {
					// The styled Spanned is kept for display and the call/SMS dialog, while the
					// contact export gets its plain toString.
					final Spanned phoneSpanned = Html.fromHtml(participant.getPhone());
					tvPhone.setText(phoneSpanned);
					tvPhone.setOnClickListener(new View.OnClickListener() {
			            @Override
			            public void onClick(View v) {
			            	// Captures the final name and phoneSpanned, so the dialog always gets
			            	// the values loaded here.
			            	DialogFragment dialogFragment = CallOrSmsDialogFragment.newInstance(name, phoneSpanned);
			            	dialogFragment.show(getSupportFragmentManager(), "dialogFragment");	            	
			            }
			        });
					
					// For the contact export
					phone = phoneSpanned.toString();
				}
								
				String email = "";
				if (participant.getEmail() == null || participant.getEmail().equals("")) {
					trEmail.setVisibility(View.GONE);
				}
				else {
					tvEmail.setText(Html.fromHtml(participant.getEmail()));
					
					// For the contact export
					email = Html.fromHtml(participant.getEmail()).toString();
				}												
				
				String company = "";
				if (participant.getCompany() == null || participant.getCompany().equals("")) {
					trCompany.setVisibility(View.GONE);
				}
				else {
					tvCompany.setText(participant.getCompany());
					
					// For the contact export
					company = Html.fromHtml(participant.getCompany()).toString();
				}
				
				String website = "";			
				if (TextUtils.isEmpty(participant.getWebsite())) {
					trWebsite.setVisibility(View.GONE);
				}
				else {
					tvWebsite.setText(Html.fromHtml(participant.getWebsite()));
					
					// For the contact export
					website = Html.fromHtml(participant.getWebsite()).toString();
				}			
				
				String twitter = "";
				if (TextUtils.isEmpty(participant.getTwitterHandle())) {
					trTwitter.setVisibility(View.GONE);
				}
				else {
					tvTwitter.setText(Html.fromHtml(participant.getTwitterHandle()));
					
					// For the contact export
					twitter = Html.fromHtml(participant.getTwitterHandle()).toString();
				}				
				
				// Facebook, Instagram and LinkedIn are only displayed; none of them is copied into
				// the exported contact.
				if (TextUtils.isEmpty(participant.getFacebookId())) {
					trFacebook.setVisibility(View.GONE);
				}
				else {
					tvFacebook.setText(Html.fromHtml(participant.getFacebookId()));
				}							
				
				if (TextUtils.isEmpty(participant.getInstagram())) {
					trInstagram.setVisibility(View.GONE);
				}
				else {
					tvInstagram.setText(Html.fromHtml(participant.getInstagram()));
				}				
				
				if (TextUtils.isEmpty(participant.getLinkedInPublicProfileUrl())) {
					trLinkedIn.setVisibility(View.GONE);
				}
				else {
					tvLinkedIn.setText(Html.fromHtml(participant.getLinkedInPublicProfileUrl()));
				}
				
				// Both interest rows are hidden together, since the second one holds the list.
				if (participant.getInterests() == null || participant.getInterests().isEmpty()) {
					trInterests.setVisibility(View.GONE);
					trInterests2.setVisibility(View.GONE);
				}
				else {
					
					StringBuilder interests = new StringBuilder();		
							for (String interest : participant.getInterests()) {
							// Each interest becomes "— " plus its text plus "\r\n"; for ["Java",
							// "Go"] this builds "— Java\r\n— Go\r\n".
							interests.append("—").append(" ").append(interest).append("\r\n");
						}
					
					// Removes the trailing "\r\n", giving "— Java\r\n— Go" in the example; the
					// non-empty check above ensures at least one entry, so the length is at least
					// 2.
					interests.delete(interests.length()-2, interests.length());
					
					tvInterests.setText(interests.toString());
				}
				
				String about = "";			
				// Notes fill the two about rows, which are hidden together when the notes are null
				// or empty.
				if (participant.getNotes() == null || participant.getNotes().equals("")) {
					trAbout.setVisibility(View.GONE);
					trAbout2.setVisibility(View.GONE);
				}
				else {
					tvAbout.setText(Html.fromHtml(participant.getNotes()));
					
					// For the contact export
					about = Html.fromHtml(participant.getNotes()).toString();
				}				
				
				//
				// Add contact
				//
				final String fphone = phone;
				// These final copies exist because the anonymous listener can only capture final
				// locals, and the originals are reassigned in the branches above.
				final String femail = email;
				final String fcompany = company;
				final String ftitle = title;
				final String fabout = about;
				final String ftwitter = twitter;
				final String fwebsite = website;
				
				_btnAddToAddressBook.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {

						// Opens the contacts app's insert screen with the fields prefilled; the
						// contact is saved only if the user confirms it there.
						Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
						intent.setType(Contacts.CONTENT_TYPE);
						intent.putExtra(ContactsContract.Intents.Insert.NAME, participant.getName());
						intent.putExtra(ContactsContract.Intents.Insert.PHONE, fphone);
						intent.putExtra(ContactsContract.Intents.Insert.EMAIL, femail);
						intent.putExtra(ContactsContract.Intents.Insert.COMPANY, fcompany);
						intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, ftitle);
						// The note starts with the formatted instance-name string, using the
						// label's text at click time, followed by the plain-text about section.
						intent.putExtra(ContactsContract.Intents.Insert.NOTES,getString(R.string.participantDetailNote , _tvInstanceName.getText())+fabout);

						// Twitter and website go in as extra data rows, because the insert
						// intent's extras used here have no fields for them; both rows are added
						// even when their values are empty strings.
						ArrayList<ContentValues> values = new ArrayList<ContentValues>();
						ContentValues contentValues = new ContentValues();
						contentValues.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
						// Twitter is stored as an IM entry with custom type, label "Twitter" and
						// custom protocol "twitter", since the IM kind has no built-in Twitter
						// protocol.
						contentValues.put(Im.TYPE, Im.TYPE_CUSTOM);
						contentValues.put(Im.LABEL, "Twitter");
						contentValues.put(Im.PROTOCOL, Im.PROTOCOL_CUSTOM);
						contentValues.put(Im.CUSTOM_PROTOCOL, "twitter");
						contentValues.put(Im.DATA, ftwitter);
						values.add(contentValues);
						
						ContentValues contentValues1 = new ContentValues();
						contentValues1.put(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
						contentValues1.put(Website.TYPE, Website.TYPE_OTHER);
						contentValues1.put(Website.DATA, fwebsite);
						values.add(contentValues1);
						intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, values);
						// Request code 100 marks the result that the contacts app returns to this
						// activity.
						int PICK_CONTACT = 100;
						startActivityForResult(intent, PICK_CONTACT);

					}
				});				
			}			
		}
		catch (MeetupException mex) {
        	// Only the exception message is shown; the views filled before the failure stay as
        	// they were.
        	AlertDialog alertDialog = new AlertDialog.Builder(ParticipantDetailActivity.this).create();
    		alertDialog.setTitle(getResources().getString(
    				R.string.errorAlertTitle));
       		alertDialog.setMessage(mex.getMessage());
       		alertDialog.show();
        }		
	}
}
