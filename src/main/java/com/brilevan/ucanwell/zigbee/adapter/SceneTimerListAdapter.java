/*
 * Lists scene timer tasks, each row showing a task name, an HH:mm time and the weekdays it repeats
 * on. getView reuses recycled rows through a Holder tag and shows a top divider only on the first
 * row. It leaves time and days blank when a task has no TaskTimerAction. parseWorkMode reads the
 * work mode byte as a bit mask with Monday in the lowest bit.
 */
package com.brilevan.ucanwell.zigbee.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.zigbee.bean.SceneTimeListBean;
import com.eltezo.zllctl.TaskTimerAction;

import java.util.List;

public class SceneTimerListAdapter extends BaseAdapter {
    private List<SceneTimeListBean> data;
    private Context context;
    /* 周一、 周二、 周三、 周四、 周五、 周六、 周日 */
    private int[] workModeValue = { 1, 2, 4, 8, 16, 32, 64 };
    private String[] workeModeText = { "周一", "周二", "周三", "周四", "周五", "周六", "周日" };
    public SceneTimerListAdapter(List<SceneTimeListBean> data, Context context) {
        this.data = data;
        this.context = context;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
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
        final Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_scene_timer_list, null);
            holder = new Holder();
            holder.firstLineV = convertView.findViewById(R.id.v_first_line);
            holder.timeTv = (TextView)convertView.findViewById(R.id.tv_time);
            holder.taskName = (TextView)convertView.findViewById(R.id.tv_name);
            holder.workModeTv = (TextView) convertView.findViewById(R.id.tv_work_mode);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // Both branches set visibility, so a recycled row never keeps the divider from the first
        // row.
        if(position == 0) {
            holder.firstLineV.setVisibility(View.VISIBLE);
        }else {
            holder.firstLineV.setVisibility(View.GONE);
        }
        holder.taskName.setText(data.get(position).getTaskName());
        TaskTimerAction item = data.get(position).getTimerAction();

        if(item != null) {
            // %02d pads to two digits, so hour 7 and minute 5 show as 07:05.
            String time = String.format("%02d:%02d", item.getH(), item.getM());
            holder.timeTv.setText(time);

            byte workMode = item.getWorkMode();
            String textValue = parseWorkMode(workMode);
            holder.workModeTv.setText(textValue);
        } else {
            holder.timeTv.setText("");
            holder.workModeTv.setText("");
        }
        return convertView;
    }

    /**
     * 解析工作模式并转换成文本
     */
    private String parseWorkMode(byte workMode) {
        StringBuilder sb = new StringBuilder();

        int day = 0;
        for (int x = 0; x < 7; x++) {
            if ((workModeValue[x] & workMode) == workModeValue[x]) {
                if(sb.length() > 0) {
                    sb.append("、");
                }
                sb.append(workeModeText[x]);
                day++;
            }
        }

        if (7 == day) {
            return "每天";
        } else {
            return sb.toString();
        }
    }

    class Holder{
        View firstLineV;
        TextView timeTv;//时间
        TextView taskName;
        TextView workModeTv;
    }
}
