/*
 * Turns the <img> sources in button labels into drawables loaded from the app's assets, and lists
 * which icon files exist so that a picker can offer them.
 */
package com.cynolio.controller;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Button icons are files in assets/icons/; an <img src="name"> label names one of them.
 */
public class IconImageGetter implements Html.ImageGetter {

	private static final String ICONS = "icons";

	private Context context;

	public IconImageGetter(Context context) {
		this.context = context;
	}

	/**
	 * Returns null when there is no such icon.
	 */
	@Override
	public Drawable getDrawable(String source) {
		try {
			// source is used as a path under the icons asset folder.
			InputStream in = context.getAssets().open(ICONS + "/" + source);
			Drawable d = Drawable.createFromStream(in, source);
			in.close();
			if (d != null)
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			return d;
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static ArrayList<String> getIconList(Context context) {
		ArrayList<String> icons = new ArrayList<String>();
		try {
			icons.addAll(Arrays.asList(context.getAssets().list(ICONS)));
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return icons;
	}
}
