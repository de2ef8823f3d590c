/*
 * Lists the tasks stored through TaskerService, reusing the remotes list layout with a new title,
 * and lets the user open, add or delete them. Tasks are reloaded and a fresh adapter is attached
 * in each onResume, so changes made in ViewTask show up on return. A tap opens ViewTask with the
 * tapped task, and the footer row asks for a name and opens ViewTask with a new task built here. A
 * long press deletes a task after confirmation.
 */
package com.cynolio;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynolio.chatheads.TaskerService;
import com.cynolio.model.Analytics;
import com.cynolio.model.ConfirmDialogInterface;
import com.cynolio.model.Task;
import com.cynolio.model.TasksAdapter;
import com.cynolio2.R;

import java.util.ArrayList;

public class ListTasks extends BaseActivity {

	ListView listRemotes;
	TasksAdapter adapter;
	ImageView help;
	TextView title;
	/**
	 * Replaced on every reload; the adapter built in setAdapter wraps whichever list is current at
	 * that time.
	 */
	ArrayList<Task> tasks = null;
	String taskName = "";
	Task currentTask = new Task();
	int index = 0;

	boolean chooseRemote = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_remotes);
		tasks = TaskerService.getAllTasksFromPreff(this);
		title = (TextView) findViewById(R.id.chooseDeviceText);
		title.setText(getString(R.string.list_task_title));
		listRemotes = (ListView) findViewById(R.id.listRemotes);
		help = (ImageView) findViewById(R.id.help);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View footerView = inflater.inflate(R.layout.device_row, null, false);
		TextView footerTxt = ((TextView) footerView.findViewById(R.id.title));
		footerTxt.setText(getString(R.string.tasks_add_new));
		footerTxt.setTypeface(tf_bold);
		// The footer is added here, before any adapter is set in onResume, which older ListView
		// versions require.
		listRemotes.addFooterView(footerView);
		footerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createNamePopup();
			}
		});

		listRemotes.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The task is taken from the adapter, which was built over tasks, and passed to
				// ViewTask as an extra.
				currentTask = adapter.getItem(position);
				Intent i = new Intent(ListTasks.this, ViewTask.class);
				i.putExtra("task", currentTask);
				startActivity(i);

			}
		});

		listRemotes.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

				// The prompt and the deletion both read tasks at the long-pressed position. OK
				// removes the task from the list, the adapter and the stored preferences, keyed by
				// its id as text. Returning true consumes the press so no tap follows.
				showPopupOkCancel(getString(R.string.task_delete_prompt, tasks.get(position).getName()), getString(R.string.err_title_info), new ConfirmDialogInterface() {

					@Override
					public boolean ok() {
						Task tsk = tasks.get(position);
						tasks.remove(tsk);
						adapter.remove(tsk);
						adapter.notifyDataSetChanged();
						TaskerService.removeTaskFromPref(ListTasks.this, tsk.getId() + "");

						return false;
					}

					@Override
					public boolean cancel() {
						return false;
					}
				}, false);

				return true;
			}
		});

		help.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showPopupMessage(getString(R.string.tasks_list_help), getString(R.string.err_title_info), null);

			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		retrieveTasks();
		setAdapter();
	}

	void setAdapter() {
		adapter = new TasksAdapter(this, tasks);
		listRemotes.setAdapter(adapter);
	}

	void retrieveTasks() {

		tasks = TaskerService.getAllTasksFromPreff(this);

	}

	private void createNamePopup() {
		if (inflater == null) {
			inflater = getLayoutInflater();
		}
		View infoPopupLayout = inflater.inflate(R.layout.popup_info_layout, null);

		ImageView icon = (ImageView) infoPopupLayout.findViewById(R.id.icon);
		icon.setImageDrawable(getResources().getDrawable(R.drawable.popup_icon_info));

		TextView messageTxt = (TextView) infoPopupLayout.findViewById(R.id.message);
		messageTxt.setText(getString(R.string.enter_name_newTask));
		messageTxt.setTypeface(tf);

		TextView titleTv = (TextView) infoPopupLayout.findViewById(R.id.title);
		titleTv.setText(getString(R.string.err_title_info));
		titleTv.setTypeface(tf_bold);

		final EditText nameEdit = (EditText) infoPopupLayout.findViewById(R.id.edit);
		nameEdit.setVisibility(View.VISIBLE);

		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(infoPopupLayout);
		dialog.show();

		TextView ok = (TextView) infoPopupLayout.findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Whitespace-only names are refused. Otherwise the trimmed name goes on a new
				// task, a saved_task analytics event is sent with it, and ViewTask opens with the
				// task before this dialog closes; nothing is stored here.
				if (nameEdit.getText().toString().trim().length() == 0) {
					showPopupMessage(getString(R.string.enter_name_task_null), getString(R.string.error), null);
				} else {
					taskName = nameEdit.getText().toString();

					Task newTask = new Task();
					newTask.setName(taskName.trim());
					Analytics.get(ListTasks.this).sendUserEvent("saved_task", taskName.trim());
					Intent i = new Intent(ListTasks.this, ViewTask.class);
					i.putExtra("task", newTask);
					startActivity(i);
					dialog.dismiss();
				}
			}
		});
	}

}
