/*
 * Lists the devices held by MyApp and returns the tapped one to the caller. AndroidAnnotations
 * injects the @ViewById fields before init runs. init fills the list and sets an optional title
 * from KEY_TITLE. A tap sets RESULT_OK with the chosen DeviceTable under KEY_DEVICE, then
 * finishes.
 */
package com.brilevan.ucanwell.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.adapter.ChooseDeviceAdapter;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.utils.StringUtils;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_choose_device)
public class ChooseDeviceActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
    /**
     * Optional title string; if it is missing or empty, the layout's own title text stays.
     */
    public static final String KEY_TITLE = "key_title";
    /**
     * Result extra key; the caller reads the chosen DeviceTable back from the result Intent.
     */
    public static final String KEY_DEVICE = "key_device";

    @ViewById(R.id.title)
    TextView tvTitle;
    
    @ViewById(R.id.iv_back)
    ImageView ivBack;

    @ViewById(R.id.lv_device_type)
    ListView lvDeviceType;
    
    @ViewById(R.id.empty)
    LinearLayout llEmpty;
    
    private ChooseDeviceAdapter addAdapter;
    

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
        switch(v.getId())
        {
            case R.id.iv_back:
                // Finishing without setResult leaves the default RESULT_CANCELED, so the caller
                // gets no device.
                finish();
                break;
        }
    }
    
    
    
    @AfterViews
    public void init()
    {
        // The adapter is built on each init call from MyApp's current list, so the position passed
        // to onItemClick indexes that list.
        List<DeviceTable> list = MyApp.getInstance().getDeviceList();
        addAdapter = new ChooseDeviceAdapter(this);
        addAdapter.setData(list);

        lvDeviceType.setAdapter(addAdapter);
        lvDeviceType.setOnItemClickListener(this);
        
        ivBack.setOnClickListener(this);
        String title = getIntent().getStringExtra(KEY_TITLE);
        if(!StringUtils.isEmpty(title))
        {
            tvTitle.setText(title);
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        DeviceTable table = addAdapter.getItem(position);
        Intent intent = new Intent();
        // putExtra needs DeviceTable to be Serializable or Parcelable.
        intent.putExtra(KEY_DEVICE, table);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
