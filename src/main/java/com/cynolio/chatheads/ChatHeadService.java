/*
 * Runs a floating remote control over other apps. A draggable 65 dp icon window stays on screen,
 * and tapping it adds or removes a full-screen panel of infrared buttons. The panel is rebuilt
 * from a remote stored as JSON in shared preferences, once in onCreate and again on each
 * ACTION_REFRESH broadcast, which is how ProxyAdderActivity's edits reach it. Button taps send the
 * stored code, or each step of a macro, through IRChannel on a new thread. The icon's last dragged
 * position is kept in the same preferences under chathead_x and chathead_y.
 */
package com.cynolio.chatheads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynolio.BaseActivity;
import com.cynolio.BaseService;
import com.cynolio.StartActivity;
import com.cynolio.controller.ApiConnect;
import com.cynolio.controller.IconImageGetter;
import com.cynolio.model.Analytics;
import com.cynolio.model.Globals;
import com.cynolio.model.IRCommunication;
import com.cynolio.model.IRFactory;
import com.cynolio.model.InfraredException;
import com.cynolio.model.RemoteFunction;
import com.cynolio.model.RemoteObj;
import com.cynolio2.R;

public class ChatHeadService extends BaseService {

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Broadcast action that makes the running service rebuild its buttons from preferences;
	 * ProxyAdderActivity sends it after each save.
	 */
	public static final String ACTION_REFRESH = "com.cynolio.floatingremote.refresh";

	private static final int ANIM_DURATION = 3000;
	private LayoutInflater inflater;
	private ImageView chatHead;
	private WindowManager windowManager;
	private LinearLayout root;
	private LinearLayout buttonContainer;
	/**
	 * Message shown instead of buttons when the stored remote has no codes.
	 */
	TextView noButtons = null;
	/**
	 * Screen density from DisplayMetrics, multiplied with dp sizes to get pixels; for density 2.0,
	 * 65 dp becomes 130 px.
	 */
	float dpi = 1f;
	/**
	 * Layout for the full-screen button panel; FLAG_NOT_FOCUSABLE keeps key input going to the app
	 * underneath.
	 */
	final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
			WindowManager.LayoutParams.MATCH_PARENT,
			WindowManager.LayoutParams.MATCH_PARENT,
			WindowManager.LayoutParams.TYPE_PHONE,
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
			PixelFormat.TRANSLUCENT);

	/**
	 * Rebuilds the panel on each refresh broadcast; registered at the end of onCreate and
	 * unregistered in onDestroy.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			constructRemote();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		dpi = metrics.density;
		inflater = LayoutInflater.from(this);

		chatHead = new ImageView(this);
		// Separate small window for the icon alone, so dragging it moves only this view and not
		// the panel.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				(int) (65 * dpi), (int) (65 * dpi),
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		// -1 is the default returned for a missing key, meaning no saved position; a stored x of
		// exactly -1 is treated the same way, and y is read only when x is set.
		if (retrieveIntFromPreff("chathead_x") != -1) {
			lp.x = retrieveIntFromPreff("chathead_x");
			lp.y = retrieveIntFromPreff("chathead_y");
		}
		windowManager.addView(chatHead, lp);

		root = (LinearLayout) inflater.inflate(R.layout.smart_chathead, null);
		buttonContainer = (LinearLayout) root
				.findViewById(R.id.buttonContainer);
		TextView title = (TextView) root.findViewById(R.id.title);
		title.setTypeface(BaseActivity.tf);
		noButtons = (TextView) root.findViewById(R.id.noButtons);
		noButtons.setTypeface(BaseActivity.tf);

		// Taps on the panel that no child view handles close it.
		root.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideContent();
			}
		});

		chatHead.setImageResource(R.drawable.chat_head);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		// Tells a tap from a drag by time alone: a touch held under 200 ms toggles the panel, and
		// a longer one saves the current position even if the finger did not move.
		chatHead.setOnTouchListener(new View.OnTouchListener() {
			private int initialX;
			private int initialY;
			private float initialTouchX;
			private float initialTouchY;
			long downTime = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// The starting window position and raw touch point are recorded so each move
					// applies the total offset from the start instead of adding up deltas.
					initialX = lp.x;
					initialY = lp.y;
					initialTouchX = event.getRawX();
					initialTouchY = event.getRawY();
					downTime = System.currentTimeMillis();
					return true;
				case MotionEvent.ACTION_UP:
					if (System.currentTimeMillis() - downTime < 200) {
						// click
						if (root.getParent() == null) {
							showContent();
						} else {
							hideContent();
						}
					} else {
						// move
						putIntToPreff("chathead_x", lp.x);
						putIntToPreff("chathead_y", lp.y);
					}
					return true;
				case MotionEvent.ACTION_MOVE:
					// Raw screen coordinates are used because the view itself moves under the
					// finger; starting at x=100 with the touch going from 300 to 340 gives x=140.
					lp.x = initialX + (int) (event.getRawX() - initialTouchX);
					lp.y = initialY + (int) (event.getRawY() - initialTouchY);
					windowManager.updateViewLayout(chatHead, lp);
					return true;
				}
				return false;
			}
		});
		root.findViewById(R.id.settings).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(ChatHeadService.this,
								StartActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.putExtra("forward_to_settings", true);
						startActivity(i);
						hideContent();
					}
				});
		// Opens ProxyAdderActivity in add mode and closes the panel; that activity saves its
		// result and broadcasts ACTION_REFRESH.
		root.findViewById(R.id.add).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(ChatHeadService.this,
						ProxyAdderActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("add_button", "true");
				startActivity(i);
				hideContent();
			}
		});

		// Buttons are built before the receiver is registered and before IRChannel exists. No
		// button can be clicked until onCreate has returned on the main thread.
		constructRemote();
		registerReceiver(receiver, new IntentFilter(ACTION_REFRESH));
		IRChannel = IRFactory.createIRChannel();
	}

	/**
	 * Clears and refills buttonContainer from the stored remote, four buttons per row, with a thin
	 * separator above each row after the first. For six codes, buttons 1 to 4 fill row one, the
	 * row reaches four children and is closed, then button 5 adds a separator and a new row that
	 * holds buttons 5 and 6.
	 */
	public void constructRemote() {
		RemoteObj remote = retrieveRemoteFromPreff(this);
		buttonContainer.removeAllViews();
		if (remote.getAll_codes().size() > 0) {
			noButtons.setVisibility(View.GONE);
			int btn = 0;
			LinearLayout row = null;
			for (RemoteFunction fct : remote.getAll_codes()) {
				if (row == null) {
					if (buttonContainer.getChildCount() > 0) {
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								(int) (2 * dpi));
						lp.leftMargin = (int) (3 * dpi);
						lp.rightMargin = (int) (3 * dpi);
						View sep = new View(ChatHeadService.this);
						sep.setBackgroundResource(R.drawable.chat_head_separator);
						buttonContainer.addView(sep, lp);
					}
					row = new LinearLayout(ChatHeadService.this);
					row.setGravity(Gravity.CENTER);
					row.setPadding(0, (int) (10 * dpi), 0,
							(int) (8 * dpi));
					buttonContainer.addView(row);
				}
				// Each button carries its RemoteFunction as a tag, which the click and long-click
				// listeners read back.
				Button button = createButton();
				button.setTag(fct);
				setTextPerButton(button, fct.getFunction());
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// Only buttons after the first in a row get the 9 dp gap.
				if (row.getChildCount() > 0) {
					lp.leftMargin = (int) (9 * dpi);
				}
				row.addView(button, lp);
				if (row.getChildCount() > 3) {
					row = null;
				}
				btn++;
			}
		} else {
			noButtons.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Inflates one panel button. A tap sends its tagged function, and a long press opens
	 * ProxyAdderActivity in edit mode for that function's text, then closes the panel.
	 */
	public Button createButton() {
		Button btn = (Button) inflater.inflate(R.layout.single_button, null);
		btn.setBackgroundResource(R.drawable.normal_button_selector);
		btn.setPadding((int) (5 * dpi), 0, (int) (5 * dpi), (int) (5 * dpi));
		btn.setTypeface(BaseActivity.tf);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sendCode((RemoteFunction) v.getTag());
			}
		});
		btn.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				RemoteFunction fct = (RemoteFunction) v.getTag();
				Intent i = new Intent(ChatHeadService.this,
						ProxyAdderActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				i.putExtra("edit_button", "true");
				i.putExtra("fct", fct.getFunction());
				startActivity(i);
				hideContent();
				return false;
			}
		});
		return btn;
	}

	/**
	 * The icon's touch handler chooses between showContent and hideContent by checking whether
	 * root already has a parent.
	 */
	public void showContent() {
		windowManager.addView(root, params);
	}

	public void hideContent() {
		windowManager.removeView(root);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (chatHead != null) {
			windowManager.removeView(chatHead);
		}
		// The panel is removed only while it is attached, because it may be hidden when the
		// service stops.
		if (root != null && root.getParent() != null) {
			windowManager.removeView(root);
		}
		// Unregistering is wrapped so that a failure there does not stop shutdown.
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the stored remote, or a new empty RemoteObj when the key is missing, empty,
	 * unparsable or parses to null, so callers never receive null.
	 */
	public static RemoteObj retrieveRemoteFromPreff(Context ctx) {
		SharedPreferences remotePreffs = ctx.getSharedPreferences(
				Globals.FAIRY_SHARED_PREFF, MODE_PRIVATE);
		String remoteJson = remotePreffs
				.getString("str_remote_chathead", "");
		RemoteObj remote = null;
		if (remoteJson.length() > 0) {
			try {
				remote = ApiConnect.mapper.readValue(remoteJson,
						RemoteObj.class);
				if (remote != null) {
					return remote;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		remote = new RemoteObj();
		return remote;
	}

	/**
	 * Serializes the remote as JSON and commits it synchronously, so a refresh broadcast sent
	 * right after reads the new data. If serialization throws, the commit leaves the old value in
	 * place.
	 */
	public static void putRemoteToPreff(Context ctx, RemoteObj remote) {
		String remoteJson = null;
		try {
			remoteJson = ApiConnect.mapper.writeValueAsString(remote);
		} catch (Exception e) {
			e.printStackTrace();
		}
		SharedPreferences remotePreffs = ctx.getSharedPreferences(
				Globals.FAIRY_SHARED_PREFF, MODE_PRIVATE);
		Editor e = remotePreffs.edit();
		if (remoteJson != null) {
			e.putString("str_remote_chathead", remoteJson);
		}
		e.commit();
	}

	/**
	 * Created at the end of onCreate and used from the sending threads.
	 */
	IRCommunication IRChannel;
	IconImageGetter iconGetter = null;

	/**
	 * Button labels are HTML. Img tags, such as those set by the icon picker, are resolved through
	 * a lazily created IconImageGetter, and the placeholder function fct_fake is shown as a plus
	 * sign.
	 */
	void setTextPerButton(TextView textView, String fct) {
		if (fct.equals("fct_fake")) {
			fct = "+";
		}
		if (iconGetter == null) {
			iconGetter = new IconImageGetter(ChatHeadService.this);
		}
		textView.setText(Html.fromHtml(fct, iconGetter, null));
	}

	/**
	 * Logs the press for analytics and ignores any failure there, then sends on a new thread so
	 * the UI never waits on infrared output or macro delays.
	 */
	private void sendCode(final RemoteFunction fct) {
		try {
			if (!fct.isMacro())
				Analytics.get(this).sendUserEvent("remote_command",
						fct.getFunction());
			else {
				Analytics.get(this).sendUserEvent("remote_macro",
						fct.getMacroName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!fct.isMacro()) {
			new Thread() {
				public void run() {
					try {

						IRChannel.sendIRCode(fct.getCode1(),
								fct.getRepeatCount(), fct.isHex());

					} catch (InfraredException e) {
						e.printStackTrace();
					}
				}
			}.start();
		} else {
			new Thread() {
				public void run() {
					try {
						// Macro steps run in order. A delay step sleeps for its length and an
						// interrupted sleep moves on to the next step; an InfraredException ends
						// the rest of the macro because the try covers the whole loop.
						for (RemoteFunction codes : fct.getFunctionsMacro()) {
							if (codes.isDelay()) {
								try {
									Thread.sleep(codes.getDelayLength());
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								IRChannel.sendIRCode(codes.getCode1(),
										codes.getRepeatCount(), codes.isHex());
							}
						}

					} catch (InfraredException e) {
						e.printStackTrace();
					}
				}
			}.start();

		}
	}

	@Override
	public int retrieveIntFromPreff(String key) {
		return getSharedPreferences(Globals.FAIRY_SHARED_PREFF, MODE_PRIVATE)
				.getInt(key, -1);
	}

	@Override
	public void putIntToPreff(String key, int value) {
		SharedPreferences remotePreffs = getSharedPreferences(
				Globals.FAIRY_SHARED_PREFF, MODE_PRIVATE);
		Editor e = remotePreffs.edit();
		e.putInt(key, value);
		// commit writes synchronously, so the position is stored before the touch handler returns.
		e.commit();
	}
}
