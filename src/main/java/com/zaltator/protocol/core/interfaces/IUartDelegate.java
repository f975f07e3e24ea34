package com.zaltator.protocol.core.interfaces;

import com.zaltator.protocol.core.BHCommandHolder;

/**
 * Uart本身属性的委托
 */
public interface IUartDelegate {

	/**
	 * 是否正在同步数据
	 * @return boolean
	 */
	boolean isSyncingData();

	/**
	 * 命令发送到Uart
	 * @param holder BHCommandHolder
	 */
	void onCommandSend(BHCommandHolder holder);

	/**
	 * 查询链接状态
	 * @return boolean
	 */
	boolean isConnected();
}
