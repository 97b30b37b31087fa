/*
 * Shows a camera device's settings menu. The header displays the contact's name and a cached
 * photo, and each row opens a sub-screen that receives the same contact as an intent extra. The
 * contact is injected by AndroidAnnotations from the "contact" extra. Only the device-name row is
 * started for a result, with request code 100; when that screen returns, the contact is reloaded
 * from FList by id so a changed name appears in the header.
 */
package com.brilevan.ucanwell.zigbee.ipc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.FileUtil;
import com.brilevan.ucanwell.zigbee.jw.FList;
import com.brilevan.ucanwell.zigbee.jw.data.Contact;

import java.io.File;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_ipc_settings)
public class IpcSettingsActivity extends BaseActivity implements View.OnClickListener {

    @ViewById(R.id.iv_back)
    ImageView backIv;
    @ViewById(R.id.tv_name)
    TextView nameTv;
    @ViewById(R.id.niv_photo)
    ImageView photoNiv;
    @ViewById(R.id.device_name)
    View deviceNameV;
    @ViewById(R.id.media_settings)
    View mediaSettingsV;
    @ViewById(R.id.security_settings)
    View securitySettingsV;
    @ViewById(R.id.record_settings)
    View recordSettingsV;
    @ViewById(R.id.alarm_settings)
    View alarmSettingsV;
    @ViewById(R.id.time_settings)
    View timeSettingsV;
    @ViewById(R.id.firmware_settings)
    View firmwareSettingsV;
    /**
     * Injected from the "contact" intent extra; init dereferences it, so the activity needs it to
     * start.
     */
    @Extra
    Contact contact;

    @AfterViews
    public void init() {
        backIv.setOnClickListener(this);
        deviceNameV.setOnClickListener(this);
        mediaSettingsV.setOnClickListener(this);
        securitySettingsV.setOnClickListener(this);
        recordSettingsV.setOnClickListener(this);
        alarmSettingsV.setOnClickListener(this);
        timeSettingsV.setOnClickListener(this);
        firmwareSettingsV.setOnClickListener(this);
        nameTv.setText(contact.getContactName());
        // The photo is looked up as the contact id plus ".jpg" in the camera directory, for
        // example id 123 gives 123.jpg; without that file the default camera drawable is shown.
        File file = FileUtil.createFileDir("/ucanwell/camera");
        File photoPath = new File(file.getAbsolutePath() + File.separator + contact.contactId + ".jpg");
        if (photoPath.exists()) {
            // If the file cannot be decoded, BitmapFactory returns null and the view is left
            // without an image.
            Bitmap bitmap = BitmapFactory.decodeFile(photoPath.getAbsolutePath());
            photoNiv.setImageBitmap(bitmap);
        } else {
            photoNiv.setImageResource(R.drawable.home_ipc);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {

    }

    @Override
    public void onClick(View v) {
        // Shared by the sub-screen rows, each of which adds the contact and a target class; the
        // device-name and firmware rows build their own intents.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.device_name:
                Intent intents = new Intent();
                // Opens the add-device screen in edit mode, with isCreatePassword false and
                // isfactory true; request code 100 is matched in onActivityResult.
                intents.setClass(this, IpcAddNextActivity_.class);
                intents.putExtra("isCreatePassword", false);
                intents.putExtra("contact", contact);
                intents.putExtra("isfactory", true);
                startActivityForResult(intents, 100);
                break;
            case R.id.media_settings:
                intent.putExtra("contact", contact);
                intent.setClass(this, IpcMediaSettingsActivity_.class);
                startActivity(intent);
                break;
            case R.id.security_settings:
                intent.putExtra("contact", contact);
                intent.setClass(this, IpcSecuritySettingsActivity_.class);
                startActivity(intent);
                break;
            case R.id.record_settings:
                intent.putExtra("contact", contact);
                intent.setClass(this, IpcRecordSettingsActivity_.class);
                startActivity(intent);
                break;
            case R.id.alarm_settings:
                intent.putExtra("contact", contact);
                intent.setClass(this, IpcAlarmSettingsActivity_.class);
                startActivity(intent);
                break;
            case R.id.time_settings:
                intent.putExtra("contact", contact);
                intent.setClass(this, IpcTimeSettingsActivity_.class);
                startActivity(intent);
                break;
            case R.id.firmware_settings:
                Intent check_update = new Intent(this, DeviceUpdateActivity.class);
                check_update.putExtra("contact", contact);
                startActivity(check_update);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for request code 100 whatever the resultCode, so even a cancelled name edit reloads
        // the contact.
        if (requestCode == 100) {
            FList.getInstance();
            // Looks the contact up again by id; when FList has no match, the existing contact and
            // header stay as they were.
            Contact con = FList.isContact(contact.contactId);
            if (con != null) {
                contact = con;
                // The name text is only refreshed when the view is bound.
                if (nameTv != null) {
                    nameTv.setText(contact.getContactName());
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
