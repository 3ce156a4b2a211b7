package com.renlavik.edu.task;

/**
 * BasicCommTask calls these on the UI thread. Either onPostExecute or onCancelled ends a run.
 */
public interface TaskListener 
{

	/**
	 * 获取命令执行名称
	 * @return
	 */
	public abstract String getName();

	/**
	 * 命令即将开始执行
	 * 
	 * @param task
	 */
	public abstract void onPreExecute(BasicCommTask task);

	/**
	 * 命令执行中状态更新
	 * 
	 * @param data
	 */
	public abstract void onProgressUpdate(BasicCommTask task, Object data);

	/**
	 * 命令结束执行后
	 * 
	 * @param task
	 * @param result
	 */
	public abstract void onPostExecute(BasicCommTask task, TaskResult result);

	/**
	 * 命令取消
	 * 
	 * @param task
	 */
	public abstract void onCancelled(BasicCommTask task);

}
