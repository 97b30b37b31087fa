// Stand-in for SwipeRecyclerView 1.0.x (the registry serves only 1.1.x, which dropped this API):
// one menu button: colour, text and size.
package com.yanzhenjie.recyclerview.swipe;

import android.content.Context;
import android.graphics.Color;

public class SwipeMenuItem {
	final Context context;
	int backgroundColor = Color.GRAY;
	int textRes;
	int textColor = Color.WHITE;
	int width;
	int height;

	public SwipeMenuItem(Context context) {
		this.context = context;
	}

	public SwipeMenuItem setBackgroundColor(int color) {
		this.backgroundColor = color;
		return this;
	}

	public SwipeMenuItem setText(int resId) {
		this.textRes = resId;
		return this;
	}

	public SwipeMenuItem setTextColor(int color) {
		this.textColor = color;
		return this;
	}

	public SwipeMenuItem setWidth(int width) {
		this.width = width;
		return this;
	}

	public SwipeMenuItem setHeight(int height) {
		this.height = height;
		return this;
	}
}
