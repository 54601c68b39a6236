/*
 * Orders the stages of a PBOC flow and picks the next stage from a list the caller supplies. INIT
 * appears in neither preset list, so it serves only as a starting point.
 */
package com.newland.me.emv;

import java.util.Arrays;
import java.util.List;

/**
 * The steps of a PBOC flow, in the order the controller runs them.
 */
enum PbocStep {
	INIT, SELECT_APP, CONFIRM_TRANSFER, PIN_ENTRY, WAIT_APP_SELECT, ONLINE, SECOND_ISSUANCE, FINISHED;

	/** The first allowed step after this one; null when none is left. */
	PbocStep nextStep(List<PbocStep> allowedSteps) {
		// Scans in declaration order and takes the first later step that the list contains. With
		// forAccountInfo, INIT leads to SELECT_APP, then CONFIRM_TRANSFER, then null.
		for (PbocStep s : values()) {
			if (s.ordinal() > ordinal() && allowedSteps.contains(s)) {
				return s;
			}
		}
		return null;
	}

	/** A full transaction, up to the online request and the second issuance. */
	static List<PbocStep> forTransaction() {
		return Arrays.asList(SELECT_APP, CONFIRM_TRANSFER, PIN_ENTRY, WAIT_APP_SELECT, ONLINE, SECOND_ISSUANCE,
				FINISHED);
	}

	/** Application selection and reading the card's records, enough for the account data. */
	static List<PbocStep> forAccountInfo() {
		return Arrays.asList(SELECT_APP, CONFIRM_TRANSFER);
	}
}
