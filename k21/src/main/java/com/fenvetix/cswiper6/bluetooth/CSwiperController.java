/*
 * Drives a K21 card terminal and reports each step to a listener. connect() and disconnect()
 * manage one Device under btLock. Card reading, PIN entry and second issuance run on their own
 * background threads; the other public methods call doConnect() first and then use a device module
 * directly. Results are handed over through shared fields (errorMsg, cardData, decodeResult,
 * serviceCode, expiryDate): a worker sets a field, then posts one of the Runnable fields to the
 * Handler, whose run() reads it and calls CSwiperStateChangedListener. For an IC card,
 * setStartParameter must store the trade types and online flag before startCSwiper, and the EMV
 * controller it creates is later used by cancelEmv and doSecondIssuance.
 */
package com.fenvetix.cswiper6.bluetooth;

import android.content.Context;
import android.os.Handler;

import com.newland.me.K21Driver;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.UpdateAppOrFirmwareResult;
import com.newland.mtype.UpdateAppState;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.cardreader.PeripheralMonitor;
import com.newland.mtype.module.common.emv.AIDConfig;
import com.newland.mtype.module.common.emv.CAPublicKey;
import com.newland.mtype.module.common.emv.EmvAlgorithmType;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.PinConfirmType;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtype.module.common.security.SecurityModule;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.k21.K21ConnParams;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CSwiperController {
	private DeviceLogger logger = DeviceLoggerFactory.getLogger(CSwiperController.class);
	/**
	 * Map keys under which getSwipeCardExtendData returns the service code and expiry date of the
	 * last magnetic stripe read.
	 */
	public static final String SERVICECODE = "serviceCode";
	public static final String EXPIRYDATE = "expiryDate"; // 有效期

	/**
	 * Seconds openCardReader waits for a card before it reports a timeout.
	 */
	private static final Integer TIMEOUT = 60;

	/**
	 * Keys into dataMap. setStartParameter only accepts an Integer for these two and a Boolean for
	 * ONLINE_FLAG, and swipCard reads all three for an IC card transaction.
	 */
	private static final Integer TRADE_TYPE_8583 = 4;
	private static final Integer TRADE_TYPE_CUSTOM = 5;
	private static final Integer ONLINE_FLAG = 6;
	/**
	 * setConnectParams uses find(), so the text only has to contain "btaddr:" followed by at least
	 * one letter, digit, hyphen or colon somewhere.
	 */
	private static final Pattern btAddressPattern = Pattern.compile("btaddr:([A-Za-z0-9\\-\\:])");
	private String btaddr = null;
	private DeviceDriver driver = new K21Driver();
	/**
	 * Null while disconnected; connect sets it and disconnect clears it, both under btLock.
	 */
	private Device device;
	private BTDeviceInnerState btstate = BTDeviceInnerState.STATE_DISCONNECTED;
	/** Guards device and btstate; btstate itself is reassigned, so it can't serve as the lock. */
	private final Object btLock = new Object();
	private CSwiperStateChangedListener listener;
	private EmvControllerListener emvListener;
	/**
	 * Start parameters for the next IC card transaction; swipCard clears the map as soon as it
	 * reads it, so each IC transaction needs them set again.
	 */
	private Map<Integer, Object> dataMap = new HashMap<>();
	/**
	 * Created on every IC card read and kept afterwards, so cancelEmv, PIN cancellation and second
	 * issuance act on the most recent EMV transaction.
	 */
	private EmvTransController controller;
	private Context context;
	private Handler handler;
	/**
	 * Replaced by a successful stripe read or a successful PIN entry; the onDecodeCompleted and
	 * onPinInputCompleted runnables read whichever was stored last.
	 */
	private CardData cardData;
	private Boolean isICcardTrade = false;
	/**
	 * Set by a successful stripe read and cleared once onDecodeCompleted has reached a non-null
	 * listener, so getSwipeCardExtendData only sees them until that callback returns.
	 */
	private String serviceCode;
	private String expiryDate;
	//存放异常信息
	private String errorMsg ;
	private DecodeResult decodeResult;
	private static final String REGEX_AMOUNT = "^([1-9]\\d*|0)(\\.\\d{1,2})?$";

	/**
	 * Kept so that stopCSwiper can interrupt whichever workers are still running.
	 */
	private Thread swipeThread;
	private Thread pinInputThread;
	private Thread secondIssuanceThread;
	private CSwiperControllerState cSwiperState = CSwiperControllerState.STATE_IDLE;

	public enum BTDeviceInnerState {
		STATE_CONNECTED,
		STATE_DISCONNECTED,
	}
	public enum DecodeResult {
		/**
		 * swipCard only ever reports DECODE_SWIPE_FAIL; getDecode gives the numeric code of each
		 * value.
		 */
		DECODE_SWIPE_FAIL(1),
		DECODE_CRC_ERROR(2),
		DECODE_COMM_ERROR(3),
		DECODE_UNKNOWN_ERROR(4);
		private int decode;

		DecodeResult(int decode) {
			this.decode = decode;
		}

		public int getDecode() {
			return decode;
		}
	}
	/**
	 * getState exposes a numeric code from 1 to 4; swipCard moves to RECORDING while it waits for
	 * a card and to DECODING after a stripe read, and stopCSwiper returns to IDLE.
	 */
	public enum CSwiperControllerState {
		STATE_IDLE(1),
		STATE_WAITING_FOR_DEVICE(2),
		STATE_RECORDING(3),
		STATE_DECODING(4);

		private int state;

		CSwiperControllerState(int state) {
			this.state = state;
		}

		public int getState() {
			return state;
		}
	}
	/**
	 * The SDK listener built in swipCard forwards only the online, fallback and finished callbacks
	 * to these methods; its PIN entry, application selection and transfer confirmation callbacks
	 * are empty there.
	 */
	public interface EmvControllerListener{
		public void onRequestSelectApplication(EmvTransInfo arg0) throws Exception;
		public void onRequestTransferConfirm(EmvTransInfo arg0) throws Exception;
		public void onRequestPinEntry(EmvTransInfo arg0) throws Exception;
		public void onRequestOnline(EmvTransInfo arg0) throws Exception;
		public void onEmvFinished(boolean arg0, EmvTransInfo arg1) throws Exception;
		public void onFallback(EmvTransInfo arg0) throws Exception;
	}
	/**
	 * Every method is called from a Runnable posted to handler, so it runs on the thread that
	 * constructed the controller.
	 */
	public interface CSwiperStateChangedListener {
		public void onDevicePlugged();
		public void onDeviceUnplugged();
		public void onWaitingForDevice();
		public void onDeviceConnected();
		public void onWaitingForCardSwipe();
		public void onWaitingForPinEnter();
		public void onError(String errorState);
		public void onInterrupted();
		public void onTimeout();
		public void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length, int track2Length, int track3Length, String maskedPAN, String expiryDate, String cardHolderName, String pan);
		public void onPinInputCompleted(String maskedPIN, int pinLength);
		public void onDecodeError(DecodeResult decodeError);
		public void onDecodingStart();
		public void onCardSwipeDetected();
		public void onNoDeviceDetected();
		public void onDeviceDisconnected();
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so the constructor must run on a thread
	 * that has one, and every listener callback is delivered there.
	 */
	public CSwiperController(Context context,  CSwiperStateChangedListener l, EmvControllerListener emvListener) throws Exception {
		this.context=context;
		listener = l;
		this.emvListener = emvListener;
		handler = new Handler();
		cardData = null;
		dataMap.clear();
	}

	///////////////////////////////bluetooth inner function/////////////////////////////////////////////
	private void disconnect() {
		synchronized (btLock) {
			try {
				//先彻底停止操作
				stopCSwiper();
			} catch (Exception e1) {
				logger.info("stopCSwiper failed", e1);
			} finally {
				try {
					//遭遇各种异常，无论因为何种原因都要负责最后关闭连接销毁设备的责任
					if (device != null && device.isAlive()) {
						device.destroy();
					}
					device = null;
				} catch (Exception e) {
					logger.info("failed to destroy bt device!", e);
				} finally {
					device = null;
					//无论如何状态也必须是disconnected
					this.btstate = BTDeviceInnerState.STATE_DISCONNECTED;
				}
			}
		}

	}

	/**
	 * Returns at once when already connected, which lets every operation call it first without
	 * opening a second link. On failure the state stays DISCONNECTED and the caught throwable is
	 * thrown again.
	 */
	private void connect() throws Exception {
		synchronized (btLock) {
			if (BTDeviceInnerState.STATE_DISCONNECTED != btstate) {
				logger.info("illegal bt state to connect!" + btstate);
				return;
			}
			try {
				K21ConnParams connParams = new K21ConnParams();
                // Every event from this listener is cast to ConnectionCloseEvent; handling it
                // notifies the listener and then tears the link down through disconnect().
                device = driver.connect(context, connParams, new DeviceEventListener() {
                    @Override
                    public Handler getUIHandler() {
                        return null;
                    }

                    @Override
                    public void onEvent(DeviceEvent deviceEvent, Handler handler) {
                        handleConnectionClose((ConnectionCloseEvent)deviceEvent, handler);
                    }

                    public void handleConnectionClose(ConnectionCloseEvent event, Handler handler) {
                        // Posts to the controller's own handler rather than the handler parameter,
                        // so the disconnect callback reaches the constructing thread like every
                        // other callback.
                        CSwiperController.this.handler.post(onDeviceDisconnected);
                        disconnect();
                    }

                });

				logger.debug("connect to bt device success!" + btaddr);
				// The state only becomes CONNECTED after driver.connect returned a device.
				this.btstate = BTDeviceInnerState.STATE_CONNECTED;
				try {
					// A failed notification is only logged and does not count as a failed
					// connection.
					handler.post(onDeviceConnected);
				} catch (Exception e) {
					logger.error("notify onDeviceConnected event failed!", e);
				}
			} catch (Throwable e) {

				logger.error("connect to bt device failed!", e);
				this.btstate = BTDeviceInnerState.STATE_DISCONNECTED;
				if (e instanceof Exception) throw (Exception) e;
				else if (e instanceof Error) throw (Error) e;
			}
		}

	}

	/////////////////////////////////////button event////////////////////////////////////////////////
	//detectAudio action and detectDeviceChange action can not support for this application.
	//here create UnsupportedOperationException ,the front playform or client can capture this Exception.
	public void deleteCSwiper() {
		// Stops all running work and closes the link; a later operation connects again on demand.
		this.disconnect();
	}

	public void setDetectDeviceChange(boolean bln) {
		throw new UnsupportedOperationException("not support this application yet!");
	}
	public boolean detectDeviceChange() {
		throw new UnsupportedOperationException("not support this application yet!");
	}

	/**
	 * Returns immediately. Connecting and reading the card happen on swipeThread, and the outcome
	 * arrives only through the listener.
	 */
	public void startCSwiper(final String amount, final ModuleType[] types, final int workingKeyIndex) {
        swipeThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    connect();
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMsg = "设备连接失败!";
                    handler.post(onError);
                    return;
                }
                try {
                    swipCard(amount, types, workingKeyIndex);
                } catch (Exception e) {
                    if (e instanceof InterruptedException) {
                        handler.post(onInterrupted);
                        return;
                    }
                    errorMsg = "读卡失败 " + e.getMessage();
                    handler.post(onError);
                }
            }
        });
        swipeThread.start();
	}

	/**
	 * Checks the amount, waits for a card, then either starts an EMV transaction for a chip card
	 * or reads and encrypts the stripe tracks. Every failure is reported through the listener and
	 * never thrown.
	 */
	private void swipCard(String amount, ModuleType[] types, int workingKeyIndex){
		//1. amount convert
		isICcardTrade = false;
		BigDecimal parsedAmount = null;
		// The regex is matched against the untrimmed text and only the parse trims it, so "10.5"
		// becomes 10.5 while " 10" is rejected; a null or blank amount leaves parsedAmount null.
		if(null != amount && !amount.trim().equals("")){
			if(!Pattern.compile(REGEX_AMOUNT).matcher(amount).matches()){
				errorMsg = "金额输入有误!";
				handler.post(onError);
				return;
			}
			parsedAmount = new BigDecimal(amount.trim());
		}
		//2. read card
		CardReader cr = (CardReader) device.getStandardModule(ModuleType.COMMON_CARDREADER);
		if(cr == null){
			errorMsg = "开启读卡器失败!";
			handler.post(onError);
			return;
		}
		// The state is set before the reader opens, so getCSwiperState reports RECORDING while the
		// thread is waiting for a card.
		cSwiperState = CSwiperControllerState.STATE_RECORDING;
		handler.post(onWaitingForCardSwipe);
		EventWaiter<OpenCardReaderEvent> cardRWaiter = new EventWaiter<>();
		try {
			// openCardReader reports through cardRWaiter, and waitForEvent blocks this thread
			// until that event arrives. An interrupt from stopCSwiper ends the wait with
			// InterruptedException, which is reported as onInterrupted.
			cr.openCardReader(null,types, TIMEOUT, TimeUnit.SECONDS, true, cardRWaiter);
			cardRWaiter.waitForEvent();
		} catch (Exception e) {
			cr.cancelCardRead();
			if (e instanceof ProcessTimeoutException){
				handler.post(onTimeout);
				return;
			}
			else if (e instanceof InterruptedException) {
				handler.post(onInterrupted);
				return;
			}else{
				errorMsg = "打开读卡器失败!";
				handler.post(onError);
				return;
			}
		}
		// Checked in order: no event, then a timeout, then a user cancel or no opened reader, then
		// any other failure. Only an event that passes all four leads to card handling.
		OpenCardReaderEvent event = cardRWaiter.event;
		if (null == event) {
			errorMsg = "打开读卡器失败!";
			handler.post(onError);
			return;
		}
		if (null != event.getException() && event.getException() instanceof ProcessTimeoutException) {
			handler.post(onTimeout);
			return;
		}
		ModuleType[] openCardReaders = event.getOpenedCardReaders();
		if (event.isUserCanceled() || openCardReaders == null || openCardReaders.length <= 0) {
			handler.post(onInterrupted);
			return;
		}
		if (!event.isSuccess()) {
			errorMsg = "打开读卡器失败!";
			handler.post(onError);
			return;
		}
		handler.post(onCardSwipeDetected);
		// Only the first opened reader decides how the card is handled.
		switch (openCardReaders[0]) {
		case COMMON_ICCARD:
			isICcardTrade = true;
			EmvModule emvModule = (EmvModule) device.getStandardModule(ModuleType.COMMON_EMV);
			controller = emvModule.getEmvTransController(EmvAlgorithmType.FENVETIX, new com.newland.mtype.module.common.emv.EmvControllerListener() {

				@Override
				public void onRequestOnline(EmvTransController controller,
						EmvTransInfo transInfo) throws Exception {
					if (emvListener!=null)emvListener.onRequestOnline(transInfo);
				}
				//fallback
				@Override
				public void onFallback(EmvTransInfo transInfo) throws Exception {
					if(emvListener!= null) emvListener.onFallback(transInfo);
				}

				// An error callback without an exception posts nothing.
				@Override
				public void onError(EmvTransController controller, Exception e) {
					if (null != e) {
						errorMsg = e.getMessage();
						handler.post(onError);
					}
				}

				@Override
				public void onEmvFinished(boolean isSuccess, EmvTransInfo transInfo) throws Exception {
					if (emvListener!=null) {emvListener.onEmvFinished(isSuccess, transInfo);}
				}

				@Override
				public void onRequestPinEntry(EmvTransController controller,
						EmvTransInfo transInfo) throws Exception {
				}
				@Override
				public void onRequestSelectApplication(
						EmvTransController controller, EmvTransInfo transInfo)
						throws Exception {

				}
				@Override
				public void onRequestTransferConfirm(
						EmvTransController controller, EmvTransInfo transInfo)
						throws Exception {
				}
			});
			// An empty map means setStartParameter was never called since the last IC transaction.
			if(dataMap.isEmpty()){
				errorMsg = "交易信息未设置!";
				handler.post(onError);
				return;
			}
			Integer tradeType8583 = (Integer) dataMap.get(TRADE_TYPE_8583);
			Integer customTradeType = (Integer) dataMap.get(TRADE_TYPE_CUSTOM);
			Boolean onlineFlag = (Boolean)dataMap.get(ONLINE_FLAG);
			// Cleared before the null checks, so after a rejection all three values have to be set
			// again.
			dataMap.clear();
			if(null == tradeType8583 || null == customTradeType || null == onlineFlag){
				errorMsg = "ic卡交易请先设置交易类型!";
				handler.post(onError);
				return;
			}
			// parsedAmount stays null when the amount was null or blank.
			controller.startEmv(tradeType8583,customTradeType,parsedAmount, onlineFlag);
			break;
		case COMMON_SWIPER:
			Swiper swiper = (Swiper) device.getStandardModule(ModuleType.COMMON_SWIPER);
			SwipResult readEncryptResult = null;
			try {
				SwiperReadModel[] swiperModels = new SwiperReadModel[] {
						SwiperReadModel.READ_FIRST_TRACK,
						SwiperReadModel.READ_SECOND_TRACK,
						SwiperReadModel.READ_THIRD_TRACK };
				// Reads all three tracks encrypted under the working key at workingKeyIndex.
				readEncryptResult = swiper.readEncryptResult(swiperModels,
						new WorkingKey(workingKeyIndex), "BY_FENVETIX_KAIDIANBAO_MODEL", null,
						null);
			} catch (Exception e) {
				if (e instanceof ProcessTimeoutException) {
					handler.post(onTimeout);
					return;
				}
				errorMsg = "读取磁条卡信息失败!";
				handler.post(onError);
				return;
			}
			cSwiperState = CSwiperControllerState.STATE_DECODING;
			handler.post(onDecodingStart);

			String maskedPan;
			int trk1len = 0;
			int trk2len = 0;
			int trk3len = 0;
			// Any result type other than SUCCESS becomes DECODE_SWIPE_FAIL.
			if (readEncryptResult.getRsltType() == SwipResultType.SUCCESS) {
				cardData = new CardData();
				// getKSN runs doConnect and queries the security module again while the card is
				// being handled.
				cardData.setKsn(getKSN());
				byte[] secondTrackData = readEncryptResult.getSecondTrackData();
				byte[] thirdTrackData = readEncryptResult.getThirdTrackData();
				trk2len = secondTrackData == null ? 0 : secondTrackData.length;
				trk3len = thirdTrackData == null ? 0 : thirdTrackData.length;
				// Track 3 is appended directly after track 2 with no separator; the stored lengths
				// let a receiver split them. For example, a 19-byte track 2 and no track 3 give a
				// 19-byte array and a 38-character hex string.
				byte[] secondThirdTrackData = new byte[trk2len + trk3len];
				if (trk2len != 0)
					System.arraycopy(secondTrackData, 0, secondThirdTrackData, 0, trk2len);
				if (trk3len != 0)
					System.arraycopy(thirdTrackData, 0, secondThirdTrackData, trk2len, trk3len);
				cardData.setSecondThirdTrackData(ISOUtils.hexString(secondThirdTrackData));
				byte[] firstTrackData = null;

				if (readEncryptResult.getFirstTrackData() != null) {
					firstTrackData = readEncryptResult.getFirstTrackData();
					trk1len = firstTrackData.length;
					cardData.setFirstTrackData(ISOUtils.hexString(firstTrackData));
				} else {
					cardData.setFirstTrackData("");
				}
				cardData.setTrack1Length(trk1len);
				cardData.setTrack2Length(trk2len);
				cardData.setTrack3Length(trk3len);
				String pan = readEncryptResult.getAccount().getAcctNo();
				// Each "E" becomes "*" and each "F" is dropped, so "1234EEEE5678F" becomes
				// "1234****5678".
				if (null != pan)
					maskedPan = pan.replace("E", "*").replace("F", "");
				else
					maskedPan = pan;
				cardData.setMaskedPAN(maskedPan);
				cardData.setExpiryDate(readEncryptResult.getValidDate());
				serviceCode = readEncryptResult.getServiceCode();
				expiryDate = readEncryptResult.getValidDate();
				cardData.setAcctNo(readEncryptResult.getAccount().getAcctNo());
				handler.post(onDecodeCompleted);
			} else {
				decodeResult = DecodeResult.DECODE_SWIPE_FAIL;
				handler.post(onDecodeError);
				return;
			}
			break;
		// Any other opened module type ends the read with an error.
		default:
			errorMsg = "不支持的刷卡类型!";
			handler.post(onError);
			break;
		}

	}

	/**
	 * Runs on its own thread. Whether an EMV controller exists is only checked when that thread
	 * starts.
	 */
	public void doSecondIssuance(SecondIssuanceRequest secondIssuanceRequest) throws Exception{
		secondIssuanceThread = new SecondIssuanceThread(secondIssuanceRequest);
		secondIssuanceThread.start();
	}
	/**
	 * These EMV configuration methods connect first and return false when no EMV module could be
	 * reached; a connection failure is also reported through onError.
	 */
	public boolean clearAllCAPublicKey(byte[] cklist) {
		doConnect();
		EmvModule emvModule = getEmvModule();
		return emvModule != null && emvModule.clearAllCAPublicKey(EmvAlgorithmType.FENVETIX, cklist);
	}

	public boolean deleteCAPublicKey(byte[] rid, int index) {
		doConnect();
		EmvModule emvModule = getEmvModule();
		return emvModule != null && emvModule.deleteCAPublicKey(EmvAlgorithmType.FENVETIX, rid, index);
	}

	public boolean addCAPublicKey(byte[] cklist, CAPublicKey capublickey) {
		doConnect();
		EmvModule emvModule = getEmvModule();
		return emvModule != null && emvModule.addCAPublicKey(EmvAlgorithmType.FENVETIX, cklist, capublickey);
	}

	public boolean clearAllAID() {
		doConnect();
		EmvModule emvModule = getEmvModule();
		return emvModule != null && emvModule.clearAllAID(EmvAlgorithmType.FENVETIX);
	}

	public boolean addAID(AIDConfig aidconfig) {
		doConnect();
		EmvModule emvModule = getEmvModule();
		return emvModule != null && emvModule.addAID(EmvAlgorithmType.FENVETIX, aidconfig);
	}

	public boolean deleteAID(byte[] reqbytes) {
		doConnect();
		EmvModule emvModule = getEmvModule();
		return emvModule != null && emvModule.deleteAID(EmvAlgorithmType.FENVETIX, reqbytes);
	}

	/**
	 * Connects if needed, then interrupts running work and resets the device through stopCSwiper.
	 */
	public void resetScreen() {
		doConnect();
		stopCSwiper();
	}

	/**
	 * Returns null after posting onError when the connection fails.
	 */
	private EmvModule getEmvModule(){
		try {
			connect();
		} catch (Exception e) {
			e.printStackTrace();
			errorMsg = "设备连接失败!";
			handler.post(onError);
			return null;
		}
		return (EmvModule) device.getStandardModule(ModuleType.COMMON_EMV);
	}

	/**
	 * Failures are reported through onError and not thrown; false tells the caller that no device
	 * is connected.
	 */
	private boolean doConnect() {
		try {
			connect();
		} catch (Exception e) {
			e.printStackTrace();
			errorMsg = "设备连接失败!";
			handler.post(onError);
			return false;
		}
		return true;
	}

	/**
	 * Also called from disconnect while btLock is held. Interrupting only wakes a worker that is
	 * blocked in an interruptible wait; a failed reset is only logged.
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
        this.isICcardTrade = false;
        if (null != device && device.isAlive()) {
             try {
            	 device.reset();
            } catch (Exception e) {
                logger.debug("reset command is unuseful!");
            }
        }
    }

	/**
	 * Returns immediately. The PIN is captured on pinInputThread and reported through
	 * onPinInputCompleted, onTimeout, onInterrupted or onError.
	 */
	public void startInputPin(final int workingKeyIndex,final String accNo) {
		this.pinInputThread = new PinInputThread(workingKeyIndex,accNo);
		this.pinInputThread.start();
	}
	/**
	 * The event listener sorts the result: a user cancel also cancels the EMV transaction during
	 * an IC card trade; success replaces cardData with a new object that holds only the encrypted
	 * PIN and its length; a timeout and other failures are reported separately. An event that
	 * matches none of these branches posts nothing.
	 */
	private void pinInput(int index,String accNo) {
		handler.post(onWaitingForPinEnter);
		PinInput pinInput = (PinInput)device.getStandardModule(ModuleType.COMMON_PININPUT);
		try {
			pinInput.startStandardPinInput(new WorkingKey(index),PinManageType.FIXED_FENVETIX,AccountInputType.USE_ACCOUNT, accNo, 12, new byte[] { 0x46, 0x46, 0x46,
					0x46, 0x46, 0x46, 0x46, 0x46, 0x46, 0x46 },
					  PinConfirmType.ENABLE_ENTER, "",
					 60L, TimeUnit.SECONDS, null, new PeripheralMonitor[]{PeripheralMonitor.CHECK_TRACK}, new DeviceEventListener<PinInputEvent>() {

				@Override
				public Handler getUIHandler() {
					return null;
				}

				@Override
				public void onEvent(PinInputEvent event, Handler handler) {
					try {
						if(event.isUserCanceled()){
							if(isICcardTrade){//ic卡交易 终端取消密码输入
								controller.cancelEmv();
							}
							CSwiperController.this.handler.post(onInterrupted);
							return;
						}else if(event.isSuccess()){

							cardData = new CardData();
							byte[] encrypPin = event.getEncrypPin();
							cardData.setPIN(ISOUtils.hexString(encrypPin));
							cardData.setPinLength(event.getInputLen());
							CSwiperController.this.handler.post(onPinInputCompleted);
							return;
						} else{
							if(null != event.getException()) {
								if (event.getException() instanceof ProcessTimeoutException) {
									CSwiperController.this.handler.post(onTimeout);
									return;
								} else{
									errorMsg = "密码输入失败!";
									CSwiperController.this.handler.post(onError);
									return;
								}
							}else if(event.isFailed()){
								errorMsg = "密码输入失败!";
								CSwiperController.this.handler.post(onError);
								return;
							}
						}

					}catch (Exception e){
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			if(e instanceof ProcessTimeoutException){
				handler.post(onTimeout);
				return;
			}
			errorMsg = "密码输入失败!";
			handler.post(onError);
		}
	}

	/**
	 * Returns quietly when no connection can be made; doConnect has already posted onError.
	 */
	public void cancelPininput() {
		if (!doConnect()) return;
		PinInput module = ((PinInput) device.getStandardModule(ModuleType.COMMON_PININPUT));
		module.cancelPinInput();
	}
	public void cancelCardRead() {
		if (!doConnect()) return;
		CardReader module = ((CardReader) device.getStandardModule(ModuleType.COMMON_CARDREADER));
		module.cancelCardRead();
	}

	/**
	 * Reads btstate without taking btLock, so the answer can change right after it is returned.
	 */
	public boolean isDevicePresent() {
		if(BTDeviceInnerState.STATE_CONNECTED == btstate) return true;
		return false;
	}

	/////////////////////////////////////property
	public String getCSwiperKsn() {
		return getKSN();
	}
	public CSwiperControllerState getCSwiperState() {
		return cSwiperState;
	}

////////////////////////////////////////////event/////////////////////////////////////////////////////
	private Runnable onDeviceConnected = new Runnable() {
		public void run() {
			if (listener != null)
				listener.onDeviceConnected();
		}
	};

	private Runnable onWaitingForCardSwipe = new Runnable() {
		public void run() {
			if (listener != null)
				listener.onWaitingForCardSwipe();
		}
	};

	private Runnable onWaitingForPinEnter = new Runnable() {
		public void run() {
			if (listener != null)
				listener.onWaitingForPinEnter();
		}
	};

	/**
	 * Like the other runnables, this one reads the shared field when it runs and not when it was
	 * posted, so a later write to errorMsg before the Handler runs is what the listener receives.
	 */
	private Runnable onError = new Runnable() {
		public void run() {
			if (listener != null)
				listener.onError(errorMsg);
		}
	};

	private Runnable onInterrupted = new Runnable() {
		public void run() {
			if (listener != null)
				listener.onInterrupted();
		}
	};

	private Runnable onTimeout = new Runnable() {
		public void run() {
			if (listener != null)
				listener.onTimeout();
		}
	};
	
	/**
	 * encTracks joins the track 1 hex and the combined track 2 and 3 hex with "@"; without track 1
	 * it starts with "@". formatID and cardHolderName are always passed as empty strings.
	 */
	private Runnable onDecodeCompleted = new Runnable() {
		public void run() {
			if (listener != null) {
				listener.onDecodeCompleted("", cardData.getKsn(), cardData.getFirstTrackData() + "@" + cardData.getSecondThirdTrackData(), cardData.getTrack1Length(), cardData.getTrack2Length(), cardData.getTrack3Length(), cardData.getMaskedPAN(),  cardData.getExpiryDate(),"", cardData.getAcctNo());

				// 置空
				serviceCode = null;
				expiryDate = null;
			}
		}
	};
	
	private Runnable onPinInputCompleted = new Runnable() {
		public void run() {
			if (listener != null)
				listener.onPinInputCompleted(cardData.getPIN(), cardData.getPinLength());
		}
	};
	
	private Runnable onDecodeError = new Runnable() {
		public void run() {
			if (listener != null)
				listener.onDecodeError(decodeResult);
		}
	};
	
	private Runnable onDecodingStart = new Runnable() {
		public void run() {
			if (listener != null)
				listener.onDecodingStart();
		}
	};
	
	private Runnable onCardSwipeDetected = new Runnable() {
		public void run() {
			if (listener != null)
				listener.onCardSwipeDetected();
		}
	};
	
	private Runnable onDeviceDisconnected = new Runnable() {
		public void run() {
			if (listener != null)
				listener.onDeviceDisconnected();
		}
	};

	/**
	 * Returns null when no connection could be made.
	 */
	public UpdateAppOrFirmwareResult UpdateAppOrFirmware(UpdateAppState state, byte[] packageBytes) {
		if (!doConnect()) return null;
		return device.UpdateAppOrFirmware(state, packageBytes);
	}

	public PrinterStatus fetchPrinterStatus() {//读取打印机状态
		if (!doConnect()) return null;
		Printer printer = (Printer) device.getStandardModule(ModuleType.COMMON_PRINTER);
		return printer.getStatus();
	}

	/**
	 * init runs before each print, and printing waits for up to 60 seconds.
	 */
	public void print(String msg) {
		if (!doConnect()) return;
		Printer printer = (Printer) device.getStandardModule(ModuleType.COMMON_PRINTER);
		printer.init();
		printer.print(msg, 60L, TimeUnit.SECONDS);
	}

	/**
	 * The connect result is ignored; only a missing controller is reported.
	 */
	public void cancelEmv(boolean capture) {
		doConnect();
		if (null == controller) {
			errorMsg = "EmvTransController is null!";
			handler.post(onError);
			return;
		}
 		controller.cancelEmv(capture);
	}

	/**
	 * A flag outside the two trade type keys is accepted with any value, except ONLINE_FLAG, which
	 * needs a Boolean. For example, (4, 3) and (6, true) are stored, while (4, "3") and (6, 1)
	 * return false.
	 */
	public boolean setStartParameter(int flag,Object data) {
		if((flag != TRADE_TYPE_8583 && flag != TRADE_TYPE_CUSTOM) || (data instanceof Integer)){
			if(flag==ONLINE_FLAG && !(data instanceof Boolean)){
				return false;
			}
			dataMap.put(flag,data);
			return true;
		}
		return  false;
	}

	/**
	 * Throws unless exactly one element is given. The address kept is everything after the first
	 * seven characters, which is the text after "btaddr:" when the string starts with that prefix.
	 */
	public boolean setConnectParams(String[] params) {
		if (params.length != 1) {
			throw new IllegalArgumentException("params length should be 1!");
		}
		Matcher matcher = btAddressPattern.matcher(params[0]);
		if (!matcher.find()) {
			logger.error("illegal format:" + params[0]);
			return false;
		}
		this.btaddr = params[0].substring(7);
		return true;
	}

	/** 扩展数据*/
	public Map<String, Object> getSwipeCardExtendData() {
	    Map<String,Object> map = new HashMap<>();
	    map.put(SERVICECODE, serviceCode);
	    map.put(EXPIRYDATE,expiryDate);
	    return map;
	}

	/**
	 * Connects on demand and returns null when that fails.
	 */
	public String getKSN() {
		if (!this.doConnect()) return null;
		SecurityModule securityModule = (SecurityModule) device
				.getStandardModule(ModuleType.COMMON_SECURITY);
		return securityModule.getDeviceInfo().getKSN();
	}

	/**
	 * Turns the asynchronous card reader callback into a blocking wait for one event.
	 * eventReceived lets waitForEvent return at once when the event arrived before the wait began,
	 * and each read uses its own instance.
	 */
	private class EventWaiter<T extends DeviceEvent> implements DeviceEventListener<T>{
		private T event;
		private final Object lock = new Object();
		private boolean eventReceived = false;

		@Override
		public void onEvent(T event, Handler handler) {
			this.event = event;
			synchronized (lock) {
				eventReceived = true;
				lock.notify();
			}
		}

		@Override
		public Handler getUIHandler() {
			return null;
		}

		void waitForEvent() throws InterruptedException {
			synchronized (lock) {
				if (!eventReceived)
					lock.wait();
			}
		}
	}

	/**
	 * Connects and then starts PIN entry on this thread; any exception either of them throws is
	 * reported as a PIN input error.
	 */
	private class PinInputThread extends Thread {
		private int pinIndex;
		private String account;

		public PinInputThread(int pinIndex, String account) {
			this.pinIndex = pinIndex;
			this.account = account;
		}

		public void run() {
			try {
				connect();
				pinInput(pinIndex, account);
			} catch (Exception e) {
				errorMsg = "pin输入失败!";
				handler.post(onError);
			}
		}
	}
	/**
	 * Checks for an EMV controller before connecting, so a second issuance without an earlier IC
	 * card read fails without touching the device.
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
				handler.post(onError);
				return;
			}
			try {
				connect();
				controller.secondIssuance(request);
			} catch (Exception e) {
				errorMsg = "pboc second issuance failed!" + e.getMessage();
				handler.post(onError);
			}
		}
	}
}
