/*
 * Edits one Task through three rows: condition, function and delete-after-run. The task is written
 * back only when save passes its checks. Conditions come from three index-aligned arrays, and
 * choosing the time condition opens a time picker that also sets the task's first run time. The
 * function is picked in ListRemotes and returned through onActivityResult, where a macro is turned
 * into a flagged RemoteFunction. Saving stores the task in preferences under its id and then sets
 * or cancels that id's daily alarm.
 */
package com.cynolio;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cynolio.chatheads.TaskerService;
import com.cynolio.model.Globals;
import com.cynolio.model.Macro;
import com.cynolio.model.RemoteFunction;
import com.cynolio.model.Task;
import com.cynolio2.R;

import java.util.Calendar;

/**
 * Shows and edits the Task passed in the "task" extra: its condition, the function it sends
 * (picked through ListRemotes) and whether it is deleted after running. A timed task runs every
 * day at its time of day through an alarm that starts TaskerService with the task id.
 */
public class ViewTask extends BaseActivity {

	/**
	 * ACTIONS, TITLES and SUBTITLES are matched by index, and that index is the row position in
	 * the condition popup.
	 */
	static final String[] ACTIONS = { TaskerService.ACTION_VOLUME_UP, TaskerService.ACTION_VOLUME_DOWN, TaskerService.ACTION_CALL,
			TaskerService.ACTION_AIRGESTURE_UP, TaskerService.ACTION_AIRGESTURE_DOWN, TaskerService.ACTION_AIRGESTURE_LEFT,
			TaskerService.ACTION_AIRGESTURE_RIGHT, TaskerService.ACTION_TIMER };
	static final int[] TITLES = { R.string.task_if_volume_up, R.string.task_if_volume_down, R.string.task_if_phonecall,
			R.string.task_if_air_up, R.string.task_if_air_down, R.string.task_if_air_left, R.string.task_if_air_right,
			R.string.task_if_time };
	/**
	 * Has one entry fewer than ACTIONS: the last action, the timer, builds its subtitle from the
	 * chosen time, so setCondition never reads SUBTITLES at that index.
	 */
	static final int[] SUBTITLES = { R.string.task_if_volume_up_sub, R.string.task_if_volume_down_sub,
			R.string.task_if_phonecall_sub, R.string.task_if_air_sub, R.string.task_if_air_sub, R.string.task_if_air_sub,
			R.string.task_if_air_sub };

	Task task;
	TextView conditionTitle, conditionSubtitle, functionTitle, functionSubtitle;
	ImageView deleteCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_task);
		task = (Task) getIntent().getSerializableExtra("task");

		((TextView) findViewById(R.id.taskName)).setText(task.getName());
		conditionTitle = (TextView) findViewById(R.id.conditionTitle);
		conditionSubtitle = (TextView) findViewById(R.id.conditionSubtitle);
		functionTitle = (TextView) findViewById(R.id.functionTitle);
		functionSubtitle = (TextView) findViewById(R.id.functionSubtitle);
		deleteCheck = (ImageView) findViewById(R.id.deleteCheck);
		showTask();

		findViewById(R.id.condition).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				chooseCondition();
			}
		});

		findViewById(R.id.function).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent chooseRemotes = new Intent(ViewTask.this, ListRemotes.class);
				chooseRemotes.putExtra("chooseRemote", "chooseRemote");
				chooseRemotes.putExtra("function", "");
				startActivityForResult(chooseRemotes, Globals.RESULT_REMOTE);
			}
		});

		findViewById(R.id.deleteAfterRun).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				task.setDeleteAfterRun(!task.isDeleteAfterRun());
				showTask();
			}
		});

		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveTask();
			}
		});
	}

	/**
	 * Called after every change so the rows show the task's current state; with no function
	 * chosen, the function row keeps whatever text it had.
	 */
	void showTask() {
		conditionTitle.setText(task.getConditionTitle());
		conditionSubtitle.setText(task.getConditionSubtitle());
		if (task.getFunction() != null) {
			functionTitle.setText(task.getFunction().getFunction());
			functionSubtitle.setText(task.getFunction().getRemoteSource());
		}
		deleteCheck.setImageResource(task.isDeleteAfterRun() ? R.drawable.check_on : R.drawable.check_off);
	}

	/**
	 * The conditions are listed in a popup; the time of day is then asked with a time picker.
	 */
	private void chooseCondition() {
		// The titles are resolved in ACTIONS order, so a popup row position can be used directly
		// as an index into all three arrays.
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		View layout = getLayoutInflater().inflate(R.layout.list_remotes, null);
		((TextView) layout.findViewById(R.id.chooseDeviceText)).setText(R.string.task_choose_condition);
		layout.findViewById(R.id.help).setVisibility(View.GONE);
		ListView list = (ListView) layout.findViewById(R.id.listRemotes);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.device_row, R.id.title, titles));

		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(layout);
		dialog.show();

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The popup is closed before either branch, so the time picker appears on its own.
				dialog.dismiss();
				if (ACTIONS[position].equals(TaskerService.ACTION_TIMER)) {
					chooseTime();
				} else {
					setCondition(ACTIONS[position], getString(TITLES[position]), getString(SUBTITLES[position]));
				}
			}
		});
	}

	private void chooseTime() {
		// The picker starts at the current time and uses the 24-hour format.
		Calendar c = Calendar.getInstance();
		new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// The next time the clock shows this time, today or tomorrow.
				Calendar at = Calendar.getInstance();
				at.set(Calendar.HOUR_OF_DAY, hourOfDay);
				at.set(Calendar.MINUTE, minute);
				at.set(Calendar.SECOND, 0);
				at.set(Calendar.MILLISECOND, 0);
				// Example: at 14:30, choosing 09:00 gives 09:00 tomorrow. Choosing 14:30 also
				// moves to tomorrow, because seconds are zeroed and an equal time counts as past.
				if (at.getTimeInMillis() <= System.currentTimeMillis()) {
					at.add(Calendar.DAY_OF_MONTH, 1);
				}
				task.setTime(at.getTimeInMillis());
				setCondition(TaskerService.ACTION_TIMER, getString(R.string.task_if_time),
						getString(R.string.task_if_time_sub, String.format("%02d:%02d", hourOfDay, minute)));
			}
		}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
	}

	private void setCondition(String action, String title, String subtitle) {
		task.setAction(action);
		task.setConditionTitle(title);
		task.setConditionSubtitle(subtitle);
		showTask();
	}

	private void saveTask() {
		// An empty action means no condition has been chosen yet.
		if (task.getAction().length() == 0) {
			showPopupMessage(getString(R.string.task_no_condition), getString(R.string.error), null);
			return;
		}
		if (task.getFunction() == null) {
			showPopupMessage(getString(R.string.task_no_function), getString(R.string.error), null);
			return;
		}
		// An id of 0 marks a new task, and the current time becomes its id. An existing id is
		// kept, so saving again overwrites the same stored entry.
		if (task.getId() == 0) {
			task.setId(System.currentTimeMillis());
		}
		TaskerService.putTaskToPreff(this, task, task.getId() + "");
		Logger.d("saved task " + task.getName() + " " + task.getAction());

		// One alarm per task id; a task that is no longer timed drops its alarm.
		Intent run = new Intent(this, TaskerService.class);
		run.putExtra(TaskerService.EXTRA_TASK_ID, task.getId() + "");
		// The request code is the id cut to an int. Because the id does not change, every save
		// finds the same PendingIntent: FLAG_UPDATE_CURRENT refreshes its extra, and cancel
		// removes an alarm set by an earlier save.
		PendingIntent pi = PendingIntent.getService(this, (int) task.getId(), run, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (task.getAction().equals(TaskerService.ACTION_TIMER)) {
			// The first run is the time picked in chooseTime, and the alarm then repeats every
			// INTERVAL_DAY.
			am.setRepeating(AlarmManager.RTC_WAKEUP, task.getTime(), AlarmManager.INTERVAL_DAY, pi);
		} else {
			am.cancel(pi);
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The requestCode is not checked, so the task takes whatever function a RESULT_REMOTE
		// answer carries.
		if (resultCode == Globals.RESULT_REMOTE && data != null) {
			RemoteFunction fct = (RemoteFunction) data.getSerializableExtra("function");
			// A chosen macro becomes a function flagged as a macro with its steps, as on a remote.
			if (fct instanceof Macro) {
				RemoteFunction rmtFct = new RemoteFunction();
				// The macro's name, uppercased, becomes the function label, and its steps travel
				// in functionsMacro.
				rmtFct.setFunction(((Macro) fct).getName().toUpperCase());
				rmtFct.setMacro(true);
				rmtFct.setFunctionsMacro(((Macro) fct).getFunctions());
				fct = rmtFct;
			}
			task.setFunction(fct);
			showTask();
		}
	}
}
