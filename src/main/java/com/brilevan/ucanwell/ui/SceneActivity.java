/*
 * Shows the current user's scenes in a pull-to-refresh list backed by the local SceneDao store.
 * The first call to init requests page 1 from the server. The response listener replaces the
 * user's stored scenes with the server list, reusing rows already stored locally. Both listeners
 * finish in loadData, which rebuilds mData from the database and stops the refresh animation.
 * Adding and editing go through AddSceneActivity_ with startActivityForResult, and each result is
 * written to SceneDao before the adapter is notified.
 */
package com.brilevan.ucanwell.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.adapter.SceneAdapter;
import com.brilevan.ucanwell.dao.SceneDao;
import com.brilevan.ucanwell.db.SceneTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.dialog.NetworkProgressDialog;
import com.brilevan.ucanwell.net.http.PostGetSceneList;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.view.PullDownListView;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 场景
 */
@EActivity(R.layout.activity_scene)
public class SceneActivity extends BaseActivity implements View.OnClickListener, PullDownListView.OnPullDownListener {
    public static final int REQUEST_CODE_ADD = 100;
    public static final int REQUEST_CODE_EDIT = 101;
    /**
     * Both add views call addScene, but showAdd toggles only mAddScene2.
     */
    @ViewById(R.id.ll_add_member)
    View mAddScene;

    @ViewById(R.id.ll_add)
    View mAddScene2;

    @ViewById(R.id.iv_back)
    ImageView mBackIv;
    @ViewById(R.id.list)
    PullDownListView mVDeviceList;
    @ViewById(R.id.empty)
    LinearLayout mVEmptyView;
    /**
     * The list item passed to editScene. onEditResult copies the returned fields into this same
     * object, so editScene must run before an edit result arrives.
     */
    private SceneTable mCurrentEditedSceneDevice;
    private NetworkProgressDialog mVProgressDialog;
    private SceneAdapter mAdapter;
    /**
     * Set true just before the initial request and cleared by both listeners. Together with
     * hasPostedUserDevices, it keeps init from sending a second initial request.
     */
    private boolean isPostingUserDevices = false;
    /**
     * Set only when the server answers with errcode 0, so a failed first fetch lets a later init
     * call try again.
     */
    private boolean hasPostedUserDevices = false;
    /**
     * Stays 1 here: onRefresh resets it, and pull-load is disabled, so onLoadMore never pages
     * forward.
     */
    private int mPage = 1;
    /**
     * Null until the first loadData. onAddResult uses that to choose between a full reload and a
     * single append.
     */
    private List<SceneTable> mData;
    @AfterViews
    public void init() {
        // The guard keeps a repeated init from rebuilding the adapter. The adapter also serves as
        // the item click listener.
        if (mAdapter == null) {
            mAdapter = new SceneAdapter(this);
            mVDeviceList.setAdapter(mAdapter);
            mVDeviceList.setPullLoadEnable(false);
            mVDeviceList.setPullRefreshEnable(true);
            mVDeviceList.setOnItemClickListener(mAdapter);
            mVDeviceList.setOnPullDownListener(this);
        }
        if (!hasPostedUserDevices && !isPostingUserDevices) {
            isPostingUserDevices = true;
            postGetSceneList(mPage);
        }
        mBackIv.setOnClickListener(this);
        mAddScene.setOnClickListener(this);
        mAddScene2.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.ll_add:
            case R.id.ll_add_member:
                addScene();
                break;
            default:
                break;
        }
    }


    /**
     * Shows or hides only the second add entry (ll_add); ll_add_member is left as it is.
     */
    public void showAdd(boolean isShow){
        if (isShow){
            mAddScene2.setVisibility(View.VISIBLE);
        }else {
            mAddScene2.setVisibility(View.GONE);
        }
    }
    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {

    }

    /**
     * key_type 1 opens AddSceneActivity_ in add mode, and the new scene comes back in onAddResult.
     */
    public void addScene() {
        Intent intent = new Intent();
        intent.setClass(this, AddSceneActivity_.class);
        intent.putExtra("key_type", 1);
        startActivityForResult(intent, REQUEST_CODE_ADD);
    }

    /**
     * key_type 2 opens edit mode with the chosen scene in key_device. The item is remembered so
     * the result can be copied back into it.
     */
    public void editScene(SceneTable deviceInfo){
        mCurrentEditedSceneDevice = deviceInfo;
        Intent intent = new Intent();
        intent.setClass(this,AddSceneActivity_.class);
        intent.putExtra("key_type", 2);
        intent.putExtra("key_device", deviceInfo);
        startActivityForResult(intent, REQUEST_CODE_EDIT);
    }

    @OnActivityResult(REQUEST_CODE_ADD)
    void onAddResult(int resultCode, @OnActivityResult.Extra("key_device") SceneTable device) {
        // The scene is inserted into the database first. If nothing has been loaded yet, loadData
        // reads it back along with the rest. Otherwise it is appended to mData, the list loadData
        // handed to the adapter.
        if (resultCode == RESULT_OK) {
            SceneDao.getInstance().insert(device);
            if (mData == null) {
                loadData();
            } else {
                mData.add(device);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @OnActivityResult(REQUEST_CODE_EDIT)
    void onEditResult(int resultCode, @OnActivityResult.Extra("key_device") SceneTable device) {
        if (resultCode == RESULT_OK) {

            // Updating the remembered object in place changes the row the adapter already shows,
            // so a notify is enough and no reload is needed.
            mCurrentEditedSceneDevice.setSceneData(device.getSceneData());
            mCurrentEditedSceneDevice.setSceneId(device.getSceneId());
            mCurrentEditedSceneDevice.setUid(device.getUid());
            mCurrentEditedSceneDevice.setName(device.getName());
            SceneDao.getInstance().update(mCurrentEditedSceneDevice);
            mAdapter.notifyDataSetChanged();
        }
    }



    /**
     * Every branch except the null-response one ends in loadData, and the null branch calls it
     * itself, so the screen always falls back to the stored scenes and stops refreshing.
     */
    private Response.Listener<JSONObject> mGetSceneListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            isPostingUserDevices = false;
            if (response == null) {
                ToastUtils.showToast("网络繁忙，请稍后再试(10000)");
                loadData();
            } else {
                UserTable user = MyApp.getInstance().getCurrentUser();
                String uid = user.getUid();
                // Default shown in the toast if reading errmsg throws; once errmsg is read, its
                // value is used instead.
                String errorStr = "10001";
                try {
                    errorStr = response.getString("errmsg");
                    int errorCode = response.getInt("errcode");
                    if (errorCode == 0) {
                        hasPostedUserDevices = true;
                        List<SceneTable> data = new ArrayList<>();
                        JSONArray localJsonArray = response.getJSONArray("data");
                        int len = localJsonArray.length();

                        for (int i = 0; i < len; ++i) {
                            JSONObject jsonObject = localJsonArray.getJSONObject(i);
                            String sceneId = jsonObject.getString("id");
                            String sceneName = jsonObject.getString("scene_name");
                            // Existing rows are looked up before the delete below, so scenes
                            // already stored keep their local fields, such as sceneData and name.
                            // Only unknown ids get a new row with name, uid and id. For example,
                            // with local a and c and server a and b, the store ends with the local
                            // a, a new b, and no c.
                            SceneTable dbItem = SceneDao.getInstance().getSceneById(uid,sceneId);
                            if (dbItem == null) {
                                dbItem = new SceneTable();
                                dbItem.setName(sceneName);
                                dbItem.setUid(uid);
                                dbItem.setSceneId(sceneId);
                            }
                            data.add(dbItem);
                        }

                        // The user's old scenes are removed and then the merged list is inserted
                        // in server order.
                        SceneDao.getInstance().deleteUserScene(uid);
                        for (SceneTable tmp : data) {
                            SceneDao.getInstance().insert(tmp);
                        }

                    } else if (errorCode == 400011) {
                        SceneDao.getInstance().deleteUserScene(uid);
                    } else {
                        ToastUtils.showToast("网络错误(" + errorStr + ")");
                    }
                } catch (Throwable e) {
                    ToastUtils.showToast("网络繁忙，请稍后再试(" + errorStr + ")");
                }
                loadData();
            }
        }
    };

    private Response.ErrorListener mGetSceneErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Each known Volley error type gets its own toast, and a null error gets none. Either
            // way the stored scenes are shown and the refresh stops.
            isPostingUserDevices = false;

            if (error instanceof NoConnectionError) {
                ToastUtils.showToast(R.string.network_exception);
            } else if (error instanceof TimeoutError) {
                ToastUtils.showToast(R.string.network_timeout);
            } else if (error != null) {
                ToastUtils.showToast(R.string.network_busy_retry_later);
            }
            loadData();
        }
    };

    /**
     * 拉取场景数据
     */
    private void postGetSceneList(int page){
        // Reads uid and token from the current user without a null check, so a user must be logged
        // in.
        UserTable user = MyApp.getInstance().getCurrentUser();
        PostGetSceneList postTask = new PostGetSceneList(user.getUid(), user.getToken(), page);
        postTask.setListener(mGetSceneListener);
        postTask.setErrorListener(mGetSceneErrorListener);
        postTask.execute();

    }


    /**
     * mData is cleared and refilled, not replaced, so the list the adapter holds stays the same
     * object.
     */
    private void loadData(){
        UserTable user = MyApp.getInstance().getCurrentUser();
        String uid = user.getUid();

        List<SceneTable> data = SceneDao.getInstance().getSceneByUid(uid);

        if (mData == null) {
            mData = new ArrayList<SceneTable>();
        } else {
            mData.clear();
        }
        mData.addAll(data);

        mAdapter.setData(mData);
        mAdapter.notifyDataSetChanged();

        // The empty view is attached only from here, so it cannot show before the first load
        // finishes.
        if (mVDeviceList != null) {
            mVDeviceList.setEmptyView(mVEmptyView);
            mVDeviceList.stopRefresh();
        }
    }


    @Override
    public void onRefresh() {
        // A pull starts a fresh request for page 1; loadData in the listeners ends the refresh.
        mPage = 1;
        postGetSceneList(mPage);
    }

    /**
     * Left empty because pull-load is disabled in init.
     */
    @Override
    public void onLoadMore() {

    }


}
