/*
 * Provides a short-lived screen, started from the floating remote's service, that changes the
 * remote kept in shared preferences. With add_button it opens ListRemotes to pick a code and
 * appends the result. With edit_button it finds the button whose text matches the fct extra and
 * offers text, icon and delete dialogs. Each completed path saves the whole RemoteObj loaded in
 * onCreate through ChatHeadService.putRemoteToPreff, sends ACTION_REFRESH so the service rebuilds
 * its buttons, and finishes.
 */
package com.cynolio.chatheads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynolio.BaseActivity;
import com.cynolio.ListRemotes;
import com.cynolio.Logger;
import com.cynolio.controller.IconImageGetter;
import com.cynolio.model.Globals;
import com.cynolio.model.Macro;
import com.cynolio.model.RemoteFunction;
import com.cynolio.model.RemoteObj;
import com.cynolio2.R;

import java.util.ArrayList;

public class ProxyAdderActivity extends BaseActivity {

	/**
	 * Loaded once in onCreate; edits change its elements in place, so saving this object persists
	 * them.
	 */
	RemoteObj remote = null;
	float dpi = 1f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		remote = ChatHeadService.retrieveRemoteFromPreff(this);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		dpi = metrics.density;
		// Only the extra's presence matters. The pick arrives in onActivityResult; a recreated
		// screen waits for the chooser it already opened.
		if (getIntent().hasExtra("add_button") && savedInstanceState == null) {
			Intent chooseRemotes = new Intent(ProxyAdderActivity.this,
					ListRemotes.class);
			// send extras to the activity where the desired code is chosen
			chooseRemotes.putExtra("chooseRemote", "chooseRemote");
			chooseRemotes.putExtra("function", "anything");
			chooseRemotes.putExtra("noNumbers", "");
			chooseRemotes.putExtra("currentNOT", "");
			startActivityForResult(chooseRemotes, Globals.RESULT_ALLCODES);
		}
		// The match ignores case and the loop does not stop at the first hit, so with duplicate
		// labels the last matching entry is the one edited.
		if (getIntent().hasExtra("edit_button")) {
			RemoteFunction fct = null;
			for (RemoteFunction f : remote.getAll_codes()) {
				if (f.getFunction().equalsIgnoreCase(
						getIntent().getStringExtra("fct"))) {
					fct = f;
				}
			}
			showPopupEditButton(fct);
		}
	}

	/**
	 * Builds a dialog offering text, icon and delete actions for fct, with the title and the move
	 * action hidden. Every action dismisses the dialog before it runs.
	 */
	public void showPopupEditButton(final RemoteFunction fct) {

		h.post(new Runnable() {

			@SuppressWarnings("deprecation")
			public void run() {
				if (ProxyAdderActivity.this.inflater == null)
					ProxyAdderActivity.this.inflater = (LayoutInflater) ProxyAdderActivity.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View infoPopupLayout = ProxyAdderActivity.this.inflater.inflate(
						R.layout.popup_edit_button_rmt, null);

				TextView titleTv = (TextView) infoPopupLayout
						.findViewById(R.id.title);
				titleTv.setVisibility(View.GONE);
				titleTv.setTypeface(tf_bold);

				final Dialog dialog = new Dialog(ProxyAdderActivity.this,
						android.R.style.Theme_Translucent_NoTitleBar);

				dialog.setContentView(infoPopupLayout);
				dialog.show();

				TextView rename = (TextView) infoPopupLayout
						.findViewById(R.id.rename);
				TextView move = (TextView) infoPopupLayout
						.findViewById(R.id.move);
				TextView delete = (TextView) infoPopupLayout
						.findViewById(R.id.delete);
				TextView seticon = (TextView) infoPopupLayout
						.findViewById(R.id.seticon);

				delete.setText(getString(R.string.delete).toUpperCase());
				move.setVisibility(View.GONE);
				rename.setText(R.string.text);
				seticon.setText(R.string.icon);
				rename.setTypeface(tf_bold);
				delete.setTypeface(tf_bold);
				seticon.setTypeface(tf_bold);

				OnClickListener listener = new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// Views are compared by identity to find which action was tapped; move has
						// the listener but no branch, so tapping it only closes the dialog.
						if (v == delete) {
							deleteButton(fct);
						}
						if (v == rename) {
							renameButton(fct);
						}
						if (v == seticon) {
							showPopupButtonIcon(fct);
						}
					}
				};

				rename.setOnClickListener(listener);
				move.setOnClickListener(listener);
				delete.setOnClickListener(listener);
				seticon.setOnClickListener(listener);

			}
		});
	}

	@SuppressWarnings("deprecation")
	private void renameButton(final RemoteFunction fct) {
		if (inflater == null) {
			inflater = getLayoutInflater();
		}

		View infoPopupLayout = inflater.inflate(R.layout.popup_info_layout,
				null);
		ImageView icon = (ImageView) infoPopupLayout.findViewById(R.id.icon);
		icon.setImageDrawable(getResources().getDrawable(
				R.drawable.popup_icon_info));
		TextView messageTxt = (TextView) infoPopupLayout
				.findViewById(R.id.message);
		messageTxt.setText(getString(R.string.enter_new_button_name));
		messageTxt.setTypeface(tf);
		TextView titleTv = (TextView) infoPopupLayout.findViewById(R.id.title);
		titleTv.setText(getString(R.string.err_title_info));
		titleTv.setTypeface(tf_bold);
		final EditText nameEdit = (EditText) infoPopupLayout
				.findViewById(R.id.edit);
		nameEdit.setVisibility(View.VISIBLE);
		nameEdit.setText(fct.getFunction());

		final Dialog dialog = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar);

		dialog.setContentView(infoPopupLayout);
		dialog.show();

		TextView ok = (TextView) infoPopupLayout.findViewById(R.id.ok);

		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A blank or whitespace-only name keeps the dialog open and shows an error.
				if (nameEdit.getText().toString().trim().length() == 0) {
					showPopupMessage(
							getString(R.string.please_enter_button_name),
							getString(R.string.error), null);
				} else {
					// The name is stored trimmed and upper-cased, so " tv on " becomes "TV ON".
					fct.setFunction(nameEdit.getText().toString().trim()
							.toUpperCase());
					ChatHeadService.putRemoteToPreff(ProxyAdderActivity.this,
							remote);
					sendBroadcast(new Intent(
							ChatHeadService.ACTION_REFRESH));
					dialog.dismiss();
					finish();
				}

			}
		});

	}

	/**
	 * Shows a grid of the icons from IconImageGetter.getIconList, and picking one replaces the
	 * label. The ok view is relabelled CANCEL and only closes the dialog.
	 */
	public void showPopupButtonIcon(final RemoteFunction fct) {

		h.post(new Runnable() {

			@Override
			public void run() {
				if (ProxyAdderActivity.this.inflater == null)
					ProxyAdderActivity.this.inflater = (LayoutInflater) ProxyAdderActivity.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View infoPopupLayout = ProxyAdderActivity.this.inflater.inflate(
						R.layout.popup_seticon_layout, null);

				TextView cancel = (TextView) infoPopupLayout
						.findViewById(R.id.ok);
				cancel.setTypeface(ProxyAdderActivity.tf_bold);
				cancel.setText("CANCEL");

				final Dialog dialog = new Dialog(ProxyAdderActivity.this,
						android.R.style.Theme_Translucent_NoTitleBar);

				dialog.setContentView(infoPopupLayout);
				dialog.show();

				cancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				final ArrayList<String> icons = IconImageGetter
						.getIconList(ProxyAdderActivity.this);

				GridView gridview = (GridView) infoPopupLayout
						.findViewById(R.id.grid);
				gridview.setAdapter(new ImageAdapter(ProxyAdderActivity.this,
						icons));

				gridview.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// The label becomes an img tag; an icon entry abc gives <img src="abc">,
						// which ChatHeadService renders through IconImageGetter when it rebuilds.
						fct.setFunction("<img src=\"" + icons.get(position)
								+ "\">");
						ChatHeadService.putRemoteToPreff(
								ProxyAdderActivity.this, remote);
						sendBroadcast(new Intent(
								ChatHeadService.ACTION_REFRESH));
						dialog.dismiss();
						finish();
					}
				});

			}
		});

	}

	/**
	 * Grid adapter that draws each icon name with IconImageGetter. getItem and getItemId carry no
	 * data, because the click handler reads the icon list by position.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		final ArrayList<String> icons;
		IconImageGetter getter;

		public ImageAdapter(Context context, ArrayList<String> icons) {
			mContext = context;
			this.icons = icons;
			getter = new IconImageGetter(context);
		}

		@Override
		public int getCount() {
			return icons.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// Recycled cells keep their size, scale type and padding, so only the drawable is set
			// again; new cells are 85 dp square with 8 px padding.
			if (convertView == null) { // if it's not recycled, initialize some
				// attributes
				imageView = new ImageView(mContext);
				imageView.setLayoutParams(new AbsListView.LayoutParams(
						(int) (85 * dpi), (int) (85 * dpi)));
				imageView.setScaleType(ImageView.ScaleType.CENTER);
				imageView.setPadding(8, 8, 8, 8);
			} else {
				imageView = (ImageView) convertView;
			}

			imageView.setImageDrawable(getter.getDrawable(icons.get(position)));
			return imageView;
		}

	}

	/**
	 * Removes the first entry whose text equals fct's exactly, then saves, refreshes and finishes,
	 * even when nothing matched.
	 */
	public void deleteButton(RemoteFunction fct) {
		for (RemoteFunction f : remote.getAll_codes()) {
			if (f.getFunction().equals(fct.getFunction())) {
				remote.getAll_codes().remove(f);
				// The loop stops right after the removal because continuing a for-each over a
				// standard list after changing it throws ConcurrentModificationException.
				break;
			}
		}

		ChatHeadService.putRemoteToPreff(this, remote);
		sendBroadcast(new Intent(ChatHeadService.ACTION_REFRESH));
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_CANCELED) {
			Logger.d("selection canceled");
		} else {
			if (data != null) {
				RemoteFunction fctCHosen = (RemoteFunction) data
						.getSerializableExtra("function");
				if (fctCHosen instanceof Macro) {
					RemoteFunction rmtFct = new RemoteFunction();
					rmtFct.setFunction(((Macro) fctCHosen).getName()
							.toUpperCase());
					rmtFct.setMacro(true);
					rmtFct.setFunctionsMacro(((Macro) fctCHosen).getFunctions());
					rmtFct.setRepeatCount(fctCHosen.getRepeatCount());
					fctCHosen = rmtFct;
				}
				remote.getAll_codes().add(fctCHosen);
				ChatHeadService.putRemoteToPreff(this, remote);
				sendBroadcast(new Intent(ChatHeadService.ACTION_REFRESH));
			}
		}
		// Finishes in every case, so the picker's outcome always closes this screen.
		finish();
	}

}
