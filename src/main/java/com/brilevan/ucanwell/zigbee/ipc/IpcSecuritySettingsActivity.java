/*
 * Menu for a camera's security settings: it reads the Contact from the launching intent and
 * forwards it to the admin-password or visitor-password screen. The back icon closes the menu. The
 * other screens open on top, so returning from them lands here again.
 */
package com.brilevan.ucanwell.zigbee.ipc;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.zigbee.jw.data.Contact;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_ipc_security_settings)
public class IpcSecuritySettingsActivity extends BaseActivity implements View.OnClickListener {

    @ViewById(R.id.iv_back)
    ImageView backIv;

    @ViewById(R.id.admin_setting)
    View adminSettingV;

    @ViewById(R.id.visitor_setting)
    View visitorSettingV;

    private Contact contact;

    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {

    }

    @AfterViews
    public void init() {
        // Read once after the views are bound. Both forwarding branches in onClick pass this same
        // object on under the "contact" key.
        contact = (Contact) getIntent().getSerializableExtra("contact");
        backIv.setOnClickListener(this);
        adminSettingV.setOnClickListener(this);
        visitorSettingV.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // One intent is built per click. It is used only by the two settings branches; a back
        // click or any other view ignores it.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.iv_back:
                this.finish();
                break;
            case R.id.admin_setting:
                // The next screens read the camera under the same "contact" key this screen was
                // given. Unlike the back icon, this does not finish the menu.
                intent.putExtra("contact", contact);
                intent.setClass(this, IpcSetAdminPwdActivity_.class);
                startActivity(intent);
                break;
            case R.id.visitor_setting:
                intent.putExtra("contact", contact);
                intent.setClass(this, IpcSetVisitorPwdActivity_.class);
                startActivity(intent);
                break;
        }
    }

}
