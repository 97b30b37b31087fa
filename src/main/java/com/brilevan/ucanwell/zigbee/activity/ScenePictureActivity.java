/*
 * Shows every scene picture as a three-column grid, lets the user tap one, and returns the tapped
 * index to the caller. The grid holds indices into SceneAddActivity.sceneImg rather than
 * drawables, and SceneIvQuickAdapter turns each index into its image while ticking the single
 * checked index. The index passed in via sceneImgNo is ticked on entry. A tap puts the chosen
 * index under "scene_img_no" with RESULT_OK and finishes, while the back button finishes with no
 * result set.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.zigbee.view.DividerGridItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_scene_picture)
public class ScenePictureActivity extends BaseActivity {

    @ViewById(R.id.iv_back)ImageView backIv;
    @ViewById(R.id.tv_save)TextView saveTv;
    @ViewById(R.id.tv_title)TextView titleTv;
    @ViewById(R.id.rv_scene)RecyclerView sceneRv;
    /**
     * Index into SceneAddActivity.sceneImg of the picture currently in use; init ticks it before
     * the grid is shown.
     */
    @Extra int sceneImgNo;

    private SceneIvQuickAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @AfterViews
    public void init(){
        backIv.setOnClickListener(this);

        sceneRv.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 3);
        sceneRv.setLayoutManager(mLayoutManager);
        // The data is the index sequence 0..n-1, so with five pictures the list is [0,1,2,3,4] and
        // each item's value equals its adapter position.
        List<Integer> sceneIvIds = new ArrayList<>();
        for (int i=0; i<SceneAddActivity.sceneImg.length; i++){
            sceneIvIds.add(i);
        }
        adapter = new SceneIvQuickAdapter(sceneIvIds);
        // Ticks the incoming index so the caller's current picture shows as selected when the grid
        // first binds.
        adapter.checkItemAt(sceneImgNo);
        DividerGridItemDecoration itemDecoration = new DividerGridItemDecoration(this, 3);
        sceneRv.addItemDecoration(itemDecoration);
        sceneRv.setAdapter(adapter);

        sceneRv.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void SimpleOnItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                // Because item values equal positions, the tapped position is also the picture
                // index that the caller receives.
                adapter.checkItemAt(position);
                Intent intent = new Intent();
                intent.putExtra("scene_img_no", position);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {

    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;

        }
    }


    public class SceneIvQuickAdapter extends BaseQuickAdapter<Integer>{
        /**
         * Index of the ticked picture; -1 means none, and convert then clears every row's
         * checkbox.
         */
        private int checkedPosition = -1;

        public SceneIvQuickAdapter(List<Integer> sceneList) {
            super(R.layout.item_scene_iv, sceneList);
        }

        @Override
        protected void convert(BaseViewHolder helper, Integer scene) {
            // Maps the stored index to its drawable through the shared sceneImg array, so any
            // index must lie within that array.
            helper.setImageResource(R.id.iv_scene, SceneAddActivity.sceneImg[scene]);
            if (checkedPosition>=0){
                // The Integer is unboxed for the comparison; it compares the picture index with
                // checkedPosition, which matches only because values equal positions.
                if (scene == checkedPosition){
                    helper.setChecked(R.id.check_secene, true);
                }else {
                    helper.setChecked(R.id.check_secene, false);
                }
            }else {
                helper.setChecked(R.id.check_secene, false);
            }
        }

        /**
         * Rebinds every row rather than one, so the previously ticked row is redrawn unticked.
         */
        public void checkItemAt(int position){
            checkedPosition = position;
            notifyDataSetChanged();
        }



        public int getCheckedPosition(){
            return checkedPosition;
        }

    }
}
