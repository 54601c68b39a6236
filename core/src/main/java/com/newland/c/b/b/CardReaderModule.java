/*
 * Drives a card-search command on the device through the base module's command executor, either
 * blocking until a card is found or delivering results to a listener as events. Every open variant
 * converts the caller's timeout to whole seconds, narrows the reader list to the contactless
 * reader alone on the N510 model, builds a K21OpenCardReaderCommand and waits three seconds longer
 * than the device is told to search. The command last started is kept in currentTask so
 * cancelCardRead can stop it. The reader types reported with a found card are kept in
 * lastReaderTypes for getLastReaderTypes.
 */
package com.newland.c.b.b;

import android.newland.os.NlBuild;

import com.newland.c.a.b.K21CloseCardReaderCommand;
import com.newland.c.a.g.a.K21OpenCardReaderCommand;
import com.newland.c.a.g.a.K21OpenCardReaderCommand.CardFoundResponse;
import com.newland.c.a.g.a.K21OpenCardReaderCommand.CardPoweredOnResponse;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.cardreader.K21CardReader;
import com.newland.mtype.module.common.cardreader.K21CardReaderEvent;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.cardreader.OpenCardReaderResult;
import com.newland.mtype.module.common.cardreader.SearchCardRule;
import com.newland.mtype.module.common.rfcard.RFCardType;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.BaseDevice;
import com.newland.mtypex.CommandInvoker;
import com.newland.mtypex.command.CancelableCommand;
import com.newland.mtypex.command.CommandResponse;

import java.util.concurrent.TimeUnit;

public class CardReaderModule extends AbstractDeviceModule implements K21CardReader {

    private DeviceLogger logger = DeviceLoggerFactory.getLogger(CardReaderModule.class);

    /**
     * The most recently started search command. Each open call sets it, and only cancelCardRead
     * clears it, not the end of a search, so it can still point at a finished command.
     */
    private CancelableCommand<?> currentTask = null;

    /**
     * Reader types reported with the last found card. Async opens reset it to null before
     * starting; the blocking open does not. setLastReaderTypes can overwrite it directly.
     */
    private ModuleType[] lastReaderTypes = null;

    public CardReaderModule(BaseDevice deviceService) {
        super(deviceService);
    }

    @Override
    public ModuleType getStandardModuleType() {
        return ModuleType.COMMON_CARDREADER;
    }

    @Override
    public String getExModuleType() {
        // No extended module type is reported, which pairs with isStandardModule returning true.
        return null;
    }

    @Override
    public boolean isStandardModule() {
        return true;
    }

    /**
     * Builds a new array on each call, so callers may change it without affecting later calls.
     */
    @Override
    public ModuleType[] getSupportCardReaderModule() {
        // 不支持onepass
        return new ModuleType[] { ModuleType.COMMON_SWIPER, ModuleType.COMMON_ICCARDREADER,
                ModuleType.COMMON_RFCARDREADER };
    }

    @Override
    public void closeCardReader() {
        // Sends the close command through the shared execute path without touching currentTask, so
        // a later cancelCardRead still cancels whatever search was last started.
        execute(new K21CloseCardReaderCommand());
    }

    @Override
    public void cancelCardRead() {
        if (currentTask != null) {
            // The field is cleared before cancel() runs, so a repeated or re-entrant call finds
            // null and does nothing instead of cancelling the same command twice.
            CancelableCommand<?> copyTask = currentTask;
            currentTask = null;
            copyTask.cancel();
        }

    }

    @Override
    public ModuleType[] getLastReaderTypes() {
        // Returns the stored array itself, not a copy. After an async open it stays null until
        // that search finds a card.
        return lastReaderTypes;
    }

    @Override
    public OpenCardReaderResult openCardReader(String noticeMessage, ModuleType[] readerTypes, RFCardType[] rfCardTypes,
                                               boolean optionalNoChip, boolean optionalInsertCard, long timeout,
                                               TimeUnit timeoutUnit) {

        // toSeconds truncates, so 1500 ms becomes 1 s and anything under a second becomes 0. The
        // int cast then gives the value sent to the device.
        int timeoutSec = (int) timeoutUnit.toSeconds(timeout);
        // On the N510 the caller's reader list is replaced outright, so any swiper or IC reader it
        // asked for is not searched.
        if (NlBuild.VERSION.MODEL.equals("N510")) {//非接刷卡
            readerTypes = new ModuleType[] {ModuleType.COMMON_RFCARDREADER};
        }
        // This blocking form always uses SearchCardRule.NORMAL.
        K21OpenCardReaderCommand deviceTask = new K21OpenCardReaderCommand(noticeMessage,readerTypes, false,
                optionalInsertCard, timeoutSec, SearchCardRule.NORMAL);

        // The host wait outlasts the device search by 3 s: a 30 s timeout tells the device 30 and
        // waits 33 s, so a reply sent at the very end of the device's search still falls inside
        // the wait.
        int actualTimeout = timeoutSec + 3;

        // Stored before the blocking call, so cancelCardRead from another thread can cancel this
        // search while executeWithTimeout waits.
        currentTask = deviceTask;
        // Blocks for up to actualTimeout seconds, and the cast expects the command to answer with
        // a CardFoundResponse.
        CardFoundResponse cardFound = (CardFoundResponse) executeWithTimeout(deviceTask, actualTimeout, TimeUnit.SECONDS);
        // A null response returns null and leaves lastReaderTypes at its previous value, because
        // this form does not reset it first.
        if (cardFound == null) {
            return null;
        }
        lastReaderTypes = cardFound.getReaderTypes();
        return cardFound.getResult();
    }

    @Override
    public void openCardReader(String noticeMessage, ModuleType[] readerTypes, RFCardType[] rfCardTypes,
                               boolean optionalNoChip, boolean optionalInsertCard, long timeout, TimeUnit timeoutUnit,
                               DeviceEventListener<OpenCardReaderEvent> listener) {

        // Same truncation as the blocking form: 90 s gives 90 for the device and 93 for the host
        // wait.
        int timeoutSec = (int) timeoutUnit.toSeconds(timeout);

        if (NlBuild.VERSION.MODEL.equals("N510")) {//非接刷卡
            readerTypes = new ModuleType[] {ModuleType.COMMON_RFCARDREADER};
        }

        K21OpenCardReaderCommand deviceTask = new K21OpenCardReaderCommand(noticeMessage,readerTypes, false,
                optionalInsertCard, timeoutSec, SearchCardRule.NORMAL);

        int actualTimeout = timeoutSec + 3;
        // Reset before starting, so getLastReaderTypes returns null until this search finds a
        // card. The converter fills it in when the answer arrives.
        lastReaderTypes = null;
        // The callback turns each response into the listener's event type; toDeviceEvent only
        // delegates to the typed toReaderEvent.
        executeAsync(deviceTask, actualTimeout, TimeUnit.SECONDS, listener, new CommandInvoker.EventConverter() {
            @Override
            public DeviceEvent toDeviceEvent(CommandResponse response) {
                return toReaderEvent(response);
            }

            public OpenCardReaderEvent toReaderEvent(CommandResponse response) {
                OpenCardReaderEvent deviceEvent;
                try {
                    // A null after checkResponse gives an empty event. Any exception gives an
                    // event wrapping it, including a failed cast of a response that is not a
                    // CardFoundResponse.
                    response = CardReaderModule.this.checkResponse(response);
                    if (response == null) {
                        deviceEvent = new OpenCardReaderEvent();
                    } else {
                        CardFoundResponse cardFound = (CardFoundResponse) response;
                        // Set here in the callback, so it reflects the card found by this search
                        // rather than an earlier one.
                        lastReaderTypes = cardFound.getReaderTypes();
                        deviceEvent = new OpenCardReaderEvent(cardFound.getResult());
                    }
                } catch (Exception e) {
                    deviceEvent = new OpenCardReaderEvent(e);
                }

                return deviceEvent;
            }

        }, false); // this form's converter takes the final answer only, not the reset notification

        // Assigned only after executeAsync returns, so a cancelCardRead made before that point
        // sees the previous command or null.
        currentTask = deviceTask;
    }

    @Override
    @Deprecated
    public void openCardReader(String noticeMessage, ModuleType[] readerTypes, boolean optionalNoChip, boolean optionalInsertCard,
                               long timeout, TimeUnit timeoutUnit, DeviceEventListener<K21CardReaderEvent> listener) {

        int timeoutSec = (int) timeoutUnit.toSeconds(timeout);

        if (NlBuild.VERSION.MODEL.equals("N510")) {//非接刷卡
            readerTypes = new ModuleType[] {ModuleType.COMMON_RFCARDREADER};
        }
        // Here the caller's optionalNoChip is passed to the command.
        K21OpenCardReaderCommand deviceTask = new K21OpenCardReaderCommand(noticeMessage,readerTypes, optionalNoChip,
                optionalInsertCard, timeoutSec, SearchCardRule.NORMAL);

        int actualTimeout = timeoutSec + 3;
        lastReaderTypes = null;
        // Unlike the OpenCardReaderEvent form, this converter also handles CardPoweredOnResponse,
        // and executeAsync is called without the trailing false.
        executeAsync(deviceTask, actualTimeout, TimeUnit.SECONDS, listener, new CommandInvoker.EventConverter() {

            @Override
            public DeviceEvent toDeviceEvent(CommandResponse response) {
                return toReaderEvent(response);
            }

            public K21CardReaderEvent toReaderEvent(CommandResponse response) {
                K21CardReaderEvent deviceEvent;
                try {
                    response = CardReaderModule.this.checkResponse(response);
                    // Null gives an empty event; a CardPoweredOnResponse gives an event from its ATR and
                    // leaves lastReaderTypes untouched; anything else is cast, and a failed cast
                    // ends in the catch.
                    if (response == null) {
                        deviceEvent = new K21CardReaderEvent();
                    } else if (response instanceof CardPoweredOnResponse) {
                        CardPoweredOnResponse cardPoweredOn = (CardPoweredOnResponse) response;
                        deviceEvent = new K21CardReaderEvent(cardPoweredOn.getAtr());
                    } else {
                        CardFoundResponse cardFound = (CardFoundResponse) response;
                        lastReaderTypes = cardFound.getReaderTypes();
                        deviceEvent = new K21CardReaderEvent(cardFound.getResult());
                    }
                } catch (Exception e) {
                    deviceEvent = new K21CardReaderEvent(e);
                }

                return deviceEvent;
            }

        });

        currentTask = deviceTask;
    }

    /**
     * Overwrites what getLastReaderTypes returns. The next async open or found card replaces it
     * again.
     */
    public void setLastReaderTypes(ModuleType[] types) {
        this.lastReaderTypes = types;
    }

    @Override
    public void openCardReaderAndCheckTrackData(String noticeMessage, ModuleType[] readerTypes,
                                                boolean optionalInsertCard, SwiperReadModel[] needTracks, long timeout, TimeUnit timeoutUnit,
                                                DeviceEventListener<K21CardReaderEvent> eventListener) {
        int timeoutSec = (int) timeoutUnit.toSeconds(timeout);

        if (NlBuild.VERSION.MODEL.equals("N510")) {//非接刷卡
            readerTypes = new ModuleType[] {ModuleType.COMMON_RFCARDREADER};
        }

        // Uses the command constructor that takes needTracks and no SearchCardRule.
        K21OpenCardReaderCommand deviceTask = new K21OpenCardReaderCommand(noticeMessage,readerTypes, false,
                needTracks, timeoutSec);

        int actualTimeout = timeoutSec + 3;
        lastReaderTypes = null;
        executeAsync(deviceTask, actualTimeout, TimeUnit.SECONDS, eventListener, new CommandInvoker.EventConverter() {

            @Override
            public DeviceEvent toDeviceEvent(CommandResponse response) {
                return toReaderEvent(response);
            }

            public K21CardReaderEvent toReaderEvent(CommandResponse response) {
                K21CardReaderEvent deviceEvent;
                try {
                    response = CardReaderModule.this.checkResponse(response);
                    if (response == null) {
                        deviceEvent = new K21CardReaderEvent();
                    } else if (response instanceof CardPoweredOnResponse) {
                        CardPoweredOnResponse cardPoweredOn = (CardPoweredOnResponse) response;
                        deviceEvent = new K21CardReaderEvent(cardPoweredOn.getAtr());
                    } else {
                        CardFoundResponse cardFound = (CardFoundResponse) response;
                        lastReaderTypes = cardFound.getReaderTypes();
                        deviceEvent = new K21CardReaderEvent(cardFound.getResult());
                    }
                } catch (Exception e) {
                    deviceEvent = new K21CardReaderEvent(e);
                }

                return deviceEvent;
            }

        });

        currentTask = deviceTask;
    }

    @Override
    public void openCardReader(ModuleType[] readerTypes, boolean optionalInsertCard, long timeout, TimeUnit timeoutUnit, DeviceEventListener<K21CardReaderEvent> eventListener, SearchCardRule searchCardRule) {

        int timeoutSec = (int) timeoutUnit.toSeconds(timeout);
        if (NlBuild.VERSION.MODEL.equals("N510")) {//非接刷卡
            readerTypes = new ModuleType[] {ModuleType.COMMON_RFCARDREADER};
        }

        // No notice message is sent, and the caller's searchCardRule takes the place of the NORMAL
        // rule the other forms use.
        K21OpenCardReaderCommand deviceTask = new K21OpenCardReaderCommand(null,readerTypes, false,
                optionalInsertCard, timeoutSec, searchCardRule);

        int actualTimeout = timeoutSec + 3;
        lastReaderTypes = null;
        executeAsync(deviceTask, actualTimeout, TimeUnit.SECONDS, eventListener, new CommandInvoker.EventConverter() {

            @Override
            public DeviceEvent toDeviceEvent(CommandResponse response) {
                return toReaderEvent(response);
            }

            public K21CardReaderEvent toReaderEvent(CommandResponse response) {
                K21CardReaderEvent deviceEvent;
                try {
                    response = CardReaderModule.this.checkResponse(response);
                    if (response == null) {
                        deviceEvent = new K21CardReaderEvent();
                    } else if (response instanceof CardPoweredOnResponse) {
                        CardPoweredOnResponse cardPoweredOn = (CardPoweredOnResponse) response;
                        deviceEvent = new K21CardReaderEvent(cardPoweredOn.getAtr());
                    } else {
                        CardFoundResponse cardFound = (CardFoundResponse) response;
                        lastReaderTypes = cardFound.getReaderTypes();
                        deviceEvent = new K21CardReaderEvent(cardFound.getResult());
                    }
                } catch (Exception e) {
                    deviceEvent = new K21CardReaderEvent(e);
                }

                return deviceEvent;
            }

        });

        currentTask = deviceTask;
    }
}
