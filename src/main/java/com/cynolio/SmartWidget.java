/*
 * Runs a home-screen widget with a grid of up to four by four buttons, each bound to a
 * RemoteFunction. For each widget, the button grid is stored as JSON and the visible row count as
 * an int in the "smart_widget" preferences, under a key prefix followed by the widget id.
 * onAppWidgetOptionsChanged turns the widget's height into a row count and saves it. updateWidget
 * then reads both values, shows the rows, and wires each cell. An empty cell opens
 * WidgetButtonNotSetActivity. An assigned cell shows its label and broadcasts ACTION_SEND_COMMAND
 * with its x, y and widget id. onReceive answers that broadcast by reloading the grid and sending
 * the cell's infrared code on a background thread.
 */
package com.cynolio;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.cynolio.controller.ApiConnect;
import com.cynolio.controller.IconImageGetter;
import com.cynolio.controller.Utils;
import com.cynolio.model.IRCommunication;
import com.cynolio.model.IRFactory;
import com.cynolio.model.InfraredException;
import com.cynolio.model.RemoteFunction;
import com.cynolio.model.WidgetButtons;
import com.cynolio2.R;

import java.util.Random;

public class SmartWidget extends AppWidgetProvider {
	/**
	 * Broadcast sent by an assigned button; it carries "x", "y" and "appWidgetId" extras.
	 */
	public static final String ACTION_SEND_COMMAND = "com.cynolio.ACTION_SEND_COMMAND";
	/**
	 * When this broadcast carries WIDGET_ID, only that widget is refreshed. Without it, the
	 * broadcast goes to the base provider.
	 */
	public static final String ACTION_UPDATE_WIDGETS = "com.cynolio.FORCE_UPDATE_WIDGETS";
	
	public static final String WIDGET_ID = "widget-id";
	/**
	 * Preference key prefixes; the helpers below append the widget id, so widget 7 stores its
	 * buttons under "kwb_7" and its row count under "knr_7".
	 */
	private static final String KEY_NUM_ROWS = "knr_";
	public static final String KEY_WIDGET_BUTTONS = "kwb_";
	
    /**
     * Indexed as [y][x], row first: BUTTON_MATRIX[1][2] is command23, the second row and third
     * column.
     */
    private static final int[][] BUTTON_MATRIX = {
    	{R.id.command11, R.id.command12, R.id.command13, R.id.command14},
    	{R.id.command21, R.id.command22, R.id.command23, R.id.command24},
    	{R.id.command31, R.id.command32, R.id.command33, R.id.command34},
    	{R.id.command41, R.id.command42, R.id.command43, R.id.command44},
    };
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	if (intent.getAction().equals(ACTION_UPDATE_WIDGETS)) {
            if (intent.hasExtra(WIDGET_ID)) {
                int[] ids = { intent.getExtras().getInt(WIDGET_ID) };
                this.onUpdate(context, AppWidgetManager.getInstance(context), ids);
            } else {
                super.onReceive(context, intent);
            }
        } else if (intent.getAction().equals(ACTION_SEND_COMMAND)) {
        	WidgetButtons remote = new WidgetButtons();
    		
        	// Missing extras default to 0, which points at the top-left cell of whatever widget id
        	// results.
        	int x = intent.getIntExtra("x", 0);
        	int y = intent.getIntExtra("y", 0);
        	int appWidgetId = intent.getIntExtra("appWidgetId", 0);
        	
        	try{
        		// With no saved grid, the "{}" default is parsed. If parsing throws, the fresh
        		// WidgetButtons built above is kept.
        		String buttonsJson = SmartWidget.getString(context, appWidgetId, KEY_WIDGET_BUTTONS, "{}");		
        		remote = ApiConnect.mapper.readValue(buttonsJson, WidgetButtons.class);
    		}catch(Exception ex){
    			ex.printStackTrace();
    		}
        	RemoteFunction[][] functions = remote.getFunctions();
        	// Each bound and null test guards the next index, so coordinates outside the saved
        	// grid, or an empty cell, send nothing.
        	if(functions != null && y >= 0 && y < functions.length
        			&& functions[y] != null && x >= 0 && x < functions[y].length
        			&& functions[y][x] != null){
        		sendCode(functions[y][x]);
        	}
       
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        
        // Rows shown = max height / divider + 1. For example, height 250 gives 250 / 111 = 2, so 3
        // rows. With the 134 divider under isHTC it gives 250 / 134 = 1, so 2 rows. At most 4, the
        // rows the layouts have: height 500 gives 4, not 5.
        int height = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        
        int divider = 111;
        if(Utils.isHTC()){
        	divider = 134;
        }
        int heightCells = Math.min((height / divider) + 1, 4);
 
        // Saved rather than applied directly, so later onUpdate calls redraw with the same row
        // count.
        saveInt(context, appWidgetId, KEY_NUM_ROWS, heightCells);
 
        updateWidget(context, appWidgetManager, appWidgetId);
    }    
    
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    	
    	
    	 RemoteViews remoteViews;
    	// Picks the HTC or the standard layout; both must define the wRow and command ids used
    	// below.
    	if(Utils.isHTC()){
    		remoteViews = new RemoteViews(context.getPackageName(), R.layout.smart_widget_htc);
    	}else{
    		remoteViews = new RemoteViews(context.getPackageName(), R.layout.smart_widget);
    	}
    	
    	// Before any options change has been saved, the default of 1 shows only the first row.
    	int heightCells = SmartWidget.getInt(context, appWidgetId, KEY_NUM_ROWS, 1);
    			
    	// Row 1 is never hidden here. Any stored value other than 2, 3 or 4, including the default
    	// 1, falls to the default branch and leaves only row 1.
    	switch(heightCells){
    		case 2:
    			remoteViews.setViewVisibility(R.id.wRow2, View.VISIBLE); 
    			remoteViews.setViewVisibility(R.id.wRow3, View.GONE); 
    			remoteViews.setViewVisibility(R.id.wRow4, View.GONE);
    			break;
    		case 3:
    			remoteViews.setViewVisibility(R.id.wRow2, View.VISIBLE); 
    			remoteViews.setViewVisibility(R.id.wRow3, View.VISIBLE); 
    			remoteViews.setViewVisibility(R.id.wRow4, View.GONE);
    			break;
    		case 4:
    			remoteViews.setViewVisibility(R.id.wRow2, View.VISIBLE); 
    			remoteViews.setViewVisibility(R.id.wRow3, View.VISIBLE); 
    			remoteViews.setViewVisibility(R.id.wRow4, View.VISIBLE);
    			break;
    		default:
    			remoteViews.setViewVisibility(R.id.wRow2, View.GONE); 
    			remoteViews.setViewVisibility(R.id.wRow3, View.GONE); 
    			remoteViews.setViewVisibility(R.id.wRow4, View.GONE);
    	}

		WidgetButtons remote = new WidgetButtons();
		
    	try{
    		String buttonsJson = SmartWidget.getString(context, appWidgetId, KEY_WIDGET_BUTTONS, "{}");		
    		remote = ApiConnect.mapper.readValue(buttonsJson, WidgetButtons.class);
		}catch(Exception ex){
			ex.printStackTrace();
		}
    	
    	IconImageGetter iconGetter = new IconImageGetter(context);
    	
    	Random rand = new Random();
    	
        // Wires all sixteen cells, including those in hidden rows. It indexes getFunctions()
        // directly, so the grid there must be at least four by four.
        for(int y = 0; y < 4; y++) {
        	for(int x = 0; x < 4; x++){
        		RemoteFunction fct = remote.getFunctions()[y][x];
        		if(fct == null) {
    				Intent setupIntent = new Intent(context, WidgetButtonNotSetActivity.class);
    		        setupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		        
    		        // unique data so each button gets its own PendingIntent
    		        setupIntent.setData(Uri.parse("file://"+System.currentTimeMillis()+rand.nextInt()));
    		       
    		        setupIntent.putExtra("message", "You don't have a command assigned to this button. Would you like to assign one now ?\n\n*please note that buttons can't be reassigned without re-creating the widget");
    		        setupIntent.putExtra("y", y);
					setupIntent.putExtra("x", x);
					setupIntent.putExtra("appWidgetId", appWidgetId);
    		        
    		        PendingIntent pendingSetup = PendingIntent.getActivity(context, 0, setupIntent, 0);	
    		        
					remoteViews.setOnClickPendingIntent(BUTTON_MATRIX[y][x], pendingSetup);
            	}else {
            		Intent sendIntent = new Intent(ACTION_SEND_COMMAND);
            		sendIntent.putExtra("y", y);
					sendIntent.putExtra("x", x);
					sendIntent.putExtra("appWidgetId", appWidgetId);
					
					// The request code is appWidgetId*1000 + x*100 + y. For widget 3, cell x=2,
					// y=1, that gives 3201. Since x*100+y stays below 1000, each cell of each
					// widget gets its own code. FLAG_CANCEL_CURRENT replaces any earlier intent
					// with that code, so the extras stay current.
					PendingIntent pendingSend =  PendingIntent.getBroadcast(context, appWidgetId * 1000 + x * 100 + y, sendIntent, PendingIntent.FLAG_CANCEL_CURRENT);				
					
					remoteViews.setOnClickPendingIntent(BUTTON_MATRIX[y][x], pendingSend);
					
        			// The function text is rendered as HTML, and iconGetter supplies the images
        			// for any img tags in it.
        			remoteViews.setTextViewText(BUTTON_MATRIX[y][x], Html.fromHtml(fct.getFunction(), iconGetter, null));				
            	}

        	}
        }
       
        // Nothing reaches the home screen until this call pushes the finished RemoteViews.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }
    
    
    /**
     * Sends on a new thread so the broadcast receiver returns at once. A plain function sends
     * code1 once, with its repeat count and hex flag. A macro walks its list in order: delay
     * entries sleep getDelayLength milliseconds, and other entries are sent. An interrupted sleep
     * only logs and moves on. Because the try wraps the whole loop, one InfraredException stops
     * the rest of the macro.
     */
    private void sendCode(final RemoteFunction fct) {
    	final IRCommunication IRChannel = IRFactory.createIRChannel();
    	
    	if(!fct.isMacro()){
    		new Thread(){
    			public void run(){
    				try{
    					IRChannel.sendIRCode(fct.getCode1(), fct.getRepeatCount(), fct.isHex());
    				}catch(InfraredException x){
    					x.printStackTrace();
    				}
    			}
    		}.start();
    		
    	} else {
    		new Thread(){
    			public void run(){
    				try{
    					for(RemoteFunction codes:fct.getFunctionsMacro()) {
    						if(codes.isDelay()){
    							try{
    								sleep(codes.getDelayLength());
    							}catch(InterruptedException x){
    								x.printStackTrace();
    							}
    							continue;
    						}
    						IRChannel.sendIRCode(codes.getCode1(), codes.getRepeatCount(), codes.isHex());
    					}
    				}catch(InfraredException x){
    					x.printStackTrace();
    				}
    			}
    		}.start();
    	}
    }
    
    
    //*********************************************************************
    // Prefs
    //*********************************************************************

    public static void saveString(Context ctx, int widgetId, String key, String value){
        // All four helpers share the "smart_widget" file and the key+widgetId scheme. commit
        // writes synchronously before returning.
        SharedPreferences sp = ctx.getSharedPreferences("smart_widget", Context.MODE_PRIVATE);
        sp.edit().putString(key+widgetId, value).commit();
    }

    public static String getString(Context ctx, int widgetId, String key, String defValue){
        SharedPreferences sp = ctx.getSharedPreferences("smart_widget", Context.MODE_PRIVATE);
        return sp.getString(key+widgetId, defValue);
    }
    
    public static void saveInt(Context ctx, int widgetId, String key, int value){
        SharedPreferences sp = ctx.getSharedPreferences("smart_widget", Context.MODE_PRIVATE);
        sp.edit().putInt(key+widgetId, value).commit();
    }

    public static int getInt(Context ctx, int widgetId, String key, int defValue){
        SharedPreferences sp = ctx.getSharedPreferences("smart_widget", Context.MODE_PRIVATE);
        return sp.getInt(key+widgetId, defValue);
    }
    
}
