package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.Module;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.TradeShowMsg;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

/**
 * Card reader module. Each openCardReader form comes in two styles. One returns its result and
 * blocks until the read ends. The other returns nothing and hands an OpenCardReaderEvent to the
 * given listener. The ModuleType[] forms report only which readers opened. The OpenCardType forms
 * also report the card kind and snr, through CardReaderResult or the event.
 */
public interface CardReader extends Module {
    /**
     * Reader module types this device offers. These are the kind of values passed in the
     * cardReaders array of the ModuleType[] forms of openCardReader.
     */
    ModuleType[] getSupportCardReaderModule();

    /**
     * 打开读卡器<br>
     * 事件结果:{@link OpenCardReaderEvent}
     *
     * @param cardReaders
     *            :指定的打开读卡器，例如:代表M1刷卡器和磁卡刷卡器打开表达
     *            ;<code> new ModuleType[]{
     *            {@link ModuleType#COMMON_M1CARDCCIDREADER} ,
     *            {@link ModuleType#COMMON_MAGCARDREADER}} </code>
     * @param lessTime
     *            :限制时间
     * @param lessTimeUnit
     *            :限制时间单位
     */
    public void openCardReader(ModuleType[] cardReaders, long lessTime,
            TimeUnit lessTimeUnit, DeviceEventListener<OpenCardReaderEvent> openCardReaderEventHandler);

    /**
     * 打开读卡器<br>
     * 事件结果:{@link OpenCardReaderEvent}
     *
     * @param cardReaders
     *            :指定的打开读卡器，例如:传入代表M1刷卡器和磁卡刷卡器打开表达
     *            ;<code> new ModuleType[]{
     *            {@link ModuleType#COMMON_M1CARDCCIDREADER} ,
     *            {@link ModuleType#COMMON_MAGCARDREADER}} </code>
     * @param lessTime
     *            :限制时间
     * @param lessTimeUnit
     *            :限制时间单位
     */
    public ModuleType[] openCardReader(ModuleType[] cardReaders, long lessTime,
            TimeUnit lessTimeUnit);

    /**
     * 打开读卡器<br>
     * 事件结果:{@link OpenCardReaderEvent}
     *
     * @param cardReaders
     *            :指定的打开读卡器，例如:传入代表M1刷卡器和磁卡刷卡器打开表达
     *            ;<code> new ModuleType[]{
     *            {@link ModuleType#COMMON_M1CARDCCIDREADER} ,
     *            {@link ModuleType#COMMON_MAGCARDREADER}} </code>
     * @param lessTime
     *            :限制时间
     * @param lessTimeUnit
     *            :限制时间单位
     */
    public ModuleType[] openCardReader(String accountNo,
            ModuleType[] cardReaders, long lessTime, TimeUnit lessTimeUnit);

    /**
     * 打开读卡器<br>
     * 事件结果:{@link OpenCardReaderEvent}
     *
     * @param accountno
     *            :账户卡号，可以为空
     * @param cardReaders
     *            :指定的打开读卡器，例如:传入代表M1刷卡器和磁卡刷卡器打开表达
     *            ;<code> new ModuleType[]{
     *            {@link ModuleType#COMMON_M1CARDCCIDREADER} ,
     *            {@link ModuleType#COMMON_MAGCARDREADER}} </code>
     * @param lessTime
     *            :限制时间
     * @param lessTimeUnit
     *            :限制时间单位
     */
    public void openCardReader(String accountno, ModuleType[] cardReaders,
            long lessTime, TimeUnit lessTimeUnit,
            DeviceEventListener<OpenCardReaderEvent> openCardReaderEventHandler);

    /**
     * Ends a read started by one of the openCardReader forms. closeCardReader is a separate call.
     */
    public void cancelCardRead();

    public void closeCardReader();

    /** Opens the readers showing preInfo; the answer may already carry the card read. */
    void openCardReader(String preInfo, ModuleType[] moduleTypes, long timeout, TimeUnit timeUnit,
            boolean isBluetooth, DeviceEventListener<OpenCardReaderEvent> listener);

    ModuleType[] openCardReader(String preInfo, ModuleType[] moduleTypes, long timeout, TimeUnit timeUnit,
            boolean isBluetooth);

    /** Opens the readers showing the trade message and amount. */
    void openCardReader(ModuleType[] cardTypes, long timeout, TimeUnit timeUnit, TradeShowMsg showMsg, String show,
            BigDecimal amount, String customShow, DeviceEventListener<OpenCardReaderEvent> listener);

    /** As above, with three key maps sent to the device. */
    void openCardReader(ModuleType[] cardTypes, long timeout, TimeUnit timeUnit, TradeShowMsg showMsg, String show,
            BigDecimal amount, String customShow, byte[] keyMap1, byte[] keyMap2, byte[] keyMap3,
            DeviceEventListener<OpenCardReaderEvent> listener);


    /**
     * 打开读卡器
     *
     * @param cardTypes
     * @param timeout
     * @param timeUnit
     * @param operator
     * @param cardRule
     * @return
     */
    public CardReaderResult openCardReader(
        final OpenCardType[] cardTypes,
        final long timeout, final TimeUnit timeUnit, final String operator, final CardRule cardRule);


    /**
     * 开启非阻塞刷卡，刷卡结果通过事件回调
     * @param cardTypes
     * @param timeout
     * @param timeUnit
     * @param operator
     * @param cardRule
     * @param eventListener
     */
    void openCardReader(final OpenCardType[] cardTypes,
                        final long timeout, final TimeUnit timeUnit,
                        final String operator, final CardRule cardRule,
                              final DeviceEventListener<OpenCardReaderEvent> eventListener
    );

    /**
     * 磁卡读取和复写
     *
     * @param cardReaders
     *            : 指定的读卡器类型
     * @param cmd_cardRead
     *            : 读卡命令参数
     * @param outTimeSet
     *            : 超时设置
     * @param cardwritecount
     *            : 磁卡复写次数
     * @param outputTitle
     *            : 读卡提示信息字段，给用户输出的提示信息
     * @param workingKey
     *            : 工作密钥
     * @param wa_key_index
     *            : 密钥索引
     * @param Track1_info
     *            : 磁道1数据
     * @param Track2_info
     *            : 磁道2数据
     * @param Track3_info
     *            : 磁道3数据
     */
    public SwipResult openCardReaderWithAudio(final ModuleType[] cardReaders,
                                              int cmd_cardRead, String outTimeSet, byte cardwritecount,
                                              String outputTitle, WorkingKey workingKey, byte[] wa_key_index,
                                              byte[] Track1_info, byte[] Track2_info, byte[] Track3_info);

}
