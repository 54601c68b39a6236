package com.newland.mtype.module.common.emv;

import com.newland.mtype.Module;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

public interface QPBOCModule extends Module {
	
	/**
	 * Each overload runs one qPBOC transaction and returns its EMV data. The wait is timeout
	 * counted in timeUnit.
	 */
	EmvTransInfo startQPBOC(EmvAlgorithmType emvAlgorithmType,
			BigDecimal AuthorisedAmount, long timeout, TimeUnit timeUnit);
	
	EmvTransInfo startQPBOC(EmvAlgorithmType emvAlgorithmType,
			int txnType,int txnFlag,BigDecimal AuthorisedAmount, long timeout, TimeUnit timeUnit);
	
	EmvTransInfo startQPBOC(EmvAlgorithmType emvAlgorithmType,
			int txnType,int txnFlag,BigDecimal AuthorisedAmount, long timeout, TimeUnit timeUnit,boolean isProtectSensitiveData);
	

}
