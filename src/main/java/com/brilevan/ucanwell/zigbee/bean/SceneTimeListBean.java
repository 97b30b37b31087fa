package com.brilevan.ucanwell.zigbee.bean;

import com.eltezo.zllctl.TaskTimerAction;

/**
 * One timer task of a scene, as the gateway reports it: the task name, its time and weekdays, and
 * the scene it runs.
 */
public class SceneTimeListBean {

    private String taskName;
    private TaskTimerAction timerAction;
    private short sceneId;

    public SceneTimeListBean(String taskName, TaskTimerAction timerAction, short sceneId) {
        this.taskName = taskName;
        this.timerAction = timerAction;
        this.sceneId = sceneId;
    }

    public String getTaskName() {
        return taskName;
    }

    public TaskTimerAction getTimerAction() {
        return timerAction;
    }
}
