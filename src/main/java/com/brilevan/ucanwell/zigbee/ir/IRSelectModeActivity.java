/*
 * Lets the user pick one model of a chosen brand for an air, DVD/cinema or TV IR device, then
 * builds that device with its whole key set and adds it to the current group. initData reads the
 * device type and brand name from the intent, stores a global option, and asks JsonUtil for the
 * model list. The list comes back through loadModel and is shown by IRSelectModeAdapter, which can
 * be filtered by the search box. Tapping a row and then the confirm button calls sure(), which
 * fills the device's keys on a background thread, saves the page and finishes with RESULT_OK.
 */
package com.brilevan.ucanwell.zigbee.ir;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.dialog.NetworkProgressDialog;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.InputMethodUtils;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.eltezo.ir.bean.ETAirDevice;
import com.eltezo.ir.bean.ETDevice;
import com.eltezo.ir.bean.ETGlobal;
import com.eltezo.ir.bean.ETGroup;
import com.eltezo.ir.bean.ETKey;
import com.eltezo.ir.etclass.AIR;
import com.eltezo.ir.etclass.ParseDVD;
import com.eltezo.ir.etclass.ParseTV;
import com.eltezo.ir.etutil.ICmdData;
import com.eltezo.ir.etutil.IModel;
import com.eltezo.ir.etutil.JsonUtil;
import com.eltezo.utils.CmdReadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Picks one brand's model for an IR device (air, DVD/cinema or TV), builds that device with its
 * full key set and adds it to the current group. Model lists and key codes come from the
 * com.eltezo.ir library.
 */
public class IRSelectModeActivity extends BaseActivity implements IModel, ICmdData, AdapterView.OnItemClickListener {

    public static final String EXTRA_TYPE = "extra_type";
    public static final String EXTRA_NAME = "extra_name";
    public static final String EXTRA_MODE = "extra_mode";

    String mDeviceName;
    int mDeviceType = 0;
    /**
     * Parallel to mIndexList: the model name at position i belongs to the code index string at the
     * same position i.
     */
    List<String> mTypeList = new ArrayList<>();
    List<String> mIndexList = new ArrayList<>();
    /**
     * A position in the adapter's currently shown list, which may be a filtered subset of
     * mTypeList.
     */
    private int selectedPosition;
    private IRSelectModeAdapter mAdapter;
    private ListView mVBrandList;
    private View mVBack;
    private TextView mVTitle;
    private NetworkProgressDialog mVProgressDialog;
    private View mVSearchbar;
    private View mVSure;
    private ImageView mSearchIv;
    private EditText mSearchEt;
    private int mCurrentDeviceType = 0;
    private int mCurrentAddMode = 0;
    private String mSelectName;

    private List<String> mCmdDataList;
    ETGroup mGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ir_select_mode);
        initViews();
        initEvents();
        initData();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.sure:
                if (selectedPosition < 0) {
                    ToastUtils.showToast("请选择型号");
                } else {
                    // the shown list may be filtered, so map the position back to the full model list
                    sure(mTypeList.indexOf(mAdapter.getItem(selectedPosition)));
                }

                break;
            case R.id.iv_search:
                showSearchDialog();
                break;
            default:
                break;
        }
    }

    @Override
    protected void initViews() {
        mVBack = findViewById(R.id.back);
        mVSure = findViewById(R.id.sure);
        mVSearchbar = findViewById(R.id.search_bar);
        mSearchIv = (ImageView) findViewById(R.id.iv_search);
        mSearchEt = (EditText) findViewById(R.id.et_search_key);
        mVTitle = (TextView) findViewById(R.id.backText);
        mVBrandList = (ListView) findViewById(R.id.list);
        mSearchIv.setOnClickListener(this);
    }

    private void initData() {
        mGroup = ETGlobal.mPage.GetGroup(ETGlobal.mCurrentGroupIndex);
        // A missing extra falls back to the first case below, so the screen then treats the device
        // as an air device.
        mCurrentDeviceType = getIntent().getIntExtra(EXTRA_TYPE, 33554433);
        mCurrentAddMode = getIntent().getIntExtra(EXTRA_MODE, 0);
        mSelectName = getIntent().getStringExtra(EXTRA_NAME);
        // For the three known types, the title set here is replaced below; mSelectName is kept as
        // the brand to match in loadModel.
        mVTitle.setText(mSelectName);
        switch (mCurrentDeviceType) {
            case 33554433:
                // ETGlobal.mCurrentOption is shared global state that sure() reads later to pick
                // the command source and key layout; an unknown type leaves any earlier value in
                // place.
                ETGlobal.mCurrentOption = 1;
                mDeviceType = 33554433;
                mVTitle.setText(R.string.select_brand_model);
                mDeviceName = getString(R.string.air);
                break;
            case 33554434:
                ETGlobal.mCurrentOption = 2;
                mDeviceType = 33554434;
                mVTitle.setText(R.string.select_brand_model);
                mDeviceName = getString(R.string.cinema);
                break;
            case 33554439:
                ETGlobal.mCurrentOption = 3;//选择电视的型号
                mDeviceType = 33554439;
                mVTitle.setText(R.string.select_brand_model);
                mDeviceName = getString(R.string.tv);
                break;
            default:
                break;
        }

        mAdapter = new IRSelectModeAdapter(this);
        mVBrandList.setAdapter(mAdapter);
        mVBrandList.setOnItemClickListener(this);
        // Each JsonUtil call gets this activity as both context and IModel callback, so the result
        // arrives in loadModel.
        if (ETGlobal.mCurrentOption == 1) {
            JsonUtil.getModelListAir(this, this);
        } else if (ETGlobal.mCurrentOption == 2) {
            JsonUtil.getModelListDvd(this, this);
        } else if (ETGlobal.mCurrentOption == 3) {
            JsonUtil.getModelListTV(this, this);
        }
    }

    @Override
    protected void initEvents() {
        mVBack.setOnClickListener(this);
        mVSure.setOnClickListener(this);
    }

    @Override
    public void loadModel(List<String> brandNameIsModelList, Map<String, List<List<String>>> allData) {
        List<List<String>> mAllModelIndexList = allData.get("allIndexList"); //index
        List<List<String>> mAllTypeList = allData.get("allTypeList"); // type
        for (int i = 0; i < brandNameIsModelList.size(); i++) {
            if (mSelectName.equals(brandNameIsModelList.get(i))) {
                if (i < mAllTypeList.size()) {
                    mTypeList = mAllTypeList.get(i);
                    mIndexList = mAllModelIndexList.get(i);
                }
            }
        }
        // The callback is not assumed to run on the main thread, so the adapter update is posted
        // there.
        runOnUiThread(() -> {
            mAdapter.setData(mTypeList);
            mAdapter.notifyDataSetChanged();
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 选择型号
        selectedPosition = position;
        mAdapter.setSelectedPosition(selectedPosition);
        // Picking a row hides the keyboard and the search bar and shows the confirm button.
        InputMethodUtils.showOrHideInputMethod(this, mSearchEt, false);
        mVSure.setVisibility(View.VISIBLE);
        mVSearchbar.setVisibility(View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    private void showSearchDialog() {
        mSearchEt.setVisibility(View.VISIBLE);
        mSearchEt.requestFocus();
        InputMethodUtils.showOrHideInputMethod(this, mSearchEt, true);
        // Each change of text runs the adapter's filter with the whole current text, so the list
        // narrows as the user types.
        mSearchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mAdapter.getFilter().filter(mSearchEt.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void loadCmdData(List<String> list) {
        mCmdDataList = list;
    }


    ProgressDialog prg;

    /**
     * position indexes mTypeList and mIndexList. The work runs on a new thread; the progress
     * dialog can be cancelled by the user.
     */
    private void sure(int position) {
        prg = ProgressDialog.show(this, "", "正在保存...", true, true);
        new Thread(new Runnable() {

            @Override
            public void run() {
                ETDevice tempNew = null;
                String strTemp = mTypeList.get(position);
                // The index string is parsed as an int; it selects the command data and is stored
                // on the device as its code group index.
                int iIndex = Integer.parseInt(mIndexList.get(position));

                // iEndKey is the first key code, iAddKey the step between codes and iCount the
                // number of keys. Example for TV: 25 keys from 8193 in steps of 2 give 8193, 8195,
                // up to 8241. Air gives 49153 to 49159, DVD 24577 to 24613.
                int iEndKey = 0;
                int iAddKey = 1;
                int iCount = 0;
                String mCurrentCmdData = null;
                if (ETGlobal.mCurrentOption == 1) {
                    mCurrentCmdData = CmdReadUtils.getAirCmd(IRSelectModeActivity.this, iIndex);
                    tempNew = new ETAirDevice(new AIR());
                    ((ETAirDevice) tempNew).setState(0);
                    iEndKey = 49153;
                    iCount = 7;
                    iAddKey = 1;
                } else if (ETGlobal.mCurrentOption == 2) {
                    mCurrentCmdData = CmdReadUtils.getDvdCmd(IRSelectModeActivity.this, iIndex);
                    tempNew = new ETDevice();
                    iEndKey = 24577;
                    iCount = 19;
                    iAddKey = 2;
                } else if (ETGlobal.mCurrentOption == 3) {
                    mCurrentCmdData = CmdReadUtils.getTvCmd(IRSelectModeActivity.this, iIndex);
                    tempNew = new ETDevice();
                    iEndKey = 8193;
                    iCount = 25;
                    iAddKey = 2;
                }
                // Type, name, code index and command data are set on the device before its keys
                // are added and before it joins the group.
                tempNew.SetDeviceType(mDeviceType);//设置设备类型
                tempNew.SetDeviceRes(0);
                tempNew.SetDeviceName(mDeviceName);
                tempNew.SetCodeGroupIndex(iIndex);//设置型号index
                tempNew.SetCmdData(mCurrentCmdData);//设置型号Data
                String mStr = null;
                byte[] b = null;
                for (int i = 0; i < iCount; i++) {
                    try {
                        // Each key's byte code is looked up by model index, command data and key
                        // code, with the parser chosen by the same option as above.
                        if (ETGlobal.mCurrentOption == 1) {
                            b = new AIR().search(iIndex, mCurrentCmdData, iEndKey);
                        } else if (ETGlobal.mCurrentOption == 2) {
                            b = ParseDVD.search(iIndex, mCurrentCmdData, iEndKey);
                        } else if (ETGlobal.mCurrentOption == 3) {
                            b = ParseTV.search(iIndex, mCurrentCmdData, iEndKey);
                        }
                    } catch (Throwable e) {
                        // A failed lookup does not stop the loop: that key is still added, with a
                        // null value.
                        e.printStackTrace();
                        b = null;
                    }

                    ETKey k = new ETKey();
                    k.SetKey(iEndKey);
                    k.SetKeyName(mStr);
                    k.SetKeyValue(b);
                    tempNew.AddKey(i, k);
                    iEndKey += iAddKey;
                }
                // The device joins the group fetched in initData and the whole page is saved
                // before the UI is told.
                mGroup.AddDevice(tempNew);
                ETGlobal.mPage.save();
                // Closing the dialog and finishing must run on the main thread.
                runOnUiThread(() -> {
                    prg.dismiss();
                    ToastUtils.showToast("保存成功");
                    setResult(RESULT_OK);
                    finish();
                });
            }
        }).start();
    }
}
