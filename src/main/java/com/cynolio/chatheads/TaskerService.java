/*
 * Runs stored infrared tasks when a trigger arrives: start intents for volume up, volume down or
 * an incoming call, air gestures from the detector, or an intent that names one task id. Tasks are
 * kept as JSON in a private preferences file, one entry per task under "task_" plus its id. The
 * `tasks` list caches them; it is loaded in onCreate and reloaded on ACTION_REFRESH_TASKS, and
 * every put or remove sends that refresh intent back to this service, so the cache follows each
 * change. Sending a task logs an analytics event, then transmits a single code or walks a macro's
 * steps, sleeping on delay steps. A task marked delete-after-run is removed from preferences
 * afterwards.
 */
package com.cynolio.chatheads;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.ixsavo.airmotion.AirGestureListener;
import com.ixsavo.airmotion.AirMotionDetector;
import com.cynolio.controller.ApiConnect;
import com.cynolio.model.Analytics;
import com.cynolio.model.Globals;
import com.cynolio.model.IRCommunication;
import com.cynolio.model.IRFactory;
import com.cynolio.model.InfraredException;
import com.cynolio.model.RemoteFunction;
import com.cynolio.model.Task;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class TaskerService extends Service {

	public static final String ACTION_VOLUME_UP = "com.cynolio.tasks.volume_up";
	public static final String ACTION_VOLUME_DOWN = "com.cynolio.tasks.volume_down";
	public static final String ACTION_CALL = "com.cynolio.tasks.incoming_call";
	public static final String ACTION_REFRESH_TASKS = "com.cynolio.tasks.refresh_tasks";
	public static final String ACTION_TIMER = "com.cynolio.tasks.timer";
	public static final String ACTION_AIRGESTURE_UP = "com.cynolio.tasks.air_gesture_up";
	public static final String ACTION_AIRGESTURE_DOWN = "com.cynolio.tasks.air_gesture_down";
	public static final String ACTION_AIRGESTURE_LEFT = "com.cynolio.tasks.air_gesture_left";
	public static final String ACTION_AIRGESTURE_RIGHT = "com.cynolio.tasks.air_gesture_right";
	private static final String BASE_ACTION = "com.cynolio.tasks.";
	/**
	 * Intent extra holding a task id as a string; retrieveTaskFromPreff looks it up under the key
	 * "task_" plus that id.
	 */
	public static final String EXTRA_TASK_ID = "extra_task_id";

	/**
	 * Name of the preferences file that holds only task JSON; getAllTasksFromPreff parses every
	 * entry in it as a Task.
	 */
	private static final String TASKS_PREFF = "REMOTE_TASKS_PREF";
	/**
	 * Created in handleAirGestures during onCreate and stopped in onDestroy.
	 */
	AirMotionDetector airMotionDetector;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started with intents, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The listener reads the `tasks` field when a gesture arrives, so a gesture before the
		// load below matches nothing in the initially empty list.
		handleAirGestures();
		tasks = getAllTasksFromPreff(this);
	}

	@Override
	public void onDestroy() {
		// stopListening is called whenever a detector exists, including when air motion was
		// unsupported and listening never started.
		if (airMotionDetector != null) {
			airMotionDetector.stopListening();
		}
		super.onDestroy();
	}

	/**
	 * Cached tasks matched against incoming actions. A refresh assigns a new list instead of
	 * changing this one.
	 */
	ArrayList<Task> tasks = new ArrayList<Task>();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int result = super.onStartCommand(intent, flags, startId);
		if (intent != null) {
			// Appending "" turns a null action into the text "null", so the equals checks below
			// match nothing instead of throwing.
			String action = intent.getAction() + "";
			// A task id extra takes precedence over the action. That task is read fresh from
			// preferences, so the cached list is not used, and sent in order on a worker thread.
			if (intent.hasExtra(EXTRA_TASK_ID)) {
				String taskId = intent.getStringExtra(EXTRA_TASK_ID);
				try {
					final Task task = retrieveTaskFromPreff(this, taskId);
					if (task != null) {
						new Thread() {
							public void run() {
								handleCodeSendingSync(task);
							}
						}.start();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {

				// A task runs only when its stored action equals the intent action exactly. Every
				// matching task runs, so two tasks on volume up both send.
				if (action.equals(ACTION_VOLUME_DOWN) || action.equals(ACTION_VOLUME_UP)) {
					for (Task tsk : tasks) {
						if (tsk.getAction().equals(action)) {
							handleCodeSending(tsk);
						}
					}
				} else if (action.equals(ACTION_CALL)) {
					for (Task tsk : tasks) {
						if (tsk.getAction().equals(action)) {
							handleCodeSending(tsk);
						}
					}
				} else if (action.equals(ACTION_REFRESH_TASKS)) {
					// Reached from notifyTasksChanged after each put or remove; rereads every
					// entry in the file.
					tasks = getAllTasksFromPreff(this);
				}
			}
		}
		return result;
	}

	/**
	 * sendCode returns as soon as its sending thread starts, so a delete-after-run task can be
	 * removed while its codes are still going out. The removal triggers a refresh of the cache.
	 */
	private void handleCodeSending(Task task) {
		sendCode(task.getFunction());
		if (task.isDeleteAfterRun()) {
			removeTaskFromPref(this, task.getId() + "");
		}
	}

	/**
	 * Blocks the calling thread until every code and delay of the task is done, then removes a
	 * delete-after-run task.
	 */
	private void handleCodeSendingSync(Task task) {
		sendCodeSync(task.getFunction());
		if (task.isDeleteAfterRun()) {
			removeTaskFromPref(this, task.getId() + "");
		}
	}

	/**
	 * Sends the refresh intent; onStartCommand answers it by reloading the cache from preferences.
	 */
	public static void notifyTasksChanged(Context ctx) {
		Intent intent = new Intent(ctx, TaskerService.class);
		intent.setAction(ACTION_REFRESH_TASKS);
		ctx.startService(intent);
	}

	public static void notifyVolumeUp(Context ctx) {
		Intent intent = new Intent(ctx, TaskerService.class);
		intent.setAction(ACTION_VOLUME_UP);
		ctx.startService(intent);
	}

	public static void notifyVolumeDown(Context ctx) {
		Intent intent = new Intent(ctx, TaskerService.class);
		intent.setAction(ACTION_VOLUME_DOWN);
		ctx.startService(intent);
	}

	public static void notifyPhoneCall(Context ctx) {
		Intent intent = new Intent(ctx, TaskerService.class);
		intent.setAction(ACTION_CALL);
		ctx.startService(intent);
	}

	/**
	 * The analytics call has its own try, so a failure there still lets the code be sent. Each
	 * call starts a new thread, so tasks fired together transmit concurrently.
	 */
	private void sendCode(final RemoteFunction fct) {
		final IRCommunication IRChannel = IRFactory.createIRChannel();

		try {

			if (!fct.isMacro())
				Analytics.get(this).sendUserEvent("remote_command", fct.getFunction());
			else
				Analytics.get(this).sendUserEvent("remote_macro", fct.getMacroName());

		}
		catch (Exception e) {

			e.printStackTrace();
		}

		if (!fct.isMacro()) {
			Thread t = new Thread() {

				@Override
				public void run() {
					try {

						IRChannel.sendIRCode(fct.getCode1(), fct.getRepeatCount(), fct.isHex());

					}
					catch (InfraredException e) {
						e.printStackTrace();
					}
				}
			};
			t.start();
		}
		else {
			Thread t = new Thread() {

				@Override
				public void run() {
					try {
						// Macro steps run in order on one thread. A delay step sleeps for its
						// length in milliseconds; an interrupted sleep just moves on. An
						// InfraredException ends the loop, so the remaining steps are skipped.
						for (RemoteFunction rf : fct.getFunctionsMacro()) {
							if (rf.isDelay()) {
								try {
									Thread.sleep(rf.getDelayLength());
								}
								catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							else {
								IRChannel.sendIRCode(rf.getCode1(), rf.getRepeatCount(), rf.isHex());
							}

						}
					}
					catch (InfraredException e) {
						e.printStackTrace();
					}
				}
			};
			t.start();

		}

	}

	/**
	 * Same analytics and sending steps as sendCode, done on the calling thread.
	 */
	private void sendCodeSync(RemoteFunction fct) {
		final IRCommunication IRChannel = IRFactory.createIRChannel();

		try {

			if (!fct.isMacro())
				Analytics.get(this).sendUserEvent("remote_command", fct.getFunction());
			else
				Analytics.get(this).sendUserEvent("remote_macro", fct.getMacroName());

		}
		catch (Exception e) {

			e.printStackTrace();
		}

		if (!fct.isMacro()) {

			try {

				IRChannel.sendIRCode(fct.getCode1(), fct.getRepeatCount(), fct.isHex());

			}
			catch (InfraredException e) {
				e.printStackTrace();
			}

		}
		else {

			try {
				for (RemoteFunction rf : fct.getFunctionsMacro()) {
					if (rf.isDelay()) {
						try {
							Thread.sleep(rf.getDelayLength());
						}
						catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					else {
						IRChannel.sendIRCode(rf.getCode1(), rf.getRepeatCount(), rf.isHex());
					}

				}
			}
			catch (InfraredException e) {
				e.printStackTrace();
			}

		}

	}

	public static Task retrieveTaskFromPreff(Context ctx, String id) {
		SharedPreferences remotePreffs = ctx.getSharedPreferences(TASKS_PREFF, Context.MODE_PRIVATE);
		// A missing key yields the empty default, which leads to a null result. A parse failure is
		// printed and also returns null.
		String json = remotePreffs.getString("task_" + id, "");
		if (json.length() > 0) {
			try {
				Task task = ApiConnect.mapper.readValue(json, Task.class);
				if (task != null) {
					return task;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static ArrayList<Task> getAllTasksFromPreff(Context ctx) {
		SharedPreferences remotePreffs = ctx.getSharedPreferences(TASKS_PREFF, Context.MODE_PRIVATE);
		// Every value in the file must be a String, since each is read as JSON text.
		Map<String, String> all = (Map<String, String>) remotePreffs.getAll();
		Set<String> keys = all.keySet();
		ArrayList<Task> tasks = new ArrayList<Task>();
		for (String key : keys) {
			String val = all.get(key);
			try {
				// An entry that fails to parse is printed and left out of the list. The list
				// follows the map's key iteration order.
				Task tsk = ApiConnect.mapper.readValue(val, Task.class);
				tasks.add(tsk);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return tasks;
	}

	/**
	 * A task with the same id overwrites the earlier entry. If serialization fails, nothing is
	 * written, but the commit and refresh still run.
	 */
	public static void putTaskToPreff(Context ctx, Task task, String id) {
		String json = null;
		try {
			json = ApiConnect.mapper.writeValueAsString(task);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		SharedPreferences remotePreffs = ctx.getSharedPreferences(TASKS_PREFF, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = remotePreffs.edit();
		if (json != null)
			e.putString("task_" + id, json);
		// commit writes synchronously, so the reload started by the refresh intent sees this
		// change.
		e.commit();
		notifyTasksChanged(ctx);
	}

	/**
	 * Removing an absent id changes nothing but still sends a refresh.
	 */
	public static void removeTaskFromPref(Context ctx, String id) {
		SharedPreferences remotePreffs = ctx.getSharedPreferences(TASKS_PREFF, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = remotePreffs.edit();
		e.remove("task_" + id);
		e.commit();
		notifyTasksChanged(ctx);
	}

	/**
	 * Retrieve String from SharedPreferences
	 * 
	 * If not found, return the default value
	 */
	public String retrieveStringFromPreff(String key, String defaultValue) {
		// Reads the app's general preferences file, not the task file.
		SharedPreferences remotePreffs = getSharedPreferences(Globals.FAIRY_SHARED_PREFF, MODE_PRIVATE);
		return remotePreffs.getString(key, defaultValue);
	}

	private void handleAirGestures() {
		airMotionDetector = new AirMotionDetector(this);
		// Listening starts only when the device supports air motion; otherwise no gesture task
		// ever fires.
		if (airMotionDetector.isAirMotionSupported()) {
			airMotionDetector.startListening(new AirGestureListener() {

				@Override
				public void onGestureDetected(int direction) {

					// The setting is stored as text. A missing value counts as enabled, and any
					// value other than "true" turns gestures off.
					if (retrieveStringFromPreff("air_gestures", "true").equals("true")) {
						// direction codes reported by the detector: 1 right, 2 left, 3 down, 4 up
						switch (direction) {
							// The gesture direction picks the action string: left-to-right runs
							// the right-gesture tasks, right-to-left the left ones, and so on.
							case AirMotionDetector.LEFT_TO_RIGHT: {
								for (Task tsk : tasks) {
									if (tsk.getAction().equals(TaskerService.ACTION_AIRGESTURE_RIGHT)) {
										handleCodeSending(tsk);
									}
								}
							}
								break;
							case AirMotionDetector.RIGHT_TO_LEFT: {
								for (Task tsk : tasks) {
									if (tsk.getAction().equals(TaskerService.ACTION_AIRGESTURE_LEFT)) {
										handleCodeSending(tsk);
									}
								}
							}
								break;
							case AirMotionDetector.UP_TO_DOWN: {
								for (Task tsk : tasks) {
									if (tsk.getAction().equals(TaskerService.ACTION_AIRGESTURE_DOWN)) {
										handleCodeSending(tsk);
									}
								}
							}
								break;
							case AirMotionDetector.DOWN_TO_UP: {
								for (Task tsk : tasks) {
									if (tsk.getAction().equals(TaskerService.ACTION_AIRGESTURE_UP)) {
										handleCodeSending(tsk);
									}
								}
							}
								break;
						}
					}

				}
			});
		}
	}

}
