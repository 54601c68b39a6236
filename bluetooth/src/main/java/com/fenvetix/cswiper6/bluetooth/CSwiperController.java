/*
 * Drives a payment card terminal, reached over Bluetooth or an audio port, through one controller
 * object. Callers first store trade settings with setStartParameter. startCSwiper then runs a
 * worker thread that connects, opens the card reader and waits for a card. It branches into
 * magnetic-stripe decoding, a contact-chip EMV flow or a contactless qPBOC flow, and startInputPin
 * runs PIN entry on another thread. Results go into shared fields (errorMsg, cardData,
 * decodeResult) and reach the listener through prepared Runnables posted to a Handler; each
 * Runnable reads its field when it runs, so the field is always set before the post. Most other
 * public methods connect on demand under btLock, then call a single device module.
 */
package com.fenvetix.cswiper6.bluetooth;

import android.content.Context;
import android.os.Handler;

import com.newland.me.MESeriesDriver;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.event.DeviceMenuEvent;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.emv.AIDConfig;
import com.newland.mtype.module.common.emv.CAPublicKey;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.QPBOCModule;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.keyboard.KeyBoard;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.lcd.LoadMenuResult;
import com.newland.mtype.module.common.lcd.menu.MenuRoot;
import com.newland.mtype.module.common.manage.DeviceManager;
import com.newland.mtype.UpdateAppOrFirmwareResult;
import com.newland.mtype.UpdateAppState;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtype.module.common.qpcard.QPCardModule;
import com.newland.mtype.module.common.qpcard.QPCardResult;
import com.newland.mtype.module.common.qpcard.QPCardType;
import com.newland.mtype.module.common.qpcard.QPKeyMode;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.module.common.security.SecurityModule;
import com.newland.mtype.module.common.storage.StorageResult;
import com.newland.mtype.module.common.swiper.ReadSwiperResult;
import com.newland.mtype.module.common.swiper.SwipRespCode;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.module.common.swiper.TradeShowMsg;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.audioport.AudioPortV100ConnParams;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CSwiperController {
    private DeviceLogger logger = DeviceLoggerFactory.getLogger(CSwiperController.class);

    /**
     * 指定交易类型
     */
    private static final Integer APPOINT = 1;
    /**
     * 交易信息
     */
    private static final Integer CUSTOM_MSG = 2;
    /**
     * 定制交易信息
     */
    private static final Integer CUSTOM_FULL = 3;
    /**
     * 98交易类型
     */
    private static final Integer TRADE_TYPE_8583 = 4;
    /**
     * 定制交易类型
     */
    private static final Integer TRADE_TYPE_CUSTOM = 5;
    /**
     * 是否强制联机
     */
    private static final Integer ONLINE_FLAG = 6;
    /**
     * 是否需要输入密码
     */
    private static final Integer IS_NEED_PASSWORD = 7;

    /**
     * 数据 map
     */
    private Map<Integer, Object> dataMap = new HashMap<>();

    /**
     * Keys of the map that getSwipeCardExtendData returns; they hold the service code and expiry
     * date from the last magnetic-stripe read.
     */
    public static final String SERVICECODE = "serviceCode";
    public static final String EXPIRYDATE = "expiryDate";
    /**
     * Used in seconds for opening the card reader, for PIN entry and for the contactless qPBOC
     * flow, so each of these waits up to a minute.
     */
    private static final Integer TIMEOUT = 60;

    /**
     * 扩展状态集合
     */
    public enum CSwiperControllerState {

        /**
         * 初始状态
         */
        STATE_IDLE(1),
        /**
         * 等待设备接入
         */
        STATE_WAITING_FOR_DEVICE(2),
        /**
         * 正在刷卡
         */
        STATE_RECORDING(3),
        /**
         * 正在解码
         */
        STATE_DECODING(4);

        private int state;

        private CSwiperControllerState(int state) {
            this.state = state;
        }

        public int getState() {
            return state;
        }
    }

    /**
     * Chooses which connection parameters connect builds. BLUETOOTH needs btaddr to be set. AUDIO
     * instead registers a CSwiperStateAdapter that forwards the audio driver's events to this
     * controller's listener.
     */
    public enum CONNECTTYPE {
        BLUETOOTH,
        AUDIO
    }

    /**
     * Checked with find(), so the string only has to contain "btaddr:" followed by one allowed
     * character. Callers then keep everything after the first seven characters, so the prefix is
     * expected at the start: "btaddr:00:11:22:33:44:55" keeps "00:11:22:33:44:55".
     */
    private static final Pattern btAddrPattern = Pattern.compile("btaddr:([A-Za-z0-9\\-\\:])");

    /**
     * 解码结果集合
     */
    public enum DecodeResult {
        /**
         * 刷卡解析错误
         */
        DECODE_SWIPE_FAIL(1),
        /**
         * crc校验出错
         */
        DECODE_CRC_ERROR(2),
        /**
         * 数据传输出错
         */
        DECODE_COMM_ERROR(3),
        /**
         * 未知错误
         */
        DECODE_UNKNOWN_ERROR(4);

        private int decode;

        private DecodeResult(int decode) {
            this.decode = decode;
        }

        public int getDecode() {
            return decode;
        }
    }

    /**
     * 刷卡器操作的结果回调接口
     */
    public interface CSwiperStateChangedListener {

        /**
         * 刷卡器插入事件
         */
        void onDevicePlugged();

        /**
         * 刷卡器拔出事件
         */
        void onDeviceUnplugged();

        /**
         * 等待刷卡器插入
         */
        void onWaitingForDevice();

        /**
         * 与刷卡器建立连接
         */
        void onDeviceConnected();

        /**
         * 等待刷卡
         */
        void onWaitingForCardSwipe();

        /**
         * 等待用户输入密码
         */
        void onWaitingForPinEnter();

        /**
         * 发现异常回调
         *
         * @param errorMsg 异常描述
         */
        void onError(String errorMsg);

        /**
         * 用户取消操作
         */
        void onInterrupted();

        /**
         * 操作超时
         */
        void onTimeout();

        /**
         * 分开返Track1,Track2,Track3参数
         *
         * @param tradeType    交易类型
         * @param serialnumber 刷卡器ksn号
         * @param trackData    1磁道信息与2、3磁道信息，以'@'分隔
         * @param track1Length 1磁道长度
         * @param track2Length 2磁道长度
         * @param track3Length 3磁道长度
         * @param random       密码输入随机数
         * @param pan          卡号前6后4位信息
         * @param validDate    卡有效期
         * @param remark       用户自定义标识位
         */
        void onDecodeCompleted(String tradeType, String serialnumber, String trackData, int track1Length, int track2Length, int track3Length, String random, String pan,
                String validDate, String remark);

        /**
         * 密码输入完成
         *
         * @param random    密码输入的随机数
         * @param pinblock  密码密文
         * @param pinLength 密码长度
         */
        void onPinInputCompleted(String random, String pinblock, int pinLength, byte[] macRandom, byte[] mac);

        /**
         * 卡信息解码错误
         *
         * @param decodeResult 错误类型
         */
        void onDecodeError(DecodeResult decodeResult);

        /**
         * 进行解码
         */
        void onDecodingStart();

        /**
         * 刷卡检查逻辑完成
         */
        void onCardSwipeDetected();

        /**
         * 未检测到设备异常
         */
        void onNoDeviceDetected();

        /**
         * 设备断开连接事件
         */
        void onDeviceDisconnected();
    }

    /**
     * Emv处理器监听器
     */
    public interface EmvControllerListener {
        /**
         * 选择应用
         */
        void onRequestSelectApplication(EmvTransInfo emvTransInfo) throws Exception;

        /**
         * 转帐确认
         */
        void onRequestTransferConfirm(EmvTransInfo emvTransInfo) throws Exception;

        /**
         * 密码键盘输入
         */
        void onRequestPinEntry(EmvTransInfo emvTransInfo) throws Exception;

        /**
         * 联机处理
         */
        void onRequestOnline(EmvTransInfo emvTransInfo) throws Exception;

        /**
         * emv流程完成
         *
         * @param isSuccess    是否成功
         * @param emvTransInfo 交易信息
         */
        void onEmvFinished(boolean isSuccess, EmvTransInfo emvTransInfo) throws Exception;

        /**
         * emv流程降级
         */
        void onFallback(EmvTransInfo emvTransInfo) throws Exception;

        /**
         * 非接读卡流程完成
         */
        void onQPBOCFinished(EmvTransInfo emvTrans);
    }

    /**
     * Assigned by startCSwiper before it starts the thread, so stopCSwiper can interrupt the card
     * flow while it waits for the reader event.
     */
    private Thread swipeThread; //启动刷卡线程
    /**
     * Set by startInputPin; stopCSwiper interrupts it and clears it, as it does for the other
     * worker threads.
     */
    private Thread pinInputThread; //输入密码线程
    private Thread secondIssuanceThread;
    /**
     * Only the Bluetooth connection parameters receive it, and it is null unless the constructor
     * taking a menu listener was used.
     */
    private DeviceEventListener<DeviceMenuEvent> menuListener;
    private DeviceDriver driver;
    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that builds the controller. Every listener callback posted through it runs on that thread.
     */
    private Handler handler;
    /**
     * Rebuilt after each successful magnetic-stripe read and again after each successful PIN
     * entry. The Runnables onDecodeCompleted and onPinInputCompleted read it only when they run,
     * so they report whatever it holds at that moment.
     */
    private CardData cardData;
    /**
     * Null while disconnected; connect sets it and disconnect clears it, both under btLock.
     */
    private Device device;
    private Context context;
    /**
     * The single message slot that the onError Runnable passes to the listener; each error path
     * writes it just before posting onError.
     */
    private String errorMsg;
    /**
     * Set from a successful magnetic-stripe read. onDecodeCompleted clears it after it has
     * notified a non-null listener, so getSwipeCardExtendData sees a value only between the read
     * and that callback.
     */
    private String serCode;
    private String expiryDate;
    /**
     * IDLE at construction and after stopCSwiper, RECORDING while waiting for a card, and DECODING
     * once a magnetic-stripe read has returned.
     */
    private CSwiperControllerState cSwiperState;
    private BTDeviceInnerState btstate;
    /** Guards device and btstate; btstate itself is reassigned, so it can't serve as the lock. */
    private final Object btLock = new Object();
    private CSwiperStateChangedListener listener;
    /**
     * True only from the start of a contact-chip branch until stopCSwiper or the next swipCard; if
     * the user cancels PIN entry, the PIN listener uses it to decide whether to cancel EMV as
     * well.
     */
    private Boolean isICcardTrade = false;
    private EmvControllerListener emvListener;
    private String btaddr;// 蓝牙地址
    private CONNECTTYPE connectType;
    /**
     * 1 means magnetic stripe, 2 contact chip and 3 contactless, as set by swipCard; pinInput
     * decides whether a password is needed from this value. It starts at 1.
     */
    private int cardType;
    /**
     * Built in the contact-chip branch of swipCard. SecondIssuanceThread and cancelEmv need it and
     * report "EmvTransController is null!" until a chip trade has created it.
     */
    private com.newland.mtype.module.common.emv.EmvTransController controller;

    public enum BTDeviceInnerState {
        STATE_CONNECTED, STATE_DISCONNECTED;
    }

    /**
     * Chooses which overloads of the card-reader, swiper and PIN calls are used; VERSION_TWO and
     * VERSION_THREE add arguments and any other value takes the default branch.
     */
    private CommandProtocolVer cmdVersion = CommandProtocolVer.VERSION_ONE;
    /**
     * Written just before each onDecodeError post, so the Runnable reports the reason set on the
     * same path.
     */
    private DecodeResult decodeResult;
    /**
     * These three are copied from dataMap at each swipCard. The chip and contactless branches run
     * only when all three are non-null.
     */
    private Integer tradeType8583;
    private Integer tradeTypeCUS;
    private Boolean forceOnline;
    /**
     * Forced to true by swipCard; only pinInput may change it, and only for a contactless card.
     */
    private Boolean isNeedPassWord;

    /**
     * Expects exactly one element in the "btaddr:" form and keeps the address after the prefix. A
     * wrong count or format throws IllegalArgumentException before any field is set. The
     * connection type defaults to Bluetooth.
     */
    public CSwiperController(Context ctx, String[] params, CSwiperStateChangedListener listener, EmvControllerListener emvListener) throws Exception {
        // 检查参数数量
        if (params.length != 1) {
            throw new IllegalArgumentException("params length should be 1!");
        }
        // 检查参数格式
        if (!btAddrPattern.matcher(params[0]).find()) {
            throw new IllegalArgumentException("illegal format:" + params[0]);
        }
        btaddr = params[0].substring("btaddr:".length());
        driver = new MESeriesDriver();
        context = ctx;
        this.listener = listener;
        this.emvListener = emvListener;
        // Binding the Handler here means the constructor must run on a thread that has a Looper,
        // typically the UI thread.
        this.handler = new Handler();
        this.cSwiperState = CSwiperControllerState.STATE_IDLE;
        btstate = BTDeviceInnerState.STATE_DISCONNECTED;
        cardType = 1;
        cardData = null;
        connectType = CONNECTTYPE.BLUETOOTH;
        dataMap.clear();
    }

    /**
     * Leaves btaddr null, so setConnectParams must be called before a Bluetooth connect can use an
     * address.
     */
    public CSwiperController(Context ctx, CSwiperStateChangedListener listener, EmvControllerListener emvListener) throws Exception {
        driver = new MESeriesDriver();
        context = ctx;
        this.listener = listener;
        this.emvListener = emvListener;
        this.handler = new Handler();
        this.cSwiperState = CSwiperControllerState.STATE_IDLE;
        btstate = BTDeviceInnerState.STATE_DISCONNECTED;
        cardType = 1;
        cardData = null;
        connectType = CONNECTTYPE.BLUETOOTH;
        dataMap.clear();
    }

    /**
     * Lets the caller pick AUDIO. The audio path needs no address; a BLUETOOTH caller still has to
     * call setConnectParams.
     */
    public CSwiperController(Context ctx, CSwiperStateChangedListener listener, EmvControllerListener emvListener, CONNECTTYPE type) throws Exception {
        driver = new MESeriesDriver();
        context = ctx;
        this.listener = listener;
        this.emvListener = emvListener;
        connectType = type;
        this.handler = new Handler();
        this.cSwiperState = CSwiperControllerState.STATE_IDLE;
        btstate = BTDeviceInnerState.STATE_DISCONNECTED;
        cardType = 1;
        cardData = null;
        dataMap.clear();
    }

    /**
     * Same as the typed constructor, but also keeps a menu event listener that connect hands to
     * the Bluetooth connection parameters.
     */
    public CSwiperController(Context ctx, CSwiperStateChangedListener listener, EmvControllerListener emvListener, CONNECTTYPE type, DeviceEventListener<DeviceMenuEvent> menuListener) throws Exception {
        driver = new MESeriesDriver();
        context = ctx;
        this.listener = listener;
        this.emvListener = emvListener;
        connectType = type;
        this.menuListener = menuListener;
        this.handler = new Handler();
        this.cSwiperState = CSwiperControllerState.STATE_IDLE;
        btstate = BTDeviceInnerState.STATE_DISCONNECTED;
        cardType = 1;
        cardData = null;
        dataMap.clear();
    }

    /**
     * 断开BT连接
     */
    private void disconnect() {
        // Holds btLock for the whole teardown. stopCSwiper runs first, so worker threads are
        // interrupted and the device is reset while it may still be alive. Both finally blocks
        // guarantee that device ends null and btstate ends DISCONNECTED, even if stopCSwiper or
        // destroy throws. The connection-closed listener and deleteCSwiper both come here.
        synchronized (btLock) {
            try {
                this.stopCSwiper();
            } catch (Exception e) {
                logger.info("stopCSwiper failed", e);
            } finally {
                try {
                    if (device != null && device.isAlive()) {
                        device.destroy();
                    }
                    device = null;
                } catch (Exception e) {
                    logger.info("failed to destroy bt device!", e);
                } finally {
                    device = null;
                    btstate = BTDeviceInnerState.STATE_DISCONNECTED;
                }
            }
        }
    }

    /**
     * 连接到BT
     */
    private void connect() throws Exception {
        // Returns at once unless the state is DISCONNECTED. That makes the doConnect call in front
        // of every device helper cheap when a link already exists, and it means a new address or
        // connection type takes effect only after a disconnect.
        synchronized (btLock) {
            if (BTDeviceInnerState.STATE_DISCONNECTED != btstate) {
                logger.info("illegal bt state to connect!" + btstate);
                return;
            }
            DeviceConnParams params = null;
            try {
                switch (connectType) {
                    case BLUETOOTH:
                        // A missing address is reported through onError with "请先设置蓝牙地址" so the
                        // user sees why the link fails.
                        if (null == btaddr) {
                            errorMsg = "请先设置蓝牙地址";
                            handler.post(CSwiperController.this.onError);
                        }
                        params = new BlueToothV100ConnParams(btaddr, menuListener);
                        ((BlueToothV100ConnParams) params).setUsingInsecure(true);
                        break;
                    case AUDIO:
                        // The adapter turns the audio driver's plug, unplug, timeout and error
                        // callbacks into posts of this controller's Runnables.
                        params = new AudioPortV100ConnParams(new CSwiperStateAdapter());
                        break;
                    default:
                        throw new RuntimeException("错误的连接方式");
                }
                // Every event reaching this listener is cast to ConnectionCloseEvent. On close it
                // posts onDeviceDisconnected and then runs disconnect, which takes btLock again on
                // the driver's thread.
                device = driver.connect(context, params, new com.newland.mtype.event.DeviceEventListener() {
                    @Override
                    public void onEvent(DeviceEvent event, Handler handler) {
                        onConnectionClosed((ConnectionCloseEvent) event, handler);
                    }

                    @Override
                    public Handler getUIHandler() {
                        return null;
                    }

                    public void onConnectionClosed(ConnectionCloseEvent event, Handler handler) {
                        CSwiperController.this.handler.post(CSwiperController.this.onDeviceDisconnected);
                        disconnect();
                    }

                });
                logger.debug("connect to bt device success!" + btaddr);
                // The state becomes CONNECTED only after the driver has returned a device, so a
                // failed connect leaves it DISCONNECTED and the next call tries again.
                btstate = BTDeviceInnerState.STATE_CONNECTED;
                try {
                    handler.post(CSwiperController.this.onDeviceConnected);
                } catch (Exception e) {
                    logger.error("notify onDeviceConnected event failed!", e);
                }
            } catch (Throwable e) {
                logger.error("connect to bt device failed!", e);
                btstate = BTDeviceInnerState.STATE_DISCONNECTED;
                if (e instanceof Exception) {
                    throw (Exception) e;
                }
                if (e instanceof Error) {
                    throw (Error) e;
                }
            }
        }
    }

    /**
     * 释放刷卡设备
     */
    public void deleteCSwiper() {
        // Public entry for teardown; afterwards the next device call reconnects through connect.
        disconnect();
    }

    /**
     * 暂时不支持这个方法
     */
    public void setDetectDeviceChange(boolean enable) {
        throw new UnsupportedOperationException("not support this application yet!");
    }

    /**
     * 暂时不支持这个方法
     */
    public boolean detectDeviceChange() {
        throw new UnsupportedOperationException("not support this application yet!");
    }

    /**
     * Runs the whole card flow on a new thread so the caller is not blocked for the reader's
     * timeout. A connect failure posts "设备连接失败!" and ends the thread. The three key maps are used
     * only when cmdVersion is VERSION_TWO.
     */
    public void startCSwiper(final String amount, final ModuleType[] cardTypes, final byte[] keyMap1, final byte[] keyMap2, final byte[] keyMap3) {

        swipeThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    connect();
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMsg = "设备连接失败!";
                    handler.post(CSwiperController.this.onError);
                    return;
                }
                try {
                    swipCard(amount, cardTypes, keyMap1, keyMap2, keyMap3);
                } catch (Exception e) {
                    // An interrupt from stopCSwiper that escapes swipCard is reported as a user
                    // interruption rather than a read failure.
                    if (e instanceof InterruptedException) {
                        handler.post(CSwiperController.this.onInterrupted);
                    } else {
                        errorMsg = "读卡失败 " + e.getMessage();
                        handler.post(CSwiperController.this.onError);
                    }
                }
            }
        });
        swipeThread.start();
    }

    /**
     * The steps run in a fixed order: check the amount, get the card reader, announce waiting,
     * turn the stored trade settings into display data, consume dataMap, open the reader and
     * block, check the result event, then branch on the first opened reader. Every failure posts
     * one listener callback and returns.
     */
    private void swipCard(String amount, ModuleType[] cardTypes, byte[] keyMap1, byte[] keyMap2, byte[] keyMap3) {
        isICcardTrade = false;
        BigDecimal amountDecimal = null;
        // A null or blank amount leaves amountDecimal null. Otherwise it needs at most two
        // decimals and no leading zero: "12.5" and "0.05" pass, while "012" or "1.234" post
        // "金额输入有误!".
        if (null != amount && !amount.trim().equals("")) {
            String strRegex = "^([1-9]\\d*|0)(\\.\\d{1,2})?$";
            Pattern pattern = Pattern.compile(strRegex);
            Matcher matcher = pattern.matcher(amount);
            if (matcher.matches()) {
                amountDecimal = new BigDecimal(amount.trim());
            } else {
                errorMsg = "金额输入有误!";
                handler.post(CSwiperController.this.onError);
                return;
            }
        }
        CardReader cardReader = (CardReader) device.getStandardModule(ModuleType.COMMON_CARDREADER);
        if (cardReader == null) {
            errorMsg = "开启读卡器失败!";
            handler.post(CSwiperController.this.onError);
            return;
        }
        // The state and the waiting callback are set before openCardReader, so the listener is
        // told to present a card before the call blocks.
        cSwiperState = CSwiperControllerState.STATE_RECORDING;
        handler.post(CSwiperController.this.onWaitingForCardSwipe);

        SyncEventListener<OpenCardReaderEvent> waiter = new SyncEventListener<OpenCardReaderEvent>();
        TradeShowMsg showMsg = null;
        String show = null;
        String customShow = null;
        // Because dataMap is cleared further down, every swipe needs at least one fresh
        // setStartParameter call; an empty map posts "交易信息未设置!".
        if (dataMap.isEmpty()) {
            errorMsg = "交易信息未设置!";
            handler.post(CSwiperController.this.onError);
            return;
        }
        // Keys 1 and 2 give the default-style text: "1", "2" and "3" become the collect, reversal
        // and balance labels, and any other string is shown as given. Key 3 gives full-screen
        // custom text. If key 3 and key 1 or 2 are both set, HashMap iteration order decides which
        // showMsg is kept.
        for (Integer i : dataMap.keySet()) {
            if (i == APPOINT || i == CUSTOM_MSG) {
                show = (String) dataMap.get(i);
                if (show.equals("1")) {
                    show = "收款";
                } else if (show.equals("2")) {
                    show = "交易撤销";
                } else if (show.equals("3")) {
                    show = "余额查询";
                }
                showMsg = TradeShowMsg.DEFAULT_MSG;
                continue;
            }
            if (i == CUSTOM_FULL) {
                customShow = (String) dataMap.get(i);
                showMsg = TradeShowMsg.FULLSCREEN_MSG;
                continue;
            }
        }

        // A key that was never set yields null here, and the chip and contactless branches later
        // refuse to start EMV for that reason.
        tradeType8583 = (Integer) dataMap.get(TRADE_TYPE_8583);
        tradeTypeCUS = (Integer) dataMap.get(TRADE_TYPE_CUSTOM);
        forceOnline = (Boolean) dataMap.get(ONLINE_FLAG);

        isNeedPassWord = true;
        // Clearing the map consumes the settings of this swipe. A key 7 value that pinInput should
        // see must therefore be stored after the swipe has reached this point.
        dataMap.clear();

        // The reader gets TIMEOUT seconds, and waiter.await blocks this worker until the reader's
        // event arrives. stopCSwiper's interrupt surfaces here as InterruptedException.
        try {
            switch (cmdVersion) {
                case VERSION_TWO:
                    cardReader.openCardReader(cardTypes, TIMEOUT, TimeUnit.SECONDS, showMsg, show, amountDecimal, customShow, keyMap1, keyMap2, keyMap3, waiter);
                    break;
                default:
                    cardReader.openCardReader(cardTypes, TIMEOUT, TimeUnit.SECONDS, showMsg, show, amountDecimal, customShow, waiter);
                    break;
            }
            waiter.await();
        } catch (Exception e) {
            // The reader is cancelled on every failure before the cause is classified, so the
            // device is not left waiting for a card.
            cardReader.cancelCardRead();
            if (e instanceof ProcessTimeoutException) {
                handler.post(CSwiperController.this.onTimeout);
                return;
            } else if (e instanceof InterruptedException) {
                handler.post(CSwiperController.this.onInterrupted);
                return;
            }
            errorMsg = "打开读卡器失败!";
            handler.post(CSwiperController.this.onError);
            return;
        }

        // The checks run in order: no event, then a timeout exception, then user cancel or no
        // opened reader, then an unsuccessful open. Each maps to its own callback.
        OpenCardReaderEvent event = waiter.event;
        if (null == event) {
            errorMsg = "打开读卡器失败!";
            handler.post(CSwiperController.this.onError);
            return;
        }
        if (null != event.getException() && event.getException() instanceof ProcessTimeoutException) {
            handler.post(CSwiperController.this.onTimeout);
            return;
        }
        ModuleType[] openedCardReaders = event.getOpenedCardReaders();
        if (event.isUserCanceled() || openedCardReaders == null || openedCardReaders.length <= 0) {
            handler.post(CSwiperController.this.onInterrupted);
            return;
        }
        if (!event.isSuccess()) {
            errorMsg = "打开读卡器失败!";
            handler.post(CSwiperController.this.onError);
            return;
        }
        handler.post(CSwiperController.this.onCardSwipeDetected);
        // Only the first opened reader type decides the branch, even if the event lists several.
        switch (openedCardReaders[0]) {
            case COMMON_SWIPER:
                cardType = 1;
                Swiper swiper = (Swiper) device.getStandardModule(ModuleType.COMMON_SWIPER);
                byte[] acctMask = new byte[] { 0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0, 0 };
                // All three tracks are requested; the VERSION_TWO call reads them with the extra
                // factor mode and every other version uses plain readTrack.
                SwiperReadModel[] swiperReadModelTypes = new SwiperReadModel[] { SwiperReadModel.READ_FIRST_TRACK, SwiperReadModel.READ_SECOND_TRACK,
                        SwiperReadModel.READ_THIRD_TRACK };
                ReadSwiperResult swiperReadResult = null;
                try {
                    switch (cmdVersion) {
                        case VERSION_TWO:
                            swiperReadResult = swiper.readTrackWithFactor(swiperReadModelTypes, acctMask);
                            break;
                        default:
                            swiperReadResult = swiper.readTrack(swiperReadModelTypes, acctMask);
                    }
                } catch (Exception e) {
                    if (e instanceof ProcessTimeoutException) {
                        handler.post(CSwiperController.this.onTimeout);
                    } else {
                        errorMsg = "读取磁条卡信息失败!";
                        handler.post(CSwiperController.this.onError);
                    }
                    return;
                }
                // DECODING is entered before the track data is checked, so the listener receives
                // onDecodingStart even when the data is then rejected.
                cSwiperState = CSwiperControllerState.STATE_DECODING;
                handler.post(CSwiperController.this.onDecodingStart);

                if (swiperReadResult.getResultCode() == SwipRespCode.SUCCESS) {
                    // For the digit check only, E and F are turned into 0. For example,
                    // "123456EEEE7890F" is checked as "123456000078900" and passes, while any
                    // other letter fails with DECODE_SWIPE_FAIL.
                    String pan = swiperReadResult.getPan().replace("E", "0").replace("F", "0");
                    Pattern pattern = Pattern.compile("[0-9]*");
                    if (!pattern.matcher(pan).matches()) {
                        decodeResult = DecodeResult.DECODE_SWIPE_FAIL;
                        handler.post(CSwiperController.this.onDecodeError);
                        return;
                    }
                    // The length of track 2 must lie between 19 and 37 inclusive; 18 or 38 is
                    // rejected as a swipe failure.
                    if (swiperReadResult.getSecondTrackLen() < 19 || swiperReadResult.getSecondTrackLen() > 37) {
                        decodeResult = DecodeResult.DECODE_SWIPE_FAIL;
                        handler.post(CSwiperController.this.onDecodeError);
                        return;
                    }
                    byte[] secondThirdTrackData = swiperReadResult.getSecondThirdTrackData();
                    // The combined track 2/3 data must be at least 16 bytes long, or the read is
                    // rejected.
                    if (secondThirdTrackData.length < 16) {
                        decodeResult = DecodeResult.DECODE_SWIPE_FAIL;
                        handler.post(CSwiperController.this.onDecodeError);
                        return;
                    }
                    // The service code and expiry date must consist of digits only; these are the
                    // values that getSwipeCardExtendData later returns.
                    if (!pattern.matcher(swiperReadResult.getServiceCode()).matches() || !pattern.matcher(swiperReadResult.getExpiryDate()).matches()) {
                        decodeResult = DecodeResult.DECODE_SWIPE_FAIL;
                        handler.post(CSwiperController.this.onDecodeError);
                        return;
                    }
                    cardData = new CardData();
                    // A missing KSN stays null, while every other byte field is stored as a hex
                    // string.
                    cardData.setKsn(swiperReadResult.getKsn() == null ? null : ISOUtils.hexString(swiperReadResult.getKsn()));
                    cardData.setSecondThirdTrackData(ISOUtils.hexString(swiperReadResult.getSecondThirdTrackData()));
                    if (swiperReadResult.getFirstTrackData() != null) {
                        cardData.setFirstTrackData(ISOUtils.hexString(swiperReadResult.getFirstTrackData()));
                    } else {
                        // Without track 1 an empty string is stored, so the trackData later
                        // reported starts with "@" followed by the track 2/3 hex.
                        cardData.setFirstTrackData("");
                    }
                    cardData.setTrack1Length(swiperReadResult.getFistTrackLen());
                    cardData.setTrack2Length(swiperReadResult.getSecondTrackLen());
                    cardData.setTrack3Length(swiperReadResult.getThirdTrackLen());
                    cardData.setRandomNumber(ISOUtils.hexString(swiperReadResult.getRandom()));

                    String strPan = swiperReadResult.getPan();
                    if (null != strPan) {
                        // The reported PAN keeps E as "*" and drops F: "123456EEEE7890F" becomes
                        // "123456****7890".
                        strPan = strPan.replace("E", "*").replace("F", "");
                    }
                    cardData.setMaskedPAN(strPan);
                    cardData.setExpiryDate(swiperReadResult.getValidateDate());

                    serCode = swiperReadResult.getServiceCode();
                    expiryDate = swiperReadResult.getExpiryDate();

                    // Posted last, after cardData, serCode and expiryDate are all filled in,
                    // because the Runnable reads them when it runs.
                    handler.post(CSwiperController.this.onDecodeCompleted);
                } else {
                    decodeResult = DecodeResult.DECODE_SWIPE_FAIL;
                    handler.post(CSwiperController.this.onDecodeError);
                    return;
                }
                break;

            // Marks the trade as contact chip, so a PIN cancel also cancels EMV. The EMV listener
            // forwards only online, fallback, finish and error requests; application selection,
            // transfer confirmation and PIN entry requests are ignored here.
            case COMMON_ICCARD:
                cardType = 2;
                isICcardTrade = true;
                com.newland.me.emv.EmvModuleImpl emvModule = (com.newland.me.emv.EmvModuleImpl) device.getStandardModule(ModuleType.COMMON_EMV);
                controller = emvModule.getEmvTransController(new com.newland.mtype.module.common.emv.EmvControllerListener() {

                    @Override
                    public void onRequestTransferConfirm(com.newland.mtype.module.common.emv.EmvTransController emvTransController, EmvTransInfo emvTransInfo) throws Exception {
                        // 不处理
                    }

                    @Override
                    public void onRequestSelectApplication(com.newland.mtype.module.common.emv.EmvTransController emvTransController, EmvTransInfo emvTransInfo) throws Exception {
                        // 不处理
                    }

                    @Override
                    public void onRequestPinEntry(com.newland.mtype.module.common.emv.EmvTransController emvTransController, EmvTransInfo emvTransInfo) throws Exception {
                        // 不处理
                    }

                    @Override
                    public void onRequestOnline(com.newland.mtype.module.common.emv.EmvTransController emvTransController, EmvTransInfo emvTransInfo) throws Exception {
                        if (emvListener != null) {
                            emvListener.onRequestOnline(emvTransInfo);
                        }
                    }

                    @Override
                    public void onFallback(EmvTransInfo emvTransInfo) throws Exception {
                        if (emvListener != null) {
                            emvListener.onFallback(emvTransInfo);
                        }
                    }

                    // EMV errors share the errorMsg slot, so the listener receives the exception's
                    // own message.
                    @Override
                    public void onError(com.newland.mtype.module.common.emv.EmvTransController emvTransController, Exception e) {
                        if (null != e) {
                            errorMsg = e.getMessage();
                            handler.post(CSwiperController.this.onError);
                        }
                    }

                    @Override
                    public void onEmvFinished(boolean result, EmvTransInfo emvTransInfo) throws Exception {
                        if (emvListener != null) {
                            emvListener.onEmvFinished(result, emvTransInfo);
                        }
                    }
                });
                // startEmv runs only with both trade types and the online flag present; otherwise
                // "ic卡交易请先设置交易类型!" is posted and the controller stays created but idle.
                if (null != tradeType8583 && null != tradeTypeCUS && null != forceOnline) {
                    logger.debug("-----COMMON_ICCARD  tradeType98583=" + tradeType8583);
                    logger.debug("-----COMMON_ICCARD  tradeTypeCUS=" + tradeTypeCUS);
                    logger.debug("-----COMMON_ICCARD  forceOnline=" + forceOnline);
                    logger.debug("-----COMMON_ICCARD  isNeedPassWord=" + isNeedPassWord);
                    controller.startEmv(tradeType8583, tradeTypeCUS, amountDecimal, forceOnline);
                } else {
                    errorMsg = "ic卡交易请先设置交易类型!";
                    handler.post(CSwiperController.this.onError);
                }
                break;

            // The contactless flow is synchronous. startQPBOC blocks up to TIMEOUT seconds, and
            // its result goes to emvListener directly on this worker thread, not through the
            // Handler.
            case COMMON_NCCARD:
                logger.debug("-----COMMON_NCCARD----");
                cardType = 3;
                if (null != tradeType8583 && null != tradeTypeCUS && null != forceOnline) {
                    logger.debug("-----COMMON_NCCARD  tradeType98583=" + tradeType8583);
                    logger.debug("-----COMMON_NCCARD  tradeTypeCUS=" + tradeTypeCUS);
                    logger.debug("-----COMMON_NCCARD  forceOnline=" + forceOnline);
                    logger.debug("-----COMMON_NCCARD  isNeedPassWord=" + isNeedPassWord);
                    EmvTransInfo emvTransInfo = getQPBOCModule().startQPBOC(tradeType8583, tradeTypeCUS, amountDecimal, TIMEOUT, TimeUnit.SECONDS, forceOnline);
                    if (emvListener != null) {
                        emvListener.onQPBOCFinished(emvTransInfo);
                    }
                } else {
                    errorMsg = "ic卡交易请先设置交易类型!";
                    logger.debug("-----ic卡交易请先设置交易类型!----");
                    handler.post(CSwiperController.this.onError);
                }
                break;

            default:
                errorMsg = "不支持的刷卡类型!";
                handler.post(CSwiperController.this.onError);
                return;
        }

    }

    /**
     * Connects first, which is a no-op on an existing link. On failure it posts onError and
     * returns null instead of a module.
     */
    private QPBOCModule getQPBOCModule() {
        try {
            connect();
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = "设备连接失败!";
            handler.post(CSwiperController.this.onError);
            return null;
        }
        return (QPBOCModule) device.getStandardModule(ModuleType.COMMON_QPBOC);
    }

    /**
     * Runs the second issuance on its own thread; it relies on the controller created by an
     * earlier contact-chip trade.
     */
    public void doSecondIssuance(SecondIssuanceRequest request) throws Exception {
        secondIssuanceThread = new SecondIssuanceThread(request);
        secondIssuanceThread.start();
    }

    /**
     * These EMV configuration calls all connect first. On failure they post onError and return
     * without calling the module, so the caller learns of the failure only through the listener.
     */
    public void clearAllCAPublicKey(byte[] keyAlgorithm) throws Exception {
        if (!doConnect()) return;
        getEmvModule().clearAllCAPublicKey(keyAlgorithm);
    }

    public void deleteCAPublicKey(byte[] rid, int index) throws Exception {
        if (!doConnect()) return;
        getEmvModule().deleteCAPublicKey(rid, index);
    }

    public void addCAPublicKey(byte[] rid, CAPublicKey key) throws Exception {
        if (!doConnect()) return;
        getEmvModule().addCAPublicKey(rid, key);
    }

    public void clearAllAID() throws Exception {
        if (!doConnect()) return;
        getEmvModule().clearAllAID();
    }

    public void addAID(AIDConfig config) throws Exception {
        if (!doConnect()) return;
        getEmvModule().addAID(config);
    }

    public void deleteAID(byte[] aid) throws Exception {
        if (!doConnect()) return;
        getEmvModule().deleteAID(aid);
    }

    /**
     * The result of doConnect is ignored here, so stopCSwiper runs either way; it interrupts the
     * workers and sends a device reset only when a live device exists.
     */
    public void resetScreen() {
        doConnect();
        stopCSwiper();
    }

    /**
     * Returns null when the connection fails; otherwise it reads the KSN from the security
     * module's device info.
     */
    public String getKSN() {
        if (!doConnect()) return null;
        SecurityModule securityModule = (SecurityModule) device.getStandardModule(ModuleType.COMMON_SECURITY);
        return securityModule.getDeviceInfo().getKSN();
    }

    /**
     * Returns the module cast to its implementation class, or null after posting onError when
     * connect fails.
     */
    private com.newland.me.emv.EmvModuleImpl getEmvModule() throws Exception {
        try {
            connect();
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = "设备连接失败!";
            handler.post(CSwiperController.this.onError);
            return null;
        }
        return (com.newland.me.emv.EmvModuleImpl) device.getStandardModule(ModuleType.COMMON_EMV);
    }

    /**
     * 连接设备; a failure is posted to onError and gives false, so the caller stops.
     */
    private boolean doConnect() {
        // Every public device helper starts here. A connect failure is printed and reported as
        // "设备连接失败!" before the false result is returned.
        try {
            connect();
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = "设备连接失败!";
            handler.post(CSwiperController.this.onError);
            return false;
        }
        return true;
    }

    /**
     * Checks for an EMV controller before connecting; both a connect failure and a second-issuance
     * failure are reported with the "pboc second issuance failed!" prefix and the exception text.
     */
    private class SecondIssuanceThread extends Thread {

        private SecondIssuanceRequest request;

        public SecondIssuanceThread(SecondIssuanceRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            if (null == controller) {
                errorMsg = "EmvTransController is null!";
                handler.post(CSwiperController.this.onError);
                return;
            }
            try {
                connect();
                controller.secondIssuance(request);
            } catch (Exception e) {
                errorMsg = "pboc second issuance failed!" + e.getMessage();
                handler.post(CSwiperController.this.onError);
            }
        }
    }

    /**
     * Interrupts each worker thread that is still referenced and drops its reference, so a later
     * start creates a fresh thread. It then resets the state flags and sends a device-manager
     * reset to a live device. A failing reset is only logged.
     */
    public void stopCSwiper() {
        if (swipeThread != null) {
            swipeThread.interrupt();
            swipeThread = null;
        }
        if (pinInputThread != null) {
            pinInputThread.interrupt();
            pinInputThread = null;
        }
        if (secondIssuanceThread != null) {
            secondIssuanceThread.interrupt();
            secondIssuanceThread = null;
        }
        cSwiperState = CSwiperControllerState.STATE_IDLE;
        isICcardTrade = false;
        if (null != device && device.isAlive()) {
            try {
                DeviceManager devMngr = (DeviceManager) device.getStandardModule(ModuleType.COMMON_DEVICEMANAGER);
                devMngr.reset();
            } catch (Exception e) {
                logger.debug("reset command is unuseful!");
            }
        }
    }

    /**
     * Each call starts a new PinInputThread and replaces the previous reference without stopping
     * the earlier thread.
     */
    public void startInputPin() {
        pinInputThread = new PinInputThread();
        pinInputThread.start();
    }

    /**
     * Connects before starting the PIN entry; any exception thrown here, including from connect,
     * is reported as "pin输入失败!".
     */
    private class PinInputThread extends Thread {

        @Override
        public void run() {
            try {
                connect();
                pinInput();
            } catch (Exception e) {
                errorMsg = "pin输入失败!";
                handler.post(CSwiperController.this.onError);
            }
        }
    }

    /**
     * Chooses whether a password is required from the card type of the last swipe: magnetic-stripe
     * and contact-chip cards always need one, while contactless cards use key 7 or default to
     * true. Only the VERSION_THREE call passes this flag to the device.
     */
    private void pinInput() {
        switch (cardType) {
            case 1:
                logger.debug("-----------pinInput cardType----------磁条卡");
                isNeedPassWord = true;
                break;
            case 2:
                logger.debug("-----------pinInput cardType----------IC卡");
                isNeedPassWord = true;
                break;
            case 3:
                logger.debug("-----------pinInput cardType----------非接卡");
                // setStartParameter stores key 7 without a type check; a non-Boolean value makes
                // this cast throw, and PinInputThread reports that as "pin输入失败!".
                if (dataMap.get(IS_NEED_PASSWORD) != null) {
                    isNeedPassWord = (Boolean) dataMap.get(IS_NEED_PASSWORD);
                } else {
                    isNeedPassWord = true;
                }
                break;
        }

        handler.post(CSwiperController.this.onWaitingForPinEnter);
        logger.debug("-----------pinInput isNeedPassWord----------" + isNeedPassWord);
        PinInput pinInput = (PinInput) device.getStandardModule(ModuleType.COMMON_PININPUT);
        // The event branches are tested in order: user cancel, success, exception, failed. Any
        // exception raised while handling an event is printed and swallowed, so no callback fires
        // in that case.
        DeviceEventListener<PinInputEvent> pinListener = new DeviceEventListener<PinInputEvent>() {

            @Override
            public void onEvent(PinInputEvent event, Handler handler) {
                try {
                    if (event.isUserCanceled()) {
                        logger.debug("-----------pinInput isUserCanceled----------");
                        // During a contact-chip trade a PIN cancel also cancels the EMV flow on
                        // the controller.
                        if (isICcardTrade) {
                            controller.cancelEmv();
                        }
                        CSwiperController.this.handler.post(CSwiperController.this.onInterrupted);
                    } else if (event.isSuccess()) {
                        logger.debug("-----------pinInput event.isSuccess()----------");
                        // A new CardData replaces the one built from the swipe, so after this only
                        // the PIN fields, random number and MAC values are available to the
                        // Runnables.
                        cardData = new CardData();
                        byte[] random = event.getRandomNum();
                        byte[] pinblock = event.getEncrypPin();
                        cardData.setRandomNumber(ISOUtils.hexString(random));
                        cardData.setPIN(ISOUtils.hexString(pinblock));
                        cardData.setPinLength(event.getInputLen());

                        cardData.setMac(event.getMac());
                        cardData.setMacRandom(event.getMacRandom());

                        CSwiperController.this.handler.post(CSwiperController.this.onPinInputCompleted);
                    } else if (null != event.getException()) {
                        if (event.getException() instanceof ProcessTimeoutException) {
                            CSwiperController.this.handler.post(CSwiperController.this.onTimeout);
                            logger.debug("-----------pinInput  ProcessTimeoutException----------");
                        } else {
                            logger.debug("-----------pinInput  event.getException()----------" + event.getException());
                            errorMsg = "密码输入失败!";
                            CSwiperController.this.handler.post(CSwiperController.this.onError);
                        }
                    } else if (event.isFailed()) {
                        logger.debug("-----------pinInput  event.isFailed()----------");
                        errorMsg = "密码输入失败!";
                        CSwiperController.this.handler.post(CSwiperController.this.onError);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public Handler getUIHandler() {
                return null;
            }
        };
        try {
            switch (cmdVersion) {
                case VERSION_TWO:
                    logger.debug("-----------pinInput  cmdVersion  VERSION_TWO");
                    pinInput.startPinInput(12, TIMEOUT, TimeUnit.SECONDS, pinListener);
                    break;
                case VERSION_THREE:
                    logger.debug("-----------pinInput  cmdVersion  VERSION_THREE");
                    pinInput.startPinInput(12, TIMEOUT, TimeUnit.SECONDS, pinListener, isNeedPassWord);
                    break;
                // VERSION_ONE falls through on purpose to the non-blocking call, as does any
                // unlisted version.
                case VERSION_ONE:
                    logger.debug("-----------pinInput  cmdVersion  VERSION_ONE");
                    // 继续使用非阻塞方式输入
                default:
                    pinInput.startPinInputWithNonBlock(12, TIMEOUT, TimeUnit.SECONDS, pinListener);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ProcessTimeoutException) {
                handler.post(CSwiperController.this.onTimeout);
            } else {
                errorMsg = "密码输入失败!";
                handler.post(CSwiperController.this.onError);
            }
        }
    }

    /**
     * Connects first; this and cancelCardRead only ask the device to stop, and the waiting flows
     * then receive their cancel events.
     */
    public void cancelPininput() {
        if (!doConnect()) return;
        PinInput pinInput = (PinInput) device.getStandardModule(ModuleType.COMMON_PININPUT);
        pinInput.cancelPinInput();
    }

    public void cancelCardRead() {
        if (!doConnect()) return;
        CardReader cardReader = (CardReader) device.getStandardModule(ModuleType.COMMON_CARDREADER);
        cardReader.cancelCardRead();
    }

    /**
     * Reflects only the outcome of the last connect or disconnect, not a fresh check of the link.
     */
    public boolean isDevicePresent() {
        if (BTDeviceInnerState.STATE_CONNECTED == btstate) {
            return true;
        }
        return false;
    }

    public String getCSwiperKsn() {
        return getKSN();
    }

    public CSwiperControllerState getCSwiperState() {
        return cSwiperState;
    }

    /**
     * 设置交易信息</P><P>变量：</P> <P>1:指定交易类型</P> <P>2:交易信息</P> <P>3:定制交易信息</P>
     * <P>4:8583交易类型</P> <P>5:业务自身定交易类型</P>
     * <P>6:是否强制联机</P> <P>7:是否需要输入密码</P>
     * 
     * @param key 设置的参数类型
     * @param obj 参数值
     * @return 参数是否有效
     */
    public boolean setStartParameter(int key, Object obj) {
        if ((key == APPOINT || key == CUSTOM_MSG || key == CUSTOM_FULL) && !(obj instanceof String)) {
            return false;
        }
        if ((key == TRADE_TYPE_8583 || key == TRADE_TYPE_CUSTOM) && !(obj instanceof Integer)) {
            return false;
        }
        if (key == ONLINE_FLAG && !(obj instanceof Boolean)) {
            return false;
        }
        dataMap.put(key, obj);
        return true;
    }

    /**
     * A wrong element count throws, while a bad format is only logged and returns false. Because
     * connect returns early while connected, a new address is used only after the next disconnect.
     */
    public boolean setConnectParams(String[] params) {
        // 检查参数数量
        if (params.length != 1) {
            throw new IllegalArgumentException("params length should be 1!");
        }
        // 检查参数格式
        if (!btAddrPattern.matcher(params[0]).find()) {
            logger.error("illegal format:" + params[0]);
            return false;
        }
        btaddr = params[0].substring("btaddr:".length());
        return true;
    }

    /**
     * Returns null after a connection failure; otherwise the device manager performs the update
     * with the given state and bytes.
     */
    public UpdateAppOrFirmwareResult UpdateAppOrFirmware(UpdateAppState state, byte[] bs) {
        if (!doConnect()) return null;
        DeviceManager devMngr = (DeviceManager) device.getStandardModule(ModuleType.COMMON_DEVICEMANAGER);
        return devMngr.UpdateAppOrFirmware(state, bs);
    }

    /**
     * 检查打印机状态
     */
    public PrinterStatus fetchPrinterStatus() {
        // Returns null when the connection fails, which is different from any status the printer
        // reports.
        if (!doConnect()) return null;
        com.newland.mtype.module.common.printer.Printer printer = (com.newland.mtype.module.common.printer.Printer) device
                .getStandardModule(ModuleType.COMMON_PRINTER);
        return printer.getStatus();
    }

    /**
     * 打印小票
     */
    public void print(String result) {
        // The printer is initialised before every print, and each print waits up to 60 seconds.
        if (!doConnect()) return;
        com.newland.mtype.module.common.printer.Printer printer = (com.newland.mtype.module.common.printer.Printer) device
                .getStandardModule(ModuleType.COMMON_PRINTER);
        printer.init();
        printer.print(result, 60L, TimeUnit.SECONDS);
    }

    /**
     * 终止流程
     */
    public void cancelEmv(boolean isICCard) {
        // The result of doConnect is ignored here; what matters is whether a controller exists
        // from an earlier chip trade.
        doConnect();
        if (null == controller) {
            errorMsg = "EmvTransController is null!";
            handler.post(CSwiperController.this.onError);
            return;
        }
        try {
            controller.cancelEmv(isICCard);
        } catch (Exception e) {
            errorMsg = "cancelEmv failed!" + e.getMessage();
            handler.post(CSwiperController.this.onError);
        }
    }

    /**
     * 获取磁条卡特有的信息
     * 
     * @return MAP
     */
    public Map<String, Object> getSwipeCardExtendData() {
        // Builds a new map on each call; both values are null before a magnetic-stripe read and
        // after onDecodeCompleted has cleared them.
        Map<String, Object> extendData = new HashMap<String, Object>();
        extendData.put(SERVICECODE, serCode);
        extendData.put(EXPIRYDATE, expiryDate);
        return extendData;
    }

    /**
     * 初始化存储区
     * 
     * @param fileName 文件名
     * @param recordLength 记录长度
     * @param recordNumber 记录数量
     * @param kInverval 键值偏移
     * @param kLength 键值长度
     * @param strLength 字符串长度
     * @return 是否成功
     */
    public boolean initializeRecord(String fileName, int recordLength, int recordNumber, int kInverval, int kLength, int strLength) {
        // The storage helpers report a connection failure through their return values: false, -1,
        // StorageResult.FAILED or null, besides the onError post.
        if (!doConnect()) return false;
        com.newland.me.fileio.FileIOModule fileIO = (com.newland.me.fileio.FileIOModule) device.getStandardModule(ModuleType.COMMON_FILEIO);
        return fileIO.initializeRecord(fileName, recordLength, recordNumber, kInverval, kLength, strLength);
    }

    /**
     * 获取记录的数目
     * 
     * @param fileName 文件名
     * @return 记录数目
     */
    public int fetchRecordCount(String fileName) {
        if (!doConnect()) return -1;
        com.newland.me.fileio.FileIOModule fileIO = (com.newland.me.fileio.FileIOModule) device.getStandardModule(ModuleType.COMMON_FILEIO);
        return fileIO.fetchRecordCount(fileName);
    }

    /**
     * 向设备存储区添加数据
     * 
     * @param fileName 文件名
     * @param recordContent 记录内容
     * @return 存储结果
     */
    public StorageResult addRecord(String fileName, byte[] recordContent) {
        if (!doConnect()) return StorageResult.FAILED;
        com.newland.me.fileio.FileIOModule fileIO = (com.newland.me.fileio.FileIOModule) device.getStandardModule(ModuleType.COMMON_FILEIO);
        return fileIO.addRecord(fileName, recordContent);
    }

    /**
     * 更新设备存储区的数据
     * 
     * @param fileName 文件名
     * @param kInverval 键值偏移
     * @param kMask 键值掩码
     * @param kContent 键值内容
     * @param recordContent 记录内容
     * @return 存储结果
     */
    public StorageResult updateRecord(String fileName, int kInverval, String kMask, String kContent, byte[] recordContent) {
        if (!doConnect()) return StorageResult.FAILED;
        com.newland.me.fileio.FileIOModule fileIO = (com.newland.me.fileio.FileIOModule) device.getStandardModule(ModuleType.COMMON_FILEIO);
        return fileIO.updateRecord(fileName, kInverval, kMask, kContent, recordContent);
    }

    /**
     * 获取设备存储区的数据
     * 
     * @param fileName 文件名
     * @param kInterval 键值偏移
     * @param kMask 健值掩码
     * @param kContent 健值内容
     * @return 数据内容
     */
    public byte[] fetchRecord(String fileName, int kInterval, String kMask, String kContent) {
        if (!doConnect()) return null;
        com.newland.me.fileio.FileIOModule fileIO = (com.newland.me.fileio.FileIOModule) device.getStandardModule(ModuleType.COMMON_FILEIO);
        return fileIO.fetchRecord(fileName, kInterval, kMask, kContent);
    }

    /**
     * 上电操作
     * 
     * @param cardType 卡类型
     * @param slot 卡槽
     * @return 返回卡的信息
     */
    public QPCardResult powerOn(QPCardType cardType, int slot) {
        // These card-level helpers send commands straight to the contactless card module. Each
        // reconnects if needed, and after a connection failure it returns null or does nothing.
        if (!doConnect()) return null;
        QPCardModule qpCardModule = (QPCardModule) device.getStandardModule(ModuleType.COMMON_NCCARD);
        return qpCardModule.powerOn(cardType, slot);
    }

    /**
     * 下电操作
     */
    public void poweroff(int slot) {
        if (!doConnect()) return;
        QPCardModule qpCardModule = (QPCardModule) device.getStandardModule(ModuleType.COMMON_NCCARD);
        qpCardModule.poweroff(slot);
    }

    /**
     * 卡信息数据交换
     * 
     * @param command 需要发送给卡的命令
     * @return 卡的应答
     */
    public byte[] call(byte[] command, long timeout, TimeUnit timeUnit) {
        if (!doConnect()) return null;
        QPCardModule qpCardModule = (QPCardModule) device.getStandardModule(ModuleType.COMMON_NCCARD);
        return qpCardModule.call(command, timeout, timeUnit);
    }

    /**
     * 保存KEY，A,B密钥的存储
     * 
     * @param keyMode 密钥类别
     * @param keyIndex 密钥索引
     * @param keyData 密钥内容
     */
    public void storeKey(QPKeyMode keyMode, int keyIndex, byte[] keyData) {
        if (!doConnect()) return;
        QPCardModule qpCardModule = (QPCardModule) device.getStandardModule(ModuleType.COMMON_NCCARD);
        qpCardModule.storeKey(keyMode, keyIndex, keyData);
    }

    /**
     * 加载秘钥
     * 
     * @param keyMode 密钥类型
     * @param offset 偏移
     */
    public void loadkey(QPKeyMode keyMode, int offset) {
        if (!doConnect()) return;
        ((QPCardModule) device.getStandardModule(ModuleType.COMMON_NCCARD)).loadkey(keyMode, offset);
    }

    /**
     * 验证密码
     * 
     * @param keyMode 密钥类型
     * @param block 块值
     * @param keyIndex 键偏移
     */
    public void authenticateByLoadedKey(QPKeyMode keyMode, byte[] block, int keyIndex) {
        if (!doConnect()) return;
        QPCardModule qpCardModule = (QPCardModule) device.getStandardModule(ModuleType.COMMON_NCCARD);
        qpCardModule.authenticateByLoadedKey(keyMode, block, keyIndex);
    }

    /**
     * Authenticate by extended key
     * 
     * @param keyMode 密钥类别
     * @param block 区块位置
     * @param offset 键偏移
     * @param keyData 密钥数据
     */
    public void authenticateByExtendKey(QPKeyMode keyMode, byte[] block, int offset, byte[] keyData) {
        if (!doConnect()) return;
        QPCardModule qpCardModule = (QPCardModule) device.getStandardModule(ModuleType.COMMON_NCCARD);
        qpCardModule.authenticateByExtendKey(keyMode, block, offset, keyData);
    }

    /**
     * 读取数据块
     * 
     * @param block 区块数
     * @return 数据内容
     */
    public byte[] readDataBlock(int block) {
        if (!doConnect()) return null;
        QPCardModule qpCardModule = (QPCardModule) device.getStandardModule(ModuleType.COMMON_NCCARD);
        return qpCardModule.readDataBlock(block);
    }

    /**
     * 写数据块
     * 
     * @param block 区块数
     * @param dataBlock 数据内容
     */
    public void writeDataBlock(int block, byte[] dataBlock) {
        if (!doConnect()) return;
        QPCardModule qpCardModule = (QPCardModule) device.getStandardModule(ModuleType.COMMON_NCCARD);
        qpCardModule.writeDataBlock(block, dataBlock);
    }

    /**
     * 该函数用来对Mifare卡的某个扇区进行数值增加操作
     * 
     * @param block 区块数
     * @param dataBlock 数据内容
     */
    public void incrementOperation(int block, byte[] dataBlock) {
        if (!doConnect()) return;
        QPCardModule qpCardModule = (QPCardModule) device.getStandardModule(ModuleType.COMMON_NCCARD);
        qpCardModule.incrementOperation(block, dataBlock);
    }

    /**
     * 该函数用来对Mifare卡的某个扇区进行属数值减小操作
     * 
     * @param block 区块数
     * @param dataBlock 数据内容
     */
    public void decrementOperation(int block, byte[] dataBlock) {
        if (!doConnect()) return;
        QPCardModule qpCardModule = (QPCardModule) device.getStandardModule(ModuleType.COMMON_NCCARD);
        qpCardModule.decrementOperation(block, dataBlock);
    }

    /**
     * 防碰撞
     */
    public byte[] preventConflict() {
        if (!doConnect()) return null;
        QPCardModule qpCardModule = (QPCardModule) device.getStandardModule(ModuleType.COMMON_NCCARD);
        return qpCardModule.preventConflict();
    }

    public void chooseCard(byte[] uid) {
        if (!doConnect()) return;
        QPCardModule qpCardModule = (QPCardModule) device.getStandardModule(ModuleType.COMMON_NCCARD);
        qpCardModule.chooseCard(uid);
    }

    /**
     * 获取设备信息
     *
     * @return 设备信息
     */
    public DeviceInfo getDeviceInfo() {
        // Returns the whole device info object, of which getKSN and fetchProdAllocation each read
        // one part.
        if (!doConnect()) return null;
        SecurityModule securityModule = (SecurityModule) device.getStandardModule(ModuleType.COMMON_SECURITY);
        return securityModule.getDeviceInfo();

    }

    /**
     * 获取生产配置信息
     * 
     * @return 生产配置信息
     */
    public byte[] fetchProdAllocation() {
        if (!doConnect()) return null;
        SecurityModule securityModule = (SecurityModule) device.getStandardModule(ModuleType.COMMON_SECURITY);
        return securityModule.getDeviceInfo().getProdAllocation();
    }

    /**
     * 加载菜单
     * 
     * @param root menu根
     * @param initIndex 标志默认执行本级菜单动作
     * @param titleStyle 标题
     * @param menuStyle 菜单
     * @param timeout 超时时间
     * @param timeUnit 时间单位
     */
    public LoadMenuResult loadMenu(MenuRoot root, int initIndex, byte[] titleStyle, byte[] menuStyle, long timeout, TimeUnit timeUnit) {
        // The menu helpers connect and then hand everything to the LCD module; null means the
        // connection failed.
        if (!doConnect()) return null;
        LCD lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
        return lcd.loadMenu(root, initIndex, titleStyle, menuStyle, timeout, timeUnit);
    }

    public String launchMenu(long timeout, TimeUnit timeUnit) {
        if (!doConnect()) return null;
        LCD lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
        return lcd.launchMenu(timeout, timeUnit);
    }

    public LoadMenuResult loadMenu(MenuRoot root, long timeout, TimeUnit timeUnit) {
        if (!doConnect()) return null;
        LCD lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
        return lcd.loadMenu(root, timeout, timeUnit);
    }

    /**
     * Hands the raw keyboard module to the caller, who then uses it outside this controller's
     * locking.
     */
    public KeyBoard fetchKeyboardModule() {
        if (!doConnect()) return null;
        return (KeyBoard) device.getStandardModule(ModuleType.COMMON_KEYBOARD);
    }

    /**
     * 设置指令协议版本
     */
    public void setCommandProtocolVer(CommandProtocolVer cmdVersion) {
        // Only later calls read it, so a card read or PIN entry already running keeps the
        // overloads it started with.
        this.cmdVersion = cmdVersion;
    }

    /***
     * 是否支持非接卡功能
     */
    public boolean isSupportNCCARD() {
        // Reads byte 2 of the production configuration as one character and treats the digits "1",
        // "3", "5", "7" and "9" as support. For example, a byte of 0x33 ("3") returns true and
        // 0x32 ("2") returns false. The array must hold at least three bytes.
        if (!doConnect()) return false;
        SecurityModule securityModule = (SecurityModule) device.getStandardModule(ModuleType.COMMON_SECURITY);
        byte[] prodAllocation = securityModule.getDeviceInfo().getProdAllocation();
        logger.debug("-----isSupportNCCARD-----生产配置信息 ："+ISOUtils.hexString(prodAllocation));
        byte cardFunction = prodAllocation[2];
        logger.debug("-----isSupportNCCARD-----cardFunction ："+new String(new byte[] {cardFunction}));
        String function = new String(new byte[] {cardFunction});
        if (function.equals("1") || function.equals("3") || function.equals("5") || function.equals("7") || function.equals("9")) {
            logger.debug("-----isSupportNCCARD-----支持非接卡功能");
            return true;
        } else {
            logger.debug("-----isSupportNCCARD-----不支持非接卡功能");
            return false;
        }
    }

    /**
     * Bridges the audio driver's listener to this controller's Runnables. onDeviceReady and
     * onReceivedData do nothing. The error and decode-error callbacks post the shared Runnables
     * without setting errorMsg or decodeResult, so the listener receives whatever those fields
     * already hold.
     */
    private class CSwiperStateAdapter implements com.cswiper.driver.CSwiperController.CSwiperStateChangedListener {

        @Override
        public void onDecodeError(com.cswiper.driver.CSwiperController.DecodeResult result) {
            handler.post(CSwiperController.this.onDecodeError);
        }

        @Override
        public void onDevicePlugged() {
            handler.post(CSwiperController.this.onDevicePlugged);
        }

        @Override
        public void onDeviceReady() {
        }

        @Override
        public void onDeviceUnplugged() {
            handler.post(CSwiperController.this.onDeviceUnplugged);
        }

        @Override
        public void onError(int errorCode, String message) {
            handler.post(CSwiperController.this.onError);
        }

        @Override
        public void onInterrupted() {
            handler.post(CSwiperController.this.onInterrupted);
        }

        @Override
        public void onNoDeviceDetected() {
            handler.post(CSwiperController.this.onNoDeviceDetected);
        }

        @Override
        public void onReceivedData(byte[] data, int length) {

        }

        @Override
        public void onTimeout(int timeoutSec) {
            handler.post(CSwiperController.this.onTimeout);
        }

        @Override
        public void onWaitingForDevice() {
            handler.post(CSwiperController.this.onWaitingForDevice);
        }

    }

    /**
     * 设备插入事件
     */
    private Runnable onDevicePlugged = new Runnable() {

        // Like every Runnable below, it runs on the Handler's thread and does nothing when no
        // listener was supplied.
        @Override
        public void run() {
            if (listener != null) {
                listener.onDevicePlugged();
            }
        }
    };
    /**
     * 
     * 设备连接事件
     *
     */
    private Runnable onDeviceConnected = new Runnable() {

        @Override
        public void run() {
            if (listener != null) {
                listener.onDeviceConnected();
            }
        }
    };

    private Runnable onWaitingForDevice = new Runnable() {

        @Override
        public void run() {
            if (listener != null) {
                listener.onWaitingForDevice();
            }
        }
    };
    private Runnable onDeviceUnplugged = new Runnable() {

        @Override
        public void run() {
            if (listener != null) {
                listener.onDeviceUnplugged();
            }
        }
    };

    /**
     * 等待刷卡
     */
    private Runnable onWaitingForCardSwipe = new Runnable() {

        @Override
        public void run() {
            if (listener != null) {
                listener.onWaitingForCardSwipe();
            }
        }
    };
    /**
     * 等待输入密码
     */
    private Runnable onWaitingForPinEnter = new Runnable() {

        @Override
        public void run() {
            if (listener != null) {
                listener.onWaitingForPinEnter();
            }
        }
    };
    /**
     * 出现异常
     */
    private Runnable onError = new Runnable() {
        @Override
        public void run() {
            // errorMsg is read when the Runnable runs, not when it was posted, so a second error
            // written before then replaces the first message.
            if (listener != null) {
                listener.onError(errorMsg);
            }
        }
    };
    private Runnable onInterrupted = new Runnable() {

        @Override
        public void run() {
            if (listener != null) {
                listener.onInterrupted();
            }
        }
    };
    private Runnable onTimeout = new Runnable() {

        @Override
        public void run() {
            if (listener != null) {
                listener.onTimeout();
            }
        }
    };
    private Runnable onDecodeCompleted = new Runnable() {

        @Override
        public void run() {
            // The trade type and remark arguments are always empty strings. The track data joins
            // track 1 and tracks 2/3 with "@", and the service code and expiry date are cleared
            // once the listener has been called.
            if (listener != null) {
                listener.onDecodeCompleted("", cardData.getKsn(), cardData.getFirstTrackData() + "@" + cardData.getSecondThirdTrackData(), cardData.getTrack1Length(),
                        cardData.getTrack2Length(), cardData.getTrack3Length(), cardData.getRandomNumber(), cardData.getMaskedPAN(), cardData.getExpiryDate(), "");
                serCode = null;
                expiryDate = null;
            }
        }
    };
    private Runnable onPinInputCompleted = new Runnable() {

        @Override
        public void run() {
            if (listener != null) {
                // Reads the values that the PIN listener stored in cardData; the MAC fields are
                // passed as the raw bytes from the event.
                listener.onPinInputCompleted(cardData.getRandomNumber(), cardData.getPIN(), cardData.getPinLength(), cardData.getMacRandom(), cardData.getMac());
            }
        }
    };
    private Runnable onDecodeError = new Runnable() {

        @Override
        public void run() {
            if (listener != null) {
                listener.onDecodeError(decodeResult);
            }
        }
    };

    private Runnable onDecodingStart = new Runnable() {

        @Override
        public void run() {
            if (listener != null) {
                listener.onDecodingStart();
            }
        }
    };
    private Runnable onCardSwipeDetected = new Runnable() {

        @Override
        public void run() {
            if (listener != null) {
                listener.onCardSwipeDetected();
            }
        }
    };
    private Runnable onNoDeviceDetected = new Runnable() {

        @Override
        public void run() {
            if (listener != null) {
                listener.onNoDeviceDetected();
            }
        }
    };
    private Runnable onDeviceDisconnected = new Runnable() {

        @Override
        public void run() {
            if (listener != null) {
                listener.onDeviceDisconnected();
            }
        }
    };

    /**
     * A one-shot latch that turns the reader's asynchronous callback into a blocking wait for
     * swipCard. The done flag covers an event that arrives before await is called, so that notify
     * is not lost.
     */
    private class SyncEventListener<T extends DeviceEvent> implements DeviceEventListener<T> {
        private T event;
        private final Object lock = new Object();
        private boolean done = false;

        @Override
        public void onEvent(T event, Handler handler) {
            this.event = event;
            synchronized (lock) {
                done = true;
                lock.notify();
            }
        }

        @Override
        public Handler getUIHandler() {
            return null;
        }

        /**
         * Returns at once if the event has already arrived; otherwise it waits once on the lock,
         * and an interrupt from stopCSwiper ends the wait with InterruptedException.
         */
        void await() throws InterruptedException {
            synchronized (lock) {
                if (!done) {
                    lock.wait();
                }
            }
        }
    }

}
