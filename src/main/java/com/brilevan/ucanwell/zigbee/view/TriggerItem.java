/*
 * A compound row for one trigger, built from trigger_view. It shows the trigger's name, condition
 * and action beside an on/off image whose state follows the checked state of the name.
 */
package com.brilevan.ucanwell.zigbee.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilevan.ucanwell.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.trigger_view)
public class TriggerItem extends RelativeLayout {

	@ViewById
	protected CheckedTextView name;
	@ViewById
	protected TextView condition;
	@ViewById
	protected TextView action;
	@ViewById
    protected ImageView alramState;

	public TriggerItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets only the three labels. The switch state is set separately through setSwitch.
	 */
	public void setTexts(String name, String condition, String action) {
		this.name.setText(name);
		this.condition.setText(condition);
		this.action.setText(action);
	}

	/**
	 * Redirects the listener to the switch image, so clicks register there and not on the whole
	 * row.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener listenner) {
		  alramState.setOnClickListener(listenner);
	}
	
	/**
	 * Passing true checks the name and shows the on image. Passing false unchecks it and shows the
	 * off image.
	 */
	public void setSwitch(boolean isOn) {
		name.setChecked(isOn);
        if (isOn) {
            alramState.setImageResource(R.drawable.switch_on);
        } else {
            alramState.setImageResource(R.drawable.switch_off);
            name.setChecked(false);
        }
    }
}
