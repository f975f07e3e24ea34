package com.zaltator.protocol.dfu;

/**
 * Told of DfuManager's progress: its DfuManagerOpenDfuState and DfuManagerScannerState values.
 */
public interface IDfuManagerDelegate {
	void onOpenDfuStateChanged(int state);

	void onScannerStateChanged(int state);
}
