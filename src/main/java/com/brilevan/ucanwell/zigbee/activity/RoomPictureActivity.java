/*
 * Shows six room images and returns the one the user taps. A tap highlights the image, puts its
 * index from 0 to 5 under "room_img_no" in the result intent and finishes at once.
 * RoomEditActivity reads that index and wraps it into RoomAddActivity.roomImg. The back button
 * finishes without setting a result, so the caller keeps its current image.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_room_picture)
public class RoomPictureActivity extends BaseActivity {
    public static final String EXTRA_DEVICE_LIST = "device_list";

    /**
     * Back button plus six image tiles; each tile id is handled in both changeSelectedRoom and
     * onClick, so adding a tile means extending both switches.
     */
    @ViewById(R.id.iv_back) ImageView backIv;
    @ViewById(R.id.iv_default) ImageView defaultRoomIv;
    @ViewById(R.id.iv_livingroom) ImageView livingroomIv;
    @ViewById(R.id.iv_bedroom) ImageView bedroomIv;
    @ViewById(R.id.iv_kitchen) ImageView kitchenIv;
    @ViewById(R.id.iv_outdoors) ImageView outdoorsIv;
    @ViewById(R.id.iv_study) ImageView studyIv;
    @ViewById(R.id.tv_save) TextView saveTv;
    @ViewById(R.id.tv_title) TextView titleTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {

    }

    @AfterViews
    public void init() {
        getIntent();
        // The back button and every tile go to onClick, which switches on the view id.
        backIv.setOnClickListener(this);
        defaultRoomIv.setOnClickListener(this);
        livingroomIv.setOnClickListener(this);
        bedroomIv.setOnClickListener(this);
        kitchenIv.setOnClickListener(this);
        outdoorsIv.setOnClickListener(this);
        studyIv.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initEvents() {

    }

    /**
     * Marks one tile as selected by giving it the list_tile_bg background and setting the other
     * five to transparent; an id that is not one of the six tiles changes nothing.
     */
    public void changeSelectedRoom(int viewId){
        switch (viewId){
            case R.id.iv_default:
                defaultRoomIv.setBackgroundResource(R.drawable.list_tile_bg);
                livingroomIv.setBackgroundResource(android.R.color.transparent);
                bedroomIv.setBackgroundResource(android.R.color.transparent);
                kitchenIv.setBackgroundResource(android.R.color.transparent);
                outdoorsIv.setBackgroundResource(android.R.color.transparent);
                studyIv.setBackgroundResource(android.R.color.transparent);
                break;
            case R.id.iv_livingroom:
                livingroomIv.setBackgroundResource(R.drawable.list_tile_bg);
                defaultRoomIv.setBackgroundResource(android.R.color.transparent);
                bedroomIv.setBackgroundResource(android.R.color.transparent);
                kitchenIv.setBackgroundResource(android.R.color.transparent);
                outdoorsIv.setBackgroundResource(android.R.color.transparent);
                studyIv.setBackgroundResource(android.R.color.transparent);
                break;
            case R.id.iv_bedroom:
                bedroomIv.setBackgroundResource(R.drawable.list_tile_bg);
                defaultRoomIv.setBackgroundResource(android.R.color.transparent);
                livingroomIv.setBackgroundResource(android.R.color.transparent);
                kitchenIv.setBackgroundResource(android.R.color.transparent);
                outdoorsIv.setBackgroundResource(android.R.color.transparent);
                studyIv.setBackgroundResource(android.R.color.transparent);
                break;
            case R.id.iv_kitchen:
                kitchenIv.setBackgroundResource(R.drawable.list_tile_bg);
                defaultRoomIv.setBackgroundResource(android.R.color.transparent);
                livingroomIv.setBackgroundResource(android.R.color.transparent);
                bedroomIv.setBackgroundResource(android.R.color.transparent);
                outdoorsIv.setBackgroundResource(android.R.color.transparent);
                studyIv.setBackgroundResource(android.R.color.transparent);
                break;
            case R.id.iv_outdoors:
                outdoorsIv.setBackgroundResource(R.drawable.list_tile_bg);
                defaultRoomIv.setBackgroundResource(android.R.color.transparent);
                livingroomIv.setBackgroundResource(android.R.color.transparent);
                bedroomIv.setBackgroundResource(android.R.color.transparent);
                kitchenIv.setBackgroundResource(android.R.color.transparent);
                studyIv.setBackgroundResource(android.R.color.transparent);
                break;
            case R.id.iv_study:
                studyIv.setBackgroundResource(R.drawable.list_tile_bg);
                defaultRoomIv.setBackgroundResource(android.R.color.transparent);
                livingroomIv.setBackgroundResource(android.R.color.transparent);
                bedroomIv.setBackgroundResource(android.R.color.transparent);
                kitchenIv.setBackgroundResource(android.R.color.transparent);
                outdoorsIv.setBackgroundResource(android.R.color.transparent);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Intent data = new Intent();
        switch (v.getId()) {
            // No result is set here, so the caller receives RESULT_CANCELED and its
            // onActivityResult leaves the image unchanged.
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_default:
                // The highlight is applied just before finish, so the screen closes right after
                // the tap.
                changeSelectedRoom(R.id.iv_default);
                // Index 0 is also the value the caller falls back to when the extra is missing.
                data.putExtra("room_img_no", 0);
                setResult(RESULT_OK, data);
                finish();
                break;
            case R.id.iv_livingroom:
                changeSelectedRoom(R.id.iv_livingroom);
                data.putExtra("room_img_no", 1);
                setResult(RESULT_OK, data);
                finish();
                break;
            case R.id.iv_bedroom:
                changeSelectedRoom(R.id.iv_bedroom);
                data.putExtra("room_img_no", 2);
                setResult(RESULT_OK, data);
                finish();
                break;
            case R.id.iv_kitchen:
                changeSelectedRoom(R.id.iv_kitchen);
                data.putExtra("room_img_no", 3);
                setResult(RESULT_OK, data);
                finish();
                break;
            case R.id.iv_outdoors:
                changeSelectedRoom(R.id.iv_outdoors);
                data.putExtra("room_img_no", 4);
                setResult(RESULT_OK, data);
                finish();
                break;
            case R.id.iv_study:
                changeSelectedRoom(R.id.iv_study);
                data.putExtra("room_img_no", 5);
                setResult(RESULT_OK, data);
                finish();
                break;
        }
    }
}
