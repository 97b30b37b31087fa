/*
 * Shows a progress dialog that cannot be dismissed by back or outside touch while it downloads a
 * product's zip pack, sometimes after first downloading the shared global pack. Each pack is
 * unpacked into its own folder under /ucanwell/.products, and its product row is marked as being
 * at the new version. The constructor works out from the type whether the global pack is needed.
 * execute() starts the first download and shows the dialog. The DownloadFileTask callbacks then
 * run the remaining steps, and isGlobalPackDownloading tells them which stage has just finished.
 */
package com.brilevan.ucanwell.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.business.ProductInfoBusiness;
import com.brilevan.ucanwell.dao.ProductInfoDao;
import com.brilevan.ucanwell.db.ProductInfoTable;
import com.brilevan.ucanwell.net.DownloadFileTask;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.utils.FileUtil;
import com.brilevan.ucanwell.utils.ZipUtil;
import com.brilevan.ucanwell.view.ProgressView;

import java.io.File;

public class DownloadProductPackDialog extends Dialog implements View.OnClickListener,
        DownloadFileTask.OnDownListener {
    /**
     * Log tag passed to Debugger.
     */
    private static final String TAG = DownloadProductPackDialog.class.getSimpleName();

    /**
     * Passed as the constructor type; only TYPE_DOWNLOAD is tested, so any other value, such as
     * TYPE_UPDATE, takes the update path.
     */
    public static final int TYPE_DOWNLOAD = 1;
    public static final int TYPE_UPDATE = 2;

    private TextView mVContent;
    private ProgressView mVProgressView;
    private Button mBtCancel;
    private OnFileDownListener mListener;
    private DownloadFileTask downloadTask;
    private ProductInfoTable mProductInfoTable;
    /**
     * Together with hasNewGlobalPack, this decides whether the global pack is fetched first. A
     * fresh download fetches it only when this is false. An update fetches it only when
     * hasNewGlobalPack is true.
     */
    private boolean hasGlobalPack = true;
    private boolean hasNewGlobalPack = false;
    /**
     * True only while the global pack is downloading. onResult and onProgress use it to tell the
     * two stages apart.
     */
    private boolean isGlobalPackDownloading = false;
    private int mType = 1;
    /**
     * Loaded once in the constructor. Its version fields are copied forward after the global pack
     * is unpacked.
     */
    private ProductInfoTable mGlobalPackage;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cancel:
            // downloadTask is created in execute(), so the cancel button expects execute() to have
            // run already.
            downloadTask.cancel();
            cancel();
            if (mListener != null) {
                mListener.onCancel();
            }
            break;

        default:
            break;
        }

    }

    @SuppressLint("InflateParams")
    public DownloadProductPackDialog(Context context, int type) {
        super(context, R.style.Theme_CustomDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        View v = LayoutInflater.from(context).inflate(R.layout.dialog_download, null);

        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        this.setContentView(v);
        // Read here so that onResult can update this row without querying again.
        mGlobalPackage = ProductInfoDao.getInstance().getGlobalPackage();

        mType = type;
        // Only one of the two flags is read from the business layer. The other keeps its field
        // default, which is true for hasGlobalPack and false for hasNewGlobalPack.
        if (mType == TYPE_DOWNLOAD) {
            hasGlobalPack = ProductInfoBusiness.getInstance().hasGlobalPack();
        } else {
            hasNewGlobalPack = ProductInfoBusiness.getInstance().hasNewGlobalPack();
        }
        initViews(v);
        initEvents();
    }

    protected void initViews(View view) {
        mVContent = (TextView) view.findViewById(R.id.content);
        mVProgressView = (ProgressView) view.findViewById(R.id.progress);
        mBtCancel = (Button) view.findViewById(R.id.cancel);

        if (mType == TYPE_DOWNLOAD) {
            mVContent.setText("正在下载产品包...");
        } else {
            mVContent.setText("正在更新产品包...");
        }
    }

    protected void initEvents() {
        mBtCancel.setOnClickListener(this);
    }

    /**
     * Needs a non-null product row, because its URL and id are read here or later in onResult.
     * Call setListener beforehand so the final result is delivered.
     */
    public void execute(ProductInfoTable productInfoTable) {
        mProductInfoTable = productInfoTable;
        // True here means no global pack is needed, so the product pack downloads straight away.
        // Otherwise the global pack goes first, and onResult chains on to the product pack.
        if (hasGlobalPack && !hasNewGlobalPack) {
            downloadproductPacke(mProductInfoTable.getPackDownloadUrl(), mProductInfoTable.getProductID());
        } else {
            downloadGlobalPacke();
        }
        show();
    }

    /**
     * 下载全局包
     */
    private void downloadGlobalPacke() {
        downloadTask = new DownloadFileTask();
        downloadTask.setListener(this);
        File folder = FileUtil.createFileDir("/ucanwell/download");
        // Always saved as pack_global.zip, so each run overwrites the previous download.
        File file = new File(folder, "pack_" + "global" + ".zip");
        isGlobalPackDownloading = true;
        downloadTask.execute(ProductInfoBusiness.getInstance().getGlobalPackUrl(), file.getAbsolutePath());
    }

    /**
     * 下载产品包
     */
    private void downloadproductPacke(String downloadURL, int productId) {
        downloadTask = new DownloadFileTask();
        downloadTask.setListener(this);
        File folder = FileUtil.createFileDir("/ucanwell/download");
        // Named by product id; for example, id 7 is saved as pack_7.zip.
        File file = new File(folder, "pack_" + productId + ".zip");
        downloadTask.execute(downloadURL, file.getAbsolutePath());
    }

    public OnFileDownListener getListener() {
        return mListener;
    }

    public void setListener(OnFileDownListener listener) {
        this.mListener = listener;
    }

    public interface OnFileDownListener {
        public void onResult(ProductInfoTable productInfoTable, String filePath);

        public void onCancel();

        public void onError();
    }

    @Override
    public void onResult(String savePath) {
        Debugger.logD(TAG, "success");
        if (isGlobalPackDownloading) {
            File folder = FileUtil.createFileDir("/ucanwell/.products//" + "global");
            ZipUtil.zipDecompression(savePath, folder.getAbsolutePath());
            isGlobalPackDownloading = false;
            // The new version and app limit become current only after unpacking, so the row keeps
            // its old version until the files are in place.
            mGlobalPackage.setCurPackVer(mGlobalPackage.getNewPackVer());
            mGlobalPackage.setCurPackAppLimit(mGlobalPackage.getNewPackAppLimit());
            ProductInfoDao.getInstance().update(mGlobalPackage);
            // Starts the second stage, which reports back to this same method with
            // isGlobalPackDownloading now false.
            downloadproductPacke(mProductInfoTable.getPackDownloadUrl(), mProductInfoTable.getProductID());
        } else {
            final int productID = mProductInfoTable.getProductID();
            File file = FileUtil.createFileDir("/ucanwell/.products//" + productID);
            ZipUtil.zipDecompression(savePath, file.getAbsolutePath());
            mProductInfoTable.setCurPackVer(mProductInfoTable.getNewPackVer());
            mProductInfoTable.setCurPackAppLimit(mProductInfoTable.getNewPackAppLimit());
            ProductInfoDao.getInstance().update(mProductInfoTable);

            // Runs after the database update so that later reads see the new versions.
            ProductInfoBusiness.getInstance().resetData();
            if (mListener != null) {
                mListener.onResult(mProductInfoTable, savePath);
            }
            // The dialog closes only after the listener has been called.
            cancel();
        }
    }

    @Override
    public void onError(int errorCode) {
        // Any error code from either stage is reported the same way, and the dialog closes without
        // retrying.
        Debugger.logD(TAG, "failed");
        if (mListener != null) {
            mListener.onError();
        }
        cancel();
    }

    @Override
    public void onProgress(int percent) {
        // The same test as in execute(), so the bar matches which downloads will run.
        if (hasGlobalPack && !hasNewGlobalPack) {
            mVProgressView.setProgress(percent);
        } else {
            // global pack fills the first half of the bar, product pack the second
            percent = percent / 2;
            if (isGlobalPackDownloading) {
                mVProgressView.setProgress(percent);
            } else {
                // For example, 60 percent of the product pack becomes 30, and the bar shows 80.
                mVProgressView.setProgress(50 + percent);
            }
        }
    }
}
