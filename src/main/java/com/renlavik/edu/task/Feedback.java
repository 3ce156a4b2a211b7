package com.renlavik.edu.task;

/**
 * 命令结果描述接口
 * 
 */
public interface Feedback {

	/**
	 * 是否可用
	 * 
	 * @return
	 */
	public boolean isAvailable();

	/**
	 * 命令即将开始执行
	 * 
	 * @param message
	 */
	public void start(CharSequence message) ;

	/**
	 * 命令成功执行
	 * 
	 * @param message
	 */
	public void success(CharSequence message) ;

	/**
	 * 命令执行失败
	 * 
	 * @param message
	 */
	public void failed(CharSequence message) ;

	/**
	 * 命令取消
	 * 
	 * @param message
	 */
	public void cancel(CharSequence message);

	/**
	 * 命令执行中状态更新
	 * 
	 * @param data
	 */
	public void update(Object data);

	/**
	 * 命令时间状态更新可用／不可用
	 * 
	 * @param indeterminate
	 */
	public void setIndeterminate(boolean indeterminate);
}
