/*
 * Adapts a list of TimerInfo entries to rows that show the time as HH:MM, an on or off label and
 * the weekdays the timer runs on. getView inflates a row only when no recycled view is offered,
 * stores its views in a Holder kept as the view's tag, and rebinds every field on each call. The
 * weekday text comes from parseWorkMode, which reads a bitmask byte against two parallel arrays.
 * getItem and getItemId return fixed values, so callers cannot get a TimerInfo back through them.
 */
package com.brilevan.ucanwell.zigbee.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.eltezo.zllctl.TimerInfo;

import java.util.List;

public class TimerAdapter extends BaseAdapter{

    private List<TimerInfo> data;
    private Context context;
    /**
     * Bit masks for the days. Bit i, from 0 to 6, matches workeModeText[i], so the two arrays must
     * keep the same length and order.
     */
    private int[] workModeValue = new int[]{
            0x01, 0x02, 0x04, 0x08,
            0x10, 0x20, 0x40};
    private String[] workeModeText = new String[]{"周一", "周二", "周三", "周四",
            "周五", "周六", "周日"};

    public TimerAdapter(List<TimerInfo> data, Context context) {
        this.data = data;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so getView never reaches data.get.
        return null==data? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (null==convertView){
            convertView = LayoutInflater.from(context).inflate(R.layout.item_device_timer_list, null);
            holder = new Holder();
            holder.firstLineV = convertView.findViewById(R.id.v_first_line);
            holder.timeTv = (TextView) convertView.findViewById(R.id.tv_time);
            holder.taskTypeTv = (TextView) convertView.findViewById(R.id.tv_task_type);
            holder.workModeTv = (TextView) convertView.findViewById(R.id.tv_work_mode);
            convertView.setTag(holder);
        }else{
            holder = (Holder) convertView.getTag();
        }

        // Only the first row shows the top divider. Both branches set the visibility because a
        // recycled row keeps whatever it was last given.
        if (0==position){
            holder.firstLineV.setVisibility(View.VISIBLE);
        }else{
            holder.firstLineV.setVisibility(View.GONE);
        }

        TimerInfo timer = data.get(position);

        // For example, an hour of 7 and a minute of 5 give "07:05".
        String time = String.format("%02d:%02d", timer.getH(), timer.getM());
        holder.timeTv.setText(time);

        // Only a data1 value of exactly 1 shows the on label. Every other value shows the off
        // label.
        if (1== timer.getData1()){
            holder.taskTypeTv.setText("开");
        }else{
            holder.taskTypeTv.setText("关");
        }

        String workModeText = parseWorkMode(timer.getWorkMode());
        holder.workModeTv.setText(workModeText);
        return convertView;
    }

    /**
     * Each of the seven low bits adds one day, joined by "、". For example, 0x03 gives "周一、周二".
     * 0x7F sets all seven bits and returns "每天". 0 returns an empty string. Bit 7 is never tested,
     * so it has no effect.
     */
    private String parseWorkMode(byte workMode){
        StringBuilder sb = new StringBuilder();
        int dayCount = 0;
        for (int i=0; i<7; i++){
            if ((workModeValue[i]&workMode)==workModeValue[i]){
                if (sb.length()>0)
                    sb.append("、");
                sb.append(workeModeText[i]);
                dayCount++;
            }
        }
        if (7==dayCount)
            return "每天";
        else
            return sb.toString();
    }

    class Holder{
        TextView timeTv, taskTypeTv, workModeTv;
        View firstLineV;
    }
}
