/*
 * Sends commands to the device to implement the EMV module interface. The CA public key tables,
 * the AID tables and the terminal parameters are changed through calls that return a boolean.
 * Fetch calls return device data or throw. Transaction controllers are built as
 * EmvTransactionController objects given the owner device and a PbocStep. The package-private
 * helpers (complete, second issuance, switch, transaction and card data fetch) each send one
 * command. getAccountInfo turns the controller's callbacks into one blocking call through a
 * private listener. Overloads without an algorithm type forward to the general kernel.
 */
package com.newland.me.emv;

import com.newland.me.command.emv.AidCommand;
import com.newland.me.command.emv.CaPublicKeyCommand;
import com.newland.me.command.emv.EmvCompleteCommand;
import com.newland.me.command.emv.EmvSwitchCommand;
import com.newland.me.command.emv.FetchEmvDataCommand;
import com.newland.me.command.emv.SecondIssuanceCommand;
import com.newland.me.command.emv.SetTerminalParamsCommand;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.emv.AIDConfig;
import com.newland.mtype.module.common.emv.CAPublicKey;
import com.newland.mtype.module.common.emv.EmvAlgorithmType;
import com.newland.mtype.module.common.emv.EmvCardInfo;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTagRef;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.EmvTransferException;
import com.newland.mtype.module.common.emv.OnlinePinConfig;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.emv.TerminalConfig;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.BaseDevice;
import com.newland.mtypex.iso.emv.packager.EmvPackager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class EmvModuleImpl extends AbstractDeviceModule implements EmvModule {
    /**
     * Upper bound, in seconds, for the completion, second issuance and data fetch commands and for
     * the account-info listener's wait.
     */
    private final static int TIMEOUT_SECONDS = 60;
    /**
     * Volatile so a value set by setOnlinePinConfig on one thread is seen by getOnlinePinConfig on
     * another without locking; it stays null until set.
     */
    private volatile OnlinePinConfig onlinePinConfig;

    /**
     * One packager shared by all instances; getSystemSupportTagRef only reads its tag table.
     */
    private static final EmvPackager  emvPackager = ISOUtils
            .newEmvPackager();

    public EmvModuleImpl(BaseDevice deviceContext) {
        super(deviceContext);
    }

    /**
     * 获取模块标准类型
     *
     * @return 模块枚举类型
     */
    @Override
    public ModuleType getStandardModuleType() {
        return ModuleType.COMMON_EMV;
    }

    @Override
    public boolean isStandardModule() {
        return true;
    }

    @Override
    public String getExModuleType() {
        return null;
    }

    @Override
    public boolean clearAllCAPublicKey(EmvAlgorithmType algorithmType,byte[] rid) {
        try{
            execute(CaPublicKeyCommand.clearAll(algorithmType,rid));
        }catch(Exception e){
            return false;
        }

        return true;

    }

    @Override
    public boolean deleteCAPublicKey(EmvAlgorithmType algorithmType,byte[] rid, int index) {
        try{
            execute(CaPublicKeyCommand.delete(algorithmType,rid, index));
        }catch(Exception e){
            return false;
        }
        return true;
    }

    @Override
    public boolean addCAPublicKey(EmvAlgorithmType algorithmType,byte[] rid,CAPublicKey caPublicKey) {
        try{
            execute(CaPublicKeyCommand.add(algorithmType,rid,caPublicKey));
        }catch(Exception e){
            return false;
        }
        return true;
    }

    @Override
    public boolean clearAllAID(EmvAlgorithmType algorithmType) {
        try{
            execute(AidCommand.clearAll(algorithmType));
        }catch(Exception e){
            return false;
        }
        return true;
    }

    @Override
    public boolean addAID(EmvAlgorithmType algorithmType, AIDConfig aidConfig) {
        try{
            execute(AidCommand.add(algorithmType,aidConfig));
        }catch(Exception e){
            return false;
        }
        return true;
    }

    @Override
    public boolean deleteAID(EmvAlgorithmType algorithmType,byte[] aid) {
        try{
            execute(AidCommand.delete(algorithmType,aid));
        }catch(Exception e){
            return false;
        }
        return true;
    }


    @Override
    public EmvTagRef getSystemSupportTagRef(int tag) {
        // Looks the tag up by its integer value, e.g. 0x9F02, in the shared packager's table; no
        // device command is sent.
        return emvPackager.getTagRefs().get(tag);
    }

    @Override
    public boolean setTrmnlParams(EmvAlgorithmType algorithmType, TerminalConfig terminalConfig) {
        try{
            execute(new SetTerminalParamsCommand(algorithmType,terminalConfig));
        }catch(Exception e){
            return false;
        }
        return true;
    }

    /**
     * Runs an account-info-only flow and blocks until the listener is signalled or its wait ends.
     * It returns card info only when the flow finished with success. A recorded error is thrown,
     * wrapped unless it is already an EmvTransferException. In every other case, including
     * interruption (the thread's interrupt flag is set again), it returns null.
     */
    @Override
    public EmvCardInfo getAccountInfo(EmvAlgorithmType algorithmType, Set<Integer> requiredTags) {
        SyncEmvListener listener = new SyncEmvListener();
        // A fresh listener per call, so only this thread ever waits on its lock.
        EmvTransController controller = new EmvTransactionController( algorithmType, getOwner(),listener,PbocStep.forAccountInfo());
        // The amount is 0.00 because this flow only reads the card's account data.
        controller.startEmv(new BigDecimal("0.00"), null, false);
        try {
            // If the flow already ended before this line, await returns at once, because it tests
            // the recorded outcome under the lock before it waits.
            listener.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // onEmvFinished always sets cardInfo but sets finished only on success, so an unsuccessful
        // end with no error reaches the final null branch, and so does a timeout.
        if (listener.finished) {
            return listener.cardInfo;
        } else if (listener.error != null) {
            if (!(listener.error instanceof EmvTransferException)) {
                throw new EmvTransferException("failed to get acct info!",
                        listener.error);
            } else {
                // A fallback is recorded as an EmvTransferException, so it is rethrown unwrapped.
                throw (EmvTransferException) listener.error;
            }
        } else {
            return null;
        }
    }


    @Override
    public EmvTransController getEmvTransController(EmvAlgorithmType algorithmType,EmvControllerListener emvControllerListener) {
        return new EmvTransactionController( algorithmType, getOwner(),emvControllerListener, PbocStep.forTransaction());
    }

    @Override
    public void setOnlinePinConfig(OnlinePinConfig onlinePinConfig) {
        this.onlinePinConfig = onlinePinConfig;
    }

    /**
     * Package-private reader for code in this package; returns null until a config is set.
     */
    OnlinePinConfig getOnlinePinConfig() {
        return this.onlinePinConfig;
    }

    /**
     * 完成交易
     */
    EmvTransInfo completeTransaction(EmvAlgorithmType algorithmType,EmvTagPackage emvTagPackage,EmvTransInfo emvTransInfo) {
        // Waits up to TIMEOUT_SECONDS; the caller's emvTransInfo is handed to the response's
        // getTransInfo, whose result is returned.
        EmvCompleteCommand.EmvCompleteResponse emvCompResp = executeWithTimeout(new EmvCompleteCommand(algorithmType,emvTagPackage), TIMEOUT_SECONDS,
                TimeUnit.SECONDS);
        return emvCompResp.getTransInfo(emvTransInfo);
    }


    /**
     * 控制EMV开关
     */
    void setEmvSwitch(EmvAlgorithmType algorithmType,boolean emvSwitch) {
        // Unlike the other helpers this uses execute, with no explicit timeout.
        execute(new EmvSwitchCommand(algorithmType,emvSwitch));
    }

    /**
     * 执行二次授权
     */
    EmvTransInfo secondIssuance(EmvAlgorithmType algorithmType,SecondIssuanceRequest request, EmvTransInfo emvTransInfo) {
        SecondIssuanceCommand.SecondIssuanceResponse siResp = executeWithTimeout(new SecondIssuanceCommand(algorithmType,request), TIMEOUT_SECONDS,
                TimeUnit.SECONDS);
        return siResp.getTransInfo(emvTransInfo);
    }

    /**
     * 获取当前交易信息
     */
    EmvTransInfo fetchTransInfo(EmvAlgorithmType algorithmType,Set<Integer> relativeTags){
        // Merging into a HashSet drops duplicates, so a tag wanted by both the caller and
        // EmvTransInfo is requested once; the iteration order, and so the order of the packed
        // tags, is not defined.
        Set<Integer> tagsToFetch = new HashSet<Integer>();
        tagsToFetch.addAll(relativeTags);
        tagsToFetch.addAll(new EmvTransInfo().getRelativeTags());

        FetchEmvDataCommand fetchTransInfoCommand = new FetchEmvDataCommand(algorithmType,packTags(tagsToFetch));

        FetchEmvDataCommand.FetchEmvDataResponse fetchResp = executeWithTimeout(fetchTransInfoCommand, TIMEOUT_SECONDS,
                TimeUnit.SECONDS);
        // Passes null where completeTransaction and secondIssuance pass an existing object.
        return fetchResp.getTransInfo(null);
    }

    /**
     * 获取当前卡片信息
     */
   EmvCardInfo fetchCardInfo( EmvAlgorithmType algorithmType, Set<Integer> relativeTags){
        Set<Integer> tagsToFetch = new HashSet<Integer>();
        tagsToFetch.addAll(relativeTags);
        // Adds the tags EmvCardInfo declares, so the card fields are requested even when
        // relativeTags is empty.
        tagsToFetch.addAll(EmvCardInfo.getRelativeTags(EmvCardInfo.class));

        FetchEmvDataCommand fetchCardInfoCommand = new FetchEmvDataCommand(algorithmType,packTags(tagsToFetch));

        FetchEmvDataCommand.FetchEmvDataResponse fetchResp = executeWithTimeout(fetchCardInfoCommand, TIMEOUT_SECONDS,
                TimeUnit.SECONDS);
        return fetchResp.getCardInfo();
    }

    /**
     * Concatenates the bytes ISOUtils.intToBytes gives for each tag, with no count or separator,
     * so the receiver must know the width of each tag; an empty set gives an empty array.
     * fetchLastTradeInfo expects the same layout.
     */
    static byte[] packTags(Set<Integer> tags) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (Integer tag : tags) {
            byte[] tagBytes = ISOUtils.intToBytes(tag, true);
            try {
                baos.write(tagBytes);
            } catch (IOException e) {
                // Rethrown as the unchecked DeviceRTException with code -100, so callers need not
                // handle IOException.
                throw new DeviceRTException(-100, "init trans context required tag failed!");
            }
        }
        return baos.toByteArray();
    }


    /**
     * Makes the controller's callbacks into one blocking result for getAccountInfo: each ending
     * callback records error or cardInfo and notifies lock, and await waits on it. The fields are
     * written only while lock is held.
     */
    private class SyncEmvListener implements EmvControllerListener {
        private Throwable error;
        private EmvCardInfo cardInfo;
        private boolean finished = false;
        private Object lock = new Object();

        /**
         * The four request callbacks do nothing; this listener only records how the flow ends.
         */
        @Override
        public void onRequestTransferConfirm(EmvTransController emvController,
                                             EmvTransInfo emvTransInfo) throws Exception {
        }

        @Override
        public void onRequestSelectApplication(EmvTransController emvController, EmvTransInfo emvTransInfo) throws Exception {

        }

        @Override
        public void onRequestPinEntry(EmvTransController emvController, EmvTransInfo emvTransInfo) throws Exception {

        }

        @Override
        public void onRequestOnline(EmvTransController emvController, EmvTransInfo emvTransInfo) throws Exception {

        }

        /**
         * Returns once an outcome is recorded, or after TIMEOUT_SECONDS (Object.wait takes
         * milliseconds). The caller tells them apart by reading finished and error.
         */
        void await() throws InterruptedException {
            synchronized (lock) {
                // The deadline is fixed once, so an early wakeup only waits the time left: woken
                // after 20 s, the next wait is at most 40 s.
                long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(TIMEOUT_SECONDS), left;
                // The left > 0 test also keeps wait from being called with 0, which for
                // Object.wait means no time limit.
                while (error == null && cardInfo == null && (left = end - System.currentTimeMillis()) > 0) {
                    lock.wait(left);
                }
            }
        }

        @Override
        public void onFallback(EmvTransInfo emvTransInfo) throws Exception {
            synchronized (lock) {
                this.error = new EmvTransferException("transfer to fallback");
                // notify rather than notifyAll is enough because only the getAccountInfo thread
                // waits on this lock.
                lock.notify();
            }
        }

        @Override
        public void onError(EmvTransController emvController, final Exception e) {
            synchronized (lock) {
                // A later error or fallback overwrites an earlier one; getAccountInfo sees only
                // the latest.
                this.error = e;
                lock.notify();
            }

        }

        @Override
        public void onEmvFinished(boolean isSuccess, EmvTransInfo emvTransInfo) throws Exception {
            synchronized (lock) {
                // cardInfo is set even when isSuccess is false, which ends await; finished tells
                // the caller whether to use it.
                this.finished = isSuccess;
                cardInfo = new EmvCardInfo(emvTransInfo.getCardNo(),
                        emvTransInfo.getInterface_device_serial_number(),
                        emvTransInfo.getCardSequenceNumber(),
                        emvTransInfo.getCardExpirationDate());
                lock.notify();
            }
        }
    }

    @Override
    public CAPublicKey fetchSpecifiedCAPublicKey(byte[] rid, int index) {
        // Unlike the add, delete and clear calls, the fetch calls let execute's exceptions reach
        // the caller.
        return execute(CaPublicKeyCommand.fetch(rid, index)).getPublicKey();
    }

    @Override
    public List<CAPublicKey> fetchAllCAPublicKey() {
        return execute(CaPublicKeyCommand.fetchAll()).getPublicKeys();
    }

    @Override
    public AIDConfig fetchSpecifiedAID(byte[] aid) {
        return execute(AidCommand.fetch(aid)).getAid();
    }

    @Override
    public List<AIDConfig> fetchAllAID() {
        return execute(AidCommand.fetchAll()).getAids();
    }

    // The forms without an algorithm type run on the general kernel.
    @Override
    public boolean clearAllCAPublicKey(byte[] rid) {
        return clearAllCAPublicKey(EmvAlgorithmType.GENERAL, rid);
    }

    @Override
    public boolean deleteCAPublicKey(byte[] rid, int publicKeyIndex) {
        return deleteCAPublicKey(EmvAlgorithmType.GENERAL, rid, publicKeyIndex);
    }

    @Override
    public boolean addCAPublicKey(byte[] rid, CAPublicKey caPublicKey) {
        return addCAPublicKey(EmvAlgorithmType.GENERAL, rid, caPublicKey);
    }

    @Override
    public boolean addCAPublicKeyWithDataSource(byte[] object) {
        try {
            // The raw bytes go to the device unchanged, for the general kernel; failures become
            // false as above.
            execute(CaPublicKeyCommand.addRaw(EmvAlgorithmType.GENERAL, object));
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public boolean clearAllAID() {
        return clearAllAID(EmvAlgorithmType.GENERAL);
    }

    @Override
    public boolean addAID(AIDConfig aidConfig) {
        return addAID(EmvAlgorithmType.GENERAL, aidConfig);
    }

    @Override
    public boolean addAIDWithDataSource(byte[] object) {
        try {
            execute(AidCommand.addRaw(EmvAlgorithmType.GENERAL, object));
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public boolean deleteAID(byte[] aid) {
        return deleteAID(EmvAlgorithmType.GENERAL, aid);
    }

    @Override
    public boolean setTrmnlParams(TerminalConfig terminalConfig) {
        return setTrmnlParams(EmvAlgorithmType.GENERAL, terminalConfig);
    }

    @Override
    public EmvCardInfo getAccountInfo(Set<Integer> tags) {
        return getAccountInfo(EmvAlgorithmType.GENERAL, tags);
    }

    @Override
    public EmvTransController getEmvTransController(EmvControllerListener listener) {
        return getEmvTransController(EmvAlgorithmType.GENERAL, listener);
    }

    /** object is the list of wanted tags (4 bytes each, as packTags gives); returns their EMV TLV. */
    @Override
    public byte[] fetchLastTradeInfo(byte[] object) {
        // Waits up to TIMEOUT_SECONDS and returns the response's raw data bytes.
        return executeWithTimeout(new FetchEmvDataCommand(EmvAlgorithmType.GENERAL, object), TIMEOUT_SECONDS,
                TimeUnit.SECONDS).getData();
    }
}
