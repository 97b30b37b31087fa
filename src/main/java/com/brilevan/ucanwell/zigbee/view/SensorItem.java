/*
 * A compound view built from the sensor_view layout by AndroidAnnotations, which shows an icon, a
 * name and a numeric count.
 */
package com.brilevan.ucanwell.zigbee.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilevan.ucanwell.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.sensor_view)
public class SensorItem extends RelativeLayout {
	
	@ViewById
	protected ImageView icon;
	@ViewById
	protected TextView name;
	@ViewById
	protected TextView number;

	public SensorItem(Context context,AttributeSet attrs) {
		super(context,attrs);
	}
	
	/**
	 * Call this only after the annotated views are injected, since until then the fields are null.
	 * The count is shown as its decimal text, so 3 becomes "3".
	 */
	public void setTexts(int id,String name,int number) {
		this.icon.setImageResource(id);
		this.name.setText(name);
		this.number.setText(number+"");
		
	}
}
