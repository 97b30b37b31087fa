/*
 * Full-screen pager over screenshot images in the screenshot folder on external storage. When a
 * callId is given it shows files whose names start with it, otherwise every .jpg. It opens at the
 * currentImage index from the intent, and the screen finishes as soon as it is paused.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.lib.imagesee.FilePagerAdapter;
import com.lib.imagesee.GalleryViewPager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_img_gallery)
public class ImageGalleryActivity extends BaseActivity {
    List<String> imagePath;
    @ViewById(R.id.pagger)
    GalleryViewPager galleryViewPager;
    private int currentItem;
    File[] files;
    Intent mIntent;
    String callId;

    @AfterViews
    public void init() {
        // currentImage is an index into the file list built in initGalleryPagger; it defaults to
        // 0.
        currentItem = getIntent().getIntExtra("currentImage", 0);
        callId = getIntent().getStringExtra("callId");
        initGalleryPagger(currentItem);

    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {
    }

    public void initGalleryPagger(int currentItem) {
        imagePath = new ArrayList<>();
        String path = Environment.getExternalStorageDirectory().getPath() + "/screenshot";
        File PK9FloorDir = new File(path);
        FileFilter PK9FloorFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                boolean isPic;

                // A non-empty callId matches by name prefix with any extension; a null or empty
                // callId falls back to all .jpg files.
                if (callId != null && !"".equals(callId)) {
                    isPic = file.getName().startsWith(callId);
                } else {
                    isPic = file.getName().endsWith(".jpg");
                }
                return isPic;
            }
        };

        // listFiles gives no guaranteed order, so the index passed in points into whatever order
        // it returns.
        files = PK9FloorDir.listFiles(PK9FloorFilter);
        // listFiles returns null when the directory does not exist
        if (files != null) {
            int pathLength = files.length;

            for (int i = 0; i < pathLength; i++) {
                imagePath.add(files[i].getPath());
            }
        }

        FilePagerAdapter adapt = new FilePagerAdapter(this, imagePath);
        // Keeps one page built off-screen on each side of the current one.
        galleryViewPager.setOffscreenPageLimit(1);
        galleryViewPager.setAdapter(adapt);
        galleryViewPager.setCurrentItem(currentItem);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause means leaving the screen in any way closes it, so going back to the
        // app does not return here.
        finish();
    }


    @Override
    public void onClick(View v) {

    }
}
