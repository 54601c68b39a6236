/*
 * Every startQPBOC overload and getContactlessAid ends in one of two fillPackage forms, which
 * build a new QpbocPackage from the call's arguments and the module's stored settings. The package
 * then goes into a QpbocTask, which executeWithTimeout runs; the task's result is returned. The
 * online PIN, encryption, application selection and custom parameter settings are read when a
 * package is built, so a setter affects only calls that start after it. The per-call values are
 * the amounts, transaction type, flow flag and electronic cash flag.
 */
package com.newland.me.emv;

import com.newland.me.command.emv.QpbocTask;
import com.newland.mtype.ModuleType;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.emv.EmvAlgorithmType;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.OnlinePinConfig;
import com.newland.mtype.module.common.emv.PBOCEncryConfig;
import com.newland.mtype.module.common.emv.QPBOCModule;
import com.newland.mtype.util.Dump;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.BaseDevice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.TimeUnit;

/**
 * Runs a contactless transaction by building a fresh package per call and handing it to a blocking
 * task on the device connection.
 */
public class QpbocModuleImpl extends AbstractDeviceModule implements QPBOCModule {
    private static DeviceLogger LOGGER = DeviceLoggerFactory.getLogger(QpbocModuleImpl.class);
    /**
     * Holds the package from the most recent fillPackage; the overloads with a second amount add
     * the other amount and flags to it after fillPackage returns and before the task is built.
     */
    private QpbocPackage transPackage;
    /** Settings sent with every transaction once set. */
    private volatile OnlinePinConfig onlinePinConfig;
    private volatile PBOCEncryConfig pbocEncryConfig;
    /**
     * Kept boxed so that null means the flag was never set and is then left out of the package
     * instead of being sent as 0.
     */
    private volatile Byte muitiAppSelectFlag;
    private volatile byte[] customParams;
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
        // The device timeout is the duration truncated to whole seconds, e.g. 1500 ms becomes 1,
        // while executeWithTimeout waits the full 1500 ms.
        return executeWithTimeout(new QpbocTask(algorithmType, this.transPackage, (int) unit.toSeconds(timeout)), timeout, unit).getResult();

    }

    @Override
    public EmvTransInfo startQPBOC(EmvAlgorithmType emvAlgorithmType, int transactionType, int processFlag, BigDecimal amountAuthorised, long timeout, TimeUnit unit) {
        // Same as the seven-argument form with online PIN off, so no raw bytes are attached.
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
        // Settings are applied after the amounts and extra data. For the overloads with a second
        // amount, the other amount and electronic cash flag are added only after this returns.
        applySettings(pkg);

    }

    public QpbocModuleImpl(BaseDevice ds) {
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
        // The limit allows at most 12 digits: 9999999999.99 gives "999999999999" and passes, while
        // 10000000000.00 gives 1000000000000 and throws.
        long amt = amount.setScale(2, RoundingMode.HALF_UP).multiply(new BigDecimal("100")).toBigInteger().longValue();
        if (amt > 999999999999L) {
            throw new IllegalArgumentException("amt out of range:" + amt);
        }
        return Long.toString(amt);
    }


    @Override
    public EmvTransInfo startQPBOC(EmvAlgorithmType algorithmType, int transactionType, int processFlag, BigDecimal amountAuthorised, long timeout, TimeUnit timeunit, boolean onlinePinFlag) {
        this.fillPackage(transactionType, processFlag, amountAuthorised, onlinePinFlag);
        return executeWithTimeout(new QpbocTask(algorithmType, this.transPackage, (int) timeunit.toSeconds(timeout)), timeout, timeunit).getResult();
    }

    @Override
    public EmvTransInfo startQPBOC(BigDecimal amount, long timeOut, TimeUnit timeUnit) {
        // Falls back to the GENERAL kernel and the short form, so transaction type 0x00 and
        // process flag 0x0b apply.
        return startQPBOC(EmvAlgorithmType.GENERAL, amount, timeOut, timeUnit);
    }

    @Override
    public EmvTransInfo startQPBOC(int emvTransactionFlow, int transactionType, BigDecimal amount, long timeOut,
                                   TimeUnit timeUnit, boolean qecFlag) {
        // No other amount is sent, and the only-qPBOC flag is written as 0.
        return startQPBOC(emvTransactionFlow, transactionType, amount, null, timeOut, timeUnit, qecFlag, false);
    }

    /** The second amount is sent as the other amount (9F03). */
    @Override
    public EmvTransInfo startQPBOC(int emvTransactionFlow, int transactionType, BigDecimal amount,
                                   BigDecimal offLineAmount, long timeOut, TimeUnit timeUnit, boolean qecFlag) {
        // Differs from the eight-argument form only in fixing onlyqpboc to false.
        return startQPBOC(emvTransactionFlow, transactionType, amount, offLineAmount, timeOut, timeUnit, qecFlag, false);
    }

    @Override
    public EmvTransInfo startQPBOC(int emvTransactionFlow, int transactionType, BigDecimal amount,
                                   BigDecimal otherAmount, long timeOut, TimeUnit timeUnit, boolean qecFlag,
                                   boolean onlyqpboc) {
        // The flow argument becomes the process flag (DF7C) and transactionType goes to 9C, so
        // their order here is the reverse of the parameter list.
        fillPackage(transactionType, emvTransactionFlow, amount, otherAmount, qecFlag);
        this.transPackage.setOnlyQpbocFlag(onlyqpboc ? 1 : 0);
        // All the int-flow overloads use the GENERAL kernel whatever the caller's settings.
        return executeWithTimeout(new QpbocTask(EmvAlgorithmType.GENERAL, this.transPackage, (int) timeUnit.toSeconds(timeOut)), timeOut, timeUnit).getResult();
    }

    @Override
    public EmvTransInfo getContactlessAid(int emvTransactionFlow, int transactionType, BigDecimal amount,
                                          BigDecimal otherAmount, long timeOut, TimeUnit timeUnit, boolean qecFlag) {
        fillPackage(transactionType, emvTransactionFlow, amount, otherAmount, qecFlag);
        // Unlike startQPBOC, the only-qPBOC flag is never set, and the task gets an extra true
        // argument.
        return executeWithTimeout(new QpbocTask(EmvAlgorithmType.GENERAL, this.transPackage, true, (int) timeUnit.toSeconds(timeOut)), timeOut, timeUnit).getResult();
    }

    private void fillPackage(int transactionType, int processFlag, BigDecimal amountAuthorised, BigDecimal otherAmount,
                             boolean qecFlag) {
        // This path always passes false for online PIN, so the raw bytes are never attached;
        // qecFlag instead becomes the electronic cash flag (DF60) as 1 or 0.
        fillPackage(transactionType, processFlag, amountAuthorised, false);
        if (null != otherAmount)
            this.transPackage.setAmountOther(this.formatAmount(otherAmount));
        this.transPackage.setEcashFlag(qecFlag ? 1 : 0);
    }

    /** Puts the online PIN, encryption, application selection and custom settings into the package. */
    private void applySettings(QpbocPackage pkg) {
        // Each volatile setting is read once into a local, so a setter running at the same time
        // cannot change it between the null check and its use.
        OnlinePinConfig pinConfig = this.onlinePinConfig;
        if (pinConfig != null) {
            // An additional parameter is sent as given; otherwise buildPinPayload runs, which
            // throws EmvTransferException for a null working key or a padding that is not 10 bytes
            // long.
            pkg.setOnlinePinData(null != pinConfig.getAdditionalParam() ? pinConfig.getAdditionalParam()
                    : EmvTransactionController.buildPinPayload(pinConfig));
        }
        PBOCEncryConfig encryConfig = this.pbocEncryConfig;
        if (encryConfig != null) {
            pkg.setEncryptKeyIndex(encryConfig.getKeyIndex());
            if (encryConfig.getEncryptTags() != null)
                pkg.setEncryptTags(EmvModuleImpl.packTags(encryConfig.getEncryptTags()));
        }
        if (muitiAppSelectFlag != null)
            pkg.setMultiAppSelectFlag(muitiAppSelectFlag & 0xFF);
        // Copied even when null, so a package has custom params only while the module holds a
        // non-null array.
        pkg.setCustomParams(customParams);
    }

    @Override
    public void setPBOCEncryConfig(PBOCEncryConfig pbocEncryConfig) {
        this.pbocEncryConfig = pbocEncryConfig;
    }

    @Override
    public void setOnlinePinConfig(OnlinePinConfig onlinePinConfig) {
        this.onlinePinConfig = onlinePinConfig;
    }

    @Override
    public void setMuitiAppSelectFlag(byte muitiAppSelectFlag) {
        this.muitiAppSelectFlag = muitiAppSelectFlag;
    }

    /** 0 until set. */
    @Override
    public byte getMuitiAppSelectFlag() {
        Byte flag = this.muitiAppSelectFlag;
        return flag == null ? 0 : flag;
    }

    @Override
    public byte[] getCustomParams() {
        // Returns the stored array itself; changing it changes what later packages carry.
        return customParams;
    }

    @Override
    public void setCustomParams(byte[] customParams) {
        this.customParams = customParams;
    }


}
