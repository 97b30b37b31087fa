/*
 * Product picker for adding a device: init loads ProductInfoBusiness's product list and wires the
 * back, scan and Bluetooth buttons. A tap stores the product in selectedProductInfo. If that
 * product's pack is already stored, intoDeviceList puts the product in StaticTempData and returns
 * RESULT_OK. Product ID 1 opens IpcAddActivity_ instead. Any other product asks for confirmation
 * before ProductInfoBusiness downloads the pack, and a successful download also leads to
 * intoDeviceList. The result carries no Intent data; the product reaches the caller through
 * StaticTempData.
 */
package com.brilevan.ucanwell.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.StaticTempData;
import com.brilevan.ucanwell.adapter.DeviceAddAdapter;
import com.brilevan.ucanwell.business.ProductInfoBusiness;
import com.brilevan.ucanwell.db.ProductInfoTable;
import com.brilevan.ucanwell.dialog.ConfirmDialogWithoutTitle;
import com.brilevan.ucanwell.dialog.DownloadProductPackDialog;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.zigbee.ipc.IpcAddActivity_;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 产品添加界面。
 */
@EActivity(R.layout.activity_device_add)
public class DeviceAddActivity extends BaseActivity implements AdapterView.OnItemClickListener
{

    @ViewById(R.id.iv_back)
    ImageView ivBack;

    @ViewById(R.id.lv_device_type)
    ListView lvDeviceType;

    @ViewById(R.id.empty)
    LinearLayout llEmpty;

    @ViewById(R.id.tv_scan_to_add)
    TextView tvScanToAdd;

    @ViewById(R.id.tv_bluetooth_add)
    TextView tvBluetoothAdd;

    private DeviceAddAdapter addAdapter;
    
    /**
     * The last tapped product; the confirmation dialog and the download callback both read this
     * field rather than a parameter, so it must be set before showProductDownloadDialog runs.
     */
    ProductInfoTable selectedProductInfo;

    @Override
    protected void initViews()
    {

    }

    @Override
    protected void initEvents()
    {
    }

    @Override
    public void onClick(View v)
    {
        Intent intent = new Intent();
        switch(v.getId())
        {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_scan_to_add:
                // The scanner opens on top, and this screen stays open underneath.
                intent.setClass(this, ScanActivity_.class);
                startActivity(intent);
                break;
            case R.id.tv_bluetooth_add:
                break;
        }
    }

    @AfterViews
    public void init()
    {
        List<ProductInfoTable> list = ProductInfoBusiness.getInstance().getProductList();
        addAdapter = new DeviceAddAdapter(this);
        addAdapter.setData(list);

        lvDeviceType.setAdapter(addAdapter);
        ivBack.setOnClickListener(this);

        tvScanToAdd.setOnClickListener(this);
        tvBluetoothAdd.setOnClickListener(this);

        lvDeviceType.setOnItemClickListener(this);
    }

    /**
     * 产品包下载的回调。
     */
    public DownloadProductPackDialog.OnFileDownListener onFileDownListener = new DownloadProductPackDialog.OnFileDownListener()
    {
        @Override
        public void onResult(ProductInfoTable productInfoTable, String saveFilePath)
        {
            // Ignores the callback's productInfoTable and uses selectedProductInfo; posting to the
            // main looper with a 50 ms delay makes setResult and finish run on the UI thread.
            new Handler(Looper.getMainLooper()).postDelayed(() -> intoDeviceList(selectedProductInfo), 50);
        }

        @Override
        public void onError()
        {
            // On failure the screen stays open, so the user can tap the product again to retry.
            ToastUtils.showToast("亲，下载失败，请检查网络，重新下载!");
        }

        @Override
        public void onCancel()
        {

        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        ProductInfoTable productInfoTable = addAdapter.getItem(position);
        selectedProductInfo = productInfoTable;
        // Checked on every tap, so a pack downloaded earlier skips the dialog on later visits.
        boolean has = ProductInfoBusiness.getInstance().hasProductPack(productInfoTable.getProductID()); //是否存在产品包

        if(has) //在本地
        {
            intoDeviceList(productInfoTable); //则直接进入设备列表
        }
        else //无
        {
            // Product ID 1 never gets a download prompt: it starts IpcAddActivity_ without setting
            // a result or finishing this screen.
            if(productInfoTable.getProductID() == 1)
            {
                IpcAddActivity_.intent(this).start();
            }
            else
            {
                showProductDownloadDialog();
            }
        }
    }

    /**
     * 进入设备列表
     */
    final void intoDeviceList(ProductInfoTable productInfoTable)
    {
        // 设置设备的产品信息
        StaticTempData.setProductInfoForAddDevice(productInfoTable);
        // No result Intent is set; RESULT_OK only signals that StaticTempData now holds the
        // product.
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * 显示产品下载产品相关包
     */
    private void showProductDownloadDialog()
    {
        String content = "需要下载相应产品包";

        // The dialog cannot be dismissed with back or an outside touch, so the user must press a
        // button; only the positive button starts the download, and any other button starts
        // nothing.
        ConfirmDialogWithoutTitle dialog = new ConfirmDialogWithoutTitle(this, R.string.download, (dialogInterface, i) -> {
            if (i == DialogInterface.BUTTON_POSITIVE)
            {
                // The activity is passed as context, and onFileDownListener receives the outcome.
                ProductInfoBusiness.getInstance().downloadProductPack(this, selectedProductInfo, onFileDownListener);
            }
        });
        dialog.setContent(content);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }
}
