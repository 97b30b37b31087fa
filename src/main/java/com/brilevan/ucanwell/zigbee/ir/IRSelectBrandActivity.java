/*
 * Lets the user pick a device brand while adding an infrared device, or while using the
 * step-by-step flow selected by the "is_ir_step_know" extra. initData maps the device-type extra
 * to ETGlobal.mCurrentOption and a title. It then asks JsonUtil for the brand list and the command
 * list of that option, passing this activity as the IBrand and ICmdData callbacks. loadBrand fills
 * the filterable adapter, and the search box narrows it as the user types. A click maps the chosen
 * name back to its position in the full brand list, then stores that brand's index list in
 * MyApp.mSmatchIndexList. It then opens either a step-by-step screen chosen by "ir_device_type" or
 * IRSelectModeActivity, passing along the type, mode and brand name.
 */
package com.brilevan.ucanwell.zigbee.ir;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.InputMethodUtils;
import com.eltezo.ir.bean.ETGlobal;
import com.eltezo.ir.etutil.IBrand;
import com.eltezo.ir.etutil.ICmdData;
import com.eltezo.ir.etutil.IModel;
import com.eltezo.ir.etutil.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IRSelectBrandActivity extends BaseActivity implements IBrand, IModel, ICmdData, AdapterView.OnItemClickListener {

	/**
	 * These keys are read here and passed on unchanged to IRSelectModeActivity.
	 */
	public static final String EXTRA_TYPE = "extra_type";
	public static final String EXTRA_MODE = "extra_mode";

	private View mVBack;
	private TextView mVTitle;
	private ImageView mSearchIv;
	private EditText mSearchEt;
	private ListView mVBrandList; // 品牌列表。

	/**
	 * This value holds only until initData, which reads the extra with its own default.
	 */
	private int mCurrentDeviceType = 0x00; // 当前设备类型。默认为0x00。
	private int mCurrentAddMode = 0;

	private IRSelectBrandAdapter mAdapter;

	/**
	 * These are read once in onCreate. isIRStepKnow picks the branch in onItemClick, and
	 * irDeviceType 0, 1 or 2 picks the step-by-step screen.
	 */
	private Boolean isIRStepKnow = false;
    private int irDeviceType = 0;
    
    /**
     * These are parallel lists: name i belongs to index list i, and loadBrand replaces both
     * together.
     */
    private List<String> mBrandNameList = new ArrayList<String>();
    private List<List<String>> mAllBrandIndexList = new ArrayList<List<String>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ir_select_brand);
		Intent intent = getIntent();
		isIRStepKnow = intent.getBooleanExtra("is_ir_step_know", false);
        irDeviceType = intent.getIntExtra("ir_device_type", 0);
		initViews();
		initEvents();
		initData();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back: // 后退
			finish();
			break;
		case R.id.iv_search: // 搜索
			showSearchDialog();
			break;
		default:
			break;
		}

	}

	private void showSearchDialog() {
		// Typing filters the adapter with the whole current text after each change, not just the
		// changed characters.
		this.mSearchEt.setVisibility(View.VISIBLE);
		this.mSearchEt.requestFocus();
		InputMethodUtils.showOrHideInputMethod(IRSelectBrandActivity.this, this.mSearchEt, true);
		this.mSearchEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mAdapter.getFilter().filter(mSearchEt.getText().toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	protected void initViews() {
		this.mVBack = findViewById(R.id.back);
		this.mVTitle = (TextView) findViewById(R.id.backText);
		this.mSearchIv = (ImageView) findViewById(R.id.iv_search);
		this.mSearchEt = (EditText) findViewById(R.id.et_search_key);
		this.mVBrandList = (ListView) findViewById(R.id.list);
		this.mVBrandList.setOnItemClickListener(this);
		this.mSearchIv.setOnClickListener(this);

	}

	private void initData() {
		// With no extra, the type defaults to the first case below; a type outside the three cases
		// leaves ETGlobal.mCurrentOption at its previous value, and that old value then decides
		// which lists are requested.
		mCurrentDeviceType = getIntent().getIntExtra(EXTRA_TYPE, 0x02000001);
		mCurrentAddMode = getIntent().getIntExtra(EXTRA_MODE, 0);

		switch (mCurrentDeviceType) {
		case 0x02000001: // 空调
			ETGlobal.mCurrentOption = 1;
			mVTitle.setText(R.string.select_air_brand);
			break;
		case 0x02000002: // DVD
			ETGlobal.mCurrentOption = 2;
			mVTitle.setText(R.string.select_cinema_brand);
			break;
		case 0x02000007:
			ETGlobal.mCurrentOption = 3;
			mVTitle.setText(R.string.select_tv_brand);
			break;
		default:
			break;
		}
        // The adapter is attached while empty; getCount returns 0 until loadBrand supplies data.
        mAdapter = new IRSelectBrandAdapter(this);
        mVBrandList.setAdapter(mAdapter);
		if (ETGlobal.mCurrentOption == 1) {
			// Brand and command lists are requested together; their results arrive through
			// loadBrand and loadCmdData.
			JsonUtil.getBrandListAir(this, this);
			JsonUtil.getCmdListAir(this, this);
		} else if (ETGlobal.mCurrentOption == 2) {
			JsonUtil.getBrandListDvd(this, this);
			JsonUtil.getCmdListDvd(this, this);
		} else if (ETGlobal.mCurrentOption == 3) {
			JsonUtil.getBrandListTV(this, this);
			JsonUtil.getCmdListTV(this, this);
		}

	}

	@Override
	protected void initEvents() {
		this.mVBack.setOnClickListener(this);

	}

	@Override
	public void loadBrand(List<String> brandNameList, List<List<String>> allBrandIndexList) {
		// The fields are assigned on the calling thread, and only the adapter update is posted to
		// the UI thread; setData also drops any filter that is active.
		mBrandNameList = brandNameList;
		mAllBrandIndexList = allBrandIndexList;
		
		runOnUiThread(() -> {
			mAdapter.setData(mBrandNameList);
			mAdapter.notifyDataSetChanged();
		});
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent intent = new Intent();
		// The adapter may be filtered, so map the clicked item back to its index in the full list
		int index = mBrandNameList.indexOf(parent.getAdapter().getItem(position));
		// For example, names [A, B, C] filtered down to [C] give position 0, which maps to index 2
		// and so to the third index list.
		MyApp.mSmatchIndexList = mAllBrandIndexList.get(index);
		// The keyboard is hidden before leaving, because the search box may still hold focus.
		InputMethodUtils.showOrHideInputMethod(IRSelectBrandActivity.this, mSearchEt, false);
		if (isIRStepKnow) {
			// Each step-by-step screen also sets its own mCurrentOption; an irDeviceType other
			// than 0, 1 or 2 starts no screen.
			if (irDeviceType == 0) {
				ETGlobal.mCurrentOption = 1;
				intent.setClass(this, IrStepKnowAirDeviceActivity_.class);
				startActivity(intent);

			} else if (irDeviceType == 1) {
				ETGlobal.mCurrentOption = 3;
				intent.setClass(this, IrStepKnowTVActivity_.class);
				startActivity(intent);
			} else if (irDeviceType == 2) {
				ETGlobal.mCurrentOption = 2;
				intent.setClass(this, IrStepKnowCinemaActivity_.class);
				startActivity(intent);
			}
		} else {
			mAllBrandIndexList.get(index);
			String companyName = mBrandNameList.get(index);
			intent.setClass(this, IRSelectModeActivity.class);
			intent.putExtra(EXTRA_TYPE, mCurrentDeviceType);
			intent.putExtra(EXTRA_MODE, mCurrentAddMode);
			intent.putExtra("extra_name", companyName);

			startActivity(intent);
		}
	}

	@Override
	public void loadModel(List<String> modelNameList, Map<String, List<List<String>>> allModelIndexList) {
		
	}

	@Override
	public void loadCmdData(List<String> cmdDataList) {
		// The command list is kept in a static field on MyApp rather than on this activity.
		MyApp.mCmdDataList = cmdDataList;
	}

}
