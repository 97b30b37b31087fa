/*
 * Shows the discovery screen, a set of entries whose clicks open feature activities, some only for
 * a logged-in user or a stored gateway user and password. The view is inflated once into mContent
 * and reused, detached from its old parent, on each later onCreateView. After views bind, init
 * routes every entry to onClick and builds a countdown dialog. userObserveOn asks the server for
 * gateway users with the stored credentials and handles the reply in userResult or netFailure.
 * WANByUserPwd logs into the gateway over WAN and, on success, clears stored devices and records
 * the gateway state on MyApp.
 */
package com.brilevan.ucanwell.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.query.Delete;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.business.DHomePrefs_;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.dialog.CountDownTimerDialog;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.view.FitSystemWindowsHelper;
import com.brilevan.ucanwell.zigbee.activity.AddGateWayActivity_;
import com.brilevan.ucanwell.zigbee.activity.AllowTheNetActivity;
import com.brilevan.ucanwell.zigbee.activity.GatewayListActivity_;
import com.brilevan.ucanwell.zigbee.activity.SafeZoneListActivity_;
import com.brilevan.ucanwell.zigbee.activity.TriggerSettingActivity_;
import com.brilevan.ucanwell.zigbee.activity.UserManagementActivity_;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.ipc.CameraListActivity_;
import com.brilevan.ucanwell.zigbee.result.UserData;
import com.brilevan.ucanwell.zigbee.result.UserResult;
import com.brilevan.ucanwell.zigbee.retrofit.ParamsHelper;
import com.brilevan.ucanwell.zigbee.retrofit.ServiceGenerator;
import com.brilevan.ucanwell.zigbee.retrofit.UCanWellService;
import com.eltezo.utils.LoginManage;
import com.eltezo.utils.LoginSelf;
import com.eltezo.zllctl.Serial;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@EFragment(R.layout.fragment_discovery)
public class DiscoveryFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "DiscoveryFragment";
    /**
     * Each entry view is bound by id from the layout before init runs, and each is handled by
     * onClick.
     */
    @ViewById(R.id.rl_safe)
    View safeRoot;

    @ViewById(R.id.rl_exp)
    View mExpView;

    @ViewById(R.id.rl_scene)
    View mSceneView;

    @ViewById(R.id.rl_gateway)
    View mGatewayView;

    @ViewById(R.id.rl_trigger)
    View mTriggerView;

    @ViewById(R.id.rl_ipc)
    View mIpcView;

    @ViewById(R.id.rl_add_bee)
    View mAddBeeView;

    @ViewById(R.id.rl_xiao_bai)
    View xiaoBaiRoot;

    /**
     * Supplies the stored gateway user and password read by userObserveOn and by the trigger and
     * add-device entries.
     */
    @Pref
    DHomePrefs_ prefs;

    private Timer mTimer;

    /**
     * Null until init runs, so showCountDownTimer depends on init having run first.
     */
    private CountDownTimerDialog mAlertDialog;

    /**
     * A service proxy is created per fragment instance, at construction.
     */
    private UCanWellService uCanWellService = ServiceGenerator.createService(UCanWellService.class);
    /**
     * Replaced on each userObserveOn call; it holds only the latest request.
     */
    private Observable<UserResult> userObservable = null;

    private View contentView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // mContent outlives the view, so a reused one is first removed from its old parent: a view
        // with a parent cannot be added again and would throw IllegalStateException.
        if (mContent != null) {
            ViewGroup parent = (ViewGroup) mContent.getParent();
            if (parent != null) {
                parent.removeView(mContent);
            }
        } else {
            mContent = inflater.inflate(R.layout.fragment_discovery, container, false);
        }
        // The title-bar update runs on every creation, including when the cached view is reused.
        int height = FitSystemWindowsHelper.getInstance().getEmptyViewHeight();
        onUpdateTitleBarEmptyView(height);
        return mContent;
    }

    @AfterViews
    public void init() {
        // All eight entries share one listener; onClick tells them apart by view id.
        mExpView.setOnClickListener(this);
        mSceneView.setOnClickListener(this);
        mGatewayView.setOnClickListener(this);
        mTriggerView.setOnClickListener(this);
        mIpcView.setOnClickListener(this);
        mAddBeeView.setOnClickListener(this);
        xiaoBaiRoot.setOnClickListener(this);
        safeRoot.setOnClickListener(this);

        mAlertDialog = new CountDownTimerDialog();
        // Built once here; showCountDownTimer only shows this instance.
        mAlertDialog.createAlertDialog(getActivity(), "等待设备入网中", 60 * 1000, 1000);

    }

    public void userObserveOn() {
        // Credentials are read from prefs at call time, so a later change affects only the next
        // call; empty values are sent as they are.
        userObservable = uCanWellService.getGateWayUser(
                ParamsHelper.buildGetGateWayUserParams(prefs.gatewayUser().get(), prefs.gatewayPassword().get()));

        // subscribeOn runs the request on an I/O thread, and observeOn delivers userResult or
        // netFailure on the main thread, where activities can be started.
        userObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        this::userResult,
                        this::netFailure

                );

    }



    public void userResult(UserResult userResult) {
        // For example, errcode 0 with three users opens user management with that list, errcode 0
        // with an empty array opens the add-gateway screen, and null data or a nonzero errcode
        // only logs.
        if (userResult.errcode == 0) {
            if (userResult.data != null) {
                if (userResult.data.length > 0) {
                    // The list from Arrays.asList is Serializable, which lets the cast pass it as
                    // an intent extra.
                    List<UserData> userList = Arrays.asList(userResult.data);
                    UserManagementActivity_.intent(getActivity()).userListData((Serializable) userList).start();
                } else {

                    AddGateWayActivity_.intent(getActivity()).start();

                }
                // Reached only when data is non-null, so reading its length here cannot fail on
                // null.
                Debugger.logD(TAG, userResult.data.length + "");
            } else {
                Debugger.logD(TAG, "No data");
            }


        } else {
            Debugger.logD(TAG, "error");
        }
    }

    /**
     * Any error from the request is only logged; nothing is retried or shown.
     */
    public void netFailure(Throwable e) {
        Debugger.logD(TAG, "Server error");
    }

    public void netFail() {

    }

    private void showCountDownTimer() {
        // Throws if called before init has created the dialog.
        mAlertDialog.show();
    }

    public void WANByUserPwd(final String user, final String password) {
        LoginManage.WANLogin(user, password, new LoginSelf.OnWANActionListener() {

            @Override
            public void OnUserError() {
                Debugger.logD("Application", "WANLogin UserError");
            }

            @Override
            public void onSuccess() {
                Debugger.logD("Application", "WANLogin Success");
                Serial serial = MyApp.getInstance().getSerial();
                // All stored Device rows are deleted before the gateway info request is sent.
                new Delete().from(Device.class).execute();
                serial.getGateWayInfo();
                // The online flag and credentials on MyApp change only on success; the other three
                // callbacks just log.
                MyApp.GatewayOnline = true;
                MyApp.gatewayUser = user;
                MyApp.gatewayPwd = password;
            }

            @Override
            public void onTimeOut() {
                Debugger.logD("Application", "WANLogin TimeOut");
            }

            @Override
            public void onFailure() {
                Debugger.logD("Application", "WANLogin Failure");
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The current user is fetched on each click; the scene, gateway and XiaoBai entries require it.
        UserTable user = MyApp.getInstance().getCurrentUser();
        // Used only by the experience and scene branches; the others build their own intents.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.rl_exp:
                intent.setClass(getContext(), ExperienceActivity_.class);
                startActivity(intent);
                break;
            case R.id.rl_scene:
                // The scene, gateway and XiaoBai entries toast and return when no user is logged
                // in.
                if (user == null) {
                    ToastUtils.showToast(R.string.please_login);
                    return;
                }
                intent.setClass(getContext(), SceneActivity_.class);
                startActivity(intent);
                break;
            case R.id.rl_gateway:
                if (user == null) {
                    ToastUtils.showToast(R.string.please_login);
                    return;
                }
                GatewayListActivity_.intent(this).start();
                break;
            case R.id.rl_trigger:
                // Requires both stored gateway values: a saved user with an empty password still
                // gets the login toast and returns.
                if (TextUtils.isEmpty(prefs.gatewayUser().get()) || TextUtils.isEmpty(prefs.gatewayPassword().get())) {
                    ToastUtils.showToast(R.string.login);
                    return;
                }
                TriggerSettingActivity_.intent(getActivity()).start();
                break;
            case R.id.rl_safe:
                // The safe-zone and camera entries open without any login check.
                SafeZoneListActivity_.intent(getActivity()).start();
                break;
            case R.id.rl_ipc:
                CameraListActivity_.intent(getActivity()).start();
                break;

            case R.id.rl_add_bee:
                if (TextUtils.isEmpty(prefs.gatewayUser().get()) || TextUtils.isEmpty(prefs.gatewayPassword().get())) {
                    ToastUtils.showToast(R.string.login);
                    return;
                }
                // Started through the host activity with a plain Intent, not a builder.
                Intent intent1 = new Intent(getActivity(), AllowTheNetActivity.class);
                getActivity().startActivity(intent1);
                break;
            case R.id.rl_xiao_bai:
                if (user == null) {
                    ToastUtils.showToast(R.string.please_login);
                    return;
                }
                XiaoBaiListActivity_.intent(getActivity()).start();
                break;

            // Ids not listed are ignored.
            default:
                break;
        }
    }
}
