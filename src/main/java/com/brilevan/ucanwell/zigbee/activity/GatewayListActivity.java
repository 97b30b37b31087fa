/*
 * Lists the signed-in account's gateways from the web service in a swipeable list, and lets the
 * user rename a gateway, open its user management, or log into it over the WAN by tapping its row.
 * Each network call is an RxJava Observable from the Retrofit service, subscribed on the io
 * scheduler and observed on the main thread, with errors shown as toasts by netFailure. The list
 * observable is built once in onCreate and subscribed again on resume, after a rename and after a
 * login, with at most one live list subscription, which onPause drops. A successful login clears
 * the local Device, Room and Scene tables, saves the gateway credentials in MyApp and prefs, asks
 * the serial link for gateway info and devices, then uploads the push registration ID and tags the
 * device with the gateway user.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.UiThread;
import android.support.v7.widget.LinearLayoutManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.afollestad.materialdialogs.MaterialDialog;
import com.activeandroid.query.Delete;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.business.DHomePrefs_;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.AES256Cipher;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.zigbee.adapter.GatewayAdapter;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.db.Room;
import com.brilevan.ucanwell.zigbee.db.Scene;
import com.brilevan.ucanwell.zigbee.listener.OnItemClickListener;
import com.brilevan.ucanwell.zigbee.result.BaseResult;
import com.brilevan.ucanwell.zigbee.result.UserData;
import com.brilevan.ucanwell.zigbee.result.UserGatewayData;
import com.brilevan.ucanwell.zigbee.result.UserGatewayResult;
import com.brilevan.ucanwell.zigbee.result.UserResult;
import com.brilevan.ucanwell.zigbee.retrofit.ParamsHelper;
import com.brilevan.ucanwell.zigbee.retrofit.ServiceGenerator;
import com.brilevan.ucanwell.zigbee.retrofit.UCanWellService;
import com.eltezo.utils.LoginManage;
import com.eltezo.utils.LoginSelf;
import com.eltezo.zllctl.Serial;
import com.yanzhenjie.recyclerview.swipe.OnSwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;
import com.yanzhenjie.recyclerview.swipe.touch.OnItemMoveListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.sharedpreferences.Pref;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@EActivity
public class GatewayListActivity extends BaseActivity 
{    
	private SwipeMenuRecyclerView mRecyclerView;
    private GatewayAdapter adapter;
    private View	mVBack;
    private View 	mVAdd;
    private ProgressDialog prg;
    private UCanWellService uCanwellService = ServiceGenerator.createService(UCanWellService.class);
	/**
	 * Built once in onCreate and reused by every refresh; each new subscription to a Retrofit
	 * observable sends the request again.
	 */
	Observable<UserGatewayResult> userGatewayListObservable = null;
	/**
	 * The only list subscription kept; it is replaced in userGatewayListObserveOn and cancelled in
	 * onPause.
	 */
	private Subscription userGatewayListSubscription = null;
    private Observable<BaseResult> renameGatewayObservable=null;
	private Observable<UserResult> userObservable=null;
	/**
	 * The same list object is handed to GatewayAdapter, and adapter positions index into it
	 * directly, so refreshes clear and refill it in place instead of assigning a new list.
	 */
	private List<UserGatewayData> gateWayList = new ArrayList<>();

    /**
     * Returning false turns down every drag move, and a dismiss does nothing.
     */
    private OnItemMoveListener onItemMoveListener = new OnItemMoveListener() {
        @Override
        public boolean onItemMove(int fromAdapterPosition, int toAdapterPosition) {
            return false;
        }

        @Override
        public void onItemDismiss(int position) {
        }
    };
    
    /**
     * Menu positions follow the order in which swipeMenuCreator adds items, so 0 is rename and 1
     * is user management; the menu is closed before either action runs.
     */
    private OnSwipeMenuItemClickListener menuItemClickListener = (closeable, adapterPosition, menuPosition, direction) -> {
        closeable.smoothCloseMenu();

        switch (menuPosition) {
            case 0:
                showRenameDialog(adapterPosition);
                break;
            case 1:
                gotoUserManagement(adapterPosition);
                break;
            default:
                break;
        }
    };
    
    @Pref
    DHomePrefs_ prefs;
    
	/**
	 * Decrypted credentials of the gateway last chosen for user management; set in
	 * gotoUserManagement and read back in userResult when the reply arrives.
	 */
	private String user = "";
	private String password = "";
    /**
     * Tapping a row starts the WAN login for the gateway at that position.
     */
    private OnItemClickListener onItemClickListener = position ->
    {
    	WANByUserPwd(position);
    };
	
    /**
     * The dialog is prefilled with the current nickname, and the new name is read from its edit
     * text only when the positive button is pressed, then sent with the gateway id.
     */
    private void showRenameDialog(int adapterPosition) 
    {
    	final UserGatewayData data = gateWayList.get(adapterPosition);
    	new MaterialDialog.Builder(this)
    	.title(R.string.rename_gateway)
    	.content("")
    	.inputType(InputType.TYPE_CLASS_TEXT)
    	.input("", data.nickname, (dialog, input) -> {
    	})
    	.onPositive((dialog, which) -> {
    		String newName = dialog.getInputEditText().getText().toString();
    	    renameGatewayObservable = uCanwellService.renameGateway(
                    ParamsHelper.buildRenameGatewayParams(data.id,newName)
            );
    	    if(renameGatewayObservable != null){
    	    	renameGatewayObserveOn();
    	    }
    	}).show();
      }
    
    /**
     * Decrypts the gateway's stored username and password into the user and password fields, then
     * requests that gateway's users with them; if decoding throws, the trace is printed and no
     * request is made.
     */
    private void gotoUserManagement(int adapterPosition) 
    {
    	UserGatewayData data = gateWayList.get(adapterPosition);
    	try {
			user = AES256Cipher.AES_Decode(data.username);
			password = AES256Cipher.AES_Decode(data.password);
			userObservable  =uCanwellService.getGateWayUser(
	                ParamsHelper.buildGetGateWayUserParams(user, password)
	        );
			if(userObservable != null){
				userObserveOn();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	
    }

    /**
     * The subscription is not stored, so onPause does not cancel a rename that is still in flight.
     */
    public void renameGatewayObserveOn() 
    {
    	renameGatewayObservable.observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .subscribe(o -> renameGatewayResult(o),
                e -> netFailure(e));
    }
    
    public void renameGatewayResult(BaseResult renameGatewayResult) 
    {
    	// An errcode of 0 means success, and the list is fetched again so the new nickname shows;
    	// any other code shows the server's errmsg.
    	if (renameGatewayResult.errcode == 0){
    			ToastUtils.showToast("重命名网关成功");
    			userGatewayListObserveOn();
    	}else{
    		ToastUtils.showToast(renameGatewayResult.errmsg);
    	}
    }
    
    public void userObserveOn() 
    {
    	userObservable.observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .subscribe(o -> userResult(o),
                e -> netFailure(e));
    }
    
    /**
     * Only a non-empty user array opens UserManagementActivity, passing the users as a
     * Serializable list along with the saved credentials; an empty array shows the
     * need_active_user_to_bind message, while null data or a nonzero errcode is only logged.
     */
    public void userResult(UserResult userResultData) 
    {
    	if (userResultData.errcode == 0){
			if(userResultData.data != null){
				if(userResultData.data.length > 0){
					List<UserData> userList= new ArrayList<>(Arrays.asList(userResultData.data));
					UserManagementActivity_.intent(this)
					.userListData((Serializable) userList)
					.user(user)
					.password(password).start();
				}else{
					ToastUtils.showToast(R.string.need_active_user_to_bind);
				}			
			}else{
				Debugger.logD(TAG, "No data");
			}
    	}else{
    		Debugger.logD(TAG, "error");
    	}
    }
    
    public DHomePrefs_ getPrefs(){
    	return prefs;
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The list request starts before initViews creates the adapter; this works because
		// observeOn posts the result to the main thread, which is still busy in onCreate, so
		// userGatewayListResult runs after the adapter exists.
		setContentView(R.layout.activity_gateway_list);
		userGatewayListObservable = uCanwellService.getUserGatewayList(
                ParamsHelper.buildGetUserGatewayParams()
        );
		if(userGatewayListObservable != null){
			userGatewayListObserveOn();
		}
		
		initViews();
        initEvents();
	}

	@Override
	public void onResume()
	{
		// onResume always follows onCreate, so the first resume cancels the subscription made in
		// onCreate and subscribes again, sending the request a second time.
		super.onResume();
		if(userGatewayListObservable != null){
			userGatewayListObserveOn();
		}
	}

	@Override
	public void onPause()
	{
		// Only the list request is cancelled; rename, user and token requests keep running.
		super.onPause();
		if(userGatewayListSubscription != null){
			userGatewayListSubscription.unsubscribe();
		}
	}
	
	public void userGatewayListObserveOn() 
	{
		// Cancelling the earlier subscription first keeps a slow older reply from overwriting a
		// newer one.
		if(userGatewayListSubscription != null){
			userGatewayListSubscription.unsubscribe();
		}
		userGatewayListSubscription = userGatewayListObservable
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .subscribe(o -> userGatewayListResult(o),
                e -> netFailure(e));
    }
	
	/**
	 * A non-empty array replaces the list contents; an empty one clears it, so a list of 3
	 * gateways refreshed with 0 shows an empty screen and a no-gateway toast; null data or a
	 * nonzero errcode only logs and leaves the old rows on screen.
	 */
	public void userGatewayListResult(UserGatewayResult userGatewayResult) 
    {
    	if (userGatewayResult.errcode == 0){
			if(userGatewayResult.data != null){
				if(userGatewayResult.data.length > 0){
					// Arrays.asList gives a fixed-size view of the array, so its items are copied
					// into gateWayList with addAll.
					List<UserGatewayData> userGatewayList= Arrays.asList(userGatewayResult.data);
					gateWayList.clear();
					gateWayList.addAll(userGatewayList);
					adapter.notifyDataSetChanged();
				}else{
					gateWayList.clear();
					adapter.notifyDataSetChanged();
					ToastUtils.showToast("没有网关数据！");
				}
			}else{
				Debugger.logD(TAG, "No data");
			}
    	}else{
    		Debugger.logD(TAG, "error");
    	}
    }
	
	public void netFailure(Throwable e) 
	{
		// Some throwables carry no message, so toString is used in that case.
		ToastUtils.showToast(e.getMessage() != null ? e.getMessage() : e.toString());
    }
	
	@Override
	protected void initViews() 
	{
		mVBack = findViewById(R.id.iv_back);
		mVAdd = findViewById(R.id.iv_add);
		
		// The adapter receives the shared gateWayList, so later in-place changes only need
		// notifyDataSetChanged.
		adapter = new GatewayAdapter(this,gateWayList);
		adapter.setOnItemClickListener(onItemClickListener);
		
        mRecyclerView = (SwipeMenuRecyclerView) findViewById(R.id.recycler_view);
        
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(adapter);

        mRecyclerView.setSwipeMenuCreator(swipeMenuCreator);
        mRecyclerView.setSwipeMenuItemClickListener(menuItemClickListener);

	}

	@Override
	protected void initEvents() 
	{
		// Both buttons are handled by this activity's onClick.
		mVBack.setOnClickListener(this);
		mVAdd.setOnClickListener(this);
        mRecyclerView.setOnItemMoveListener(onItemMoveListener);
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.iv_back:
			finish();
			break;			
		case R.id.iv_add:
			AddGateWayActivity_.intent(this).start();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Any dialog already showing is dismissed first so only one is on screen; the new one is
	 * indeterminate and cancelable.
	 */
	@UiThread
	public void showPrg(String text) 
	{
		if (prg != null) 
		{
			prg.dismiss();
		}
		prg = ProgressDialog.show(this, "", text, true, true);
	}

	@UiThread
	public void closePrg() 
	{
		if (prg != null && prg.isShowing()) 
		{
			prg.dismiss();
		}
	}

	/**
	 * Used when the WAN login reports a user error; it closes the progress dialog and shows the
	 * toast on the UI thread.
	 */
	final void showTipsTimeOut() 
	{
		runOnUiThread(()->{
			closePrg();
			ToastUtils.showToast("未找到局域网内的主控，请检查手机和主控是否在同一个局域网");
		});
	}

	private void showTipsFail() 
	{
		runOnUiThread(()->{
			closePrg();
			ToastUtils.showToast("未找到局域网内的主控，请检查手机和主控是否在同一个局域网");
		});
	}
    
    /**
     * Both items go in the right-hand menu, rename first and user second, which fixes the
     * positions 0 and 1 checked in menuItemClickListener; each item is item_swipe wide and fills
     * the row height.
     */
    private  SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() 
    {
        @Override
        public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType) 
        {
        	int width = getResources().getDimensionPixelSize(R.dimen.item_swipe);
            int height = ViewGroup.LayoutParams.MATCH_PARENT;

            SwipeMenuItem renameItem = new SwipeMenuItem(GatewayListActivity.this)
                    .setBackgroundColor(Color.parseColor("#f0c338"))
                    .setText(R.string.rename)
            .setTextColor(Color.WHITE)
                    .setWidth(width)
                    .setHeight(height);
            swipeRightMenu.addMenuItem(renameItem);

            SwipeMenuItem userItem = new SwipeMenuItem(GatewayListActivity.this)
                    .setBackgroundColor(Color.parseColor("#f89339"))
                    .setText(R.string.user)
                    .setTextColor(Color.WHITE)
                    .setWidth(width)
                    .setHeight(height);
            swipeRightMenu.addMenuItem(userItem);

        }
    };
    
    /**
     * Compares the decrypted username with the gateway user saved in prefs; a match is reported as
     * already connected and no login is attempted, otherwise a progress dialog is shown while
     * LoginManage logs in with the decrypted credentials.
     */
    private void WANByUserPwd(int adapterPosition)
    {
    	final UserGatewayData data = gateWayList.get(adapterPosition);
    	try {
			final String user = AES256Cipher.AES_Decode(data.username);
			final String gatewayUser = prefs.gatewayUser().get();
	    	if(user.equals(gatewayUser)){
	    		ToastUtils.showToast("已连接到此网关！");
	    	}else{
	    		final String password = AES256Cipher.AES_Decode(data.password);
	    		showPrg("正在连接网关");
	        	// The timeout and failure callbacks close the progress dialog and show their toast
	        	// inside runOnUiThread.
	        	LoginManage.WANLogin(user, password, new LoginSelf.OnWANActionListener() {
	    			
	    			@Override
	    			public void OnUserError() 
	    			{
	    				Debugger.logD("Application", "WANLogin UserError");
			        	showTipsTimeOut();	        	
	    			}
	    			
	    			@Override
	    			public void onSuccess() 
	    			{
		            	Debugger.logD("Application", "WANLogin Success");
		            	// Cached devices, rooms and scenes of the previously connected gateway are
		            	// deleted before the new gateway's data is requested.
		            	new Delete().from(Device.class).execute();
		            	new Delete().from(Room.class).execute();
		            	new Delete().from(Scene.class).execute();
			            MyApp.gatewayUser = user;
			            MyApp.gatewayPwd = password;
			            // Saving the user here is what makes a later tap on this same gateway show
			            // as already connected.
			            prefs.gatewayUser().put(user);
			            prefs.gatewayPassword().put(password);
			            Serial	serial = MyApp.getInstance().getSerial();
			            // Gateway info and the device list are requested only after the new
			            // credentials are stored in MyApp and prefs.
			            serial.getGateWayInfo();
			            serial.getDevices();
			            closePrg();
			            if(userGatewayListObservable != null){
							userGatewayListObserveOn();
						}
			            
			            // The push token goes up only after a successful login, since
			            // uploadTokenResult tags the device with the user saved just above.
			            uploadJPushToken();
	    			}
	    			
	    			@Override
	    			public void onTimeOut() 
	    			{
	    				Debugger.logD("Application", "WANLogin TimeOut");
	    				runOnUiThread(()->{
	    					closePrg();
	    					ToastUtils.showToast("登录网关超时！");
	    				});
	    			}
	    			
	    			@Override
	    			public void onFailure() 
	    			{
	    				Debugger.logD("Application", "WANLogin Failure");
	    				runOnUiThread(()->{
	    					closePrg();
	    					ToastUtils.showToast("登录网关失败，请检查用户名和密码是否正确！");
	    				});
	    			}
	    		});
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    }
	
	private Observable<BaseResult> uploadDeviceTokenObservable = null;
	final void uploadJPushToken() 
	{
		// Reads the push registration ID from JPush and sends it to the service; the result is
		// handled in uploadTokenResult.
		String token = JPushInterface.getRegistrationID(this);
		uploadDeviceTokenObservable = uCanwellService.uploadDeviceToken(
                ParamsHelper.buildUploadDeviceTokenParams(token)
        );
		if(uploadDeviceTokenObservable != null){
			uploadDeviceTokenObserveOn();
		}
	}
	
	 public void uploadDeviceTokenObserveOn() 
     {
    	 uploadDeviceTokenObservable
         .observeOn(AndroidSchedulers.mainThread())
         .subscribeOn(Schedulers.io())
         .subscribe(o -> uploadTokenResult(o),
                 e -> uploadTokenFailure(e));
     }
	 
	 public void uploadTokenResult(BaseResult uploadDeviceTokenResult) 
	 {
		 if (uploadDeviceTokenResult.errcode == 0){
			 // On success the device's JPush tags are set to a one-element set holding the saved
			 // gateway user; the callback only logs the response code, alias and tags.
			 String user = prefs.gatewayUser().get();
			 Set<String> set = new HashSet<String>();
			 set.add(user);
			 JPushInterface.setTags(this, set, new TagAliasCallback()
			 {
				
				 @Override
				 public void gotResult(int responseCode, String alias, Set<String> tags)
				 {
					 Debugger.logD("Jpush tags", "response code: "+responseCode);
			         Debugger.logD("Jpush tags", "alias: "+alias);
			         Debugger.logD("Jpush tags", "target: "+tags.toString());
					
				 }
			 });
			 
			 
			 Debugger.logD("uploadDeviceToken", "uploadDeviceToken onSuccess:"+uploadDeviceTokenResult.toString());
	     }else{
	    	 Debugger.logD("uploadDeviceToken", uploadDeviceTokenResult.errmsg);
	     }
	 }
	 
	 public void uploadTokenFailure(Throwable e) {
	    }
     
	 @Override
	public void onBackPressed() 
	 {
		 super.onBackPressed();
		 finish();
	 }
}
