/*
 * Lets the user back up the saved remotes to a server and restore them from it, using a Google+
 * sign-in. A click records whether to back up or restore, then connects the PlusClient. If the
 * connection fails and the failure can be resolved, the resolution is started through an activity
 * result. Once connected, a background thread gets an OAuth token for the account, posts it with
 * the device id, and signs out again. It then posts back to dismiss the loader and show the
 * outcome. The action, result and mConnectionResult fields carry state between these callbacks and
 * that thread.
 */
package com.cynolio;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.PlusOneButton;
import com.cynolio.controller.ApiConnect;
import com.cynolio.controller.ErrorUtils;
import com.cynolio.controller.HttpConnectionUtils;
import com.cynolio.model.GeneralException;
import com.cynolio.model.Globals;
import com.cynolio2.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.type.TypeReference;
import org.json.JSONObject;

/**
 * This class will take care for the back up and restore functionality of the app.
 * The saved remotes are sent to and fetched from the server using the user's Google account.
 *
 */
public class BackupRestore extends BaseActivity implements View.OnClickListener, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener{

	/**
	 * This is the "oauth2:"-prefixed form that GoogleAuthUtil.getToken takes; the client built in
	 * onCreate asks for the same scope without the prefix.
	 */
	public static final String GOOGLE_AUTH_SCOPE = "oauth2:https://www.googleapis.com/auth/plus.login";

    /**
     * onActivityResult reconnects only when this code returns together with RESULT_OK.
     */
    private static final int REQUEST_CODE_RESOLVE_ERR = 9000; 
	
	RelativeLayout add_remote;
	RelativeLayout add_smart_remote;
	RelativeLayout learn_remote;
	RelativeLayout list_remotes;
	RelativeLayout contact_us;
	RelativeLayout help;
	RelativeLayout share;

	ImageView airGesturesCheck;
	ImageView dynamicVolumeCheck;
	ImageView muteCallsCheck;
	
	HashMap<String, List<String>> dataStore = new HashMap<String, List<String>>();
	TypeReference<HashMap<String, List<String>>> typeRef = new TypeReference<HashMap<String, List<String>>>()
	{
	};
	
	private PlusClient mPlusClient;
	
	String TAG = "#gp";
	int result = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_restore);
		initLayout();
		wireless = findViewById(R.id.wireless);
		mPlusClient = new PlusClient.Builder(this, this, this). 
				setScopes("https://www.googleapis.com/auth/plus.login").
				build();
	}

	 /**
	  * Holds an unresolved connection failure; while it is set, a click in initGoogleLogin starts
	  * its resolution instead of calling connect.
	  */
	 private ConnectionResult mConnectionResult;   
	@Override
	public void onConnectionFailed(ConnectionResult result) { 
      // A resolvable failure opens the resolution screen at once; if that screen cannot be
      // launched, a plain reconnect is tried instead.
      if (result.hasResolution()) {         
          try {             
              result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);          
          } catch (IntentSender.SendIntentException e) {         
              mPlusClient.connect();         
          }     
      }     
      // Save the result and resolve the connection failure upon a user click.     
      mConnectionResult = result;
	}

	 @Override
	 protected void onActivityResult(int requestCode, int responseCode,                                     
	                                             Intent intent) 
	 {     
         // A cancelled resolution keeps the stored failure, so the next click offers the
         // resolution again.
         if (requestCode == REQUEST_CODE_RESOLVE_ERR && responseCode == RESULT_OK) {         
             mConnectionResult = null;         
             mPlusClient.connect();     
         }
	 }
	/**
	 * Set by each click to BACKUP or RESTORE. While it is still 0, onConnected gets a token and
	 * signs out without calling the server or showing any message.
	 */
	private int action = 0;
	private static final int BACKUP = 1;
	private static final int RESTORE = 2;
	@Override
	public void onConnected(Bundle connectionHint) {
		
		// Runs on every successful connect. It shows the account, sets up the +1 button for this
		// package's store page, and starts the chosen operation.
		final String accountName = mPlusClient.getAccountName();
        Toast.makeText(this, accountName + " is connected.", Toast.LENGTH_LONG).show();
        String url = "https://play.google.com/store/apps/details?id=" + this.getPackageName();
        PlusOneButton mPlusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);
		int mRequestCode = 10;
        mPlusOneButton.initialize(mPlusClient, url, mRequestCode);
        
        showLoading();
		// The operation is the one clicked before connecting; a click while it runs changes
		// neither what runs nor the message.
		final int action = this.action;
		// The token request and the HTTP calls block, so they run off the UI thread; getToken must
		// not be called on the main thread.
		new Thread(){
			public void run(){
				// The token is null when getToken failed, and it is still sent as the "token"
				// parameter.
				String google_token = getGoogleToken(accountName);
				if(action == BACKUP)
					result = doBackup(google_token);
				if(action == RESTORE)
					result = doRestore(google_token);
				// Clearing the default account after every run means the next click connects
				// afresh rather than reusing the signed-in account.
				logout();
				h.post(new Runnable(){

					@Override
					public void run() {
						dismissLoading();
						// 0 means the server answered with an error or could not be reached. Any
						// other value is shown as success.
						if(result == 0 && action == BACKUP){
							showPopupMessage(getString(R.string.backup_err), getString(R.string.err_title_err),null);
						} else if(result == 0 && action == RESTORE){
							GeneralException exception = new GeneralException(GeneralException.PARSE_EX);
							String msg = ErrorUtils.retrieveMessageFromErr(exception);
							showPopupMessage(msg, getString(R.string.err_title_err),null);
						} else if (action == BACKUP) {
							Toast.makeText(BackupRestore.this, getString(R.string.backup_succesful), Toast.LENGTH_SHORT).show();
							Date d = new Date();
					        // Records the backup time as a locale-formatted string under
					        // "last_backup".
					        putStringToPreff("last_backup",d.toLocaleString());
						} else if (action == RESTORE) {
							Toast.makeText(BackupRestore.this, getString(R.string.restore_succesful), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * Sends every file in the remotes folder as a JSON map from file name to content. Returns 0
	 * when the server answers "error" or an exception is thrown (no server), otherwise -1.
	 */
	public int doBackup(String google_token){
		int result = -1;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("udid", ApplicationContext.getUDID());
		params.put("token", google_token);
		// An empty folder still produces a post, with "remotes" set to "{}".
		HashMap<String, String> remotes = retrieveAllRemotes();
		try {
			String remotesJson = ApiConnect.mapper.writeValueAsString(remotes);
			params.put("remotes", remotesJson);
			String response = HttpConnectionUtils.doPost(params, Globals.BACKUP);
			JSONObject obj = new JSONObject(response);
			// A response that is not JSON, or that has no "result" key, throws and is caught
			// below, so it also yields 0.
			if(obj.getString("result").equals("error")){
				result = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 0;
		}
		return result;
	}
	
	/**
	 * Posts the device id and token, then replaces the local remotes with the server's
	 * name-to-content map. It returns 0 on an "error" reply, an empty or blank map, or any
	 * exception, and -1 otherwise.
	 */
	public int doRestore(String google_token){
		int result = -1;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("udid", ApplicationContext.getUDID());
		params.put("token", google_token);
		try {
			String response = HttpConnectionUtils.doPost(params, Globals.RESTORE);
			JSONObject obj = new JSONObject(response);
			if(obj.getString("result").equals("error")){
				result = 0;
				Log.e(TAG, obj.getString("reason")+" reason");
			} else {
				HashMap<String, String> remotes = ApiConnect.mapper.readValue(obj.getString("remotes"), 
						new TypeReference<HashMap<String, String>>(){});
				Set<String> keySet = remotes.keySet();
				String key = "";
				for(String k:keySet){
					key = k;
				}
				// The map is checked before anything is deleted, so an empty map returns 0 and
				// keeps the local remotes. Only the entry visited last is tested for a blank
				// value.
				if(keySet.size() == 0 || remotes.get(key) == null || remotes.get(key).trim().length() == 0){
					Log.e(TAG, "empty key set");
					return 0;
				}
				File mydir = getDir(Globals.FAIRY_FOLDER, Context.MODE_PRIVATE);
				File[] listRemotes = mydir.listFiles();
				//clear_out the data before restoring
				for (File f : listRemotes) {
					f.delete();
				}
				for(String k:keySet){
					// Names that would land anywhere but directly in the folder are skipped. For
					// example, "../x" and "a/b" are both refused. Skipped entries do not change
					// the returned value.
					if(!isInsideFolder(mydir, k)){
						Log.e(TAG, "skipping remote " + k);
						continue;
					}
					HttpConnectionUtils.writeFile(k, remotes.get(k));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 0;
		}
		return result;
	}
	
	/**
	 * Canonical paths resolve "..", so the test holds only when the target's direct parent is the
	 * folder itself. Null or empty names give false. For example, "tv" gives true and "../tv"
	 * gives false.
	 */
	private boolean isInsideFolder(File folder, String name) throws IOException {
		if(name == null || name.length() == 0)
			return false;
		File base = folder.getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		return base.equals(target.getParentFile());
	}
	
	//retrieve all the remotes available
	private HashMap<String, String> retrieveAllRemotes() {
		HashMap<String, String> remotesList = new HashMap<String, String>();
		remotesList.clear();
		File mydir = this.getDir(Globals.FAIRY_FOLDER, Context.MODE_PRIVATE);
		File[] listRemotes = mydir.listFiles();
		ArrayList<File> files = new ArrayList<File>();
		for (File f : listRemotes) {
			files.add(f);
		}
		for (int i = 0; i < files.size(); i++) {
			File file = files.get(i);
			try {
				// Keys are bare file names. A file that fails to read is left out of the map, and
				// the rest are still sent.
				remotesList.put(file.getName(), HttpConnectionUtils.readFile(file.getName()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return remotesList;
	}
	
	private View gearSmall;
	private View gearBig;
	/**
	 * Any failure, such as missing consent, is only printed and gives null.
	 */
	public String getGoogleToken(String accountName) {
        String token=null;
        try{                               
            token = GoogleAuthUtil.getToken(
                    this,                 
                    accountName,                 
                    GOOGLE_AUTH_SCOPE                );                    
           
        } catch(Exception e)
        {   
            e.printStackTrace();
        }
        
        return token;
    }
	
	public void logout()
	{
		mPlusClient.clearDefaultAccount();
		mPlusClient.disconnect();
	}

	@Override
	public void onDisconnected() {
		Log.d(TAG, "disconnected");
	}

	@Override
	public void onStart() {
	    super.onStart();
	   
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		// Each button maps to one action; other views are ignored.
		if(v.getId() == R.id.backup){
			initGoogleLogin(BACKUP);
		}
		
		if(v.getId() == R.id.restore){
			initGoogleLogin(RESTORE);
		}
	}
	
	/**
	 * The action is stored before connecting so that onConnected sees it. When the client is
	 * already connected, nothing runs apart from the log line.
	 */
	private void initGoogleLogin(int purpose)
	{
		this.action = purpose;
		if(!mPlusClient.isConnected()){
			if (mConnectionResult == null) {         
                mPlusClient.connect();     
            } else {         
                try {             
                    mConnectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);         
                } catch (IntentSender.SendIntentException e) {             
                    // Try connecting again.             
                    mConnectionResult = null;                 
                    mPlusClient.connect();         
                }     
            } 
		} else {
			Log.e(TAG, " already connected ");
		}
	}
	
	
	/**
	 * The two title lookups have no effect; only the backup and restore buttons get this activity
	 * as their click listener.
	 */
	private void initLayout(){
		findViewById(R.id.txtTitle);
		findViewById(R.id.txtBkpRst);
		/*
		 * Buttons 
		 * 
		 */
		findViewById(R.id.backup).setOnClickListener(this);
		findViewById(R.id.restore).setOnClickListener(this);
	}
	
	View wireless;
	@Override
	public void showLoading(){
		// The gear views are looked up once and then reused.
		if(gearSmall == null){
			gearSmall = findViewById(R.id.gearSmall);
			gearBig = findViewById(R.id.gearBig);
		}
		// The animation starts only while the wireless view is visible, so a second call during
		// loading does not restart it.
		if(wireless.getVisibility() == View.VISIBLE){
			wireless.setVisibility(View.INVISIBLE);
			findViewById(R.id.loader).setVisibility(View.VISIBLE);
			
			float dpi = this.getResources().getDisplayMetrics().density;
			// The pivot is at (15·density, 15·density) px, for example (30, 30) at density 2. The
			// small gear makes one linear turn every 1.2 s, repeating until cleared.
			RotateAnimation anim = new RotateAnimation(0, 360, 15*dpi, 15*dpi);
			anim.setInterpolator(new LinearInterpolator());
			anim.setDuration(1200);
			anim.setRepeatCount(RotateAnimation.INFINITE);
			gearSmall.startAnimation(anim);

			// The big gear turns the other way, once every 2 s, around a 25·density px pivot.
			RotateAnimation anim2 = new RotateAnimation(360, 0, 25*dpi, 25*dpi);
			anim2.setInterpolator(new LinearInterpolator());
			anim2.setDuration(2000);
			anim2.setRepeatCount(RotateAnimation.INFINITE);
			gearBig.startAnimation(anim2);
		}
	}
	@Override
	public void dismissLoading(){
		// The wireless view is shown again whatever its state was when loading began.
		wireless.setVisibility(View.VISIBLE);
		findViewById(R.id.loader).setVisibility(View.INVISIBLE);
	}
}
