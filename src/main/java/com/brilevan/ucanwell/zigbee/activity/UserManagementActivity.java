/*
 * Shows a list of gateway users passed in as an extra and lets the user unbind the gateway or
 * delete one of those users through a remote service. Each action builds a request with
 * ParamsHelper, stores the resulting Observable in a field and subscribes with the request on the
 * IO scheduler and the handlers on the main thread. A successful unbind wipes locally stored
 * devices, rooms and scenes, clears saved gateway credentials when they belong to the user being
 * unbound, and closes the screen; a successful delete removes the matching row.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.business.DHomePrefs_;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.zigbee.adapter.UserRecyclerAdapter;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.db.Room;
import com.brilevan.ucanwell.zigbee.db.Scene;
import com.brilevan.ucanwell.zigbee.result.BaseResult;
import com.brilevan.ucanwell.zigbee.result.UserData;
import com.brilevan.ucanwell.zigbee.retrofit.ParamsHelper;
import com.brilevan.ucanwell.zigbee.retrofit.ServiceGenerator;
import com.brilevan.ucanwell.zigbee.retrofit.UCanWellService;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@EActivity(R.layout.activity_user_management)
public class UserManagementActivity extends BaseActivity {

    @ViewById(R.id.iv_nav_back)
    ImageView navBackIv;
    @ViewById(R.id.tv_title)
    TextView titleTv;
    @ViewById(R.id.rv_user)
    RecyclerView userRv;
    @ViewById(R.id.tv_right)
    TextView rightTv;

    @Pref
    DHomePrefs_ prefs;
    @Extra
    String password;
    @Extra
    String user;
    @Extra
    Serializable userListData;
    private List<UserData> userList;
    private UserRecyclerAdapter adapter;

    private UCanWellService uCanWellService;
    private Observable<BaseResult> unbindObservable = null;
    private Observable<BaseResult> delGWUserObservable = null;

    private MyHandler mHandler = new MyHandler(this);
    private static final int MSG_CONNECT_LAN_BY_IP = 0x0102;
    private static final int MSG_GET_DEVICES = 0X0103;
    private static final int DELAY_GET_DEVICES = 12 * 1024;
    private int operatePos = -1;

    /**
     * The service client is created in the constructor, so it exists before onCreate and before
     * any click can use it.
     */
    public UserManagementActivity() {
        uCanWellService = ServiceGenerator.createService(UCanWellService.class);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {

    }

    @AfterViews
    public void init(){
        titleTv.setText(R.string.user_management);
        rightTv.setVisibility(View.VISIBLE);
        rightTv.setOnClickListener(this);
        navBackIv.setOnClickListener(this);

        // The extra must hold a List of UserData; the adapter is given this same list object, so
        // removing from userList and notifying the adapter changes what is displayed.
        userList = (List<UserData>) userListData;
        adapter = new UserRecyclerAdapter(this, userList);
        userRv.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        userRv.setLayoutManager(layoutManager);
        userRv.setAdapter(adapter);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void unbindObserveOn(){
        // subscribeOn(io) runs the request off the main thread while observeOn(mainThread)
        // delivers the result or error there, so unbindResult can call finish() and netFailure can
        // show a toast.
        unbindObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(unbindResult -> unbindResult(unbindResult),
                        throwable -> netFailure(throwable));
    }

    public void delGWUserObserveOn(){
        delGWUserObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(delGWUserResult -> delGWUserResult(delGWUserResult),
                        throwable -> netFailure(throwable));
    }

    public void unbindResult(BaseResult unbindResult){
        // Any non-zero errcode is ignored here: no toast, no local deletion, and the screen stays
        // open.
        if(unbindResult.errcode == 0){
            new Delete().from(Device.class).execute();
            new Delete().from(Room.class).execute();
            new Delete().from(Scene.class).execute();
            // Stored credentials are cleared only when the saved gateway user matches the user
            // extra; unbinding as another account leaves them in place but still wipes the device,
            // room and scene tables.
            if(user.equals(prefs.gatewayUser().get())){
                prefs.gatewayUser().put("");
                prefs.gatewayPassword().put("");
                MyApp.gatewayUser = "";
                MyApp.gatewayPwd = "";
            }
            finish();
        }
    }

    public void delGWUserResult(BaseResult delGWUserResult){
        if(delGWUserResult.errcode == 0){
            ToastUtils.showToast("删除用户成功！");
            // Only positions from 1 to size minus 1 are removed: with three users, operatePos 2
            // removes the third row, while operatePos 0 leaves the list unchanged although the
            // toast still reports success.
            if(operatePos != -1 && operatePos > 0 && operatePos < userList.size()){
                userList.remove(operatePos);
                adapter.notifyDataSetChanged();
            }
        }else{
            ToastUtils.showToast("删除用户失败！");
        }
    }

    public void netFailure(Throwable throwable){
        ToastUtils.showToast("网络请求失败！");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void unbindGateway(String uid, String token){
        unbindObservable = uCanWellService.unbindGateway(ParamsHelper.buildGatewayUnbindParams(uid, token, user, password));
        if(unbindObservable != null)
            unbindObserveOn();
    }

    public void delGWUser(int pos, String del_id){
        // The position is kept in a field because the response handler receives only the result; a
        // second delete started before the first returns overwrites it.
        operatePos = pos;
        delGWUserObservable = uCanWellService.deleteGatewayUser(ParamsHelper.buildDeleteGateWayUserParams(del_id, user, password));
        if(delGWUserObservable != null)
            delGWUserObserveOn();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_nav_back:
                finish();
                break;

            case R.id.tv_right:
                // Unbinding sends the logged-in account's uid and token together with the gateway
                // user and password extras.
                UserTable currentUser = MyApp.getInstance().getCurrentUser();
                unbindGateway(currentUser.getUid(), currentUser.getToken());
                break;

            default:
                break;
        }
    }

    static class MyHandler extends Handler{
        public WeakReference<UserManagementActivity> mTarget;

        public MyHandler(UserManagementActivity activity) {
            mTarget = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UserManagementActivity userManagementActivity = mTarget.get();
            // Messages arriving after the activity is gone or finishing are dropped.
            if (null == userManagementActivity || userManagementActivity.isFinishing()){
                return;
            }
            // No message currently triggers any action.
        }
    }
}
