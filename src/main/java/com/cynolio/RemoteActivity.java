/*
 * Shows the infrared remotes stored as JSON files in the app's private folder, sends their codes,
 * and in edit mode lets the user rearrange a remote's buttons. onCreate inflates the two page
 * layouts, wires their views in initButtons and attaches a pager. onResume rereads every remote
 * file and calls loadRemote, which calls constructRemote to bind the fixed TV controls, the number
 * pad and the grid of custom buttons. Taps go through onClick, onLongClick and the edit-mode
 * listeners, which share the current remote, currRemoteIndex, selectedButton and buttonMatrix.
 * Codes go out through IRChannel, either on a background thread or in hold-to-repeat loops, and
 * every edit is passed to writeRemoteOnSdcard.
 */
package com.cynolio;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnHoverListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynolio.chatheads.ChatHeadService;
import com.cynolio.chatheads.TaskerService;
import com.cynolio.controller.ApiConnect;
import com.cynolio.controller.ErrorUtils;
import com.cynolio.controller.HttpConnectionUtils;
import com.cynolio.controller.IconImageGetter;
import com.cynolio.controller.ShakeDetector;
import com.cynolio.controller.ShakeDetector.OnShakeListener;
import com.cynolio.model.Analytics;
import com.cynolio.model.ConfirmDialogInterface;
import com.cynolio.model.ConfirmPopupInterface;
import com.cynolio.model.GeneralException;
import com.cynolio.model.Globals;
import com.cynolio.model.IRCommunication;
import com.cynolio.model.IRFactory;
import com.cynolio.model.InfraredException;
import com.cynolio.model.Macro;
import com.cynolio.model.NDSpinner;
import com.cynolio.model.OnStartPressingListener;
import com.cynolio.model.RemoteFunction;
import com.cynolio.model.RemoteObj;
import com.cynolio.model.Task;
import com.cynolio2.R;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * The activity is itself the click, long-click, start-pressing and touch listener for the fixed
 * controls, the number pad and, outside edit mode, the grid buttons. In edit mode the grid buttons
 * get rightButtonClickListener and longClickListener instead.
 */
public class RemoteActivity extends BaseActivity implements OnClickListener, OnHoverListener, OnLongClickListener, OnStartPressingListener, OnTouchListener {
    /**
     * The remote on screen. loadRemote and constructRemote replace it with an element of
     * remotesList, so edits made through this field change that list entry.
     */
    RemoteObj remote = new RemoteObj();
    /**
     * Digit buttons built by createNumberLayout. onClick sends the code of any button found here.
     * It ends up holding ten buttons: nine digits plus the zero.
     */
    ArrayList<Button> numberButtons = new ArrayList<Button>(9);
    /**
     * Maps a function name to the grid button that shows it. onClick checks containsValue to
     * decide that a tap should send a code. Two functions with the same name share one key, so the
     * later button wins.
     */
    HashMap<String, Button> allButtons = new HashMap<String, Button>();
    /**
     * Remotes parsed from the private folder by retrieveAllRemotes. The list is cleared and
     * refilled on each onResume.
     */
    ArrayList<RemoteObj> remotesList = new ArrayList<RemoteObj>();

    /**
     * sliderPOS records whether the number pad is open. animateSliderUp and animateSiderDown set
     * it, and onClick reads it to decide which way to toggle.
     */
    int SLIDER_UP = 0;
    int SLIDER_DOWN = 1;
    int sliderPOS = SLIDER_DOWN;

    /**
     * Replaced with a new instance on every loadRemote, because the page count depends on whether
     * the remote is a TV remote.
     */
    RemoteAdapter adapter;

    /**
     * Index into remotesList of the shown remote. loadRemote clamps it, and the arrow buttons wrap
     * it around at both ends.
     */
    int currRemoteIndex = 0;
    /**
     * Set by loadRemote. A custom remote always shows the color bar and gets the "+" placeholder
     * function in its grid.
     */
    boolean isCustom = false;

    /**
     * Makes the custom-remote help popup appear at most once per activity instance.
     */
    boolean showed = false;

    /**
     * Read from the "edit" intent extra. It switches button listeners, backgrounds, grid size and
     * the tray on or off.
     */
    boolean isEditing = false;
    /**
     * Display density, used to turn dp sizes into pixels. For example, 76 dp at density 2 becomes
     * 152 px.
     */
    float dpi = 1f;

    /**
     * Tutorial step from 1 to 5. Going past 5 finishes the tutorial, and going below 1 cancels it.
     */
    int currentTutorialStep = 1;
    /**
     * One-based page number kept by the page listener, so onResume can restore the page with
     * currentPage - 1.
     */
    public int currentPage = 1;
    ImageViewOpaque chUp, chDown, volUp, volDown, arrowDown, arrowUp, arrowLeft, arrowRight, okCenter;
    Button yellowButton, blueButton, redButton, greenButton;
    LinearLayout colorBB;
    TextView remoteNameView;
    LinearLayout numbersLayout;
    ImageView selectLeft, selectRight, settings, swipeImage;
    LayoutInflater inflater;
    GestureDetector gestureDetector;
    LinearLayout removedButtonsContainer;
    RelativeLayout parent;
    RelativeLayout rightSideRemote;
    View numberShader;
    IRCommunication IRChannel;
    ViewPager viewPager;
    LinearLayout linearLayCommands;
    RelativeLayout linearLayCommandsRight, devicesSelector;
    LinearLayout swipeLayout;
    LinearLayout numberLine;
    Button plus, commandPower, command1, command2, command3;
    ImageButton numberSlider;
    TextView volPlusTXT, volMinusTxt, chPlusTXT, chMinusTXT;
    NDSpinner selectRemoteSpinner;
    ImageButton numberSlider2;
    View saveDeviceBar, next, keep;
    /**
     * Id of the last-used remote, read from preferences in onResume. retrieveAllRemotes matches it
     * against file names to pick currRemoteIndex.
     */
    String currentRemoteId;

    /**
     * Shake-to-clear for the grid in edit mode. The detector unregisters itself first, so further
     * shakes cannot stack confirmations while the dialog is open. Both buttons register it again.
     */
    ShakeDetector mShakeDetector = new ShakeDetector(new OnShakeListener() {
        public void onShake() {
            stopListeningForShake();
            showPopupOkCancel(getString(R.string.clear_buttons_confirm), getString(R.string.information),
                    new ConfirmDialogInterface() {
                        public boolean ok() {
                            listenForShake();
                            if (selectedButton != null) {
                                selectedButton.clearAnimation();
                                selectedButton = null;
                            }
                            // Every grid cell that holds a function is moved into the tray.
                            // deleteButton is told not to save, so the whole clear costs a single
                            // write after the loop.
                            for (int y = 0; y < buttonMatrix.size(); y++) {
                                for (int x = 0; x < buttonMatrix.get(y).size(); x++) {
                                    if (buttonMatrix.get(y).get(x).getTag() != null) {
                                        deleteButton(buttonMatrix.get(y).get(x), false);
                                    }
                                }
                            }

                            writeRemoteOnSdcard(remote);
                            return false;
                        }

                        public boolean cancel() {
                            listenForShake();
                            return false;
                        }
                    }, false);
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. initButtons looks up views inside the two inflated page layouts, so
        // they must be inflated first. It also finds viewPager, so it must run before the adapter
        // is attached.
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.remote);
        // Read before initButtons, which picks the long-click and start-pressing listeners
        // depending on this flag.
        isEditing = getIntent().getBooleanExtra("edit", false);
        removedButtonsContainer = (LinearLayout) findViewById(R.id.removedButtonsContainer);
        selectRemoteSpinner = (NDSpinner) findViewById(R.id.selectRemoteSpinner);
        saveDeviceBar = findViewById(R.id.saveDeviceBar);

        next = findViewById(R.id.testNextDevice);
        keep = findViewById(R.id.testKeepDevice);

        dpi = getResources().getDisplayMetrics().density;
        IRChannel = IRFactory.createIRChannel();

        inflater = this.getLayoutInflater();
        // Both page layouts are inflated without a parent. The pager adapter adds them as pages
        // later.
        linearLayCommands = (LinearLayout) this.getLayoutInflater().inflate(R.layout.center_remote, null);
        linearLayCommandsRight = (RelativeLayout) this.getLayoutInflater().inflate(R.layout.right_side_remote, null);
        initButtons();

        // This first adapter sees the empty RemoteObj created with the field. loadRemote swaps in
        // a new adapter once a real remote is loaded.
        adapter = new RemoteAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);

        // Page 0 is the fixed TV layout when the remote is a TV remote, and the grid otherwise.
        // Page 1 is always the grid. In edit mode, the tray and shake-to-clear are shown only
        // while a grid is visible.
        viewPager.setOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // For example, position 1 gives page 2, and onResume turns that back into item 1.
                currentPage = position + 1;
                if (position == 0) {
                    swipeImage.setImageDrawable(getResources().getDrawable(R.drawable.swipe_left));
                    if (isEditing) {
                        // The TV page has no free grid, so the tray is hidden and shake detection
                        // is stopped.
                        if (remote.isIs_tv()) {
                            findViewById(R.id.removedButtonsSlider).setVisibility(View.GONE);
                            stopListeningForShake();
                        } else {
                            findViewById(R.id.removedButtonsSlider).setVisibility(View.VISIBLE);
                            listenForShake();
                        }
                    }
                }
                if (position == 1) {
                    swipeImage.setImageDrawable(getResources().getDrawable(R.drawable.swipe_right));
                    if (isEditing) {
                        findViewById(R.id.removedButtonsSlider).setVisibility(View.VISIBLE);
                        // In edit mode, the second page shows the shake hint instead of the swipe
                        // hint.
                        swipeImage.setImageDrawable(getResources().getDrawable(R.drawable.shake));
                        listenForShake();
                    }
                }

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        // These three run on every create. Each one checks its own preference or intent extra to
        // decide whether to show anything.
        handleReview();
        handleTutorial();

        handleRemoteTesting();

        // The floating remote starts only when its preference is set. TaskerService is started on
        // every create.
        startChatHead();
        startService(new Intent(this, TaskerService.class));

        // Settings opens on top of this screen. This activity stays underneath it.
        if (getIntent().hasExtra("forward_to_settings")) {
            Intent settingsScreen = new Intent(RemoteActivity.this, Settings.class);
            startActivity(settingsScreen);
        }
    }

    public void startChatHead() {
        // Compares against the string "true", so any other stored value, or the default "false",
        // leaves the service off.
        if (retrieveStringFromPreff("floating_remote", "false").equals("true")) {
            startService(new Intent(this, ChatHeadService.class));
        }
    }

    /**
     * Testing flow for a candidate remote. RESULT_TESTDEVICE_FAIL is set up front so leaving any other way
     * reports the same as Next. Keep reports RESULT_TESTDEVICE_SUCCESS and asks for a model name.
     */
    public void handleRemoteTesting() {
        if (getIntent().getBooleanExtra("testing", false)) {
            saveDeviceBar.setVisibility(View.VISIBLE);
            setResult(TestDevice.RESULT_TESTDEVICE_FAIL);
        }

        // Keep marks the test a success and then waits for a model name before anything is saved.
        keep.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                setResult(TestDevice.RESULT_TESTDEVICE_SUCCESS);
                promptForModelName();
            }
        });

        // Next rejects the candidate. Its JSON file, named after the remote id, is deleted from
        // the private folder, and the stored remote count goes down by one. For example, 3 loaded
        // remotes leave 2.
        next.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                File mydir = ApplicationContext.getAppContext().getDir(Globals.FAIRY_FOLDER, Context.MODE_PRIVATE);
                File fileWithinMyDir = new File(mydir, remote.getId() + ".json");
                fileWithinMyDir.delete();
                putIntToPreff(Globals.FAIRY_NO_REMOTES, remotesList.size() - 1);
                // With one remote or none loaded, the rejected one was the only remote, so the
                // last-used id is cleared.
                if (remotesList.size() <= 1)
                    putStringToPreff(Globals.FAIRY_PREFF_LASTUSED, "");
                setResult(TestDevice.RESULT_TESTDEVICE_FAIL);
                finish();
            }
        });

    }

    /**
     * Asks for the model of a remote that passed testing. The saved name is the brand plus the
     * upper-cased input. For example, brand "Sony" and input "str-d672" give "Sony STR-D672".
     */
    private void promptForModelName() {
        if (inflater == null)
            inflater = this.getLayoutInflater();
        View infoPopupLayout = inflater.inflate(R.layout.popup_info_layout, null);
        ImageView icon = (ImageView) infoPopupLayout.findViewById(R.id.icon);
        icon.setImageDrawable(getResources().getDrawable(R.drawable.popup_icon_info));
        TextView messageTxt = (TextView) infoPopupLayout.findViewById(R.id.message);
        messageTxt.setText(getString(R.string.enter_model_name));
        messageTxt.setTypeface(tf);
        TextView titleTv = (TextView) infoPopupLayout.findViewById(R.id.title);
        titleTv.setText(getString(R.string.information));
        titleTv.setTypeface(tf_bold);
        final EditText nameEdit = (EditText) infoPopupLayout.findViewById(R.id.edit);
        nameEdit.setVisibility(View.VISIBLE);
        nameEdit.setText("");
        // Shown only as a hint. The field itself starts empty.
        nameEdit.setHint("STR-D672E4");
        nameEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(infoPopupLayout);
        dialog.show();

        final TextView ok = (TextView) infoPopupLayout.findViewById(R.id.ok);
        ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Input made only of spaces counts as empty. The dialog stays open and an error
                // popup is shown over it.
                if (nameEdit.getText().toString().trim().length() == 0) {
                    showPopupMessage(getString(R.string.please_enter_remote_name), getString(R.string.error), null);
                } else {
                    saveDeviceBar.setVisibility(View.GONE);
                    remote.setName(remote.getBrand() + " " + nameEdit.getText().toString().toUpperCase());
                    writeRemoteOnSdcard(remote);
                    dialog.dismiss();
                    // onResume is called directly so the list, the spinner and the header reload
                    // with the new name.
                    onResume();
                    Toast.makeText(RemoteActivity.this, getString(R.string.remote_saved), Toast.LENGTH_LONG).show();
                    // Both calls open popups: first the mute-on-call offer, if a mute function
                    // exists, then the task offer.
                    handleMuteOnCall();

                    handleTasks();

                    // The model is reported on a separate thread. It sends the raw text as typed,
                    // without the brand prefix or upper-casing. All three values are URL-encoded
                    // as UTF-8, and any failure is only printed.
                    new Thread() {
                        public void run() {
                            try {
                                HttpConnectionUtils.readFromUrl(Globals.ASSOCIATE_MODEL + "?udid="
                                        + URLEncoder.encode(getUDID(), "UTF-8") + "&model="
                                        + URLEncoder.encode(nameEdit.getText().toString(), "UTF-8") + "&id="
                                        + URLEncoder.encode(remote.getId(), "UTF-8"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }.start();
                }
            }
        });
    }

    /**
     * Offers to open the task list. "No" does nothing.
     */
    public void handleTasks() {
        showPopupOkCancel(getString(R.string.tips_create_tasks_for_remote), getString(R.string.information),
                new ConfirmDialogInterface() {

                    public boolean ok() {
                        Intent i = new Intent(RemoteActivity.this, ListTasks.class);
                        startActivity(i);
                        return false;
                    }

                    public boolean cancel() {
                        return false;
                    }
                }, false, getString(R.string.yes), getString(R.string.no));
    }

    /**
     * Offers a task that sends the remote's mute function on an incoming call. TV slots are
     * searched before grid functions. The first function whose name contains "mute", ignoring
     * case, is used, and the method then returns, so at most one popup is shown.
     */
    public void handleMuteOnCall() {
        ArrayList<RemoteFunction> list = new ArrayList<RemoteFunction>();
        Set<String> keys = remote.getTv_buttons().keySet();
        for (String key : keys) {
            list.add(remote.getTv_buttons().get(key));
        }
        for (RemoteFunction fct : remote.getAll_codes()) {
            list.add(fct);
        }

        for (RemoteFunction fct : list) {
            if (fct.getFunction().toLowerCase().contains("mute")) {
                final RemoteFunction f = fct;
                showPopupOkCancel(getString(R.string.tips_create_mute_task), getString(R.string.information),
                        new ConfirmDialogInterface() {

                            // The task is built here and handed to ViewTask as an extra. Nothing
                            // is saved in this method. setRemoteSource changes the function object
                            // that the remote itself holds.
                            public boolean ok() {
                                Task tsk = new Task();
                                tsk.setName("MUTE " + remote.getName().toUpperCase());
                                tsk.setAction("com.cynolio.tasks.incoming_call");
                                tsk.setConditionTitle(getString(R.string.task_if_phonecall));
                                tsk.setConditionSubtitle(getString(R.string.task_if_phonecall_sub));
                                f.setRemoteSource(remote.getName().toUpperCase());
                                tsk.setFunction(f);
                                Intent i = new Intent(RemoteActivity.this, ViewTask.class);
                                i.putExtra("task", tsk);
                                startActivity(i);
                                return false;
                            }

                            public boolean cancel() {
                                return false;
                            }
                        }, false, getString(R.string.yes), getString(R.string.no));
                return;
            }
        }
    }

    /**
     * Reads ANDROID_ID through Settings.System, using the key constant from Settings.Secure. It is
     * used as the device id when reporting a model.
     */
    public String getUDID() {
        return android.provider.Settings.System.getString(super.getContentResolver(), Secure.ANDROID_ID);
    }

    /**
     * Five-step tutorial overlay added on top of the content. Only finishing step 5 stores
     * "shown_tutorial". Cancelling from step 1 hides the overlay without storing it, so the
     * tutorial comes back on the next create.
     */
    public void handleTutorial() {
        String tutShown = retrieveStringFromPreff("shown_tutorial", "");
        if (tutShown.length() <= 0) {
            ViewGroup tutRoot = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.tutorial, null);
            final View tut = tutRoot.findViewById(R.id.tutRoot);
            final TextView title = (TextView) tut.findViewById(R.id.tutTitle);
            final TextView text = (TextView) tut.findViewById(R.id.tutText);
            final Button skip = (Button) tut.findViewById(R.id.skip);
            final Button next = (Button) tut.findViewById(R.id.next);
            final View image = tut.findViewById(R.id.tutImage);
            title.setTypeface(tf_bold);
            text.setTypeface(tf);

            skip.setTypeface(tf);
            next.setTypeface(tf_bold);

            image.setBackgroundResource(R.drawable.tutorial_1);
            skip.setText("CANCEL");
            addContentView(tutRoot, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // The left button works as Previous, or as Cancel on step 1. Moving back always leaves
            // the last step, so the right button's label is reset to NEXT.
            skip.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    next.setText("NEXT");
                    currentTutorialStep--;
                    // The label stays "previous" while the new step is above 1. Step 1 puts CANCEL
                    // back in its repeat handler.
                    if (currentTutorialStep > 1) {
                        skip.setText(R.string.previous);
                    }
                    // Going below step 1 fades the whole overlay out over 500 ms and then empties
                    // and hides it.
                    if (currentTutorialStep < 1) {
                        AlphaAnimation anim = new AlphaAnimation(1, 0);
                        anim.setDuration(500);
                        anim.setAnimationListener(new AnimationListener() {

                            public void onAnimationStart(Animation animation) {
                            }

                            public void onAnimationRepeat(Animation animation) {
                            }

                            public void onAnimationEnd(Animation animation) {
                                tutRoot.removeAllViews();
                                tutRoot.setVisibility(View.GONE);
                            }
                        });
                        tutRoot.startAnimation(anim);
                    } else {
                        // Each step change fades the card to transparent over 400 ms and reverses
                        // once. The new title, text and image are set in onAnimationRepeat, while
                        // the card is fully transparent, so the swap is never seen.
                        switch (currentTutorialStep) {
                            case 1:
                                AlphaAnimation anim0 = new AlphaAnimation(1, 0);
                                anim0.setDuration(400);
                                anim0.setRepeatMode(Animation.REVERSE);
                                anim0.setRepeatCount(1);
                                anim0.setAnimationListener(new AnimationListener() {

                                    public void onAnimationStart(Animation animation) {
                                    }

                                    public void onAnimationRepeat(Animation animation) {
                                        title.setText(R.string.tut_title_1);
                                        text.setText(R.string.tut_text_1);
                                        image.setBackgroundResource(R.drawable.tutorial_1);
                                        skip.setText("CANCEL");
                                    }

                                    public void onAnimationEnd(Animation animation) {
                                    }
                                });
                                tut.startAnimation(anim0);
                                break;
                            case 2:
                                AlphaAnimation anim = new AlphaAnimation(1, 0);
                                anim.setDuration(400);
                                anim.setRepeatMode(Animation.REVERSE);
                                anim.setRepeatCount(1);
                                anim.setAnimationListener(new AnimationListener() {

                                    public void onAnimationStart(Animation animation) {
                                    }

                                    public void onAnimationRepeat(Animation animation) {
                                        title.setText(R.string.tut_title_2);
                                        text.setText(R.string.tut_text_2);
                                        image.setBackgroundResource(R.drawable.tutorial_2);
                                    }

                                    public void onAnimationEnd(Animation animation) {

                                    }
                                });
                                tut.startAnimation(anim);
                                break;
                            case 3:
                                AlphaAnimation anim2 = new AlphaAnimation(1, 0);
                                anim2.setDuration(400);
                                anim2.setRepeatMode(Animation.REVERSE);
                                anim2.setRepeatCount(1);
                                anim2.setAnimationListener(new AnimationListener() {

                                    public void onAnimationStart(Animation animation) {
                                    }

                                    public void onAnimationRepeat(Animation animation) {
                                        title.setText(R.string.tut_title_3);
                                        text.setText(R.string.tut_text_3);
                                        image.setBackgroundResource(R.drawable.tutorial_3);
                                    }

                                    public void onAnimationEnd(Animation animation) {

                                    }
                                });
                                tut.startAnimation(anim2);
                                break;
                            case 4:
                                AlphaAnimation anim3 = new AlphaAnimation(1, 0);
                                anim3.setDuration(400);
                                anim3.setRepeatMode(Animation.REVERSE);
                                anim3.setRepeatCount(1);
                                anim3.setAnimationListener(new AnimationListener() {

                                    public void onAnimationStart(Animation animation) {
                                    }

                                    public void onAnimationRepeat(Animation animation) {
                                        title.setText(R.string.tut_title_4);
                                        text.setText(R.string.tut_text_4);
                                        image.setBackgroundResource(R.drawable.tutorial_4);
                                    }

                                    public void onAnimationEnd(Animation animation) {

                                    }
                                });
                                tut.startAnimation(anim3);
                                break;
                            case 5:
                                AlphaAnimation anim4 = new AlphaAnimation(1, 0);
                                anim4.setDuration(400);
                                anim4.setRepeatMode(Animation.REVERSE);
                                anim4.setRepeatCount(1);
                                anim4.setAnimationListener(new AnimationListener() {

                                    public void onAnimationStart(Animation animation) {
                                    }

                                    public void onAnimationRepeat(Animation animation) {
                                        title.setText(R.string.tut_title_5);
                                        text.setText(R.string.tut_text_5);
                                        image.setBackgroundResource(R.drawable.tutorial_5);
                                        next.setText("FINISH");
                                    }

                                    public void onAnimationEnd(Animation animation) {

                                    }
                                });
                                tut.startAnimation(anim4);
                                break;

                        }
                    }
                }
            });

            // The right button moves forward, so the left one always becomes Previous afterwards.
            next.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    currentTutorialStep++;
                    skip.setText(R.string.previous);
                    // Going past step 5 stores "shown_tutorial" before the 500 ms fade-out, so the
                    // tutorial is not shown again.
                    if (currentTutorialStep > 5) {
                        putStringToPreff("shown_tutorial", "true");
                        AlphaAnimation anim = new AlphaAnimation(1, 0);
                        anim.setDuration(500);
                        anim.setAnimationListener(new AnimationListener() {

                            public void onAnimationStart(Animation animation) {
                            }

                            public void onAnimationRepeat(Animation animation) {
                            }

                            public void onAnimationEnd(Animation animation) {
                                tutRoot.removeAllViews();
                                tutRoot.setVisibility(View.GONE);
                            }
                        });
                        tutRoot.startAnimation(anim);
                    } else {
                        switch (currentTutorialStep) {
                            case 2:
                                AlphaAnimation anim = new AlphaAnimation(1, 0);
                                anim.setDuration(400);
                                anim.setRepeatMode(Animation.REVERSE);
                                anim.setRepeatCount(1);
                                anim.setAnimationListener(new AnimationListener() {

                                    public void onAnimationStart(Animation animation) {
                                    }

                                    public void onAnimationRepeat(Animation animation) {
                                        title.setText(R.string.tut_title_2);
                                        text.setText(R.string.tut_text_2);
                                        image.setBackgroundResource(R.drawable.tutorial_2);
                                    }

                                    public void onAnimationEnd(Animation animation) {

                                    }
                                });
                                tut.startAnimation(anim);
                                break;
                            case 3:
                                AlphaAnimation anim2 = new AlphaAnimation(1, 0);
                                anim2.setDuration(400);
                                anim2.setRepeatMode(Animation.REVERSE);
                                anim2.setRepeatCount(1);
                                anim2.setAnimationListener(new AnimationListener() {

                                    public void onAnimationStart(Animation animation) {
                                    }

                                    public void onAnimationRepeat(Animation animation) {
                                        title.setText(R.string.tut_title_3);
                                        text.setText(R.string.tut_text_3);
                                        image.setBackgroundResource(R.drawable.tutorial_3);
                                    }

                                    public void onAnimationEnd(Animation animation) {

                                    }
                                });
                                tut.startAnimation(anim2);
                                break;
                            case 4:
                                AlphaAnimation anim3 = new AlphaAnimation(1, 0);
                                anim3.setDuration(400);
                                anim3.setRepeatMode(Animation.REVERSE);
                                anim3.setRepeatCount(1);
                                anim3.setAnimationListener(new AnimationListener() {

                                    public void onAnimationStart(Animation animation) {
                                    }

                                    public void onAnimationRepeat(Animation animation) {
                                        title.setText(R.string.tut_title_4);
                                        text.setText(R.string.tut_text_4);
                                        image.setBackgroundResource(R.drawable.tutorial_4);
                                    }

                                    public void onAnimationEnd(Animation animation) {

                                    }
                                });
                                tut.startAnimation(anim3);
                                break;
                            case 5:
                                AlphaAnimation anim4 = new AlphaAnimation(1, 0);
                                anim4.setDuration(400);
                                anim4.setRepeatMode(Animation.REVERSE);
                                anim4.setRepeatCount(1);
                                anim4.setAnimationListener(new AnimationListener() {

                                    public void onAnimationStart(Animation animation) {
                                    }

                                    public void onAnimationRepeat(Animation animation) {
                                        // On the last step the right button reads FINISH, and the
                                        // next tap goes past step 5.
                                        title.setText(R.string.tut_title_5);
                                        text.setText(R.string.tut_text_5);
                                        image.setBackgroundResource(R.drawable.tutorial_5);
                                        next.setText("FINISH");
                                    }

                                    public void onAnimationEnd(Animation animation) {

                                    }
                                });
                                tut.startAnimation(anim4);
                                break;

                        }
                    }
                }
            });
        }
    }

    /**
     * Asks for a store review once. Until "asked_for_review" is stored, the third start shows an
     * editing tip. Any start after the tenth shows the review request, provided more than a day
     * has passed since the first start.
     */
    public void handleReview() {
        String alreadyAsked = retrieveStringFromPreff("asked_for_review", "");
        if (alreadyAsked.length() <= 0) {
            // 86,400,000 ms.
            long oneDay = 24 * 60 * 60 * 1000;
            int numStarts = retrieveIntFromPreff("num_starts");
            // A missing first_start reads as 0, so the one-day check passes as soon as the start
            // count allows.
            String firstStartStr = retrieveStringFromPreff("first_start", "0");
            long firstStart = Long.parseLong(firstStartStr);
            if (numStarts == 3) {
                showPopupMessage(getString(R.string.tips_edit_remote), getString(R.string.did_you_know), null);
            }
            if (numStarts > 10) {
                if (System.currentTimeMillis() > firstStart + oneDay) {
                    // Stored before the popup appears, so the request happens only once, whatever
                    // the user answers.
                    putStringToPreff("asked_for_review", "true");
                    showPopupOkCancel(getString(R.string.ask_for_review), getString(R.string.information),
                            new ConfirmDialogInterface() {
                                @Override
                                public boolean ok() {
                                    Toast.makeText(RemoteActivity.this, R.string.review_thank_you, Toast.LENGTH_LONG)
                                            .show();
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    // Opens the market details URI for this app's own package
                                    // name.
                                    i.setData(Uri.parse("market://details?id=" + ApplicationContext.getAppContext().getPackageName()));
                                    startActivity(i);
                                    return false;
                                }

                                @Override
                                public boolean cancel() {
                                    return false;
                                }
                            }, false);
                }

            }
        }
    }

    @Override
    protected void onPause() {
        // Stops the accelerometer listener while the screen is in the background. onResume
        // registers it again in edit mode.
        super.onPause();
        stopListeningForShake();
    }

    /**
     * Registers at SENSOR_DELAY_UI. onPause unregisters; onResume and page changes in edit mode
     * turn it on and off.
     */
    public void listenForShake() {
        SensorManager sensorMgr = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        sensorMgr.registerListener(mShakeDetector, sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
    }

    public void stopListeningForShake() {
        // Removes mShakeDetector from every sensor it was registered for.
        SensorManager sensorMgr = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        sensorMgr.unregisterListener(mShakeDetector);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rebuilds everything from disk each time the screen becomes visible. It also runs when name
     * popups call it directly after a save. With no remotes left, the activity closes.
     */
    @Override
    protected void onResume() {
        Logger.d("on resume onresume");
        super.onResume();
        currentRemoteId = retrieveStringFromPreff(Globals.FAIRY_PREFF_LASTUSED);
        // Also sets currRemoteIndex to the file that matches the last-used id.
        retrieveAllRemotes();
        if (remotesList.size() > 0) {
            // loadRemote selects the remote through currRemoteIndex, as just set by
            // retrieveAllRemotes.
            loadRemote(currentRemoteId);
            try {
                // Any exception while restoring the previous page is ignored.
                viewPager.setCurrentItem(currentPage - 1);
            } catch (Exception e) {
            }
            // The tray and shake-to-clear as onPageSelected sets them for the page now shown.
            if (isEditing) {
                if (remote.isIs_tv() && viewPager.getCurrentItem() == 0) {
                    findViewById(R.id.removedButtonsSlider).setVisibility(View.GONE);
                    stopListeningForShake();
                } else {
                    findViewById(R.id.removedButtonsSlider).setVisibility(View.VISIBLE);
                    listenForShake();
                }
            }
        } else {
            finish();
        }
    }

    /**
     * Shows remotesList[currRemoteIndex]. The id argument is not used. The index is first clamped
     * into range: with 3 remotes, 5 becomes 2 and -1 becomes 0. The list must not be empty, which
     * onResume checks.
     */
    private void loadRemote(String id) {
        if (currRemoteIndex > remotesList.size() - 1) {
            currRemoteIndex = remotesList.size() - 1;

        } else if (currRemoteIndex < 0) {
            currRemoteIndex = 0;
        }
        remote = remotesList.get(currRemoteIndex);

        currentRemoteId = remote.getId();
        // Stored as last used, so the next onResume comes back to this remote.
        putStringToPreff(Globals.FAIRY_PREFF_LASTUSED, currentRemoteId);
        remoteNameView.setText(remote.getName());

        Logger.d("how many fcts ? allcodes:  " + remote.getAll_codes().size() + "  tv_buttons " + remote.getTv_buttons().size());
        adapter = new RemoteAdapter();
        // A new adapter is needed because the page count depends on is_tv. Setting it returns the
        // pager to page 0.
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);

        Logger.d("customs remotes in preff " + retrieveStringFromPreff(Globals.FAIRY_CUSTOMS));
        Logger.d("id to search " + remote.getId());
        // The customs preference holds "_" plus the id of each custom remote. A remote in that
        // list whose status is 9 is still treated as not custom.
        if (retrieveStringFromPreff(Globals.FAIRY_CUSTOMS).contains("_" + remote.getId())) {
            if (remote.getStatus() == 9) {
                isCustom = false;
            } else
                isCustom = true;
        } else {
            isCustom = false;
        }
        if (isCustom) {
            // The help popup is shown only when its show-again preference is "true", and at most
            // once per activity.
            if (retrieveStringFromPreff(Globals.FAIRY_PREFF_CUSTOM_SHOWAGAIN).equals("true") && !showed) {
                showPopupMessage(getString(R.string.custom_help), getString(R.string.err_title_info), null);
                showed = true;
            }
        }
        constructRemote();
    }

    /**
     * Binds the fixed TV controls. On each control, the R.string.tag tag holds the slot key and
     * the plain tag holds the slot's function, or null. An empty slot is dimmed to 0.3 alpha but
     * stays clickable, so a tap opens the chooser for that slot. The number pad and grid are
     * rebuilt for every remote.
     */
    private void constructRemote() {
        Logger.d("is remote ? " + remote.isIs_tv());
        remote = remotesList.get(currRemoteIndex);
        if (remote.isIs_tv()) {// CONSTRUCT TV REMOTE
            commandPower.setTag(R.string.tag, Globals.FCT_POWER);
            commandPower.setTag(remote.getTv_buttons().get(Globals.FCT_POWER));
            commandPower.setTypeface(tf);
            if (remote.getTv_buttons().get(Globals.FCT_POWER) == null) {
                commandPower.setText(getString(R.string.function_unset));
                commandPower.setBackground(getResources().getDrawable(R.drawable.normal_button_selector));
                makeDisabled(commandPower);
            } else {
                // A power slot whose function name contains "power" shows the power icon with no
                // text. Any other function in the slot shows its name on a plain button.
                if (remote.getTv_buttons().get(Globals.FCT_POWER).getFunction().toLowerCase().contains("power")) {
                    commandPower.setBackground(getResources().getDrawable(R.drawable.power_selector));
                    commandPower.setText("");
                } else {
                    commandPower.setBackground(getResources().getDrawable(R.drawable.normal_button_selector));
                    setTextPerButton(commandPower, remote.getTv_buttons().get(Globals.FCT_POWER).getFunction());
                }
                makeEnabled(commandPower);
            }

            command1.setTag(R.string.tag, Globals.FCT_MUTE);
            command1.setTag(remote.getTv_buttons().get(Globals.FCT_MUTE));
            if (remote.getTv_buttons().get(Globals.FCT_MUTE) == null) {
                command1.setText(getString(R.string.function_unset));
                makeDisabled(command1);
            } else {
                setTextPerButton(command1, remote.getTv_buttons().get(Globals.FCT_MUTE).getFunction());
                makeEnabled(command1);
            }

            command2.setTag(R.string.tag, Globals.FCT_BUT2);
            command2.setTag(remote.getTv_buttons().get(Globals.FCT_BUT2));
            if (remote.getTv_buttons().get(Globals.FCT_BUT2) == null) {
                command2.setText(getString(R.string.function_unset));
                makeDisabled(command2);
            } else {
                setTextPerButton(command2, remote.getTv_buttons().get(Globals.FCT_BUT2).getFunction());
                makeEnabled(command2);
            }

            command3.setTag(R.string.tag, Globals.FCT_BUT3);
            command3.setTag(remote.getTv_buttons().get(Globals.FCT_BUT3));
            if (remote.getTv_buttons().get(Globals.FCT_BUT3) == null) {
                command3.setText(getString(R.string.function_unset));
                makeDisabled(command3);
            } else {
                setTextPerButton(command3, remote.getTv_buttons().get(Globals.FCT_BUT3).getFunction());
                makeEnabled(command3);
            }

            command1.setTypeface(tf);
            command2.setTypeface(tf);
            command3.setTypeface(tf);

            // The volume and channel buttons are images with separate text views. Both are dimmed
            // or shown together, and only the text view gets the function name.
            volUp.setTag(R.string.tag, Globals.FCT_VOLUP);
            volUp.setTag(remote.getTv_buttons().get(Globals.FCT_VOLUP));
            volPlusTXT.setTypeface(tf_bold);
            if (remote.getTv_buttons().get(Globals.FCT_VOLUP) == null) {
                makeDisabled(volUp);
                makeDisabled(volPlusTXT);
            } else {
                setTextPerButton(volPlusTXT, remote.getTv_buttons().get(Globals.FCT_VOLUP).getFunction());
                makeEnabled(volUp);
                makeEnabled(volPlusTXT);
            }

            volDown.setTag(R.string.tag, Globals.FCT_VOLDO);
            volDown.setTag(remote.getTv_buttons().get(Globals.FCT_VOLDO));
            volMinusTxt.setTypeface(tf_bold);
            if (remote.getTv_buttons().get(Globals.FCT_VOLDO) == null) {
                makeDisabled(volDown);
                makeDisabled(volMinusTxt);
            } else {
                setTextPerButton(volMinusTxt, remote.getTv_buttons().get(Globals.FCT_VOLDO).getFunction());
                makeEnabled(volDown);
                makeEnabled(volMinusTxt);
            }

            chUp.setTag(R.string.tag, Globals.FCT_CHUP);
            chUp.setTag(remote.getTv_buttons().get(Globals.FCT_CHUP));
            chPlusTXT.setTypeface(tf_bold);
            if (remote.getTv_buttons().get(Globals.FCT_CHUP) == null) {
                makeDisabled(chPlusTXT);
                makeDisabled(chUp);
            } else {
                setTextPerButton(chPlusTXT, remote.getTv_buttons().get(Globals.FCT_CHUP).getFunction());
                makeEnabled(chPlusTXT);
                makeEnabled(chUp);
            }

            chDown.setTag(R.string.tag, Globals.FCT_CHDO);
            chDown.setTag(remote.getTv_buttons().get(Globals.FCT_CHDO));
            chMinusTXT.setTypeface(tf_bold);
            if (remote.getTv_buttons().get(Globals.FCT_CHDO) == null) {
                makeDisabled(chMinusTXT);
                makeDisabled(chDown);
            } else {
                setTextPerButton(chMinusTXT, remote.getTv_buttons().get(Globals.FCT_CHDO).getFunction());
                makeEnabled(chMinusTXT);
                makeEnabled(chDown);
            }

            // Arrow and OK controls have no label, so they only change opacity.
            arrowDown.setTag(R.string.tag, Globals.FCT_CURDO);
            arrowDown.setTag(remote.getTv_buttons().get(Globals.FCT_CURDO));
            if (remote.getTv_buttons().get(Globals.FCT_CURDO) == null) {
                makeDisabled(arrowDown);
            } else {
                makeEnabled(arrowDown);
            }

            arrowUp.setTag(R.string.tag, Globals.FCT_CURUP);
            arrowUp.setTag(remote.getTv_buttons().get(Globals.FCT_CURUP));
            if (remote.getTv_buttons().get(Globals.FCT_CURUP) == null) {
                makeDisabled(arrowUp);
            } else {
                makeEnabled(arrowUp);
            }

            arrowLeft.setTag(R.string.tag, Globals.FCT_CURL);
            arrowLeft.setTag(remote.getTv_buttons().get(Globals.FCT_CURL));
            if (remote.getTv_buttons().get(Globals.FCT_CURL) == null) {
                makeDisabled(arrowLeft);
            } else {
                makeEnabled(arrowLeft);
            }

            arrowRight.setTag(R.string.tag, Globals.FCT_CURR);
            arrowRight.setTag(remote.getTv_buttons().get(Globals.FCT_CURR));
            if (remote.getTv_buttons().get(Globals.FCT_CURR) == null) {
                makeDisabled(arrowRight);
            } else {
                makeEnabled(arrowRight);
            }

            // The centre OK button uses the FCT_BUT1 slot.
            okCenter.setTag(R.string.tag, Globals.FCT_BUT1);
            okCenter.setTag(remote.getTv_buttons().get(Globals.FCT_BUT1));
            if (remote.getTv_buttons().get(Globals.FCT_BUT1) == null) {
                makeDisabled(okCenter);
            } else {
                makeEnabled(okCenter);
            }
        }
        createNumberLayout();
        createRightSideRemote();
        // dismissLoading runs at the end of every rebuild, even when the remote is not a TV
        // remote.
        dismissLoading();
    }

    /**
     * Binds the four color buttons only when the remote has colors. Each of the four color keys
     * must then be present in the map.
     */
    private void constructColorButtons() {
        if (remote.isHas_colors()) {
            Set<String> keys = remote.getColors().keySet();
            for (String st : keys) {
                Logger.d("key color " + st);
                Logger.d("key color " + remote.getColors().get(st));
            }

            yellowButton.setTag(remote.getColors().get(Globals.FCT_YELLOW).getCode1());
            greenButton.setTag(remote.getColors().get(Globals.FCT_GREEN).getCode1());
            blueButton.setTag(remote.getColors().get(Globals.FCT_BLUE).getCode1());
            redButton.setTag(remote.getColors().get(Globals.FCT_RED).getCode1());

            // The plain tag ends up holding the RemoteFunction, and onClick passes it to sendCode.
            yellowButton.setTag(remote.getColors().get(Globals.FCT_YELLOW));
            greenButton.setTag(remote.getColors().get(Globals.FCT_GREEN));
            blueButton.setTag(remote.getColors().get(Globals.FCT_BLUE));
            redButton.setTag(remote.getColors().get(Globals.FCT_RED));
        }
    }

    /**
     * Returns {x, y} of the button in buttonMatrix. The break leaves only the inner loop, but each
     * button occurs once, so the result holds. A button that is not in the grid, such as a tray
     * button, comes back as {0, 0}, the same as the top-left cell.
     */
    public int[] getButtonPosition(Button btn) {
        int[] res = new int[2];
        for (int y = 0; y < buttonMatrix.size(); y++) {
            for (int x = 0; x < buttonMatrix.get(y).size(); x++) {
                if (btn == buttonMatrix.get(y).get(x)) {
                    res[0] = x;
                    res[1] = y;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Button picked in edit mode that is waiting for a target. It is either a grid button or a
     * tray button, pulses while selected, and is cleared after a move, swap or delete.
     */
    Button selectedButton = null;

    private void animateSelectedButton(View button) {
        // Scales from 1 to 1.1 around the centre for 200 ms, reversing forever, so it pulses until
        // clearAnimation is called.
        ScaleAnimation scale = new ScaleAnimation(1, 1.1f, 1, 1.1f, button.getWidth() / 2, button.getHeight() / 2);
        scale.setDuration(200);
        scale.setInterpolator(new AccelerateDecelerateInterpolator());
        scale.setRepeatCount(Animation.INFINITE);
        scale.setRepeatMode(Animation.REVERSE);
        button.startAnimation(scale);
    }

    /**
     * Edit-mode taps on grid cells and tray buttons, with four cases. A filled button with nothing
     * selected becomes the selection. An empty cell with nothing selected makes the tray pulse as
     * a hint. An empty cell with a selection receives the selected function. A filled button with
     * a selection swaps functions with it.
     */
    View.OnClickListener rightButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectedButton == null && v.getTag() != null) {
                selectedButton = (Button) v;
                animateSelectedButton(v);
            } else if (v.getTag() == null && selectedButton == null) {
                View tray = findViewById(R.id.removedButtonsSlider);
                // The tray grows to 1.2 times its size for 170 ms and shrinks back once.
                ScaleAnimation scale = new ScaleAnimation(1, 1.2f, 1, 1.2f, tray.getWidth() / 2, tray.getHeight() / 2);
                scale.setDuration(170);
                scale.setInterpolator(new AccelerateDecelerateInterpolator());
                scale.setRepeatCount(1);
                scale.setRepeatMode(Animation.REVERSE);
                tray.startAnimation(scale);
            } else if (v.getTag() == null && selectedButton != null && selectedButton.getTag() != null) {
                RemoteFunction fct = (RemoteFunction) selectedButton.getTag();
                // If the selection came from the grid, its old cell is emptied and the function
                // leaves all_codes. A tray function is not in all_codes, so its button is only
                // removed from the tray.
                if (remote.getAll_codes().contains(fct)) {
                    selectedButton.setBackgroundResource(R.drawable.plain_contour);
                    selectedButton.setTag(null);
                    selectedButton.setText("");
                    selectedButton.setTag(R.string.tag, null);
                    remote.getAll_codes().remove(fct);
                }

                selectedButton.clearAnimation();
                removedButtonsContainer.removeView(selectedButton);

                // The target cell's grid position becomes the function's stored coordinates.
                int[] pos = getButtonPosition((Button) v);
                fct.setX(pos[0]);
                fct.setY(pos[1]);

                remote.getRemoved_buttons().remove(fct);
                // Removing the function from the tray and adding it to all_codes leaves exactly
                // one copy of it, whichever list it came from.
                remote.getAll_codes().add(fct);

                Button btn = (Button) v;
                btn.setBackgroundResource(R.drawable.normal_button_selector);
                btn.setPadding((int) (5 * dpi), 0, (int) (5 * dpi), (int) (5 * dpi));
                setTextPerButton(btn, fct.getFunction());
                btn.setTag(fct);
                btn.setTag(R.string.tag, fct.getCode1());
                allButtons.put(fct.getFunction(), btn);
                btn.setTypeface(tf);
                // Inside this anonymous class, "this" is rightButtonClickListener itself, so the
                // cell keeps edit-mode handling.
                btn.setOnClickListener(this);
                btn.setOnLongClickListener(longClickListener);

                // The source cell is now empty, so it no longer opens the edit popup on a long
                // press.
                selectedButton.setOnLongClickListener(null);
                selectedButton = null;
                ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, btn.getWidth() / 2, btn.getHeight() / 2);
                scale.setDuration(270);
                scale.setInterpolator(new BounceInterpolator());

                btn.startAnimation(scale);
                writeRemoteOnSdcard(remote);
                // A drop into one of the last two rows adds a row, so spare empty rows remain.
                // With 10 rows, y = 8 gives 8 > 7, and an 11th row is added.
                if (fct.getY() > buttonMatrix.size() - 3) {
                    addButtonsRow();
                }
            } else if (v.getTag() != null && selectedButton != null) {

                // Swap case: the two functions trade grid coordinates.
                RemoteFunction oldFct = (RemoteFunction) selectedButton.getTag();
                RemoteFunction newFct = (RemoteFunction) v.getTag();

                int oldX = oldFct.getX();
                int oldY = oldFct.getY();

                oldFct.setX(newFct.getX());
                oldFct.setY(newFct.getY());

                newFct.setX(oldX);
                newFct.setY(oldY);

                // A swap between the tray and the grid also trades the two functions' lists, so
                // each is saved where it now shows.
                ArrayList<RemoteFunction> tray = remote.getRemoved_buttons();
                if (tray.contains(oldFct) != tray.contains(newFct)) {
                    RemoteFunction fromTray = tray.contains(oldFct) ? oldFct : newFct;
                    RemoteFunction fromGrid = fromTray == oldFct ? newFct : oldFct;
                    tray.set(tray.indexOf(fromTray), fromGrid);
                    remote.getAll_codes().set(remote.getAll_codes().indexOf(fromGrid), fromTray);
                }

                Button oldBtn = selectedButton;
                Button newBtn = (Button) v;

                // The buttons stay where they are and trade labels, tags and allButtons entries
                // instead.
                setTextPerButton(newBtn, oldFct.getFunction());
                newBtn.setTag(oldFct);
                newBtn.setTag(R.string.tag, oldFct.getCode1());
                allButtons.put(oldFct.getFunction(), newBtn);

                setTextPerButton(oldBtn, newFct.getFunction());
                oldBtn.setTag(newFct);
                oldBtn.setTag(R.string.tag, newFct.getCode1());
                allButtons.put(newFct.getFunction(), oldBtn);

                ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, newBtn.getWidth() / 2, newBtn.getHeight() / 2);
                scale.setDuration(270);
                scale.setInterpolator(new BounceInterpolator());
                newBtn.startAnimation(scale);
                // The same 270 ms bounce animation is started on both buttons.
                oldBtn.startAnimation(scale);
                writeRemoteOnSdcard(remote);
                selectedButton = null;
            }
        }
    };
    /**
     * Edit-mode long press on a grid button. It drops any selection and opens the popup with
     * delete, move, rename and icon. The "+" placeholder gets no popup. Returning true means no
     * click follows.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            if (selectedButton != null) {
                selectedButton.clearAnimation();
                selectedButton = null;
            }
            selectedButton = null;
            if (v.getTag() != null && v.getTag() instanceof RemoteFunction) {
                RemoteFunction rf = (RemoteFunction) v.getTag();
                if (rf.getFunction().equalsIgnoreCase("fct_fake")) {
                    return true;
                }
            }
            showPopupEditButton((Button) v);
            return true;
        }
    };
    /**
     * Grid rows of four buttons, indexed [y][x]. Each RemoteFunction's x and y index into it.
     * createRightSideRemote rebuilds it from scratch, and addButtonsRow extends it.
     */
    ArrayList<ArrayList<Button>> buttonMatrix = null;
    /**
     * Created on first use by setTextPerButton, then reused for every label.
     */
    IconImageGetter iconGetter = null;

    /**
     * Adds one row of four empty cells to both buttonMatrix and the on-screen container. In edit
     * mode, empty cells show a contour and accept taps. Otherwise they are transparent and have no
     * listener until a function is bound to them.
     */
    public void addButtonsRow() {
        final LinearLayout line = (LinearLayout) inflater.inflate(R.layout.right_side_line_buttons, null);
        Button zero = (Button) line.findViewById(R.id.command0);
        Button one = (Button) line.findViewById(R.id.command1);
        Button two = (Button) line.findViewById(R.id.command2);
        Button three = (Button) line.findViewById(R.id.command3);
        ArrayList<Button> btnRow = new ArrayList<Button>();
        btnRow.add(zero);
        btnRow.add(one);
        btnRow.add(two);
        btnRow.add(three);
        buttonMatrix.add(btnRow);
        for (Button btn : btnRow) {
            btn.setVisibility(View.VISIBLE);
            btn.setText("");
            if (isEditing) {
                btn.setBackgroundResource(R.drawable.plain_contour);
                btn.setOnClickListener(rightButtonClickListener);
            } else {
                btn.setBackgroundResource(R.drawable.transparent);
            }
        }
        LinearLayout otherButtons = (LinearLayout) linearLayCommandsRight.findViewById(R.id.otherButtons);
        otherButtons.addView(line);
        // A separator follows every third row, starting after the second. Matrix sizes 2, 5 and 8
        // add one, so separators fall after rows 2, 5 and 8.
        if (buttonMatrix.size() > 0 && buttonMatrix.size() % 3 == 2) {

            final LinearLayout line2 = (LinearLayout) inflater.inflate(R.layout.separator, null);
            otherButtons.addView(line2);
        }
    }

    /**
     * Rebuilds the grid page, namely the color bar, the grid and the tray, from the current
     * remote. It must run after loadRemote sets isCustom and remote.
     */
    private void createRightSideRemote() {
        Logger.d("right side remote is custom ? " + isCustom);
        ImageView separator = (ImageView) linearLayCommandsRight.findViewById(R.id.separator);
        LinearLayout otherButtons = (LinearLayout) linearLayCommandsRight.findViewById(R.id.otherButtons);
        otherButtons.removeAllViews();
        // A custom remote always shows the color bar, dimmed while it has no colors. Other remotes
        // show it only when they have colors.
        if (isCustom) {
            colorBB.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
            if (remote.getColors().size() > 0 && remote.isHas_colors()) {
                makeEnabled(colorBB);
                constructColorButtons();
            } else {
                makeDisabled(colorBB);
            }
        } else {
            if (remote.getColors() == null || remote.getColors().size() == 0 || !remote.isHas_colors()) {
                colorBB.setVisibility(View.GONE);
                separator.setVisibility(View.GONE);
            } else {
                colorBB.setVisibility(View.VISIBLE);
                separator.setVisibility(View.VISIBLE);
                makeEnabled(colorBB);
                constructColorButtons();
            }
        }
        // A custom remote always carries one "fct_fake" function, which appears as a "+" cell that
        // opens the chooser.
        if (isCustom && !remote.containsFct("fct_fake")) {
            RemoteFunction rf = new RemoteFunction();
            rf.setFunction("fct_fake");
            remote.getAll_codes().add(rf);
        }
        otherButtons.removeAllViews();
        // The stored height plus one gives the number of rows, and edit mode adds four spare rows.
        // For example, height 3 gives 4 rows, or 8 rows when editing. Every function's y must lie
        // within that range and its x below 4.
        int height = remote.getHeight();
        if (isEditing) {
            height += 4;
        }

        buttonMatrix = new ArrayList<ArrayList<Button>>();
        for (int y = 0; y <= height; y++) {
            addButtonsRow();
        }
        // The first child of the tray, the add button, is kept. Every other tray button is removed
        // and rebuilt below.
        while (removedButtonsContainer.getChildCount() > 1) {
            removedButtonsContainer.removeViewAt(removedButtonsContainer.getChildCount() - 1);
        }

        removedButtonsContainer.findViewById(R.id.addPendingButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a grid button selected, the add button acts as a drop target that deletes
                // it into the tray; a tray button dropped there stays and is only deselected. With
                // nothing selected, it opens the chooser for any function.
                if (selectedButton != null && selectedButton.getTag() != null) {
                    if (remote.getRemoved_buttons().contains(selectedButton.getTag())) {
                        selectedButton.clearAnimation();
                        selectedButton = null;
                    } else
                        deleteButton(selectedButton, true);
                } else {
                    chooseFctForRemote("anything");
                }
            }
        });

        // Each tray button is 76 by 52 dp. Its tags match those of a grid button, so
        // rightButtonClickListener treats both alike.
        for (RemoteFunction fct : remote.getRemoved_buttons()) {
            Button btn = (Button) inflater.inflate(R.layout.single_button, null);
            btn.setBackgroundResource(R.drawable.normal_button_selector);
            btn.setPadding((int) (5 * dpi), 0, (int) (5 * dpi), (int) (5 * dpi));
            setTextPerButton(btn, fct.getFunction());
            btn.setTag(fct);
            btn.setTag(R.string.tag, fct.getCode1());
            btn.setOnClickListener(rightButtonClickListener);
            btn.setTypeface(tf);
            removedButtonsContainer.addView(btn, new LinearLayout.LayoutParams((int) (76 * dpi), (int) (52 * dpi)));
        }

        // allButtons is rebuilt from the grid functions each time.
        if (remote.getAll_codes().size() > 0) {
            allButtons.clear();
            for (RemoteFunction fct : remote.getAll_codes()) {
                Button btn = buttonMatrix.get(fct.getY()).get(fct.getX());
                btn.setBackgroundResource(R.drawable.normal_button_selector);
                btn.setPadding((int) (5 * dpi), 0, (int) (5 * dpi), (int) (5 * dpi));
                // Outside edit mode, the touch listener runs the hold-to-repeat loop, and the
                // click sends a single code.
                if (!isEditing)
                    btn.setOnTouchListener(this);
                setTextPerButton(btn, fct.getFunction());
                btn.setTag(fct);
                btn.setTag(R.string.tag, fct.getCode1());
                allButtons.put(fct.getFunction(), btn);
                btn.setTypeface(tf);
                if (isEditing) {
                    btn.setOnClickListener(rightButtonClickListener);
                    btn.setOnLongClickListener(longClickListener);
                } else {
                    btn.setOnClickListener(this);
                    btn.setOnLongClickListener(this);
                }
            }
        }
    }

    /**
     * Opens the grid-button popup, posted through h. Every option dismisses the dialog first. Move
     * calls rightButtonClickListener directly, and because the long press has already cleared any
     * selection, this selects the button.
     */
    public void showPopupEditButton(final Button btn) {
        final Runnable r = new Runnable() {
            public void run() {
                if (inflater == null)
                    inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View infoPopupLayout = inflater.inflate(R.layout.popup_edit_button_rmt, null);
                TextView titleTv = (TextView) infoPopupLayout.findViewById(R.id.title);
                titleTv.setVisibility(View.GONE);
                titleTv.setTypeface(tf_bold);

                final Dialog dialog = new Dialog(RemoteActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
                dialog.setContentView(infoPopupLayout);
                dialog.show();

                TextView rename = (TextView) infoPopupLayout.findViewById(R.id.rename);
                TextView move = (TextView) infoPopupLayout.findViewById(R.id.move);
                TextView delete = (TextView) infoPopupLayout.findViewById(R.id.delete);
                TextView seticon = (TextView) infoPopupLayout.findViewById(R.id.seticon);
                delete.setText(getString(R.string.delete).toUpperCase());
                move.setText(R.string.muta);
                rename.setText(R.string.text);
                seticon.setText(R.string.icon);

                rename.setTypeface(tf_bold);
                move.setTypeface(tf_bold);
                delete.setTypeface(tf_bold);
                seticon.setTypeface(tf_bold);

                OnClickListener listener = new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (v == delete) {
                            deleteButton(btn, true);
                        }
                        if (v == move) {
                            rightButtonClickListener.onClick(btn);
                        }
                        if (v == rename) {
                            renameButton(btn);
                        }
                        if (v == seticon) {
                            showPopupButtonIcon(btn);
                        }
                    }
                };
                rename.setOnClickListener(listener);
                move.setOnClickListener(listener);
                delete.setOnClickListener(listener);
                seticon.setOnClickListener(listener);
            }
        };
        h.post(r);
    }

    /**
     * Offers the app's icons for a grid button. Picking one replaces the function's name with an
     * HTML img tag naming the icon, which setTextPerButton then shows as an image. Cancel uses the
     * popup's "ok" view.
     */
    public void showPopupButtonIcon(final Button btn) {
        final Runnable r = new Runnable() {
            public void run() {
                if (inflater == null)
                    inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                final View infoPopupLayout = inflater.inflate(R.layout.popup_seticon_layout, null);
                final TextView cancel = (TextView) infoPopupLayout.findViewById(R.id.ok);
                cancel.setTypeface(tf_bold);
                cancel.setText("CANCEL");

                final Dialog dialog = new Dialog(RemoteActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
                dialog.setContentView(infoPopupLayout);
                dialog.show();

                cancel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                final ArrayList<String> icons = IconImageGetter.getIconList(RemoteActivity.this);

                GridView gridview = (GridView) infoPopupLayout.findViewById(R.id.grid);
                // The adapter is handed the same icon list that the click handler indexes, so a
                // position picks the icon shown there.
                gridview.setAdapter(new ImageAdapter(RemoteActivity.this, icons));

                gridview.setOnItemClickListener(new OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        ((RemoteFunction) btn.getTag()).setFunction("<img src=\"" + icons.get(position) + "\">");
                        setTextPerButton(btn, ((RemoteFunction) btn.getTag()).getFunction());
                        writeRemoteOnSdcard(remote);
                        dialog.dismiss();
                    }
                });
            }
        };
        h.post(r);
    }

    /**
     * Moves a grid function to the front of the tray. Its cell is emptied, and it leaves
     * allButtons and all_codes. Its tray button goes in at child index 1, right after the add
     * button. The button's tag must be a RemoteFunction.
     */
    public void deleteButton(final Button btn, boolean saveToDisk) {
        RemoteFunction fct = (RemoteFunction) btn.getTag();
        btn.setBackgroundResource(R.drawable.plain_contour);
        btn.setPadding((int) (5 * dpi), 0, (int) (5 * dpi), (int) (5 * dpi));
        setTextPerButton(btn, "");
        btn.setTag(null);
        btn.setTag(R.string.tag, null);
        allButtons.remove(fct.getFunction());
        // The click listener stays on the empty cell, but a long press on it no longer opens the
        // edit popup.
        btn.setOnLongClickListener(null);
        remote.getAll_codes().remove(fct);
        remote.getRemoved_buttons().add(0, fct);

        Button btn2 = (Button) inflater.inflate(R.layout.single_button, null);
        btn2.setOnClickListener(rightButtonClickListener);
        btn2.setBackgroundResource(R.drawable.normal_button_selector);
        btn2.setPadding((int) (5 * dpi), 0, (int) (5 * dpi), (int) (5 * dpi));
        btn2.setTypeface(tf);
        setTextPerButton(btn2, fct.getFunction());
        btn2.setTag(fct);
        btn2.setTag(R.string.tag, fct.getCode1());
        removedButtonsContainer.addView(btn2, 1, new LinearLayout.LayoutParams((int) (76 * dpi), (int) (52 * dpi)));
        // The new tray button slides in from two add-button widths to the left. With an 80 px add
        // button, it starts at -160 px and moves over 500 ms.
        TranslateAnimation anim = new TranslateAnimation(
                removedButtonsContainer.getChildAt(0).getWidth() * 2 * -1, 0, 0, 0);
        anim.setDuration(500);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        btn2.startAnimation(anim);
        // Passing false lets the shake-to-clear loop save once after moving every function.
        if (saveToDisk)
            writeRemoteOnSdcard(remote);
        if (selectedButton != null) {
            selectedButton.clearAnimation();
        }
        selectedButton = null;

    }

    /**
     * Labels are parsed as HTML, and img tags are resolved through IconImageGetter. Icon functions
     * therefore show their image, and the placeholder shows "+".
     */
    void setTextPerButton(TextView b, String fct) {
        if (fct.equals("fct_fake"))
            fct = "+";
        if (iconGetter == null)
            iconGetter = new IconImageGetter(this);
        b.setText(Html.fromHtml(fct, iconGetter, null));
    }

    /**
     * Binds a button to all_codes[index], with the same plain tag and allButtons entry as the grid
     * uses. The placeholder also gets "fct_fake" as its R.string.tag tag.
     */
    void setStuffPerButton(Button v, int index) {
        v.setVisibility(View.VISIBLE);
        RemoteFunction fct = remote.getAll_codes().get(index);
        if (fct.getFunction().equals("fct_fake")) {
            v.setText("+");
            v.setTag(R.string.tag, "fct_fake");
        } else {
            v.setText(remote.getAll_codes().get(index).getFunction());
        }
        v.setTag(remote.getAll_codes().get(index));
        v.setTypeface(tf);
        v.setOnClickListener(this);
        allButtons.put(remote.getAll_codes().get(index).getFunction(), v);
    }

    /**
     * Dimming is visual only. The view stays clickable, which is how empty slots lead to the
     * chooser.
     */
    private static void makeDisabled(View v) {
        v.setAlpha(0.3f);
    }

    private static void makeEnabled(View v) {
        v.setAlpha(1f);
    }

    /**
     * Activity-wide click handler. Every tap gives key haptic feedback first. Remote switching and
     * the number slider are exclusive branches. Everything else passes through the color check and
     * then through one chain of tests.
     */
    @Override
    public void onClick(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        // Outside edit mode, the name only reacts to a long press.
        if (v == remoteNameView && isEditing) {
            createNamePopup();
        }

        // Wraps around. With 3 remotes, going left from index 0 lands on index 2.
        if (v == selectLeft) {
            currRemoteIndex--;
            if (currRemoteIndex < 0) {
                currRemoteIndex = remotesList.size() - 1;
            }
            loadRemote(remotesList.get(currRemoteIndex).getName().replace(".json", ""));
        } else if (v == selectRight) {
            // Going right from the last index wraps to 0. With 3 remotes, index 2 becomes 3 and
            // then 0.
            if (currRemoteIndex < remotesList.size()) {
                currRemoteIndex++;
                if (currRemoteIndex == remotesList.size()) {
                    currRemoteIndex = 0;
                }
                loadRemote(remotesList.get(currRemoteIndex).getName().replace(".json", ""));
            }
        } else if (v == numberSlider) {
            // On a custom remote without numbers, the slider opens the chooser for copying another
            // remote's numbers. With numbers, it only ever opens the pad here.
            if (isCustom) {
                if (remotesList.get(currRemoteIndex).getNumbers().size() > 0) {
                    animateSliderUp();
                } else {
                    chooseFctForRemote("all_numbers");
                }

            } else {
                if (remotesList.get(currRemoteIndex).getNumbers().size() > 0) {
                    if (sliderPOS == SLIDER_DOWN)
                        animateSliderUp();
                    else
                        animateSiderDown();
                }
            }
        } else {
            // A color tap with no colors yet opens the color chooser. Otherwise it sends the code
            // bound by constructColorButtons.
            if (v == redButton || v == greenButton || v == yellowButton || v == blueButton) {
                Logger.d("tapped color button");
                if (remote.getColors().size() == 0) {
                    chooseFctForRemote("colors");
                } else
                    sendCode((RemoteFunction) v.getTag());
            }
            // The "+" placeholder opens the chooser for any function, and the result comes back as
            // RESULT_ALLCODES.
            if (v.getTag() instanceof RemoteFunction
                    && ((RemoteFunction) v.getTag()).getFunction().equals("fct_fake")) {
                chooseFctForRemote("anything");
            } else if (v == numberSlider2) {
                animateSiderDown();
            } else if (v == settings) {
                // In edit mode, the settings icon shows the save image and closes the editor.
                // Edits have already been written as they were made.
                if (isEditing) {
                    finish();
                    Toast.makeText(this, R.string.remote_saved, Toast.LENGTH_SHORT).show();
                } else {
                    Intent settingsScreen = new Intent(RemoteActivity.this, Settings.class);
                    startActivity(settingsScreen);
                }
            } else if (numberButtons.contains(v)) {
                sendCode((RemoteFunction) v.getTag());
            } else if (allButtons.containsValue(v)) {
                sendCode((RemoteFunction) v.getTag());
            } else if (v == chUp || v == chDown || v == volUp || v == volDown || v == arrowDown || v == arrowUp
                    || v == arrowLeft || v == arrowRight || v == okCenter || v == commandPower || v == command1
                    || v == command2 || v == command3) {
                // In edit mode, a tap on a fixed control does what a long press does: it opens the
                // chooser for that slot.
                if (isEditing) {
                    onLongClick(v);
                } else {
                    executeOnCLickTVButton(v);
                }
            }
        }

    }

    /**
     * An empty slot opens the chooser for the key held in the R.string.tag tag. A filled slot
     * sends its function.
     */
    private void executeOnCLickTVButton(View remoteButton) {
        String key = (String) remoteButton.getTag(R.string.tag);
        Logger.d("execute on click tag " + key);
        if (remote.getTv_buttons().get(key) == null) {
            chooseFctForRemote((String) remoteButton.getTag(R.string.tag));
        } else {
            sendCode((RemoteFunction) remoteButton.getTag());
        }
    }

    /**
     * Activity-wide long press. In edit mode it opens the chooser for numbers, colors or a TV
     * slot, and asks before deleting a grid function. Outside edit mode, a long press on settings
     * opens this screen again in edit mode, and one on the name opens rename. Returns true where
     * it opened a screen, so no click follows; otherwise false, and the click follows.
     */
    @Override
    public boolean onLongClick(View v) {
        Logger.d("ON LONG CLICK");
        if (isEditing) {
            if (v == numberSlider) {
                chooseFctForRemote("all_numbers");
                return true;
            }
            if (v == redButton || v == greenButton || v == yellowButton || v == blueButton) {
                chooseFctForRemote("colors");
                return true;
            }
            if (v == commandPower || v == command1 || v == command2 || v == command3 || v == chUp || v == chDown
                    || v == volDown || v == volUp || v == arrowUp || v == arrowDown || v == arrowLeft
                    || v == arrowRight || v == okCenter) {
                chooseFctForRemote((String) v.getTag(R.string.tag));
                return true;
            }
            // The confirmation text has "BUTTON" replaced by the function's name. OK removes it by
            // name and rebuilds the grid. The list entry written is the same object as remote.
            if (allButtons.containsValue(v)) {
                Logger.d("button pressed " + v.getTag());
                if (((RemoteFunction) v.getTag()).getFunction().trim().contains("fake")) {

                } else {
                    showPopupOkCancel(getString(R.string.remote_custom_deleteButton).replace("BUTTON",
                            ((RemoteFunction) v.getTag()).getFunction()), getString(R.string.err_title_warning),
                            new ConfirmDialogInterface() {
                                public boolean ok() {
                                    remote.removeButtonWithFct(((RemoteFunction) v.getTag()).getFunction());
                                    createRightSideRemote();
                                    writeRemoteOnSdcard(remotesList.get(currRemoteIndex));
                                    return false;
                                }

                                public boolean cancel() {
                                    return false;
                                }
                            }, false);
                }
            }
        } else {
            if (v == settings) {
                Intent i = new Intent(RemoteActivity.this, RemoteActivity.class);
                i.putExtra("edit", true);
                startActivity(i);
                return true;
            }
            // This returns false, so the click still follows. onClick opens the name popup only in
            // edit mode, so only one popup appears.
            if (v == remoteNameView) {
                createNamePopup();
            }
        }
        return false;
    }

    /**
     * Rebuilds remotesList from the private folder. Files whose names contain "macro" or
     * "ownfunctions" are skipped. A remote's id is its file name up to the first dot, so
     * "abc123.json" gives "abc123". A file that fails to parse is left out, and an error popup
     * offers the device chooser.
     */
    private void retrieveAllRemotes() {
        remotesList.clear();
        File mydir = this.getDir(Globals.FAIRY_FOLDER, Context.MODE_PRIVATE);
        Logger.d("path " + mydir.getAbsolutePath() + " " + mydir.list().length);

        File[] listRemotes = mydir.listFiles();
        ArrayList<File> files = new ArrayList<File>();
        for (File f : listRemotes) {
            if (!f.getName().contains("macro") && !f.getName().contains("ownfunctions")) {
                files.add(f);
            }
        }
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            Logger.d("file name " + file.getName());
            try {
                file.getName().substring(0, file.getName().indexOf("."));
                RemoteObj remote = ApiConnect.mapper.readValue(
                        HttpConnectionUtils.readFile(file.getName()), RemoteObj.class);
                remote.setPathName(file.getName());
                remote.setId(file.getName().substring(0, file.getName().indexOf(".")));
                remotesList.add(remote);
                Logger.d("name " + remote.getName() + " and id " + file.getName().substring(0, file.getName().indexOf(".")));
            } catch (IOException e1) {
                e1.printStackTrace();
                showPopupMessage(ErrorUtils.retrieveMessageFromErr(new GeneralException(GeneralException.PARSE_EX)),
                        getString(R.string.err_title_err), new ConfirmPopupInterface() {
                            @Override
                            public void ok() {
                                Intent chooseDevice = new Intent(RemoteActivity.this, ChooseDevice.class);
                                startActivity(chooseDevice);
                            }
                        });
            }
            // currRemoteIndex follows the file whose name contains the last-used id, as its
            // place in remotesList, which skips the files that failed to parse.
            if (file.getName().contains(currentRemoteId)) {
                currRemoteIndex = remotesList.size() - 1;
            }
        }

        // Remotes whose remote_visible_ preference is "false" are left out of the spinner. Spinner
        // positions can therefore differ from remotesList indices, which is why selection maps by
        // name.
        ArrayList<String> remoteNames = new ArrayList<String>();
        for (RemoteObj r : remotesList) {
            String visi = retrieveStringFromPreff("remote_visible_" + r.getId(), "true");
            if (!visi.equals("false")) {
                remoteNames.add(r.getName());
            }
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.transparent_spinner_item,
                remoteNames);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selectRemoteSpinner.setAdapter(dataAdapter);
        selectRemoteSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            // the spinner fires once on setup; only later selections switch remotes
            int count = 0;

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                count++;
                if (count > 1) {
                    // pos is only a fallback. The remote with the selected name replaces it, and
                    // if names repeat, the first match wins.
                    currRemoteIndex = pos;
                    for (RemoteObj r : remotesList) {
                        if (r.getName().equals(remoteNames.get(pos))) {
                            currRemoteIndex = remotesList.indexOf(r);
                            break;
                        }
                    }
                    if (currRemoteIndex < 0) {
                        currRemoteIndex = remotesList.size() - 1;
                    }
                    if (currRemoteIndex >= remotesList.size()) {
                        currRemoteIndex = 0;
                    }
                    loadRemote(remotesList.get(currRemoteIndex).getName().replace(".json", ""));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // The spinner is hidden in edit mode, so only the remote that was opened can be edited.
        if (isEditing)
            selectRemoteSpinner.setVisibility(View.GONE);
        Logger.d(" how many remotes there are ? " + remotesList.size());
        Logger.d("current index " + currRemoteIndex);
    }

    /**
     * Opens ListRemotes to pick a function for the key fct. "noNumbers" joins "&&" plus an id for
     * each remote to exclude: the current remote, and, when asking for numbers or colors, remotes
     * without them. For example, current remote "a" and a remote "b" without numbers give
     * "&&a&&b".
     */
    private void chooseFctForRemote(String fct) {
        Logger.d("choose remote for  " + fct);
        Intent chooseRemotes = new Intent(RemoteActivity.this, ListRemotes.class);
        chooseRemotes.putExtra("chooseRemote", "chooseRemote");
        chooseRemotes.putExtra("function", fct);
        String noNumbers = "";

        for (RemoteObj r : remotesList) {
            if (r.getId().trim().equals(remotesList.get(currRemoteIndex).getId())) {
                noNumbers += "&&" + r.getId();
            }

            if (fct.equals("all_numbers")) {
                if (r.getNumbers() == null || r.getNumbers().size() == 0 || !r.isHas_numbers()) {
                    noNumbers += "&&" + r.getId();
                }
            }

            if (fct.equals("colors")) {
                if (r.getColors() == null || r.getColors().size() == 0 || !r.isHas_colors()) {
                    noNumbers += "&&" + r.getId();
                }
            }

        }

        chooseRemotes.putExtra("noNumbers", noNumbers);
        chooseRemotes.putExtra("currentNOT", remotesList.get(currRemoteIndex).getId());
        // "anything" means a new grid function and returns as RESULT_ALLCODES. Numbers, colors and
        // TV slots return as RESULT_REMOTE.
        if (fct.equals("anything")) {
            startActivityForResult(chooseRemotes, Globals.RESULT_ALLCODES);
        } else {
            startActivityForResult(chooseRemotes, Globals.RESULT_REMOTE);
        }

    }

    /**
     * Applies the chooser's result to the current remote, then rebuilds and writes it. A cancelled
     * pick changes nothing.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_CANCELED) {
            Logger.d("selection canceled");
        } else {
            if (requestCode == Globals.RESULT_REMOTE && data != null) {
                String function = data.getStringExtra("functionSent");
                RemoteFunction fctCHosen = (RemoteFunction) data.getSerializableExtra("function");
                // A picked macro is wrapped in a plain RemoteFunction flagged as a macro. It
                // carries the macro's upper-cased name, its steps and its repeat count.
                if (fctCHosen instanceof Macro) {
                    RemoteFunction rmtFct = new RemoteFunction();
                    rmtFct.setFunction(((Macro) fctCHosen).getName().toUpperCase());
                    rmtFct.setMacro(true);
                    rmtFct.setFunctionsMacro(((Macro) fctCHosen).getFunctions());
                    rmtFct.setRepeatCount(fctCHosen.getRepeatCount());
                    fctCHosen = rmtFct;
                }
                // Numbers and colors are taken as a whole set from the remote whose id came back.
                if (function.equals("all_numbers")) {
                    String remoteID = data.getStringExtra("remoteID");
                    for (RemoteObj r : remotesList) {
                        if (r.getId().trim().equals(remoteID)) {
                            remote.setNumbers(r.getNumbers());
                        }
                    }
                } else if (function.equals("colors")) {
                    Logger.d("set colors from list " + data.getStringExtra("remoteID"));
                    String remoteID = data.getStringExtra("remoteID");
                    for (RemoteObj r : remotesList) {
                        if (r.getId().trim().equals(remoteID)) {
                            Logger.d("r get name " + r.getName());
                            remote.setColors(r.getColors());
                            remote.setHas_colors(true);
                        }
                    }
                } else {
                    // Assigning a fixed TV slot. The function the slot held before moves to the
                    // front of the tray, unless a function with its name (ignoring case) is
                    // already in the grid, so a replaced code is not lost.
                    boolean isInAllFunctions = false;
                    RemoteFunction replaced = remote.getTv_buttons().get(function);
                    for (RemoteFunction rf : remote.getAll_codes()) {
                        if (replaced != null && rf.getFunction().equalsIgnoreCase(replaced.getFunction())) {
                            isInAllFunctions = true;
                        }
                    }

                    if (!isInAllFunctions && remote.getTv_buttons().get(function) != null) {
                        remote.getRemoved_buttons().add(0, remote.getTv_buttons().get(function));
                    }
                    remote.getTv_buttons().put(function, fctCHosen);
                }
            }

            if (requestCode == Globals.RESULT_ALLCODES && data != null) {
                data.getStringExtra("functionSent");
                RemoteFunction fctCHosen = (RemoteFunction) data.getSerializableExtra("function");

                if (fctCHosen instanceof Macro) {
                    RemoteFunction rmtFct = new RemoteFunction();
                    rmtFct.setFunction(((Macro) fctCHosen).getName().toUpperCase());
                    rmtFct.setMacro(true);
                    rmtFct.setFunctionsMacro(((Macro) fctCHosen).getFunctions());
                    fctCHosen = rmtFct;
                }

                // Maps rows to columns to functions for rows 0 to height+1, so free cells can be
                // found.
                HashMap<Integer, HashMap<Integer, RemoteFunction>> fctMatrix = new HashMap<Integer, HashMap<Integer, RemoteFunction>>();
                int h = remote.getHeight() + 2;
                for (int i = 0; i < h; i++) {
                    fctMatrix.put(i, new HashMap<Integer, RemoteFunction>());
                }
                for (RemoteFunction f : remote.getAll_codes()) {
                    fctMatrix.get(f.getY()).put(f.getX(), f);
                }
                // place the new function in the first free cell, skipping the top-left one
                for (int y = 0; y < remote.getHeight() + 2; y++) {
                    boolean shouldBreak = false;
                    for (int x = 0; x < 4; x++) {
                        try {
                            if ((x == 0 && y == 0)) {
                            } else if (fctMatrix.get(y).get(x) == null) {
                                fctCHosen.setX(x);
                                fctCHosen.setY(y);
                                shouldBreak = true;
                                break;
                            }
                        } catch (Exception e) {
                        }

                    }
                    if (shouldBreak)
                        break;
                }

                // In edit mode, a new function goes to the front of the tray for the user to
                // place. Otherwise it goes straight into the grid at the cell found.
                if (isEditing) {
                    remote.getRemoved_buttons().add(0, fctCHosen);
                } else {
                    remote.getAll_codes().add(fctCHosen);
                }
            }
            // The full rebuild shows the new slot, numbers, colors or grid cell before the remote
            // is written.
            constructRemote();
            writeRemoteOnSdcard(remote);
        }
    }

    /**
     * Builds the number pad as four rows of three buttons. In the last row only the middle button
     * shows, as "0". The shade is reset to transparent, and the slider is dimmed when there are no
     * numbers.
     */
    private void createNumberLayout() {
        numberShader.setAlpha(0);
        if (remote.getNumbers() == null || remote.getNumbers().size() == 0) {
            Logger.d("MAKE DISABLE FOR " + remotesList.get(currRemoteIndex).getName());
            makeDisabled(numberSlider);
        } else {
            Logger.d("MAKE ENABLE FOR " + remotesList.get(currRemoteIndex).getName());
            makeEnabled(numberSlider);
        }

        final ArrayList<RemoteFunction> numberFcts = new ArrayList<RemoteFunction>();
        numberFcts.addAll(remote.getNumbers().values());

        if (remote.isHas_numbers()) {
            if (remote.getNumbers().size() > 0 || isCustom) {
                numberButtons.clear();
                if (numberButtons.size() == 0) {

                    numberSlider.setVisibility(View.VISIBLE);
                    // The first child of the pad is kept, and older rows are removed before
                    // rebuilding.
                    while (numbersLayout.getChildCount() > 1) {
                        numbersLayout.removeViewAt(numbersLayout.getChildCount() - 1);
                    }
                    Logger.d("has number >>>>>>>>>>>>>>>>>>>>" + remote.getNumbers().size());
                    int counter = 1;
                    for (int i = 0; i < 4; i++) {
                        numberLine = (LinearLayout) inflater.inflate(R.layout.numbers_layout, null);
                        Button number1 = (Button) numberLine.findViewById(R.id.number1);
                        number1.setOnClickListener(this);
                        number1.setText(counter + "");
                        // A digit n gets the function "digit_n" only while n is smaller than the
                        // number of stored functions. With ten digits, 1 to 9 are all bound.
                        if (counter < numberFcts.size()) {
                            number1.setTag(remote.getNumbers().get("digit_" + counter));
                            number1.setTag(R.string.tag_number, remote.getNumbers().get("digit_" + counter).getCode1());
                        }
                        counter++;
                        Button number2 = (Button) numberLine.findViewById(R.id.number2);
                        number2.setOnClickListener(this);
                        number2.setText(counter + "");

                        if (counter < numberFcts.size()) {
                            number2.setTag(R.string.tag_number, remote.getNumbers().get("digit_" + counter)
                                    .getCode1());
                            number2.setTag(remote.getNumbers().get("digit_" + counter));
                        }
                        counter++;
                        Button number3 = (Button) numberLine.findViewById(R.id.number3);
                        number3.setOnClickListener(this);
                        number3.setText(counter + "");

                        if (counter < numberFcts.size()) {
                            number3.setTag(R.string.tag_number, remote.getNumbers().get("digit_" + counter)
                                    .getCode1());
                            number3.setTag(remote.getNumbers().get("digit_" + counter));
                        }
                        counter++;
                        numbersLayout.addView(numberLine);
                        // The fourth row's counters run from 10 to 12, so its middle button is
                        // relabelled "0" and bound to "digit_0" if that exists.
                        if (i == 3) {
                            number1.setVisibility(View.INVISIBLE);
                            number3.setVisibility(View.INVISIBLE);
                            number2.setText("0");
                            if (remote.getNumbers().containsKey("digit_0")) {
                                number2.setTag(R.string.tag_number, remote.getNumbers().get("digit_0").getCode1());
                                number2.setTag(remote.getNumbers().get("digit_0"));
                            }

                            number2.setOnClickListener(this);
                            // Three buttons for each of the first three rows, plus the zero, make
                            // ten buttons in numberButtons.
                            numberButtons.add(number2);
                        } else {
                            number1.setOnClickListener(this);
                            number2.setOnClickListener(this);
                            number3.setOnClickListener(this);
                            numberButtons.add(number1);
                            numberButtons.add(number2);
                            numberButtons.add(number3);
                        }
                    }
                }
            }
        } else {
            numberSlider.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fades the shade from 0 to 0.8 and slides the pad up from below. It starts at the pad height
     * minus the slider height minus 60 dp. With a 400 px pad, a 100 px slider and density 2, that
     * is 180 px. fillAfter keeps the pad at its final position.
     */
    private void animateSliderUp() {
        Logger.d("animate slider up " + parent.getAlpha());
        ObjectAnimator alpha = ObjectAnimator.ofFloat(numberShader, "alpha", 0, 0.8f);
        alpha.setDuration(300);
        alpha.start();
        TranslateAnimation tr = new TranslateAnimation(0, 0,
                numbersLayout.getHeight() - numberSlider.getHeight() - 60 * dpi, 0);
        tr.setDuration(300);
        tr.setInterpolator(new DecelerateInterpolator());
        tr.setFillAfter(true);
        tr.setFillBefore(true);
        tr.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                numbersLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        numbersLayout.startAnimation(tr);
        sliderPOS = SLIDER_UP;
    }

    /**
     * The reverse slide, with the shade fading from 0.8 to 0. The pad is set to GONE only when the
     * animation ends.
     */
    private void animateSiderDown() {
        Logger.d("animate slider down");
        ObjectAnimator alpha = ObjectAnimator.ofFloat(numberShader, "alpha", 0.8f, 0);
        alpha.setDuration(300);
        alpha.start();
        TranslateAnimation tr = new TranslateAnimation(0, 0, 0, numbersLayout.getHeight() - numberSlider.getHeight()
                - 60 * dpi);
        tr.setDuration(300);
        tr.setFillBefore(true);
        tr.setInterpolator(new AccelerateInterpolator());
        tr.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                numbersLayout.setVisibility(View.GONE);
            }
        });
        numbersLayout.startAnimation(tr);
        sliderPOS = SLIDER_DOWN;
    }

    /**
     * Finds every control of both pages and attaches the listeners. The views in the two inflated
     * layouts are looked up before the two layout fields are repointed, at the end of that block,
     * to the views the pager adds as pages.
     */
    void initButtons() {
        chUp = (ImageViewOpaque) linearLayCommands.findViewById(R.id.chplus);
        chDown = (ImageViewOpaque) linearLayCommands.findViewById(R.id.chminus);
        volUp = (ImageViewOpaque) linearLayCommands.findViewById(R.id.volplus);
        volDown = (ImageViewOpaque) linearLayCommands.findViewById(R.id.volminus);
        arrowUp = (ImageViewOpaque) linearLayCommands.findViewById(R.id.arrowup);
        arrowDown = (ImageViewOpaque) linearLayCommands.findViewById(R.id.arraowbottom);
        arrowLeft = (ImageViewOpaque) linearLayCommands.findViewById(R.id.arrowleft);
        arrowRight = (ImageViewOpaque) linearLayCommands.findViewById(R.id.arraowright);
        okCenter = (ImageViewOpaque) linearLayCommands.findViewById(R.id.ok);

        volPlusTXT = (TextView) linearLayCommands.findViewById(R.id.volPlusTXT);
        volMinusTxt = (TextView) linearLayCommands.findViewById(R.id.volMinusTXT);
        chPlusTXT = (TextView) linearLayCommands.findViewById(R.id.chPlusTXT);
        chMinusTXT = (TextView) linearLayCommands.findViewById(R.id.chMinusTXT);

        commandPower = (Button) linearLayCommands.findViewById(R.id.commandPower);
        command1 = (Button) linearLayCommands.findViewById(R.id.command1);
        command2 = (Button) linearLayCommands.findViewById(R.id.command2);
        command3 = (Button) linearLayCommands.findViewById(R.id.command3);

        colorBB = (LinearLayout) linearLayCommandsRight.findViewById(R.id.colorButtons);
        redButton = (Button) colorBB.findViewById(R.id.redCollor);
        blueButton = (Button) colorBB.findViewById(R.id.blueCollor);
        greenButton = (Button) colorBB.findViewById(R.id.greenCollor);
        yellowButton = (Button) colorBB.findViewById(R.id.yellowCollor);

        linearLayCommands = (LinearLayout) linearLayCommands.findViewById(R.id.linearLayCommands);
        linearLayCommandsRight = (RelativeLayout) linearLayCommandsRight.findViewById(R.id.linearLayCommandsRight);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        remoteNameView = (TextView) findViewById(R.id.selectRemote);
        numberSlider = (ImageButton) findViewById(R.id.numberSlider);
        numberSlider2 = (ImageButton) findViewById(R.id.numberSlider2);
        numbersLayout = (LinearLayout) findViewById(R.id.numbersLayout);
        selectLeft = (ImageView) findViewById(R.id.selectLeft);
        selectRight = (ImageView) findViewById(R.id.selectRight);
        swipeLayout = (LinearLayout) findViewById(R.id.swipe);
        settings = (ImageView) findViewById(R.id.settings);
        swipeImage = (ImageView) findViewById(R.id.swipeImage);
        parent = (RelativeLayout) findViewById(R.id.parent);
        numberShader = findViewById(R.id.numberShader);
        devicesSelector = (RelativeLayout) findViewById(R.id.devicesSelector);

        chDown.setOnClickListener(this);
        chUp.setOnClickListener(this);
        volDown.setOnClickListener(this);
        volUp.setOnClickListener(this);
        arrowUp.setOnClickListener(this);
        arrowLeft.setOnClickListener(this);
        arrowRight.setOnClickListener(this);
        arrowDown.setOnClickListener(this);
        commandPower.setOnClickListener(this);
        command1.setOnClickListener(this);
        command2.setOnClickListener(this);
        command3.setOnClickListener(this);
        selectLeft.setOnClickListener(this);
        selectRight.setOnClickListener(this);
        numberSlider2.setOnClickListener(this);
        numberSlider.setOnClickListener(this);
        settings.setOnClickListener(this);
        okCenter.setOnClickListener(this);
        redButton.setOnClickListener(this);
        yellowButton.setOnClickListener(this);
        blueButton.setOnClickListener(this);
        greenButton.setOnClickListener(this);
        remoteNameView.setOnClickListener(this);

        command1.setOnLongClickListener(this);
        command2.setOnLongClickListener(this);
        command3.setOnLongClickListener(this);
        selectLeft.setOnLongClickListener(this);
        selectRight.setOnLongClickListener(this);
        numberSlider2.setOnLongClickListener(this);
        numberSlider.setOnLongClickListener(this);
        settings.setOnLongClickListener(this);
        okCenter.setOnLongClickListener(this);
        redButton.setOnLongClickListener(this);
        yellowButton.setOnLongClickListener(this);
        blueButton.setOnLongClickListener(this);
        greenButton.setOnLongClickListener(this);
        remoteNameView.setOnLongClickListener(this);
        // In edit mode, a long press on any fixed control opens its chooser, and settings shows
        // the save image. Otherwise, volume, channel and arrows repeat while held through
        // startPressing, and power repeats through onTouch.
        if (isEditing) {
            settings.setImageResource(R.drawable.button_save);
            volUp.setOnLongClickListener(this);
            volDown.setOnLongClickListener(this);
            chUp.setOnLongClickListener(this);
            chDown.setOnLongClickListener(this);
            arrowUp.setOnLongClickListener(this);
            arrowLeft.setOnLongClickListener(this);
            arrowRight.setOnLongClickListener(this);
            arrowDown.setOnLongClickListener(this);
            commandPower.setOnLongClickListener(this);
        } else {
            chDown.setOnStartPressingListener(this);
            chUp.setOnStartPressingListener(this);
            volDown.setOnStartPressingListener(this);
            volUp.setOnStartPressingListener(this);
            arrowUp.setOnStartPressingListener(this);
            arrowLeft.setOnStartPressingListener(this);
            arrowRight.setOnStartPressingListener(this);
            arrowDown.setOnStartPressingListener(this);
            commandPower.setOnTouchListener(this);
        }
    }

    /**
     * False while a send is running. Every send path sets it back to true when it finishes, even
     * after an infrared error.
     */
    private boolean codeSent = true;

    private boolean isCodeSending() {
        return !codeSent;
    }

    /**
     * Sends on the calling thread and blocks until done; the hold-to-repeat loops use it. Unlike
     * sendCode, macro steps use the caller's repeatCount and their own hex flag, and each code step
     * is followed by a fixed 1 s pause; a delay step sends nothing and sleeps its delayLength, as in
     * sendCode. Analytics failures are only printed and never stop the send.
     */
    private void sendCodeSync(RemoteFunction fct, int repeatCount) {
        if (fct != null) {
            try {
                if (!fct.isMacro())
                    Analytics.get(this).sendUserEvent("remote_command", fct.getFunction());
                else
                    Analytics.get(this).sendUserEvent("remote_macro", fct.getMacroName());
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!fct.isMacro()) {
                // The flag is cleared for the whole send.
                codeSent = false;
                try {
                    IRChannel.sendIRCode(fct.getCode1(), repeatCount, fct.isHex());
                } catch (InfraredException e) {
                    e.printStackTrace();
                    handleIraException(e);
                }
                codeSent = true;
            } else {
                Logger.d("IS MACRO < SEND MULTIPLE CODES");
                codeSent = false;

                try {
                    for (RemoteFunction codes : fct.getFunctionsMacro()) {
                        if (codes.isDelay()) {
                            try {
                                Thread.sleep(codes.getDelayLength());
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        IRChannel.sendIRCode(codes.getCode1(), repeatCount, codes.isHex());
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Logger.d("send " + codes.getFunction());
                    }
                } catch (InfraredException e) {
                    e.printStackTrace();
                    handleIraException(e);
                }
                codeSent = true;
            }
        }
    }

    /**
     * Sends one tap's code on a new thread, so the caller returns at once. A single function uses
     * its own repeat count, with the sending indicator shown around the send. A macro shows the
     * indicator around each code step and sleeps through each delay step. An infrared error stops
     * the remaining steps.
     */
    private void sendCode(final RemoteFunction fct) {
        try {
            if (!fct.isMacro())
                Analytics.get(this).sendUserEvent("remote_command", fct.getFunction());
            else
                Analytics.get(this).sendUserEvent("remote_macro", fct.getMacroName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!fct.isMacro()) {
            showCodeSending();
            new Thread() {
                public void run() {
                    codeSent = false;
                    try {
                        IRChannel.sendIRCode(fct.getCode1(), fct.getRepeatCount(), fct.isHex());
                    } catch (InfraredException e) {
                        e.printStackTrace();
                        handleIraException(e);
                    }
                    codeSent = true;
                    hideCodeSending();
                }
            }.start();
        } else {
            Logger.d("IS MACRO < SEND MULTIPLE CODES");
            new Thread() {
                public void run() {
                    codeSent = false;
                    try {
                        for (RemoteFunction codes : fct.getFunctionsMacro()) {
                            if (codes.isDelay()) {
                                try {
                                    Thread.sleep(codes.getDelayLength());
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                showCodeSending();
                                IRChannel.sendIRCode(codes.getCode1(), codes.getRepeatCount(), codes.isHex());
                                hideCodeSending();
                                Logger.d("send " + codes.getFunction());
                            }
                        }
                    } catch (InfraredException e) {
                        e.printStackTrace();
                        handleIraException(e);
                        hideCodeSending();
                    }
                    codeSent = true;
                }
            }.start();
        }

    }

    @Override
    public boolean onHover(View v, MotionEvent event) {
        // Hover events are never consumed.
        return false;
    }

    /**
     * Hold-to-repeat for volume, channel and arrows. After 500 ms, it sends again and again while
     * the button stays pressed, for up to 10 s from the press. Each synchronous send sets the
     * pace. A tap shorter than 500 ms sends nothing here, and only its click sends.
     */
    @Override
    public void startPressing(final View btn) {
        if (btn.getTag() != null) {
            new Thread() {

                public void run() {
                    long start = System.currentTimeMillis();
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                    while (btn.isPressed() && System.currentTimeMillis() < start + 10000) {
                        showCodeSending();
                        sendCodeSync((RemoteFunction) btn.getTag(), ((RemoteFunction) btn.getTag()).getRepeatCount());
                    }
                    hideCodeSending();
                }

            }.start();
        }
    }

    /**
     * Hold-to-repeat for grid buttons and power. Pressing sets the hovered flag. Cancel or outside
     * clears it, and so does releasing the button, which ends the loop. Returning false lets the
     * normal click still fire, so a tap sends once through onClick.
     */
    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (v.getTag() != null && v.getTag() instanceof RemoteFunction) {
                v.setHovered(true);
                new Thread() {

                    public void run() {
                        long start = System.currentTimeMillis();
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }

                        // Power codes get a growing repeat count per pass: 1 on the first pass, 2
                        // on passes 2-3, 3 on passes 4-5, 4 on passes 6-7 and 5 after that. Other
                        // functions keep their own count.
                        int totalCount = 0;
                        int repeat = 1;
                        while (v.isPressed() && v.isHovered() && System.currentTimeMillis() < start + 10000) {
                            totalCount++;
                            if (totalCount > 1) {
                                repeat = 2;
                            }
                            if (totalCount > 3) {
                                repeat = 3;
                            }
                            if (totalCount > 5) {
                                repeat = 4;
                            }
                            if (totalCount > 7) {
                                repeat = 5;
                            }
                            showCodeSending();
                            RemoteFunction fct = (RemoteFunction) v.getTag();
                            if (fct.getFunction().toLowerCase().contains("power")) {
                                sendCodeSync((RemoteFunction) v.getTag(), repeat);
                            } else {
                                sendCodeSync(fct, fct.getRepeatCount());
                            }
                        }
                        hideCodeSending();
                    }

                }.start();
            }
        } else if (v.isHovered() && (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE)) {
            v.setHovered(false);
        }

        return false;
    }

    /**
     * Gives the pager one page for a non-TV remote, the grid, or two for a TV remote, the fixed
     * controls and then the grid. destroyItem leaves views attached, because the same two views
     * are reused as pages.
     */
    private class RemoteAdapter extends PagerAdapter {

        public Object instantiateItem(View collection, int position) {
            Logger.d("instantiate item " + position + "   " + linearLayCommands.getChildCount());
            View v = null;
            if (position == 0) {
                if (!remote.isIs_tv()) {
                    ((ViewPager) collection).addView(linearLayCommandsRight);
                    v = linearLayCommandsRight;

                } else {
                    ((ViewPager) collection).addView(linearLayCommands);
                    v = linearLayCommands;

                }
            } else {
                ((ViewPager) collection).addView(linearLayCommandsRight);
                v = linearLayCommandsRight;

            }
            return v;
        }

        /**
         * Also shows or hides the swipe hint, since one page needs no swipe.
         */
        public int getCount() {
            int i = 2;
            if (!remote.isIs_tv()) {
                i = 1;
                swipeImage.setVisibility(View.GONE);
            } else {
                swipeImage.setVisibility(View.VISIBLE);
            }
            return i;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Pages are the views themselves, so instantiateItem returns the view it added.
            return arg0 == arg1;
        }

        public void destroyItem(View collection, int arg1, Object view) {
        }
    }

    /**
     * Renames the current remote, starting from its current name. The name is stored as typed.
     * onResume then reloads the list so the header and spinner show it.
     */
    private void createNamePopup() {
        if (inflater == null)
            inflater = this.getLayoutInflater();
        View infoPopupLayout = inflater.inflate(R.layout.popup_info_layout, null);
        ImageView icon = (ImageView) infoPopupLayout.findViewById(R.id.icon);
        icon.setImageDrawable(getResources().getDrawable(R.drawable.popup_icon_info));
        TextView messageTxt = (TextView) infoPopupLayout.findViewById(R.id.message);
        messageTxt.setText(getString(R.string.enter_new_remote_name));
        messageTxt.setTypeface(tf);
        TextView titleTv = (TextView) infoPopupLayout.findViewById(R.id.title);
        titleTv.setText(getString(R.string.err_title_info));
        titleTv.setTypeface(tf_bold);
        final EditText nameEdit = (EditText) infoPopupLayout.findViewById(R.id.edit);
        nameEdit.setVisibility(View.VISIBLE);
        nameEdit.setText(remote.getName());
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(infoPopupLayout);
        dialog.show();

        final TextView ok = (TextView) infoPopupLayout.findViewById(R.id.ok);
        ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (nameEdit.getText().toString().trim().length() == 0) {
                    showPopupMessage(getString(R.string.please_enter_remote_name), getString(R.string.error), null);
                } else {
                    remote.setName(nameEdit.getText().toString());
                    writeRemoteOnSdcard(remote);
                    dialog.dismiss();
                    onResume();
                }
            }
        });
    }

    /**
     * Renames a grid function. The name is trimmed and upper-cased, so " vol+ " becomes "VOL+".
     * The label is set as plain text, not parsed as HTML.
     */
    private void renameButton(final Button btn) {
        if (inflater == null)
            inflater = this.getLayoutInflater();
        View infoPopupLayout = inflater.inflate(R.layout.popup_info_layout, null);
        ImageView icon = (ImageView) infoPopupLayout.findViewById(R.id.icon);
        icon.setImageDrawable(getResources().getDrawable(R.drawable.popup_icon_info));
        TextView messageTxt = (TextView) infoPopupLayout.findViewById(R.id.message);
        messageTxt.setText(getString(R.string.enter_new_button_name));
        messageTxt.setTypeface(tf);
        TextView titleTv = (TextView) infoPopupLayout.findViewById(R.id.title);
        titleTv.setText(getString(R.string.err_title_info));
        titleTv.setTypeface(tf_bold);
        final EditText nameEdit = (EditText) infoPopupLayout.findViewById(R.id.edit);
        nameEdit.setVisibility(View.VISIBLE);
        nameEdit.setText(((RemoteFunction) btn.getTag()).getFunction());
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(infoPopupLayout);
        dialog.show();

        final TextView ok = (TextView) infoPopupLayout.findViewById(R.id.ok);
        ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (nameEdit.getText().toString().trim().length() == 0) {
                    showPopupMessage(getString(R.string.please_enter_button_name), getString(R.string.error), null);
                } else {
                    ((RemoteFunction) btn.getTag()).setFunction(nameEdit.getText().toString().trim().toUpperCase());
                    btn.setText(nameEdit.getText().toString().trim().toUpperCase());
                    writeRemoteOnSdcard(remote);
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Grid of icon names for the icon picker. Each cell is an 85 dp square ImageView, reused when
     * recycled. getItem and getItemId return fixed values, because the click handler uses the
     * position to index the icon list directly.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;
        final ArrayList<String> icons;
        IconImageGetter getter;

        public ImageAdapter(Context c, ArrayList<String> icons) {
            mContext = c;
            this.icons = icons;
            getter = new IconImageGetter(c);
        }

        public int getCount() {
            return icons.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (convertView == null) { // if it's not recycled, initialize some attributes
                imageView = new ImageView(mContext);
                imageView.setLayoutParams(new AbsListView.LayoutParams((int) (85 * dpi), (int) (85 * dpi)));
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                // The padding is 8 raw pixels, not scaled by density.
                imageView.setPadding(8, 8, 8, 8);
            } else {
                imageView = (ImageView) convertView;
            }
            imageView.setImageDrawable(getter.getDrawable(icons.get(position)));
            return imageView;
        }
    }

    /**
     * Fades the sending indicator in over 300 ms, unless it is already visible. The work is posted
     * through h, and background send threads call this method.
     */
    public void showCodeSending() {
        final Runnable r = new Runnable() {
            public void run() {
                final View codeSending = findViewById(R.id.code_sending);
                if (codeSending.getVisibility() != View.VISIBLE) {
                    AlphaAnimation anim = new AlphaAnimation(0, 1);
                    anim.setInterpolator(new AccelerateInterpolator());
                    anim.setDuration(300);
                    anim.setAnimationListener(new AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation arg0) {
                            codeSending.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                        }
                    });
                    codeSending.startAnimation(anim);
                }
            }
        };
        h.post(r);
    }

    /**
     * Fades the indicator out over 300 ms and makes it invisible when the fade ends. If it is not
     * visible, nothing happens.
     */
    public void hideCodeSending() {
        final Runnable r = new Runnable() {
            public void run() {
                final View codeSending = findViewById(R.id.code_sending);
                if (codeSending.getVisibility() == View.VISIBLE) {
                    AlphaAnimation anim = new AlphaAnimation(1, 0);
                    anim.setInterpolator(new AccelerateInterpolator());
                    anim.setDuration(300);
                    anim.setAnimationListener(new AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation arg0) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            codeSending.setVisibility(View.INVISIBLE);
                        }
                    });
                    codeSending.startAnimation(anim);
                }
            }
        };
        h.post(r);
    }

}
