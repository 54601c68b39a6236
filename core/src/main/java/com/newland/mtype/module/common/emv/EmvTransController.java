/*
 * Controls one EMV transaction: a startEmv call begins it, the other methods feed in the answers
 * that the listener's requests call for, and cancelEmv or doEmvFinish end it. getTransferInfo and
 * getCardInfo read data for a chosen set of tags.
 */
package com.newland.mtype.module.common.emv;

import java.math.BigDecimal;
import java.util.Set;

/**
 * Runs one EMV transaction on the card in the reader and reports its steps to an
 * {@link EmvControllerListener}.
 */
public interface EmvTransController {

	void startEmv(int transType, int checkCardMode, BigDecimal amountAuthorised, boolean needPin);

	/**
	 * Unlike the first form, this one takes an other amount and no transaction type or card check
	 * mode.
	 */
	void startEmv(BigDecimal amountAuthorised, BigDecimal otherAmount, boolean needPin);

	/** The current transaction data, with the given tags besides those of EmvTransInfo. */
	EmvTransInfo getTransferInfo(Set<Integer> tags);

	EmvCardInfo getCardInfo(Set<Integer> tags);

	void selectApplication(byte[] aid);

	/** Continues the flow with the application the cardholder chose. */
	void appSelect(byte[] aid);

	void sendPinInputResult(byte[] pinBlock);

	void transferConfirm(boolean confirm);

	/** Hands the issuer's online answer to the card. */
	void secondIssuance(SecondIssuanceRequest request);

	void cancelEmv();

	void cancelEmv(boolean flag);

	void doEmvFinish(boolean flag);
}
