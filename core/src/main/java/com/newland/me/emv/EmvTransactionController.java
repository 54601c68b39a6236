/*
 * Drives one EMV card transaction against the device's EMV kernel module as a small state machine
 * over PbocStep values. startEmv builds an EmvTagPackage from the card reader state, the amounts
 * and the online PIN settings. advanceStep then picks the next step, sends that step's code to the
 * kernel through completeTransaction, and hands the returned EmvTransInfo to the step's
 * StepHandler, whose execute reads the kernel result code and advances, finishes, falls back or
 * raises an error. currentStep, transInfo and transParams are shared between these calls and the
 * entry points appSelect and secondIssuance, which resume the flow after a listener callback. Each
 * listener callback is submitted to a static thread pool shared by all instances rather than
 * called inline.
 */
package com.newland.me.emv;

import com.newland.me.command.codec.IntegerEncoder;
import com.newland.me.command.pin.PinConfigEncoder;
import com.newland.me.cardreader.CardReaderModule;
import com.newland.mtype.Device;
import com.newland.mtype.ModuleType;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.emv.EmvAlgorithmType;
import com.newland.mtype.module.common.emv.EmvCardInfo;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.EmvTransferException;
import com.newland.mtype.module.common.emv.OnlinePinConfig;
import com.newland.mtype.module.common.emv.ProcessEmvStepException;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * EMV转出初始化包装类
 */
public class EmvTransactionController implements EmvTransController {
	/**
	 * Pool sizing for EXECUTOR: 5 core threads, growing to at most 64, with extra idle threads
	 * reclaimed after 1 second.
	 */
	private static final int MIN_POOL_SIZE = 5;
	private static final int MAX_POOL_SIZE = 64;
	private static final int KEEP_ALIVE_TIME = 1;
	/**
	 * Holds at most 10 waiting tasks. ThreadPoolExecutor starts threads beyond the 5 core ones
	 * only once this queue is full. Under its default policy it throws RejectedExecutionException
	 * when 64 threads are busy and 10 tasks are already waiting.
	 */
	private static final BlockingQueue<Runnable> WORK_QUEUE = new LinkedBlockingQueue<Runnable>(
			10);
	/**
	 * Names pool threads "EMV EXECUTOR -1", "EMV EXECUTOR -2" and so on; the atomic counter keeps
	 * the names distinct when threads are created concurrently.
	 */
	private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
		private final AtomicInteger counter = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "EMV EXECUTOR -" + counter.getAndIncrement());
		}
	};

	/**
	 * Static, so listener callbacks from every controller instance share the same threads and
	 * queue.
	 */
	private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(
			MIN_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS,
			WORK_QUEUE, THREAD_FACTORY);

	private static DeviceLogger LOGGER = DeviceLoggerFactory
			.getLogger(EmvTransactionController.class);
	private EmvControllerListener listener;
	private Device device;
	/**
	 * Request sent to the kernel on every step. prepareTransaction rebuilds it for each startEmv;
	 * afterwards only the step code (config flag B) and the AID are changed.
	 */
	private EmvTagPackage transParams;
	/**
	 * Latest kernel result. Each completeTransaction or secondIssuance call receives the previous
	 * value and replaces it, and StepHandler.execute reads its result code.
	 */
	private EmvTransInfo transInfo = null;
	/**
	 * The kernel this controller's commands go to, as given to its constructor.
	 */
	private EmvAlgorithmType algorithmType = EmvAlgorithmType.GENERAL;
	/**
	 * Read and written both on the caller's thread and by handlers and notifications running on
	 * EXECUTOR threads, hence volatile.
	 */
	private volatile PbocStep currentStep = PbocStep.INIT;
	private static final int INTERFACE_CONTACT = 0;
	private static final int INTERFACE_CONTACTLESS = 1;
	/**
	 * Values for config flag A, chosen in prepareTransaction from the module types the card reader
	 * reports.
	 */
	private static final int ICC_CARD_TYPE = 0;
	private static final int NC_CARD_TYPE = 1;
	private static final int SELECT_OK = 0;
	private static final int SELECT_CANCEL = 1;
	private static final int RESULT_ONLINE = 0x04;
	private static final int APP_SELECT_CODE = 0x06;
	/**
	 * Step code written into config flag B before each completeTransaction call. The static block
	 * fills it, and a step missing from it makes advanceStep raise an error.
	 */
	private static Map<PbocStep, Integer> stepPbocCodes = new HashMap<PbocStep, Integer>();
	private static final int STEP_CODE_INIT = 0;
	private static final int STEP_CODE_SELECT = 1;
	private static final int STEP_CODE_READ = 2;
	private static final int STEP_CODE_AUTH = 3;
	private static final int STEP_CODE_FINISH = 4;
	private static final int RESULT_ERROR = 0xFF;
	private static final int RESULT_FALLBACK = 0xFE;
	/**
	 * Interface parameter value in the kernel result that makes execute ask the listener to select
	 * an application instead of advancing.
	 */
	private static final int INTERFACE_APP_SELECT = 0x06;

	/**
	 * Per-instance handlers keyed by step. advanceStep looks up the handler for the step it has
	 * just run and fails if none is registered.
	 */
	private final Map<PbocStep, StepCallback> stepCallbacks = new HashMap<PbocStep, StepCallback>();
	private EmvModuleImpl kernel;
	/**
	 * Built by the constructor for this controller's algorithmType.
	 */
	private byte[] relativeTags;

	/**
	 * Read by processSecondIssuance, which throws EmvTransferException when this is null.
	 */
	private SecondIssuanceRequest secondIssuanceRequest;

	/**
	 * Set when the kernel returns 3 in WAIT_APP_SELECT; it makes the next advanceStep go to ONLINE
	 * instead of finishing.
	 */
	private boolean skipRequested = false;
	/**
	 * Set by appSelect and cleared by advanceStep, so one appSelect call re-runs WAIT_APP_SELECT
	 * once; skipRequested is checked before it.
	 */
	private boolean appSelected = false;

	/**
	 * Passed to PbocStep.nextStep to choose the step that follows any step other than
	 * WAIT_APP_SELECT; replaced by the package-private constructor.
	 */
	private List<PbocStep> allowedSteps = new ArrayList<PbocStep>();

	/**
	 * Handler registered for SELECT_APP. Its runStep forwards transInfo to the listener's
	 * application-selection callback and reports listener failures through handleError.
	 */
	private class AppSelectStepHandler extends StepHandler {
		@Override
		protected boolean shouldRunStep(int step) {
			return false;
		}

		@Override
		protected void runStep(int step) {
			try {
				listener.onRequestSelectApplication(
						EmvTransactionController.this, transInfo);
			} catch (Exception e) {
				handleError(e);
			}
		}
	}

	/**
	 * Handler registered for PIN_ENTRY, forwarding transInfo to the listener's PIN entry request.
	 */
	private class PinEntryStepHandler extends StepHandler {
		@Override
		protected boolean shouldRunStep(int step) {
			return false;
		}

		@Override
		protected void runStep(int step) {
			try {
				listener.onRequestPinEntry(EmvTransactionController.this,
						transInfo);
			} catch (Exception e) {
				handleError(e);
			}
		}
	}

	/**
	 * Handler registered for CONFIRM_TRANSFER, forwarding transInfo to the listener's transfer
	 * confirmation request.
	 */
	private class TransferConfirmStepHandler extends StepHandler {
		@Override
		protected boolean shouldRunStep(int step) {
			return false;
		}

		@Override
		protected void runStep(int step) {
			try {
				listener.onRequestTransferConfirm(
						EmvTransactionController.this, transInfo);
			} catch (Exception e) {
				handleError(e);
			}
		}
	}

	// 不需要执行任何动作
	private class NoopStepHandler extends StepHandler {
		@Override
		protected boolean shouldRunStep(int step) {
			return false;
		}

		@Override
		protected void runStep(int step) {
			// execute() only reaches runStep when shouldRunStep is true, and it is false here.
			throw new UnsupportedOperationException("never be executed!");
		}
	}

	/**
	 * Invoked by advanceStep right after the kernel call for the step it is registered under.
	 */
	private interface StepCallback {
		public void execute();
	}

	/**
	 * Base for step handlers. On a 0 result, shouldRunStep decides whether runStep runs on
	 * EXECUTOR or the flow advances directly; the default and all four subclasses return false.
	 */
	private abstract class StepHandler implements StepCallback {
		protected boolean shouldRunStep(int step) {
			return false;
		};

		protected abstract void runStep(int step);

		/**
		 * Only 0xFE counts as fallback; any other unrecognised code becomes a
		 * ProcessEmvStepException.
		 */
		private boolean isFallbackCode(int code) {
			return code == RESULT_FALLBACK;
		}

		/**
		 * Maps the kernel result of the current step to the next action. 3 in WAIT_APP_SELECT goes
		 * online; 2 or 0xFF finish with isSuccess false; 1 in WAIT_APP_SELECT finishes with isSuccess
		 * true; 0 advances; 0xFE falls back; anything else is an error.
		 */
		public void execute() {
			// A missing result ends the transaction through handleError, which finishes the kernel
			// and notifies onError.
			if (null == transInfo || null == transInfo.getExecuteRslt()) {
				handleError(new ProcessEmvStepException(
						-1,
						"processing meet unknown rslt:" + (null == transInfo ? "transInfo == null"
								: "processCode == null")));
				return;
			}
			final Integer result = transInfo.getExecuteRslt();
			// Checked before the 2/0xFF test. Example: result 3 in WAIT_APP_SELECT sets
			// skipRequested, and advanceStep then routes to requestOnline. Outside
			// WAIT_APP_SELECT, 3 falls through to the unknown-code exception.
			if ((currentStep == PbocStep.WAIT_APP_SELECT)
					&& (3 == result)) {
				skipRequested = true;
				advanceStep();
			} else if (2 != result && RESULT_ERROR != result) {
				// Here an interface parameter of 0x06 takes precedence over the result code, and
				// it is cleared once the selection request has been dispatched.
				if (currentStep == PbocStep.WAIT_APP_SELECT
						&& (null != transInfo.getInterfaceParam() && INTERFACE_APP_SELECT == transInfo
								.getInterfaceParam())) {
					try {
						requestAppSelection(transInfo);
						transInfo.setInterfaceParam(null);
					} catch (Exception e) {
						// Unchecked, so it propagates out of execute to advanceStep's catch, which
						// calls handleError.
						throw new EmvTransferException(
								"app select listener make error!", e);
					}
				} else if (currentStep == PbocStep.WAIT_APP_SELECT
						&& SELECT_CANCEL == result) {
					finishTransaction(true);
				} else if (SELECT_OK == result) {
					// When true, runStep runs on EXECUTOR and this thread returns without
					// advancing; otherwise advanceStep continues at once on the current thread.
					if (shouldRunStep(result)) {
						EXECUTOR.execute(new Runnable() {
							@Override
							public void run() {
								try {
									runStep(result);
								} catch (Exception e) {
									handleError(e);
								}
							}
						});
					} else {
						advanceStep();
					}
				} else {
					// Example: 0xFE reaches fallback, which finishes the kernel and reports
					// onFallback. 0x05 throws, and the exception ends in handleError through
					// advanceStep.
					if (!isFallbackCode(result)) {
						throw new ProcessEmvStepException(
								result,
								"unknown processingCode:" + result
										+ ",currentStep:" + currentStep);
					}
					fallback();
				}
			} else {
				// Reached for 2 and 0xFF in any step.
				finishTransaction(false);
			}
		}
	}

	/**
	 * Takes the kernel from the device's EMV module; the cast throws ClassCastException if that
	 * module is not an EmvModuleImpl.
	 */
	private EmvTransactionController(Device device, EmvControllerListener ecl) {
		this.listener = ecl;
		this.device = device;
		kernel = (EmvModuleImpl) device
				.getStandardModule(ModuleType.COMMON_EMV);
		initCallbacks();
	}

	/**
	 * Package-private entry point. It stores the allowed steps and kernel type, then derives the
	 * tag list that is sent with every request.
	 */
	EmvTransactionController(EmvAlgorithmType type, Device device,
			EmvControllerListener ecl, List<PbocStep> allowedSteps) {
		this(device, ecl);
		this.allowedSteps = allowedSteps;
		algorithmType = type;
		initCallbacks();

		Set<Integer> s = EmvTransInfo.getRelativeTags(EmvTransInfo.class);
		// Tag 0xDF78 stays in the requested set only for the CHINAUMS kernel type.
		if (algorithmType != EmvAlgorithmType.CHINAUMS) {
			s.remove(0xDF78);
		}
		// Packed once per controller and sent as the issuer script field of every transParams
		// built by prepareTransaction.
		relativeTags = EmvModuleImpl.packTags(s);
		LOGGER.debug("trans context:"
				+ Dump.getHexDump(relativeTags));
	}

	/**
	 * Steps without an entry here and in stepPbocCodes cannot be run by advanceStep.
	 */
	private void initCallbacks() {
		stepCallbacks.put(PbocStep.SELECT_APP, new AppSelectStepHandler());
		stepCallbacks.put(PbocStep.CONFIRM_TRANSFER,
				new TransferConfirmStepHandler());
		stepCallbacks.put(PbocStep.PIN_ENTRY, new PinEntryStepHandler());
		stepCallbacks.put(PbocStep.WAIT_APP_SELECT, new NoopStepHandler());
	}

	static {
		stepPbocCodes.put(PbocStep.SELECT_APP, STEP_CODE_INIT);
		stepPbocCodes.put(PbocStep.CONFIRM_TRANSFER, STEP_CODE_SELECT);
		stepPbocCodes.put(PbocStep.PIN_ENTRY, STEP_CODE_FINISH);
		stepPbocCodes.put(PbocStep.WAIT_APP_SELECT, APP_SELECT_CODE);
	}

	/*
	 * EMV转出初始化包装类, EMV公共模块初始化过程中,依赖于刷卡模块的刷卡状态
	 */
	protected void startTransaction(int transactionType,
			int transactionStatus, BigDecimal amountAuthorised,
			BigDecimal amountOther, boolean needPin) {
		// prepareTransaction must finish first because advanceStep writes into transParams. Its
		// exceptions reach the caller directly instead of going to handleError.
		prepareTransaction(transactionType, transactionStatus,
				amountAuthorised, amountOther, needPin);
		this.advanceStep();
	}

	/**
	 * Decides the next step and does one of three things: ends the flow, hands over to online or
	 * second-issuance handling, or runs one kernel round and passes the result to that step's
	 * handler. Any exception, including those thrown by the handler, ends in handleError.
	 */
	private void advanceStep() {
		try {
			if (currentStep == null) {
				throw new EmvTransferException(
						"current step should not be null!");
			}
			PbocStep nextStep = null;

			// WAIT_APP_SELECT ignores allowedSteps. skipRequested wins over appSelected, and with
			// neither flag set the transaction finishes.
			if (currentStep == PbocStep.WAIT_APP_SELECT) {
				if (skipRequested) {
					nextStep = PbocStep.ONLINE;
				} else if (appSelected) {
					nextStep = PbocStep.WAIT_APP_SELECT;
					appSelected = false;
				} else {
					nextStep = PbocStep.FINISHED;
				}
			} else {
				// A null next step means the allowed steps are exhausted and the transaction ends
				// with isSuccess true.
				nextStep = currentStep.nextStep(allowedSteps);
			}

			if (nextStep == null) {
				finishTransaction(true);
			} else if (nextStep == PbocStep.ONLINE) {
				requestOnline(transInfo);
			} else if (nextStep == PbocStep.SECOND_ISSUANCE) {
				processSecondIssuance();
			} else if (nextStep == PbocStep.FINISHED) {
				finishTransaction(true);
			} else {
				currentStep = nextStep;
				// Example: nextStep WAIT_APP_SELECT maps to 6, which is written as config flag B
				// before the kernel call.
				Integer code = stepPbocCodes.get(currentStep);
				if (code == null) {
					throw new EmvTransferException(
							"unknown step translate to pboc step:" + nextStep);
				}
				transParams.setConfigFlagB(code);
				// Waits for the kernel's reply; the returned info replaces transInfo before the
				// handler reads its result.
				transInfo = kernel.completeTransaction(algorithmType,
						transParams, transInfo);
				StepCallback cb = stepCallbacks.get(currentStep);
				if (cb == null) {
					throw new EmvTransferException(
							"unknown error!,why callback is null!");
				}
				cb.execute();
			}
		} catch (Exception e) {
			handleError(e);
		}
	}

	/**
	 * Valid only while waiting for app selection. It moves the flow to ONLINE and notifies the
	 * listener asynchronously, so this thread returns at once.
	 */
	private void requestOnline(EmvTransInfo info) throws Exception {
		synchronized (currentStep) {
			if (currentStep != PbocStep.WAIT_APP_SELECT) {
				throw new EmvTransferException("not accepted step:"
						+ currentStep);
			}
			currentStep = PbocStep.ONLINE;
		}
		notifyOnline(info);
	}

	/**
	 * Keeps the step at WAIT_APP_SELECT; appSelect is the method that resumes this step with a
	 * chosen AID.
	 */
	private void requestAppSelection(EmvTransInfo info) throws Exception {
		synchronized (currentStep) {
			if (currentStep != PbocStep.WAIT_APP_SELECT) {
				throw new EmvTransferException("not accepted step:"
						+ currentStep);
			}
			currentStep = PbocStep.WAIT_APP_SELECT;
		}
		notifyAppSelect(info);
	}

	/**
	 * Reachable only from ONLINE. Result 1 finishes with isSuccess true; 2, 0x04 and 0xFF with
	 * isSuccess false.
	 */
	private void processSecondIssuance() {
		synchronized (currentStep) {
			if (currentStep != PbocStep.ONLINE) {
				throw new EmvTransferException("not accepted step:"
						+ currentStep);
			}
			currentStep = PbocStep.SECOND_ISSUANCE;
		}
		if (null != this.secondIssuanceRequest) {
			try {
				transInfo = kernel.secondIssuance(algorithmType,
						secondIssuanceRequest, transInfo);
				Integer processCode = transInfo.getExecuteRslt();
				if (null == processCode) {
					throw new ProcessEmvStepException(
							-1,
							"processing meet unknown rslt: processCode == null");
				}
				// Example: result 1 calls finishTransaction(true); any value not listed throws,
				// and the catch below hands it to handleError.
				switch (processCode) {
				case 1:
					finishTransaction(true);
					break;
				case 2:
					finishTransaction(false);
					break;
				case RESULT_ONLINE:
					finishTransaction(false);
					break;
				case RESULT_ERROR:
					finishTransaction(false);
					break;
				default:
					throw new ProcessEmvStepException(
							processCode,
							"unknown processingCode:" + processCode
									+ ",currentStep:" + currentStep);
				}
			} catch (Exception e) {
				handleError(e);
			}
		} else {
			// Thrown out of processSecondIssuance to advanceStep, whose catch reports it through
			// handleError.
			throw new EmvTransferException(
					"second issuance request should not be null!");
		}
	}

	/**
	 * Ends the kernel session with a false switch and sends onError even when the finish command
	 * itself fails, since the notification runs in finally.
	 */
	private void handleError(Exception e) {
		try {
			finishKernel(false);
		} catch (Exception e2) {
			LOGGER.error("invoke emv finish command failed!",e2);
		}finally {
			notifyError(e);
		}
	}

	/**
	 * onFallback is sent in finally, so it still follows when finishing fails; in that case
	 * handleError has already queued onError as well.
	 */
	private void fallback() {
		try {
			finishKernel(false);
		} catch (Exception e) {
			handleError(e);
		}finally {
			notifyFallback(transInfo);
		}
	}

	/**
	 * Sets FINISHED before calling the kernel, so a failing setEmvSwitch is not resent by the
	 * handleError that follows.
	 */
	private void finishKernel(boolean finished){
		synchronized (currentStep) {
			if (currentStep == PbocStep.FINISHED) {
				return; // 已经完成线中, 提前返回,防止多次finish;
			}
			currentStep = PbocStep.FINISHED;
		}
		kernel.setEmvSwitch(algorithmType, finished);
	}

	/**
	 * notifyFinished runs in finally, so the listener gets onEmvFinished with the given isSuccess
	 * even when finishing the kernel failed and onError was also queued.
	 */
	private void finishTransaction(final boolean isSuccess) {
		try {
			finishKernel(isSuccess);
		} catch (Exception e) {
			handleError(e);
		}finally{
			notifyFinished(isSuccess, transInfo);
		}
	}

	/**
	 * Each notify method submits its callback to EXECUTOR and returns at once. Listener exceptions
	 * go to handleError, except in notifyError, which only logs them so that a failing onError
	 * cannot queue itself again.
	 */
	private void notifyFallback(final EmvTransInfo transInfo) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					listener.onFallback(transInfo);
				} catch (Exception e) {
					handleError(e);
				}
			}
		});
	}

	private void notifyError(final Exception e) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					listener.onError(EmvTransactionController.this, e);
				} catch (Exception inner) {
					LOGGER.error(
							"do listener onEmvError meeting error!",
							inner);
				}
			}
		});
	}

	private void notifyOnline(final EmvTransInfo transInfo) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					listener.onRequestOnline(EmvTransactionController.this,
							transInfo);
				} catch (Exception e) {
					handleError(e);
				}
			}
		});
	}

	private void notifyAppSelect(final EmvTransInfo transInfo) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					listener.onRequestSelectApplication(
							EmvTransactionController.this, transInfo);
				} catch (Exception e) {
					handleError(e);
				}
			}
		});
	}

	/**
	 * The callback receives the EmvTransInfo object held when it was submitted, even if the field
	 * is reassigned before it runs.
	 */
	private void notifyFinished(final boolean isSuccess,
								final EmvTransInfo transInfo) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					listener.onEmvFinished(isSuccess, transInfo);
				} catch (Exception e) {
					handleError(e);
				}
			}
		});
	}

	private CardReaderModule getCardReader() {
		return (CardReaderModule) device
				.getStandardModule(ModuleType.COMMON_CARDREADER);
	}

	private boolean containsType(ModuleType[] cardModuleTypes, ModuleType type) {
		for (ModuleType moduleType : cardModuleTypes) {
			if (type == moduleType) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 初始化交易参数
	 *
	 * @param amountAuthorised
	 *            授权金额
	 * @param otherAmount
	 *            其它金额
	 * @param needPin
	 *            是否需要联机输PIN
	 */
	private void prepareTransaction(int transType, int checkCardMode,
									BigDecimal amountAuthorised, BigDecimal otherAmount,
									boolean needPin) {
		// A fresh package per transaction, so no flag or amount from an earlier startEmv carries
		// over.
		transParams = new EmvTagPackage();
		CardReaderModule cardReader = getCardReader();

		if (cardReader.getCardModuleTypes() == null) {
			throw new EmvTransferException("get last cardread state failed!");
		}

		// Contact IC is checked first, so a reader that reports both IC and contactless modules
		// starts a contact transaction.
		if (containsType(cardReader.getCardModuleTypes(),
				ModuleType.COMMON_ICCARD)) {
			transParams.setConfigFlagA(ICC_CARD_TYPE);
		} else if (containsType(cardReader.getCardModuleTypes(),
				ModuleType.COMMON_NCCARD)) {
			transParams.setConfigFlagA(NC_CARD_TYPE);
		} else {
			throw new EmvTransferException(
					"Magnetic card should not start an emv transfer flow!");
		}

		transParams.setTransactionType(transType);
		transParams.setTransactionStatus(checkCardMode);
		// Amounts are optional; a null amount leaves the tag unset.
		if (amountAuthorised != null) { // 设置金额
			transParams.setAmountAuthorised(formatAmount(amountAuthorised));
		}

		if (otherAmount != null) { // 设置金额
			transParams.setAmountOther(formatAmount(otherAmount));
		}

		// A null PIN config leaves issuer data unset, while the PIN flag is set either way.
		OnlinePinConfig pinConfig = kernel.getOnlinePinConfig();

		if (needPin) { // 设置pin标记
			transParams.setConfigFlagC(1);
		} else {
			transParams.setConfigFlagC(0);
		}


		if (pinConfig != null) { // 设置联机PIN参数
			// A ready-made additional parameter is sent as is and takes precedence over building
			// the payload from the working key and settings.
			if (null != pinConfig.getAdditionalParam()) {
				transParams.setIssuerData(pinConfig.getAdditionalParam());
			} else {
				transParams.setIssuerData(buildPinPayload(pinConfig));
			}

		}
		transParams.setIssuerScript(relativeTags);
	}

	/**
	 * Serialises the online PIN settings in this order: key index, management type, a zero byte, a
	 * fixed 20-byte block of 0x46, the BCD-length-prefixed working key, maximum length, 10 padding
	 * bytes, the enter flag, the timeout and the BCD-length-prefixed GBK display text. Returns
	 * null for a null config, and any failure, including missing display text, is rethrown as
	 * EmvTransferException.
	 */
	static byte[] buildPinPayload(OnlinePinConfig pinConfig) {
		if (pinConfig != null) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] initialContent = null;
				int loadIndex = -1;
				WorkingKey wk = pinConfig.getWorkingKey();
				if (wk == null) {
					throw new IllegalArgumentException("wk should not be null!");
				}
				// An external working key contributes its bytes. Otherwise only the index is sent,
				// and the key field is empty, so its length prefix encodes 0.
				if (wk.isUsingOutWK()) {
					loadIndex = wk.getIndex();
					initialContent = wk.getWk();
				} else {
					loadIndex = wk.getIndex();
					initialContent = new byte[0];
				}

				PinManageType pinManageType = pinConfig.getPinManageType();
				int maxInputLen = pinConfig.getInputMaxLen();
				byte[] pinPadding = pinConfig.getPinPadding();
				boolean needSendPinSecondCmd = pinConfig.isEnterEnabled();
				int timeout = pinConfig.getTimeout();
				String timeoutMsg = pinConfig.getDisplayContent();

				IntegerEncoder intEncoder = new IntegerEncoder();
				// 下载密钥序号
				baos.write(intEncoder.encode(loadIndex));
				// 密钥管理方式
				baos.write(new PinConfigEncoder.PinManageTypeEncoder().encode(pinManageType));
				baos.write(0);
				byte[] invokePass = new byte[20];
				Arrays.fill(invokePass, (byte) 0x46);
				baos.write(invokePass);
				baos.write(ISOUtils.intToBCD(initialContent.length, 4, true));
				baos.write(initialContent);
				baos.write(intEncoder.encode(maxInputLen));
				// Missing padding defaults to ten zero bytes; padding of any other length is
				// rejected before it is written.
				if (pinPadding == null) {
					pinPadding = new byte[10];
					Arrays.fill(pinPadding, (byte) 0x00);
				}
				if (pinPadding.length != 10) {
					throw new EmvTransferException(
							"pin padding length should be 10!");
				}
				baos.write(pinPadding);
				if (needSendPinSecondCmd) {
					baos.write(intEncoder.encode(1));
				} else {
					baos.write(intEncoder.encode(0));
				}
				baos.write(intEncoder.encode(timeout));
				// The prefix counts GBK bytes, not characters, so each Chinese character adds two
				// to it.
				byte[] msgInBytes = timeoutMsg.getBytes("GBK");
				baos.write(ISOUtils.intToBCD(msgInBytes.length, 4, true));
				baos.write(msgInBytes);
				byte[] payload = baos.toByteArray();
				LOGGER.debug("pin config payload length:" + payload.length);
				return payload;
			} catch (Exception e) {
				throw new EmvTransferException(
						"failed to create pinconfg payload:" + e.getMessage(),
						e);
			}
		}
		return null;
	}

	/**
	 * Produces an integer count of hundredths by rounding half up to 2 decimals and then scaling
	 * by 100. Example: 12.345 becomes 12.35, then 1235, and is returned as "1235". Values above
	 * 999999999999 (9999999999.99) are rejected.
	 */
	private String formatAmount(BigDecimal amount) {
		long amt = amount.setScale(2, RoundingMode.HALF_UP)
				.multiply(new BigDecimal("100")).toBigInteger().longValue();
		if (amt > 999999999999L) {
			throw new IllegalArgumentException("amt out of range:" + amt);
		}
		return Long.toString(amt);
	}

	/**
	 * Reads the requested tags from the kernel for this controller's kernel type without changing
	 * the flow state.
	 */
	@Override
	public EmvTransInfo getTransferInfo(Set<Integer> tags) {
		return kernel.fetchTransInfo(algorithmType, tags);
	}

	/**
	 * Application choice goes through appSelect; this method, sendPinInputResult and
	 * transferConfirm always throw.
	 */
	@Override
	public void selectApplication(byte[] aid) {
		throw new UnsupportedOperationException("not support this application yet!");
	}

	@Override
	public void sendPinInputResult(byte[] pinBlock) {
		throw new UnsupportedOperationException("not support this application yet!");
	}

	@Override
	public void transferConfirm(boolean confirm) {
		throw new UnsupportedOperationException("not support this application yet!");
	}

	/**
	 * Public entry for issuer responses. It sends the request with the latest transInfo and maps
	 * the result the same way as processSecondIssuance, but without its ONLINE step check; kernel
	 * or mapping failures go to handleError.
	 */
	@Override
	public void secondIssuance(SecondIssuanceRequest r) {
		try {
			this.transInfo = kernel.secondIssuance(algorithmType, r, transInfo);
			Integer processCode = transInfo.getExecuteRslt();
			if (null == processCode) {
				throw new ProcessEmvStepException(
						-1,
						"processing meet unknown rslt: processCode == null");
			}
			switch (processCode) {
				case 1:
					finishTransaction(true);
					break;
				case 2:
					finishTransaction(false);
					break;
				case RESULT_ONLINE:
					finishTransaction(false);
					break;
				case RESULT_ERROR:
					finishTransaction(false);
					break;
				default:
					throw new ProcessEmvStepException(
							processCode,
							"unknown processingCode:" + processCode
									+ ",currentStep:" + currentStep);
			}
		} catch (Exception e) {
			handleError(e);
		}
	}

	/**
	 * This and the other switch methods below call the kernel directly rather than through
	 * finishKernel, so currentStep is unchanged and no listener is notified.
	 */
	@Override
	public void cancelEmv() {
		kernel.setEmvSwitch(algorithmType, false);
	}

	@Override
	public void doEmvFinish(boolean flag) {
		kernel.setEmvSwitch(algorithmType, flag);
	}

	@Override
	public void startEmv(int transType, int checkCardMode,
			BigDecimal amountAuthorised, boolean needPin) {
		this.startTransaction(transType, checkCardMode, amountAuthorised, null,
				needPin);
	}

	/**
	 * Example: otherAmount 5.00 starts type 4 with both amounts, while null or 0.00 starts type 0
	 * and drops otherAmount. The status is 1 in both cases.
	 */
	@Override
	public void startEmv(BigDecimal amountAuthorised, BigDecimal otherAmount,
			boolean needPin) {
		if(null!=otherAmount&&otherAmount.compareTo(new BigDecimal("0.00"))>0){
			this.startTransaction(4,
					1, amountAuthorised, otherAmount, needPin);
		}else{
			this.startTransaction(0,
					1, amountAuthorised, null, needPin);
		}
	}

	@Override
	public EmvCardInfo getCardInfo(Set<Integer> tags) {
		return this.kernel.fetchCardInfo(algorithmType, tags);
	}

	@Override
	public void cancelEmv(boolean flag) {
		this.kernel.setEmvSwitch(algorithmType, flag);
	}

	/**
	 * transParams exists only after startEmv, so this is usable only mid-transaction. Setting
	 * appSelected makes advanceStep resend WAIT_APP_SELECT with the new AID instead of finishing.
	 */
	@Override
	public void appSelect(byte[] aid) {
		appSelected = true;
		transParams.setAid(aid);
		this.advanceStep();
	}
}
