/*
 * Drives a card reader through device commands: each open method builds a command with the timeout
 * in whole seconds, records it in pendingCardRead so cancelCardRead can stop it, and clears
 * cardModuleTypes. The blocking forms wait in executeWithTimeout and return the reported types.
 * The listener forms queue the command with executeAsync and a converter that turns the answer
 * into an OpenCardReaderEvent. Every open method except openCardReaderWithAudio gives the host a
 * wait 3 s longer than the device's. cardModuleTypes is shared by the blocking returns, the
 * converters and getCardModuleTypes, so it holds whatever the latest answer reported.
 */
package com.newland.me.cardreader;

import com.newland.me.command.cardreader.AudioCardReadCommand;
import com.newland.me.command.cardreader.OpenCardCommand;
import com.newland.me.command.cardreader.OpenCardReaderCommand;
import com.newland.me.command.cardreader.OpenCardReaderInfoCommand;
import com.newland.me.command.cardreader.OpenCardReaderTradeCommand;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.cardreader.CardReaderResult;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.TradeShowMsg;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.BaseDevice;
import com.newland.mtypex.CommandInvoker;
import com.newland.mtypex.command.CancelableCommand;
import com.newland.mtypex.command.CommandResponse;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

/**
 * Card reader that opens only the swiper. It keeps the last command so it can be cancelled, and
 * the module types the device last reported.
 */
public class CardReaderModule extends AbstractDeviceModule implements CardReader {

    private DeviceLogger LOGGER = DeviceLoggerFactory.getLogger(CardReaderModule.class);
    /**
     * Raw type so any command kind can be held. Set by every open method except
     * openCardReaderWithAudio and cleared only by cancelCardRead, so after a read finishes it
     * still points at that finished command.
     */
    private CancelableCommand pendingCardRead = null;
    /**
     * Null from the start of each open until an answer arrives. The blocking forms return this
     * same array, so a caller changing the returned array also changes what getCardModuleTypes
     * reports.
     */
    private ModuleType[] cardModuleTypes = null;

    public CardReaderModule(BaseDevice deviceContext) {
        super(deviceContext);
    }

    @Override
    public boolean isStandardModule() {
        return true;
    }

    @Override
    public ModuleType getStandardModuleType() {
        return ModuleType.COMMON_CARDREADER;
    }

    @Override
    public String getExModuleType() {
        return null;
    }

    @Override
    public ModuleType[] getSupportCardReaderModule() {
        // A fresh array on each call, listing the swiper only; the open methods still pass the
        // caller's module types to the device without checking them against this list.
        return new ModuleType[]{ModuleType.COMMON_SWIPER};
    }

    /**
     * Timeout is cut to whole seconds, and the host waits 3 s longer than the device.
     * cardModuleTypes is reset first, then set only when the device answers, so it reads null
     * until then.
     */
    @Override
    public void openCardReader(ModuleType[] moduleTypes, long timeout,
                               TimeUnit timeUnit, DeviceEventListener<OpenCardReaderEvent> listener) {
        // toSeconds truncates and the cast wraps values beyond int range: 500 ms gives 0 s for the
        // device and a 3 s host wait, and 2500 ms gives 2 s and 5 s.
        int timeoutSecondsInt = (int) timeUnit.toSeconds(timeout);
        LOGGER.debug("start card reader,timeout:" + timeoutSecondsInt);
        final OpenCardReaderCommand readCard = new OpenCardReaderCommand(moduleTypes, timeoutSecondsInt);
        cardModuleTypes = null;
        executeAsync(readCard,
                timeoutSecondsInt + 3, TimeUnit.SECONDS, listener,
                new CommandInvoker.EventConverter() {
                    // checkResponse may throw or return null. Null gives an empty event, and any
                    // exception, including a failed cast, becomes an event carrying it, so each
                    // response yields exactly one event for the listener.
                    public OpenCardReaderEvent createEvent(CommandResponse response) {
                        OpenCardReaderEvent evt;
                        try {
                            CommandResponse resp = CardReaderModule.this.checkResponse(response);
                            if (null == resp) {
                                evt = new OpenCardReaderEvent();
                            } else {
                                OpenCardReaderCommand.OpenCardReaderResponse openResp = (OpenCardReaderCommand.OpenCardReaderResponse) resp;
                                cardModuleTypes = openResp.getModuleTypes();
                                evt = new OpenCardReaderEvent(cardModuleTypes);
                            }
                        } catch (Exception e) {
                            evt = new OpenCardReaderEvent(e);
                        }
                        return evt;
                    }

                    @Override
                    public DeviceEvent toDeviceEvent(CommandResponse response) {
                        return this.createEvent(response);
                    }
                });
        // Stored only after the command is queued. The blocking variants store it before the call
        // instead.
        this.pendingCardRead = readCard;
    }

    @Override
    public ModuleType[] openCardReader(ModuleType[] moduleTypes,
                                       long timeout, TimeUnit timeUnit) {
        int timeoutSecondsInt = (int) timeUnit.toSeconds(timeout);
        LOGGER.debug("start card reader,timeout:" + timeoutSecondsInt);
        final OpenCardReaderCommand readCard = new OpenCardReaderCommand(moduleTypes, timeoutSecondsInt);
        // Set before the blocking call so cancelCardRead, called from another thread, can reach
        // this command.
        this.pendingCardRead = readCard;
        cardModuleTypes = null;
        // The typed result needs no cast here, unlike the blocking info form.
        OpenCardReaderCommand.OpenCardReaderResponse openResp = executeWithTimeout(readCard,
                timeoutSecondsInt + 3, TimeUnit.SECONDS);
        // No response gives an empty array, never null. cardModuleTypes then stays null.
        if (openResp == null) {
            return new ModuleType[0];
        }
        // The field and the returned value are the same array reference.
        cardModuleTypes = openResp.getModuleTypes();
        return cardModuleTypes;
    }

    @Override
    public void closeCardReader() {
        // Leaves pendingCardRead and cardModuleTypes unchanged.
        com.newland.me.command.cardreader.CloseCardReaderCommand close = new com.newland.me.command.cardreader.CloseCardReaderCommand();
        // A new close command on every call; nothing here waits for or checks its answer.
        execute(close);

    }

    @Override
    public void cancelCardRead() {
        // Cleared before cancelling, so the same command is never cancelled twice. Reported module
        // types are kept.
        if (this.pendingCardRead != null) {
            CancelableCommand acquireCard = pendingCardRead;
            this.pendingCardRead = null;
            acquireCard.cancel();
        }

    }

    /**
     * Returns the field itself, not a copy. It is null before any answer, while an open is in
     * progress and after a blocking open got no answer.
     */
    public ModuleType[] getCardModuleTypes() {
        return cardModuleTypes;
    }

    /**
     * Like the plain async open, but the device may answer with a card-read result. That result is
     * passed on without touching cardModuleTypes.
     */
    @Override
    public void openCardReader(String preInfo, ModuleType[] moduleTypes,
                               long timeout, TimeUnit timeUnit, boolean isBluetooth, DeviceEventListener<OpenCardReaderEvent> listener) {
        int timeoutSecondsInt = (int) timeUnit.toSeconds(timeout);
        LOGGER.debug("start card reader,timeout:" + timeoutSecondsInt);
        // Unlike the plain form, the command also carries preInfo and the isBluetooth flag.
        final OpenCardReaderInfoCommand readCard = new OpenCardReaderInfoCommand(moduleTypes, timeoutSecondsInt, preInfo, isBluetooth);
        cardModuleTypes = null;
        executeAsync(readCard,
                timeoutSecondsInt + 3, TimeUnit.SECONDS, listener,
                new CommandInvoker.EventConverter() {
                    public OpenCardReaderEvent createEvent(CommandResponse response) {
                        OpenCardReaderEvent evt;
                        try {
                            CommandResponse resp = CardReaderModule.this.checkResponse(response);
                            if (null == resp) {
                                evt = new OpenCardReaderEvent();
                            } else {
                                // A CardReadResponse carries a full read result. Any other
                                // response is cast to OpenCardReaderInfoResponse, and a response
                                // of a third type fails that cast and reaches the catch as an
                                // error event.
                                if (resp instanceof OpenCardReaderInfoCommand.CardReadResponse) {
                                    OpenCardReaderInfoCommand.CardReadResponse readResp = (OpenCardReaderInfoCommand.CardReadResponse) resp;
                                    evt = new OpenCardReaderEvent(readResp.getResult());

                                } else {
                                    OpenCardReaderInfoCommand.OpenCardReaderInfoResponse openResp = (OpenCardReaderInfoCommand.OpenCardReaderInfoResponse) resp;
                                    cardModuleTypes = openResp.getModuleTypes();
                                    evt = new OpenCardReaderEvent(cardModuleTypes);
                                }
                            }
                        } catch (Exception e) {
                            evt = new OpenCardReaderEvent(e);
                        }
                        return evt;
                    }

                    @Override
                    public DeviceEvent toDeviceEvent(CommandResponse response) {
                        return this.createEvent(response);
                    }
                });
        // Stored after queueing, as in the plain listener form, so a cancelCardRead made before
        // this point finds the previous command or null.
        this.pendingCardRead = readCard;
    }

    @Override
    public ModuleType[] openCardReader(String preInfo,
                                       ModuleType[] moduleTypes, long timeout, TimeUnit timeUnit,
                                       boolean isBluetooth) {
        int timeoutSecondsInt = (int) timeUnit.toSeconds(timeout);
        LOGGER.debug("start card reader,timeout:" + timeoutSecondsInt);
        final OpenCardReaderInfoCommand readCard = new OpenCardReaderInfoCommand(moduleTypes, timeoutSecondsInt, preInfo, isBluetooth);
        this.pendingCardRead = readCard;
        cardModuleTypes = null;
        // The blocking variant accepts only an OpenCardReaderInfoResponse. Any other response type
        // fails the cast.
        OpenCardReaderInfoCommand.OpenCardReaderInfoResponse openResp = (OpenCardReaderInfoCommand.OpenCardReaderInfoResponse) executeWithTimeout(readCard,
                timeoutSecondsInt + 3, TimeUnit.SECONDS);
        if (openResp == null) {
            return new ModuleType[0];
        }
        cardModuleTypes = openResp.getModuleTypes();
        return cardModuleTypes;
    }

    /**
     * Overwrites the reported types, with no device call.
     */
    public void setCardModuleTypes(ModuleType[] cardModuleTypes) {
        this.cardModuleTypes = cardModuleTypes;
    }

    /** The forms below wait like the ones above: the device gets whole seconds, the host 3 s more. */
    @Override
    public ModuleType[] openCardReader(String accountNo, ModuleType[] cardReaders, long lessTime, TimeUnit lessTimeUnit) {
        int timeoutSecondsInt = (int) lessTimeUnit.toSeconds(lessTime);
        // The account number is passed to the command as its third argument; the rest matches the
        // plain blocking form.
        OpenCardReaderCommand readCard = new OpenCardReaderCommand(cardReaders, timeoutSecondsInt, accountNo);
        this.pendingCardRead = readCard;
        cardModuleTypes = null;
        OpenCardReaderCommand.OpenCardReaderResponse openResp = executeWithTimeout(readCard, timeoutSecondsInt + 3, TimeUnit.SECONDS);
        if (openResp == null) {
            return new ModuleType[0];
        }
        cardModuleTypes = openResp.getModuleTypes();
        return cardModuleTypes;
    }

    @Override
    public void openCardReader(String accountno, ModuleType[] cardReaders, long lessTime, TimeUnit lessTimeUnit,
                               DeviceEventListener<OpenCardReaderEvent> openCardReaderEventHandler) {
        int timeoutSecondsInt = (int) lessTimeUnit.toSeconds(lessTime);
        // startAsync adds the 3 s host margin and stores the command only after queueing it.
        startAsync(new OpenCardReaderCommand(cardReaders, timeoutSecondsInt, accountno), timeoutSecondsInt, openCardReaderEventHandler);
    }

    @Override
    public void openCardReader(ModuleType[] cardTypes, long timeout, TimeUnit timeUnit, TradeShowMsg showMsg, String show,
                               BigDecimal amount, String customShow, DeviceEventListener<OpenCardReaderEvent> listener) {
        // Forwards to the full trade form with all three key maps null.
        openCardReader(cardTypes, timeout, timeUnit, showMsg, show, amount, customShow, null, null, null, listener);
    }

    @Override
    public void openCardReader(ModuleType[] cardTypes, long timeout, TimeUnit timeUnit, TradeShowMsg showMsg, String show,
                               BigDecimal amount, String customShow, byte[] keyMap1, byte[] keyMap2, byte[] keyMap3,
                               DeviceEventListener<OpenCardReaderEvent> listener) {
        int timeoutSecondsInt = (int) timeUnit.toSeconds(timeout);
        // The trade command carries the display choice, text and amount, and its answer goes
        // through OpenEventConverter, which handles both read results and module-type answers.
        startAsync(new OpenCardReaderTradeCommand(cardTypes, timeoutSecondsInt, showMsg, show, amount, customShow,
                keyMap1, keyMap2, keyMap3), timeoutSecondsInt, listener);
    }

    /** A cancelled read gives a result with no opened reader. */
    @Override
    public CardReaderResult openCardReader(OpenCardType[] cardTypes, long timeout, TimeUnit timeUnit, String operator,
                                           CardRule cardRule) {
        int timeoutSecondsInt = (int) timeUnit.toSeconds(timeout);
        OpenCardCommand readCard = new OpenCardCommand(cardTypes, timeoutSecondsInt, operator, cardRule);
        this.pendingCardRead = readCard;
        cardModuleTypes = null;
        // Expects a CardReadResponse rather than a module-type response; its result lists the
        // readers that were opened.
        OpenCardReaderInfoCommand.CardReadResponse resp = executeWithTimeout(readCard, timeoutSecondsInt + 3, TimeUnit.SECONDS);
        if (resp == null) {
            // Here cardModuleTypes stays null even though the returned result holds an empty
            // reader array.
            return new CardReaderResult(new ModuleType[0], null, null);
        }
        // The stored types come from the same result object that is returned, so both views agree.
        cardModuleTypes = resp.getResult().getOpenedCardReaders();
        return resp.getResult();
    }

    @Override
    public void openCardReader(OpenCardType[] cardTypes, long timeout, TimeUnit timeUnit, String operator,
                               CardRule cardRule, DeviceEventListener<OpenCardReaderEvent> eventListener) {
        int timeoutSecondsInt = (int) timeUnit.toSeconds(timeout);
        startAsync(new OpenCardCommand(cardTypes, timeoutSecondsInt, operator, cardRule), timeoutSecondsInt, eventListener);
    }

    @Override
    public SwipResult openCardReaderWithAudio(ModuleType[] cardReaders, int cmd_cardRead, String outTimeSet, byte cardwritecount,
                                              String outputTitle, WorkingKey workingKey, byte[] wa_key_index,
                                              byte[] Track1_info, byte[] Track2_info, byte[] Track3_info) {
        // Uses execute with no added timeout and calls getResult on its answer directly. It
        // neither stores the command in pendingCardRead nor resets cardModuleTypes, so
        // cancelCardRead would act on whatever earlier command is still stored.
        return execute(new AudioCardReadCommand(cardReaders, cmd_cardRead, outTimeSet, cardwritecount, outputTitle,
                workingKey, wa_key_index, Track1_info, Track2_info, Track3_info)).getResult();
    }

    /**
     * Shared by the listener forms that use OpenEventConverter. The reset comes before
     * executeAsync, so an answer converted as soon as it is queued is not wiped afterwards; the
     * command is stored last, as in the other listener forms.
     */
    private void startAsync(CancelableCommand<?> readCard, int timeoutSecondsInt, DeviceEventListener<OpenCardReaderEvent> listener) {
        LOGGER.debug("start card reader,timeout:" + timeoutSecondsInt);
        cardModuleTypes = null;
        executeAsync(readCard, timeoutSecondsInt + 3, TimeUnit.SECONDS, listener, new OpenEventConverter());
        this.pendingCardRead = readCard;
    }

    /** Turns an open answer into the listener's event and keeps the module types it reports. */
    private class OpenEventConverter implements CommandInvoker.EventConverter {
        @Override
        public DeviceEvent toDeviceEvent(CommandResponse response) {
            try {
                // The inner class calls the enclosing module's checkResponse; null leads to an
                // empty event.
                CommandResponse resp = checkResponse(response);
                if (resp == null) {
                    return new OpenCardReaderEvent();
                }
                // A read result stores its opened readers. Anything else is taken to be an
                // OpenCardReaderResponse, and a failed cast becomes an error event through the
                // catch below.
                if (resp instanceof OpenCardReaderInfoCommand.CardReadResponse) {
                    CardReaderResult result = ((OpenCardReaderInfoCommand.CardReadResponse) resp).getResult();
                    cardModuleTypes = result.getOpenedCardReaders();
                    return new OpenCardReaderEvent(result);
                }
                cardModuleTypes = ((OpenCardReaderCommand.OpenCardReaderResponse) resp).getModuleTypes();
                return new OpenCardReaderEvent(cardModuleTypes);
            } catch (Exception e) {
                // Any exception, from checkResponse or a cast, is wrapped in the event instead of
                // being thrown, and cardModuleTypes keeps its previous value in that case.
                return new OpenCardReaderEvent(e);
            }
        }
    }

}
