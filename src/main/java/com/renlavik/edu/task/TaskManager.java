package com.renlavik.edu.task;

import java.util.Observable;

/**
 * 向所有任务广播命令
 */
public class TaskManager extends Observable {
	/** 取消所有任务 */
	public static final int CANCEL_ALL = 1;
}
