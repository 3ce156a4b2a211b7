package com.renlavik.edu.task;

/**
 * 任务参数
 */
public class TaskParams {
}
