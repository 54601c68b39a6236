/*
 * Each request callback receives the controller to answer through and the current transaction
 * data. onError alone may not throw and receives no transaction data, while the other callbacks
 * may throw any Exception.
 */
package com.newland.mtype.module.common.emv;

/**
 * Receives the requests and the outcome of an EMV flow run by an {@link EmvTransController}.
 */
public interface EmvControllerListener {

	void onRequestSelectApplication(EmvTransController controller, EmvTransInfo transInfo) throws Exception;

	void onRequestTransferConfirm(EmvTransController controller, EmvTransInfo transInfo) throws Exception;

	void onRequestPinEntry(EmvTransController controller, EmvTransInfo transInfo) throws Exception;

	/** The card asks for online authorisation; answer with {@link EmvTransController#secondIssuance}. */
	void onRequestOnline(EmvTransController controller, EmvTransInfo transInfo) throws Exception;

	void onEmvFinished(boolean isSuccess, EmvTransInfo transInfo) throws Exception;

	void onFallback(EmvTransInfo transInfo) throws Exception;

	void onError(EmvTransController controller, Exception e);
}
