/*
 * Specialises the UART binding for tests. It binds to TestingUartService and takes the service
 * instance from that service's binder. Each helper builds one device command through
 * BHCommandsFactory, queues it with addCommand at position 0 and returns addCommand's result.
 */
package com.zaltator.protocol.coretest;

import android.os.IBinder;

import com.zaltator.protocol.core.BHCommandHolder;
import com.zaltator.protocol.core.BHCommandManager;
import com.zaltator.protocol.core.BHCommandsFactory;
import com.zaltator.protocol.core.BleProfileService;
import com.zaltator.protocol.core.UartBindingManager;
import com.zaltator.protocol.core.interfaces.ICommandCallback;

public class TestingUartBindingManager extends UartBindingManager {
	private static TestingUartBindingManager ourInstance;

	/**
	 * Lazily creates the single shared instance on the first call; every later call returns the
	 * same object.
	 */
	public static TestingUartBindingManager getInstance() {
		if (ourInstance == null) {
			ourInstance = new TestingUartBindingManager();
		}

		return ourInstance;
	}

	private TestingUartBindingManager() {

	}

	@Override
	protected Class<? extends BleProfileService> getBindServiceClazz() {
		return TestingUartService.class;
	}

	@Override
	protected void initializeUartService(IBinder service) {
		// The cast relies on the binder coming from TestingUartService.onBind, which matches the
		// class that getBindServiceClazz returns.
		mUartService =
				((TestingUartService.TestingUartLocalBinder) service).getService();
	}

	public int openDFU(ICommandCallback callback) {
		BHCommandHolder holder = BHCommandsFactory.craeteOpenDFUCMD(callback);
		return addCommand(BHCommandManager.COMMAND_FLAG_NORMAL, holder);
	}

	public int testScreen(ICommandCallback callback) {
		BHCommandHolder holder = BHCommandsFactory.createTestScreenCMD(callback);
		return addCommand(BHCommandManager.COMMAND_FLAG_NORMAL, holder);
	}

	public int testFactory(ICommandCallback callback) {
		BHCommandHolder holder = BHCommandsFactory.createResroreFactoryCMD(callback);
		return addCommand(BHCommandManager.COMMAND_FLAG_NORMAL, holder);
	}

	public int testHeart(ICommandCallback callback) {
		BHCommandHolder holder = BHCommandsFactory.createTestHeartCMD(callback);
		return addCommand(BHCommandManager.COMMAND_FLAG_NORMAL, holder);
	}

	public int testPowerOff(ICommandCallback callback) {
		BHCommandHolder holder = BHCommandsFactory.createCloseCMD(callback);
		return addCommand(BHCommandManager.COMMAND_FLAG_NORMAL, holder);
	}
}
