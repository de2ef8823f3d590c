/*
 * Shows the app's settings screen and acts on taps in it. onCreate inflates the layout and binds
 * the rows and check icons through initLayout, then asks ApiConnect for a brand map that replaces
 * dataStore when the call succeeds. onClick tests the tapped view against every known row. Rows
 * either open another screen, start an outside intent, or flip one of three preferences stored as
 * the strings "true" and "false". After each flip, initCheckboxes redraws the icons from the
 * stored values and starts or stops ChatHeadService to match the floating remote setting.
 */
package com.cynolio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynolio.chatheads.ChatHeadService;
import com.cynolio.controller.ApiConnect;
import com.cynolio.controller.Utils;
import com.cynolio.model.ApiCallback;
import com.cynolio.model.GeneralException;
import com.cynolio.model.Globals;
import com.cynolio.record.AddRemoteToLearn;
import com.cynolio2.R;

import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public class Settings extends BaseActivity implements View.OnClickListener {

	RelativeLayout list_remotes;
	RelativeLayout add_remote;
	RelativeLayout add_smart_remote;
	RelativeLayout contact_us;
	RelativeLayout learn_remote;
	RelativeLayout help;
	RelativeLayout share;

	ImageView muteCallsCheck;
	ImageView airGesturesCheck;
	ImageView floatingRemoteCheck;
	
	TextView txt1,txt2,txt3,txt4,txt5,txt6;
	
	/**
	 * Starts empty and is replaced as a whole by the map the brands request returns, so anything
	 * read before that reply arrives sees no entries.
	 */
	HashMap<String, List<String>> dataStore = new HashMap<String, List<String>>();
	/**
	 * The anonymous subclass keeps the full generic type at runtime, so the Jackson parser can
	 * build a HashMap of String to List of String rather than an untyped map.
	 */
	TypeReference<HashMap<String, List<String>>> typeRef = new TypeReference<HashMap<String, List<String>>>() {};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);

		initLayout();

		// The result arrives only through the callback: onSuccess swaps in the parsed map, and
		// onError leaves dataStore as it was.
		ApiConnect.retrieveAndParse(Globals.BRANDS, null, typeRef, new ApiCallback<HashMap<String, List<String>>>() {
					@Override
					public void onError(GeneralException ex) {
					}

					@Override
					public void onSuccess(HashMap<String, List<String>> dataStore) {
						Settings.this.dataStore = dataStore;
					}
				});
	}

	@Override
	public void onClick(View v) {
		// The checks form a series of separate ifs, not an else-if chain, and mix id tests with
		// identity tests against the bound fields. A view that matches none of them does nothing.
		if(v.getId() == R.id.backup_restore){
			backupRestore();
		}
		
		if (v == learn_remote) {
			Intent add = new Intent(this, AddRemoteToLearn.class);
			startActivity(add);
		}
		if (v == add_remote) {
			Intent add = new Intent(this, ChooseDevice.class);
			startActivity(add);
		}

		if (v == list_remotes) {
			Intent list = new Intent(this, ListRemotes.class);
			startActivity(list);
		}
		if (v == add_smart_remote) {
			// The smart remote popup is offered only when the stored FAIRY_NO_REMOTES count is
			// above zero; otherwise a warning dialog explains that no remotes exist.
			if (retrieveIntFromPreff(Globals.FAIRY_NO_REMOTES) > 0) {
				ApplicationContext.createPopupSmartRemote(this);
			} else {
				showPopupMessage(getString(R.string.settings_noRemotes), getString(R.string.err_title_warning), null);
			}

		}

		if (v == help) {
			Intent list = new Intent(this, HelpActivity.class);
			startActivity(list);
		}

		if (v == contact_us) {
			Uri uri = Uri.parse("http://social.example/vendorpage");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(uri);
			startActivity(intent);
		}

		if (v == share) {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			// The share text and the link appended to it depend on whether Utils reports a Samsung
			// device.
			if(Utils.isSamsung()){
				i.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_s4)+" http://link.example/share-a");
			}else{
				i.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_htc)+" http://link.example/share-b");
			}			
			startActivity(i);
		}
		
		if(v.getId() == R.id.mute_when_calling){
			// Absent values read as "true" here, so the first tap on a fresh install stores
			// "false". This default must match the one in initCheckboxes, or the icon will
			// disagree with the toggle.
			if(retrieveStringFromPreff("mute_on_incoming_call", "true").equals("true")){
				putStringToPreff("mute_on_incoming_call", "false");				
			}else{				
				putStringToPreff("mute_on_incoming_call","true");
			}
			// Redrawing right after the write makes the icon show the value just stored.
			initCheckboxes();
		}
		
		if(v.getId() == R.id.automated_tasks) {
			Intent list = new Intent(this, ListTasks.class);
			startActivity(list);
		}
		
		if(v.getId() == R.id.use_air_gestures) {
			if(retrieveStringFromPreff("air_gestures", "true").equals("true")){
				putStringToPreff("air_gestures", "false");
				// The tip dialog appears only when air gestures are being turned off, not when
				// they are turned back on.
				showPopupMessage(getString(R.string.tips_disabling_air_gestures), getString(R.string.information), null);
			}else{				
				putStringToPreff("air_gestures","true");
			}
			initCheckboxes();
		}
		
		if(v.getId() == R.id.floating_remote){
			// Unlike the other two toggles, the floating remote defaults to "false", so the first
			// tap turns it on.
			if (retrieveStringFromPreff("floating_remote", "false").equals("true")) {
				putStringToPreff("floating_remote", "false");
			} else {
				putStringToPreff("floating_remote", "true");
			}
			// Besides redrawing the icon, this call starts or stops ChatHeadService, so this
			// toggle takes effect at once.
			initCheckboxes();
		}

	}
	
	private void backupRestore() {
		Intent in = new Intent(this, BackupRestore.class);
		startActivity(in);
	}

	/**
	 * Reads the three preferences with the same defaults that onClick uses and picks the on or off
	 * drawable for each. The ChatHeadService is started or stopped on every call, not only when
	 * the value changes. Because initLayout also calls this, each onCreate brings the service in
	 * line with the stored preference.
	 */
	private void initCheckboxes(){
		if(retrieveStringFromPreff("mute_on_incoming_call", "true").equals("true")){
			muteCallsCheck.setImageResource(R.drawable.check_on);
		}else{
			muteCallsCheck.setImageResource(R.drawable.check_off);
		}
		
		if(retrieveStringFromPreff("floating_remote", "false").equals("true")){
			floatingRemoteCheck.setImageResource(R.drawable.check_on);
			startService(new Intent(this, ChatHeadService.class));
		}else{
			floatingRemoteCheck.setImageResource(R.drawable.check_off);
			stopService(new Intent(this, ChatHeadService.class));
		}
		
		if(retrieveStringFromPreff("air_gestures", "true").equals("true")){
			airGesturesCheck.setImageResource(R.drawable.check_on);
		}else{
			airGesturesCheck.setImageResource(R.drawable.check_off);
		}
	}

	/**
	 * Must run after setContentView, because every lookup searches the inflated settings layout.
	 */
	private void initLayout() {
		list_remotes = (RelativeLayout) findViewById(R.id.list_remotes);
		add_remote = (RelativeLayout) findViewById(R.id.add_remote);
		add_smart_remote = (RelativeLayout) findViewById(R.id.add_smart_remote);
		contact_us = (RelativeLayout) findViewById(R.id.contact_us);
		learn_remote = (RelativeLayout) findViewById(R.id.learn_remote);
		help = (RelativeLayout) findViewById(R.id.help);
		share = (RelativeLayout) findViewById(R.id.share);
		txt1 = (TextView) findViewById(R.id.txt1);
		txt2 = (TextView) findViewById(R.id.txt2);
		txt3 = (TextView) findViewById(R.id.txt3);
		txt4 = (TextView) findViewById(R.id.txt4);
		txt5 = (TextView) findViewById(R.id.txt5);
		txt6 = (TextView) findViewById(R.id.txt6);
		findViewById(R.id.txt51);
		findViewById(R.id.txt9);
				
		muteCallsCheck = (ImageView) findViewById(R.id.muteCallsCheck);
		airGesturesCheck = (ImageView) findViewById(R.id.airGesturesCheck);
		floatingRemoteCheck = (ImageView) findViewById(R.id.floatingRemoteCheck);
		
		findViewById(R.id.sr1);
		findViewById(R.id.sr2);
		findViewById(R.id.sr3);
		findViewById(R.id.sr48);
		
		// Must follow the three ImageView lookups above, since initCheckboxes draws into them.
		initCheckboxes();		
		
		// On HTC devices the air gestures row is hidden. On every other device the learn-remote
		// row and its separator are hidden instead.
		if(Utils.isHTC()){
			findViewById(R.id.use_air_gestures).setVisibility(View.GONE);
		}else{
			findViewById(R.id.learn_remote).setVisibility(View.GONE);
			findViewById(R.id.learn_remote_separator).setVisibility(View.GONE);
		}
	}

}
