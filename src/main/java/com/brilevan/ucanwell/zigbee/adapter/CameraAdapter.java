/*
 * Shows each Contact as a camera row. convert sets the name and registers clicks on the lock,
 * video, camera and settings buttons. onBindViewHolder runs the base binding and then sets the
 * lock icon and the photo, which comes from a JPEG named after the contact id, or a default image
 * when there is none.
 */
package com.brilevan.ucanwell.zigbee.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.utils.FileUtil;
import com.brilevan.ucanwell.zigbee.jw.data.Contact;

import java.io.File;
import java.util.List;

public class CameraAdapter extends BaseQuickAdapter<Contact> {
    public CameraAdapter(List<Contact> list) {
        super(R.layout.item_camera_list, list);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, Contact contact) {
        baseViewHolder.setText(R.id.tv_ipc_name, contact.getContactName())
                .addOnClickListener(R.id.iv_lock)
                .addOnClickListener(R.id.iv_video)
                .addOnClickListener(R.id.iv_camera)
                .addOnClickListener(R.id.iv_setting);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The base binding runs first so the name and click handlers are set before the images are
        // replaced.
        super.onBindViewHolder(holder, position);
        Contact contact = getData().get(position);
        final ImageView iv_lock = (ImageView) holder.itemView.findViewById(R.id.iv_lock);
        // Only a defencestate of 1 shows the locked icon; any other value shows the unlocked one.
        if (contact.defencestate == 1) {
            iv_lock.setImageResource(R.drawable.ipc_btn_lock);
        } else {
            iv_lock.setImageResource(R.drawable.ipc_btn_unlock);
        }
        final ImageView niv_photo = (ImageView) holder.itemView.findViewById(R.id.niv_photo);
        File dir = FileUtil.createFileDir("/ucanwell/camera");
        // For a contactId of 123 this looks for 123.jpg inside that directory.
        File file = new File(dir.getAbsolutePath() + File.separator + contact.contactId + ".jpg");
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            niv_photo.setImageBitmap(bitmap);
        } else {
            // Setting the default explicitly keeps a recycled row from still showing the previous
            // contact's photo.
            niv_photo.setImageResource(R.drawable.home_ipc);
        }
    }
}
