/*
 * Runs the join screen's 60-second countdown on its own thread. It sleeps one second per step and
 * posts each step to the UI thread, advancing the progress ring by 100/60 and showing the seconds
 * left. From the 59th step, when 1s is shown, it hides the layout. After 60 steps the progress has
 * reached about 100 and the loop ends.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.os.SystemClock;
import android.view.View;

class ProgressCountdownTask implements Runnable{
    final AllowTheNetActivity activity;

    ProgressCountdownTask(AllowTheNetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        float pb = 100f / 60;
        float i = 0;
        int b = 0;
        int time = 60;
        while (b < 60){
            time--;
            b++;
            SystemClock.sleep(1000);
            i = i + pb;
            final float pp = i;
            final int finalB = b;
            final int finalTime = time;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.circularProgressBar.setProgress(pp);
                    activity.tvTime.setText(finalTime + "s");
                    if(finalB >= 59){
                        activity.relativeLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
    }
}
