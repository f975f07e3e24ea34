package com.zaltator.protocol.core.interfaces;

/**
 * Uart本身属性的委托
 */
public interface UartDelegate {

	/**
	 * 收到数据传给命令解析器
	 * @param data
	 */
	void onDataAvailable(byte[] data);
}
