/*
 * Lists page titles from the experience_names string array. When a title is tapped, it opens
 * ExperienceItemActivity_ with a file URL that points into the app's bundled assets for that page.
 */
package com.brilevan.ucanwell.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.brilevan.ucanwell.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 体验：列出随应用带的体验页面（trial_1001 起），点选后在 ExperienceItemActivity 里打开
 */
@EActivity(R.layout.activity_experience)
public class ExperienceActivity extends BaseActivity {

    /**
     * Asset folder number of the first row. Row n maps to folder FIRST_TRIAL_ID + n.
     */
    private static final int FIRST_TRIAL_ID = 1001;

    @ViewById(R.id.iv_back)
    ImageView ivBack;
    @ViewById(R.id.lv)
    ListView mListView;

    @AfterViews
    void init() {
        // The back arrow is handled by onClick below.
        ivBack.setOnClickListener(this);
        String[] names = getResources().getStringArray(R.array.experience_names);
        mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ExperienceActivity.this, ExperienceItemActivity_.class);
                intent.putExtra("url", "file:///android_asset/trial_" + (FIRST_TRIAL_ID + position)
                        + "/view_zh-cn/index.html");
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        }
    }
}
