package com.zaltator.protocol.core.interfaces;

import com.zaltator.protocol.core.BHCommandHolder;

/**
 * 命令控制器
 */
public interface ICommandControllerDelegate {

	/**
	 * 收到命令结束，统一状态码
	 * @param code
	 */
	void onCMDCompleted(byte code);

	/**
	 * 收到命令，数据实体
	 * @param value
	 */
	void onCMDReceiving(byte[] value);

	/**
	 * 发起CMD请求
	 */
	void onCMDRequest(BHCommandHolder holder);

	/**
	 * 命令发送结束
	 * @param holder
	 */
	void onCMDSendFinished(BHCommandHolder holder);

	/**
	 * 发送命令
	 * @param holder
	 */
	void onCMDSending(BHCommandHolder holder);

	/**
	 * 命令发送超时
	 */
	void onCMDTimeOut();
}
