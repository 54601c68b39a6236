package com.newland.me.cardreader;

import com.newland.me.command.cardreader.OpenCardReaderCommand;
import com.newland.me.command.cardreader.OpenCardReaderInfoCommand;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DeviceContext;
import com.newland.mtypex.ResponseEvents;
import com.newland.mtypex.command.CancelableCommand;
import com.newland.mtypex.protocol.CommandResponse;

import java.util.concurrent.TimeUnit;

/**
 * Card reader that opens only the swiper. It keeps the last command so it can be cancelled, and
 * the module types the device last reported.
 */
public class CardReaderModule extends AbstractDeviceModule implements CardReader {

    private DeviceLogger LOGGER = DeviceLoggerFactory.getLogger(CardReaderModule.class);
    private CancelableCommand pendingCardRead = null;
    private ModuleType[] cardModuleTypes = null;

    public CardReaderModule(DeviceContext deviceContext) {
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
        int timeoutSecondsInt = (int) timeUnit.toSeconds(timeout);
        LOGGER.debug("start card reader,timeout:" + timeoutSecondsInt);
        final OpenCardReaderCommand readCard = new OpenCardReaderCommand(moduleTypes, timeoutSecondsInt);
        cardModuleTypes = null;
        executeAsync(readCard,
                timeoutSecondsInt + 3, TimeUnit.SECONDS, listener,
                new ResponseEvents.EventBuilder() {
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
                    public DeviceEvent toEvent(CommandResponse response) {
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
        OpenCardReaderCommand.OpenCardReaderResponse openResp = (OpenCardReaderCommand.OpenCardReaderResponse) executeWithTimeout(readCard,
                timeoutSecondsInt + 3, TimeUnit.SECONDS);
        // No response gives an empty array, never null. cardModuleTypes then stays null.
        if (openResp == null) {
            return new ModuleType[0];
        }
        cardModuleTypes = openResp.getModuleTypes();
        return cardModuleTypes;
    }

    @Override
    public void closeCardReader() {
        // Leaves pendingCardRead and cardModuleTypes unchanged.
        com.newland.me.command.cardreader.CloseCardReaderCommand close = new com.newland.me.command.cardreader.CloseCardReaderCommand();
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
        final OpenCardReaderInfoCommand readCard = new OpenCardReaderInfoCommand(moduleTypes, timeoutSecondsInt, preInfo, isBluetooth);
        cardModuleTypes = null;
        executeAsync(readCard,
                timeoutSecondsInt + 3, TimeUnit.SECONDS, listener,
                new ResponseEvents.EventBuilder() {
                    public OpenCardReaderEvent createEvent(CommandResponse response) {
                        OpenCardReaderEvent evt;
                        try {
                            CommandResponse resp = CardReaderModule.this.checkResponse(response);
                            if (null == resp) {
                                evt = new OpenCardReaderEvent();
                            } else {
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
                    public DeviceEvent toEvent(CommandResponse response) {
                        return this.createEvent(response);
                    }
                });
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

}
