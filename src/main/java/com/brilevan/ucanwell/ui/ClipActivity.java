/*
 * Crop screen that takes an image path from EXTRA_KEY_PIC_PATH and decodes it with
 * BitmapUtil.decode(path, 1280, 720) on a worker thread while a progress dialog shows. The decoded
 * bitmap is then handed to ClipImageLayout. Pressing "use" crops the image, writes the compressed
 * bytes to a millisecond-named .jpg in the directory FileUtil creates, and returns that file's Uri
 * as the result data. Each exit path in this class sets RESULT_OK, so a caller detects failure by
 * a null data Intent. onDestroy recycles the bitmap and closes any dialog still open.
 */
package com.brilevan.ucanwell.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.dialog.NetworkProgressDialog;
import com.brilevan.ucanwell.utils.BitmapUtil;
import com.brilevan.ucanwell.utils.FileUtil;
import com.brilevan.ucanwell.utils.ImageUtil;
import com.brilevan.ucanwell.utils.StringUtils;
import com.brilevan.ucanwell.view.ClipImageLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ClipActivity extends BaseActivity
{
    private ImageButton mVBack;
    private TextView mVUse;
    private ClipImageLayout mVClipImageLayout;
    /**
     * Written by the worker thread and read on the UI thread; recycled in onDestroy.
     */
    private Bitmap mBitmap;
    private String mPicPath;

    /**
     * Required extra; an empty or missing path finishes the screen at once with null result data.
     */
    public static final String EXTRA_KEY_PIC_PATH = "extra_key_pic_path";
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The content view is set before initViews, because its findViewById calls need the
        // inflated layout.
        setContentView(R.layout.activity_clip);
        
        initViews();
        initData();
        initEvents();
    }
    
    @Override
    protected void initViews()
    {
        mVBack = (ImageButton)this.findViewById(R.id.back);
        mVUse = (TextView)this.findViewById(R.id.use);
        mVClipImageLayout = (ClipImageLayout)this.findViewById(R.id.id_clipImageLayout);
    }

    @Override
    public void onClick(View v)
    {
    }

    @Override
    protected void initEvents()
    {
        mVBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        
        mVUse.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClip();
            }
        });
    }
    
    private void initData()
    {
        mPicPath = getIntent().getStringExtra(EXTRA_KEY_PIC_PATH);
        if(StringUtils.isEmpty(mPicPath))
        {
            this.setResult(Activity.RESULT_OK, null);
            finish();
        }else
        {
            // The dialog stays up until the worker posts back to the UI thread, where closeDialog
            // runs before the layout is made visible.
            showDialog("正在处理...");
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Decoding runs off the UI thread; the view update below goes through
                    // runOnUiThread because views may only be touched on the UI thread.
                    mBitmap = BitmapUtil.decode(mPicPath, 1280, 720);
                    if(mBitmap == null)
                    {
                        ClipActivity.this.setResult(Activity.RESULT_OK, null);
                        finish();
                    }
                    
                    ClipActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            closeDialog();
                            mVClipImageLayout.setVisibility(View.VISIBLE);
                            mVClipImageLayout.setPicBitmap(mBitmap);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Created lazily by showDialog and set to null by closeDialog, so at most one instance exists,
     * and closeDialog does nothing when no dialog is open.
     */
    NetworkProgressDialog mProgressDialog;
    private void closeDialog()
    {
        if(mProgressDialog != null)
        {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
    }
    
    private void showDialog(String text)
    {
        if(mProgressDialog == null)
        {
            mProgressDialog = new NetworkProgressDialog(this, false, false);
        }
        mProgressDialog.setProgressText(text);
        mProgressDialog.show();
    }
    
    private void onClip()
    {
        Bitmap clip = mVClipImageLayout.clip();
        // For example, a currentTimeMillis of 123456 gives "123456.jpg"; two crops in the same
        // millisecond would produce the same name.
        String picName = System.currentTimeMillis() + ".jpg";
        
        String path = null;
        try
        {
            File pathFile = FileUtil.createFileDir("/ucanwell/images");
            File file = new File(pathFile, picName);
            file.createNewFile();
            
            // A null stream skips the write, so path stays null and the caller gets no data.
            ByteArrayOutputStream baos = ImageUtil.compressImage(clip);
            if(baos != null)
            {
                FileOutputStream fos = new FileOutputStream(file);
                try
                {
                    fos.write(baos.toByteArray());
                    fos.flush();
                } finally
                {
                    // Closed in finally, so the stream is released even when write or flush
                    // throws.
                    fos.close();
                }
                
                path = file.getAbsolutePath();
            }
            
        } catch (Exception e)
        {
            // Any failure here, including directory or file creation, is only logged, and path
            // stays null.
            e.printStackTrace();
        }catch (OutOfMemoryError e) 
        {
            //若此处发生OOM，不返回图片
        }
        
        // After an exception or OutOfMemoryError, path is still null, so only a successful write
        // produces a file Uri.
        Intent data = null;
        if(StringUtils.isEmpty(path) )
        {
            data = null;
        } else
        {
            data = new Intent();
            Uri uri = Uri.fromFile(new File(path));
            data.setData(uri);
        }
        
        // RESULT_OK is set even when data is null, so callers must check the Intent rather than
        // the result code.
        this.setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy()
    {
        // The isRecycled check prevents recycling twice; the dialog is closed before
        // super.onDestroy so its window is not leaked.
        if(mBitmap != null && !mBitmap.isRecycled())
        {
            mBitmap.recycle();
        }
        mBitmap = null;
        
        closeDialog();
        
        super.onDestroy();
    }
}
