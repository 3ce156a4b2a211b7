package com.renlavik.edu.task;

/**
 * 命令执行结果值
 * 
 */
public enum TaskResult {
	
	// 无错误成功
	SUCCESS,
	// 无错误失败
	FAILURE,
	// 已取消
	CANCELLED, 
	// 服务器错误
	SERVER_ERROR, 
	// 网络错误
	NETWORK_ERROR,
	// PDU错误
	SERVER_PDU_ERROR,
	// 请求包含错误
	REQUEST_ERROR,
	

	/**
	 * Only the FAIL values here show a message.
	 */
	AREASREQUESTSUCCESS,
	AREASREQUESTFAIL,
	LOADBBALANCESUCCESS,
	LOADBBALANCEFAIL,
	AREABYCODESUCCESS,
	AREABYCODEFAIL,
	
}
