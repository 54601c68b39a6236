package com.newland.me.emv;

import com.newland.me.command.emv.QpbocTask;
import com.newland.mtype.ModuleType;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.emv.EmvAlgorithmType;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.QPBOCModule;
import com.newland.mtype.util.Dump;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DeviceConnection;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.TimeUnit;

/**
 * Runs a contactless transaction by building a fresh package per call and handing it to a blocking
 * task on the device connection.
 */
public class QpbocModuleImpl extends AbstractDeviceModule implements QPBOCModule {
    private static DeviceLogger LOGGER = DeviceLoggerFactory.getLogger(QpbocModuleImpl.class);
    private QpbocPackage transPackage;
    /**
     * Packed once at class load and shared by every package this module builds, so callers must
     * not modify the array.
     */
    private static byte[] relativeTags = EmvModuleImpl.packTags(EmvTransInfo.getRelativeTags(EmvTransInfo.class));

    static {
        LOGGER.debug("trans context:" + Dump.getHexDump(relativeTags));
    }

    @Override
    public EmvTransInfo startQPBOC(EmvAlgorithmType algorithmType, BigDecimal amountAuthorised, long timeout, TimeUnit unit) {

        // Short form uses transaction type 0x00, process flag 0x0b and no online PIN.
        this.fillPackage(0x00, 0x0b, amountAuthorised, false);
        return ((QpbocTask.QpbocResponse) invoke(new QpbocTask(algorithmType, this.transPackage), timeout, unit)).getResult();

    }

    @Override
    public EmvTransInfo startQPBOC(EmvAlgorithmType emvAlgorithmType, int transactionType, int processFlag, BigDecimal amountAuthorised, long timeout, TimeUnit unit) {
        return startQPBOC(emvAlgorithmType, transactionType, processFlag, amountAuthorised, timeout, unit, false);
    }

    private void fillPackage(int transactionType, int processFlag, BigDecimal amountAuthorised, boolean isOnlinePin) {
        // Each call replaces transPackage, so the task sent right after this reads the package
        // built here.
        QpbocPackage pkg = new QpbocPackage();
        this.transPackage = pkg;
        pkg.setTransactionType(transactionType);


        pkg.setProcessFlag(processFlag);

        // These raw bytes are attached only when online PIN is requested; otherwise rawData stays
        // null.
        if (isOnlinePin) {
            pkg.setRawData(new byte[]{0x36, 0x00, (byte) 0x80, (byte) 0x80});
        }


        // A null amount leaves the 9F02 field unset rather than sending zero.
        if (null != amountAuthorised)
            pkg.setAmountAuthorized(this.formatAmount(amountAuthorised));

        pkg.setExtraData(QpbocModuleImpl.relativeTags);

    }

    public QpbocModuleImpl(DeviceConnection ds) {
        super(ds);
    }

    @Override
    public ModuleType getStandardModuleType() {
        return ModuleType.COMMON_QPBOC;
    }

    @Override
    public boolean isStandardModule() {
        return true;
    }

    @Override
    public String getExModuleType() {
        return null;
    }


    /**
     * Rounds to cents and sends minor units without padding, e.g. 12.345 -> 12.35 -> "1235".
     */
    private String formatAmount(BigDecimal amount) {
        int amt = amount.setScale(2, RoundingMode.HALF_UP).multiply(new BigDecimal("100")).toBigInteger().intValue();
        if (amt > 999999999999L) {
            throw new IllegalArgumentException("amt out of range:" + amt);
        }
        return Integer.toString(amt);
    }


    @Override
    public EmvTransInfo startQPBOC(EmvAlgorithmType algorithmType, int transactionType, int processFlag, BigDecimal amountAuthorised, long timeout, TimeUnit timeunit, boolean onlinePinFlag) {
        this.fillPackage(transactionType, processFlag, amountAuthorised, onlinePinFlag);
        return ((QpbocTask.QpbocResponse) invoke(new QpbocTask(algorithmType, this.transPackage), timeout, timeunit)).getResult();
    }


}
