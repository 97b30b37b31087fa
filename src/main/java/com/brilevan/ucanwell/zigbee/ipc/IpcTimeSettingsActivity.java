/*
 * Lets the user read and set an IP camera's clock and time zone over the P2P link. On start it
 * registers a broadcast receiver, requests the device time and settings, and fills wheel pickers
 * with the phone's current date. updateStatus resizes the day wheel whenever the year or month
 * wheel scrolls. Each apply tap builds its request on a background thread and stores the sent
 * value in curSetTime or curSetTimezone, which the receiver shows once the device confirms.
 * Replies arrive as broadcasts whose action picks the branch, and acknowledgement codes either
 * report a password error or resend the request.
 */
package com.brilevan.ucanwell.zigbee.ipc;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.WheelVerticalView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.zigbee.adapter.DataTimeZoneAdapter;
import com.brilevan.ucanwell.zigbee.adapter.DateNumericAdapter;
import com.brilevan.ucanwell.zigbee.jw.T;
import com.brilevan.ucanwell.zigbee.jw.data.Contact;
import com.brilevan.ucanwell.zigbee.jw.data.Utils;
import com.p2p.core.P2PHandler;

import java.util.Calendar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_ipc_time_settings)
public class IpcTimeSettingsActivity extends BaseActivity implements
		View.OnClickListener {

	@ViewById(R.id.iv_back)
	ImageView backIv;
	
	@ViewById(R.id.tv_time)
	TextView settingTime;
	
	@ViewById(R.id.wheel_year)
	WheelVerticalView yearWheel;
	
	@ViewById(R.id.wheel_month)
	WheelVerticalView monthWheel;
	
	@ViewById(R.id.wheel_date)
	WheelVerticalView dateWheel;
	
	@ViewById(R.id.wheel_hour)
	WheelVerticalView hourWheel;
	
	@ViewById(R.id.wheel_minutes)
	WheelVerticalView minutesWheel;
	
	@ViewById(R.id.prg_time)
	ProgressBar timePrg;
	
	@ViewById(R.id.tv_time_apply)
	TextView applyTime;
	
	@ViewById(R.id.tv_timezone)
	TextView settingTimezone;
	
	@ViewById(R.id.wheel_timezone)
	WheelVerticalView timezoneWheel;
	
	@ViewById(R.id.prg_timezone)
	ProgressBar timezonePrg;
	
	@ViewById(R.id.tv_timezone_apply)
	TextView applyTimezone;
	
    private Contact contact;
    private String idOrIp;
    
    /**
     * Last time string sent to the device. The success branch shows it and a 9998 acknowledgement
     * resends it, so it must be set before setDeviceTime is called.
     */
    private String curSetTime;
    /**
     * Timezone wheel position last applied, not the device code; it indexes both half_zone_time
     * and the adapter's labels.
     */
    private int curSetTimezone;
    
    /**
     * Labels offsets from -11 to 12; the receiver prefixes getTimezoneAt text with UTC for
     * display.
     */
    private DataTimeZoneAdapter timeZoneAdapter;
    
    // Maps a timezone wheel position to the device's timezone code
    private int[] half_zone_time = {
    		0,1,2,3,4,5,6,7,29,8,9,10,
    		11,12,13,14,25,15,26,16,24,
    		17,27,18,19,20,28,21,22,23
    };
	
	@Override
	protected void initViews() {
	}

	@Override
	protected void initEvents() {
	}
	
    @AfterViews
    public void init() {
        // The caller must pass a Contact extra; its id is the default target for every P2P request
        // here.
        contact = (Contact) getIntent().getSerializableExtra("contact");
        idOrIp = contact.contactId;
        // With a known IP address, the target becomes the last octet as text, e.g. a host address
        // ending in .23 gives "23".
        if( contact.ipadressAddress!=null) {
	        String mark = contact.ipadressAddress.getHostAddress();
	        String ip = mark.substring(mark.lastIndexOf(".") + 1, mark.length());
	        if(!ip.equals("") && ip!=null) idOrIp = ip;
        }
        // Registered before the two requests so their reply broadcasts have a listener.
        regFilter();
        P2PHandler.getInstance().getDeviceTime(idOrIp, contact.contactPassword);
        P2PHandler.getInstance().getNpcSettings(idOrIp, contact.contactPassword);
		
        // Both progress bars stay visible until RET_GET_TIME or RET_GET_TIME_ZONE arrives.
        timePrg.setVisibility(View.VISIBLE);
        settingTime.setVisibility(View.GONE);
        timezonePrg.setVisibility(View.VISIBLE);
        settingTimezone.setVisibility(View.GONE);
        
        backIv.setOnClickListener(this);
        applyTime.setOnClickListener(this);
        applyTimezone.setOnClickListener(this);
        
		Calendar calendar = Calendar.getInstance();
		int curYear = calendar.get(Calendar.YEAR);
		DateNumericAdapter dateNumericAdapter;
		// Year wheel positions count from 2010, so 2024 sits at index 14; updateStatus and
		// applyTimeSetting rely on the same offset.
		dateNumericAdapter = new DateNumericAdapter(this, 2010, 2036);
		yearWheel.setViewAdapter(dateNumericAdapter);
		yearWheel.setCurrentItem(curYear - 2010);
		
		int curMonth = calendar.get(Calendar.MONTH) + 1;
		dateNumericAdapter = new DateNumericAdapter(this, 1, 12);
		monthWheel.setViewAdapter(dateNumericAdapter);
		monthWheel.setCurrentItem(curMonth - 1);
		
		int curDay = calendar.get(Calendar.DAY_OF_MONTH);
		// Starts with 31 days; the updateStatus call at the end of init trims it to the current
		// month's length.
		dateNumericAdapter = new DateNumericAdapter(this, 1, 31);
		dateWheel.setViewAdapter(dateNumericAdapter);
		dateWheel.setCurrentItem(curDay - 1);
		
		int curHour = calendar.get(Calendar.HOUR_OF_DAY);
		dateNumericAdapter = new DateNumericAdapter(this, 0, 23);
		hourWheel.setViewAdapter(dateNumericAdapter);
		hourWheel.setCurrentItem(curHour);
		
		int curMinute = calendar.get(Calendar.MINUTE);
		dateNumericAdapter = new DateNumericAdapter(this, 0, 59);
		minutesWheel.setViewAdapter(dateNumericAdapter);
		minutesWheel.setCurrentItem(curMinute);
		
		// Its position is not set here; the RET_GET_TIME_ZONE reply moves it to the device's zone.
		timeZoneAdapter = new DataTimeZoneAdapter(this, -11, 12);
		timezoneWheel.setViewAdapter(timeZoneAdapter);
		// Only year and month changes can alter a month's length, so only they trigger
		// updateStatus, at both the start and end of a scroll.
		yearWheel.addScrollingListener(scrolledListener);
		monthWheel.addScrollingListener(scrolledListener);
		updateStatus();
    }
    
	private boolean wheelScrolled = false;
	
	OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(AbstractWheel wheel) {
			wheelScrolled = true;
			updateStatus();
		}
		
		@Override
		public void onScrollingFinished(AbstractWheel wheel) {
			wheelScrolled = false;
			updateStatus();
		}
	};
    
	/**
	 * Rebuilds the day wheel's adapter for the selected month and year. When the current day falls
	 * past the new month's end, the wheel is scrolled first, e.g. day 31 (index 30) in April
	 * exceeds index 29.
	 */
	public void updateStatus() {
		int year = yearWheel.getCurrentItem() + 2010;
		int month = monthWheel.getCurrentItem() + 1;
		switch (month) {
			case 1:
			case 3:
			case 5:
			case 7:
			case 8:
			case 10:
			case 12: {
					DateNumericAdapter dateNumericAdapter;
					dateNumericAdapter = new DateNumericAdapter(this, 1, 31);
					dateWheel.setViewAdapter(dateNumericAdapter);
				}
				break;
			// Reached for April, June, September and November, which have 30 days.
			default: {
					DateNumericAdapter dateNumericAdapter;
					if (dateWheel.getCurrentItem() > 29) {
						dateWheel.scroll(30, 2000);
					}
					dateNumericAdapter = new DateNumericAdapter(this, 1, 30);
					dateWheel.setViewAdapter(dateNumericAdapter);
				}
				break;
			case 2: {
					DateNumericAdapter dateNumericAdapter;
					boolean isLeapYear = false;
					// Gregorian rule: a century year is leap only if divisible by 400, any other
					// year if divisible by 4; 2024 is leap, 2100 is not.
					if (year % 100 == 0) {
						if (year % 400 == 0) {
							isLeapYear = true;
						}
					} else if (year % 4 == 0) {
						isLeapYear = true;
					}
					if (isLeapYear) {
						if (dateWheel.getCurrentItem() > 28) {
							dateWheel.scroll(30, 2000);
						}
						dateNumericAdapter = new DateNumericAdapter(this, 1, 29);
						dateWheel.setViewAdapter(dateNumericAdapter);
					} else {
						if (dateWheel.getCurrentItem() > 27) {
							dateWheel.scroll(30, 2000);
						}
						dateNumericAdapter = new DateNumericAdapter(this, 1, 28);
						dateWheel.setViewAdapter(dateNumericAdapter);
					}
				}
				break;
		}
	}
	
	/**
	 * Covers replies for both time and time zone requests; onDestroy unregisters the same
	 * receiver.
	 */
	public void regFilter() {
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.sjg.yyt.ACK_RET_SET_TIME");
		filter.addAction("com.sjg.yyt.ACK_RET_GET_TIME");
		filter.addAction("com.sjg.yyt.RET_SET_TIME");
		filter.addAction("com.sjg.yyt.RET_GET_TIME");	
		filter.addAction("com.sjg.yyt.RET_GET_TIME_ZONE");
		filter.addAction("com.sjg.yyt.ACK_RET_SET_TIME_ZONE");
		registerReceiver(mReceiver,filter);
	}
	
	@Background
	public void applyTimeSetting() {
		// The year passed is the wheel index plus 10, so index 14 (2024) gives 24. Month and day
		// are converted from zero-based positions.
		curSetTime = Utils.convertDeviceTime(
				yearWheel.getCurrentItem() + 10,
				monthWheel.getCurrentItem() + 1, 
				dateWheel.getCurrentItem() + 1, 
				hourWheel.getCurrentItem(), 
				minutesWheel.getCurrentItem()
		);

		P2PHandler.getInstance().setDeviceTime(
				idOrIp, contact.contactPassword, 
				curSetTime);
	}
	
	@Background
	public void applyTimezoneSetting() {
		// Stores the wheel position but sends the mapped device code, e.g. position 8 sends 29.
		curSetTimezone = timezoneWheel.getCurrentItem() ;
		P2PHandler.getInstance().setTimeZone(
				idOrIp, contact.contactPassword, half_zone_time[curSetTimezone]
		);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.iv_back:
			this.finish();
			break;
		case R.id.tv_time_apply:
			timePrg.setVisibility(View.VISIBLE);
	        settingTime.setVisibility(View.GONE);
	        // The button stays disabled until a RET_SET_TIME reply re-enables it, which blocks
	        // overlapping sets.
	        applyTime.setEnabled(false);
			applyTimeSetting();
			break;
		case R.id.tv_timezone_apply:
			timezonePrg.setVisibility(View.VISIBLE);
			settingTimezone.setVisibility(View.GONE);
			// The progress bar is hidden again only by an ACK_RET_SET_TIME_ZONE with state 9997.
			applyTimezoneSetting();
			break;
		}
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			// A RET_GET_TIME reply hides the spinner and shows the device's time text exactly as
			// received.
			if (intent.getAction().equals("com.sjg.yyt.RET_GET_TIME")) { //收到获取时间回掉
    			String time = intent.getStringExtra("time");
    			timePrg.setVisibility(View.GONE);
    			settingTime.setVisibility(View.VISIBLE);
    			settingTime.setText(time);
			} else if (intent.getAction().equals("com.sjg.yyt.RET_SET_TIME")) { //收到获取设置时间回调
				// A missing result extra defaults to -1 and is treated as failure; only 0 counts
				// as success.
				int result = intent.getIntExtra("result", -1);
				if(result == 0) { //设置成功
					// Shows the string that was sent rather than re-reading the device clock.
					settingTime.setText(curSetTime);
					timePrg.setVisibility(View.GONE);
					settingTime.setVisibility(View.VISIBLE);
					applyTime.setEnabled(true);
					T.showShort(IpcTimeSettingsActivity.this, R.string.modify_success);
				} else {
					timePrg.setVisibility(View.GONE);
					settingTime.setVisibility(View.VISIBLE);
					applyTime.setEnabled(true);
					T.showShort(IpcTimeSettingsActivity.this, R.string.operator_error);
				}
			} else if (intent.getAction().equals("com.sjg.yyt.ACK_RET_GET_TIME")) { //收到查询是否超时
				// Code 9999 forwards a password error broadcast and 9998 resends the get request;
				// any other code is ignored.
				int result = intent.getIntExtra("result", -1);
				if(result == 9999) { //密码错误
					Intent i = new Intent();
					i.setAction("com.sjg.yyt.CONTROL_SETTING_PWD_ERROR");
					sendBroadcast(i);
				} else if(result == 9998) {
					Log.e("my", "net error resend:get npc time");
					P2PHandler.getInstance().getDeviceTime(idOrIp, contact.contactPassword);
				}
			} else if (intent.getAction().equals("com.sjg.yyt.ACK_RET_SET_TIME")) { //收到查询是否超时
				int result = intent.getIntExtra("result", -1);
				if(result == 9999) { //密码错误
					Intent i = new Intent();
					i.setAction("com.sjg.yyt.CONTROL_SETTING_PWD_ERROR");
					sendBroadcast(i);
				} else if(result == 9998) {
					Log.e("my", "net error resend:set npc time");
					// Resends the same curSetTime each time a 9998 acknowledgement arrives.
					P2PHandler.getInstance().setDeviceTime(
							idOrIp, contact.contactPassword, 
							curSetTime
					);
				}
			} 
			else if (intent.getAction().equals("com.sjg.yyt.RET_GET_TIME_ZONE")) { //时区获取
				// Reverse lookup finds the wheel position whose code matches, e.g. code 29 selects
				// position 8. If no code matches, including the -1 default, the spinner stays
				// visible.
				int timezone = intent.getIntExtra("state", -1);
				for(int i=0;i<half_zone_time.length;i++)
				{
					if(half_zone_time[i]==timezone)
					{
						timezoneWheel.setCurrentItem(i);
						timezonePrg.setVisibility(View.GONE);
						settingTimezone.setVisibility(View.VISIBLE);
						settingTimezone.setText("UTC"+timeZoneAdapter.getTimezoneAt(i));
						return;
					}
				}
			}
			else if (intent.getAction().equals("com.sjg.yyt.ACK_RET_SET_TIME_ZONE")) { //时区设置
				int state = intent.getIntExtra("state", -1);
				if(state == 9997) { //设置成功后发送指令获取时间
					T.showShort(IpcTimeSettingsActivity.this, R.string.timezone_success);
					timezonePrg.setVisibility(View.GONE);
					settingTimezone.setVisibility(View.VISIBLE);
					// The label uses the applied position. Re-requesting the device time then lets
					// the RET_GET_TIME reply refresh the shown time.
					settingTimezone.setText("UTC"+timeZoneAdapter.getTimezoneAt(curSetTimezone));
					P2PHandler.getInstance().getDeviceTime(idOrIp, contact.contactPassword);
				} else if(state == 9998) { //重新发送设置时区指令
					// Retries with the same mapped code that applyTimezoneSetting sent.
					P2PHandler.getInstance().setTimeZone(
							idOrIp, contact.contactPassword, half_zone_time[curSetTimezone]
					);
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver); //删除广播监听器
		// Tells other components by broadcast that this screen has closed.
		Intent it = new Intent();
        it.setAction("com.sjg.yyt.CONTROL_BACK");
        sendBroadcast(it);
	}

}
