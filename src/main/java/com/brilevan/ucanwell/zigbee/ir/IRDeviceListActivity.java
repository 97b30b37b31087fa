/*
 * Shows the infrared devices that belong to the Zigbee device currently selected in MyApp, and
 * opens a control screen for each one. On creation it loads the process-wide ETGlobal.mPage on a
 * background thread, then finds or creates the ETGroup whose uid equals the Zigbee device's uid,
 * and records it in ETGlobal.mCurrentGroup and mCurrentGroupIndex. The grid adapter is attached
 * only after that step, on the UI thread. Tapping a device stores it in ETGlobal.mCurrentDevice
 * and opens the screen for its type. A long press asks to confirm deletion, then saves the page.
 * Loading, deleting and the save in onDestroy all work on the same shared page, and the load and
 * the final save are locked on the class object.
 */
package com.brilevan.ucanwell.zigbee.ir;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.dialog.ChoiceListDialog;
import com.brilevan.ucanwell.dialog.ConfirmDialogWithoutTitle;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.view.ZjzPullToRefreshGridView;
import com.eltezo.ir.bean.ETDevice;
import com.eltezo.ir.bean.ETGlobal;
import com.eltezo.ir.bean.ETGroup;
import com.eltezo.ir.bean.ETInfo;
import com.eltezo.ir.bean.ETPage;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IRDeviceListActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    
    private View mVBack;
    private TextView mVTitle;
    private View mVAdd;
    private View mVAddDevice;
    private ZjzPullToRefreshGridView mVPullToRefreshGridView;
    private GridView mVDeviceList;
    private LinearLayout mVEmptyView;
    /**
     * Shown as the grid's empty view while loading; it is swapped for mVEmptyView once the adapter
     * is attached.
     */
    private LinearLayout mLoadingView;
    
    private IRDeviceListAdapter mAdapter;
    
    // 选择对话框
    private ChoiceListDialog mMenuDialog;
    // 选择数据
    private ArrayList<String> mMenuList = new ArrayList<String>();
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ir_device_list);
        initViews();
        initEvents();
        initData();
    }
    
    @Override
    protected void initViews() {
        mVBack = findViewById(R.id.back);
        mVTitle = (TextView) findViewById(R.id.title);
        mVAdd = findViewById(R.id.ivAdd);
        mVAddDevice = findViewById(R.id.addDevice);
        mVPullToRefreshGridView = (ZjzPullToRefreshGridView) findViewById(R.id.deviceList);
        mVDeviceList = mVPullToRefreshGridView.getRefreshableView();
        mVEmptyView = (LinearLayout) findViewById(R.id.empty);
        mLoadingView = (LinearLayout) findViewById(R.id.loading);
        
        // The loading view goes in the empty-view slot first, so a spinner fills the grid while it
        // has no adapter.
        mVPullToRefreshGridView.setEmptyView(mLoadingView);
    }
    
	@Override
    protected void initEvents() {
        mVBack.setOnClickListener(this);
        mVAdd.setOnClickListener(this);
        mVAddDevice.setOnClickListener(this);
        
        // Both callbacks are no-ops, and the mode is set to DISABLED below, so pulling never
        // reaches them.
        mVPullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                
            }
            
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                
            }
        });

        mVPullToRefreshGridView.setMode(PullToRefreshBase.Mode.DISABLED);
    }
    
    private void initData() {
    	mMenuList.add("重命名");
    	mMenuList.add("删除");
        mVDeviceList.setOnItemClickListener(this);
        mVDeviceList.setOnItemLongClickListener(this);
        
        // The adapter is created here but not attached until loadData has picked the current
        // group.
        mAdapter = new IRDeviceListAdapter(this);
        
        Device d = MyApp.getInstance().getCurrentZigbeeDevice();
        // With no current Zigbee device, the title keeps its layout text.
        if (d != null) {
        	mVTitle.setText(d.deviceName);
        }

        loadData();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // On return from the add or control screens, hide the loading view if there are already
        // rows, and re-read the adapter so edits made to the shared group appear.
        if (mAdapter.getCount() > 0) {
            mLoadingView.setVisibility(View.GONE);
        }
        mAdapter.notifyDataSetChanged();
    }
    
    private void loadData() {
        new Thread(() -> {
            // Locking on the class object, shared with onDestroy, keeps a save from running during
            // the load, since ETGlobal.mPage is static and shared by every instance.
            synchronized (IRDeviceListActivity.class) {
            	// The page is built once per process, backed by the file xml.db in the app's files
            	// directory, and reused afterwards.
            	if (ETGlobal.mPage == null) {
            		ETGlobal.mPage = new ETPage(this, new ETInfo(), getApplicationContext().getFilesDir().getPath() + File.separator + "xml.db"); 
            	}
            	ETGlobal.mPage.load();
            	
            	List<ETGroup> groupList = ETGlobal.mPage.GetGroupList();
            	boolean bExist = false;
            	int count = groupList.size();
            	Device d = MyApp.getInstance().getCurrentZigbeeDevice();
            	// deviceUId is a string and must parse as a decimal int, because groups are
            	// matched by an int uid.
            	int uid = Integer.valueOf(d.deviceUId);
            	// This is a linear search, and the first match wins; for example, group uids [5,
            	// 9] with device uid 9 select index 1.
            	for(int i = 0; i < groupList.size(); ++i) {
            		int tempUid = groupList.get(i).GetUid();
            		if (uid == tempUid) {
            			bExist = true;
            			ETGlobal.mCurrentGroup = groupList.get(i);
            			ETGlobal.mCurrentGroupIndex = i;
            			break;
            		}
            	}
            	
            	// No group for this device yet: create and persist one
            	if (!bExist) {
            		ETGroup group = new ETGroup();
            		group = new ETGroup();
            		group.SetGroupName(d.deviceName);
            		group.SetGroupType(0x01000000);
            		group.SetUid(uid);
            		// count was read before AddGroup, so the new group's location id and current
            		// index are the old list size; for example, 3 existing groups give 3.
            		group.SetLocationId(count);
            		ETGlobal.mPage.AddGroup(group);
            		// The page is saved at once so the new group is in xml.db before any device is
            		// added to it.
            		ETGlobal.mPage.save();
            		ETGlobal.mCurrentGroup = group;
            		ETGlobal.mCurrentGroupIndex = count;
            	}
            }
            	
            // Adapter and view changes must happen on the UI thread, so they are posted from the
            // worker thread after the lock is released.
            runOnUiThread(() -> {
                mVDeviceList.setAdapter(mAdapter);
                mVPullToRefreshGridView.setEmptyView(mVEmptyView);
            });
        }).start();
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            finish();
            break;
        case R.id.ivAdd:
        case R.id.addDevice:
            add();
            break;
        default:
            break;
        }
    }
    
    private void add() {
        Intent i = new Intent(this, IRAddDeviceActivity.class);
        startActivity(i);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This uses the same lock as loadData, so a final save waits for a load that is still
        // running.
        synchronized (IRDeviceListActivity.class) {
            if (ETGlobal.mPage != null) {
            	ETGlobal.mPage.save();
            }
        }
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		ETDevice d = mAdapter.getItem(position);
		Intent intent = null;
		// Only the three listed device types open a screen; any other type leaves
		// ETGlobal.mCurrentDevice unchanged and does nothing.
		switch (d.GetDeviceType()) {
			case 0x02000001:
				intent = new Intent(this, IRAirDeviceActivity.class);
				break;
			case 0x02000002:
				intent = new Intent(this, IRCinemaDeviceActivity.class);
				break;
			case 0x02000007:
				intent = new Intent(this, IRTvDeviceActivity.class);
				break;
			default:
				break;
		}
		
		if (intent != null) {
			ETGlobal.mCurrentDevice = d;
			startActivity(intent);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		ETDevice d = mAdapter.getItem(position);
		deleteDevice(d);
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}
	
    private void showMenuDialog(ETDevice device) {
        // Any menu that is still open is cancelled before a new one replaces the field.
        if (mMenuDialog != null && mMenuDialog.isShowing()) {
            mMenuDialog.cancel();
        }
        mMenuDialog = new ChoiceListDialog(IRDeviceListActivity.this, mMenuList, new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                	// Position 1, the second menu entry, is the only one handled, and it leads to
                	// the delete confirmation.
                	case 1:
                		deleteDevice(device);
                		break;
                default:
                    break;
                }
            }
        });

    }
    
    public void deleteDevice(final ETDevice device) {
    	String content = "是否确认删除该设备?";
		// Only the positive button changes anything: it removes the device from the current group,
		// resets the page info's device index to -1, saves, and refreshes the grid.
		ConfirmDialogWithoutTitle dialog = new ConfirmDialogWithoutTitle(IRDeviceListActivity.this,0, (dialogInterface, whichButton) -> {
			if (whichButton == DialogInterface.BUTTON_POSITIVE) {
				ETGlobal.mCurrentGroup.RemoveDevice(device);
				ETGlobal.mPage.getInfo().SetDeviceIndex(-1);
				ETGlobal.mPage.save();
				mAdapter.notifyDataSetChanged();
			}
		});
		dialog.setContent(content);
		dialog.show();
    }
}
