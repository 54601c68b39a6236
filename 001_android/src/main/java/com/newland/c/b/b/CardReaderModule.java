package com.newland.c.b.b;

import android.newland.os.NlBuild;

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

/**
 * Card reader over the device service given to the constructor. It remembers the task of the last
 * open call so cancelCardRead can reach it, and the reader types reported by the last read that
 * returned a result.
 */
public class CardReaderModule extends AbstractDeviceModule implements K21CardReader {

    private DeviceLogger logger = DeviceLoggerFactory.getLogger(CardReaderModule.class);

    /**
     * Stays set after a read ends until cancelCardRead clears it or the next open call replaces
     * it.
     */
    private CancelableCommand<?> currentTask = null;

    /**
     * Null until a read returns a result; the listener variants reset it to null when they start.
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
        return null;
    }

    @Override
    public boolean isStandardModule() {
        return true;
    }

    /**
     * A fresh array on each call, so callers may modify it.
     */
    @Override
    public ModuleType[] getSupportCardReaderModule() {
        // 不支持onepass
        return new ModuleType[] { ModuleType.COMMON_SWIPER, ModuleType.COMMON_ICCARDREADER,
                ModuleType.COMMON_RFCARDREADER };
    }

    @Override
    public void closeCardReader() {
        // A new task on every call; currentTask is left as is, so a later cancelCardRead still
        // targets the last read.
        com.newland.c.a.b.a deviceTask = new com.newland.c.a.b.a();
        execute(deviceTask);
    }

    @Override
    public void cancelCardRead() {
        if (currentTask != null) {
            // The field is cleared first and the call made on the local copy, so a repeated cancel
            // finds null and does nothing.
            CancelableCommand<?> copyTask = currentTask;
            currentTask = null;
            copyTask.cancel();
        }

    }

    @Override
    public ModuleType[] getLastReaderTypes() {
        // Returns the field itself, not a copy.
        return lastReaderTypes;
    }

    @Override
    public OpenCardReaderResult openCardReader(String noticeMessage, ModuleType[] readerTypes, RFCardType[] rfCardTypes,
                                               boolean optionalNoChip, boolean optionalInsertCard, long timeout,
                                               TimeUnit timeoutUnit) {

        // toSeconds truncates: 1500 ms gives 1 s and anything under a second gives 0. The int cast
        // wraps values beyond int range.
        int timeoutSec = (int) timeoutUnit.toSeconds(timeout);
        // On model N510 only the RF reader is searched, whatever the caller passed; the caller's
        // array itself is not changed.
        if (NlBuild.VERSION.MODEL.equals("N510")) {//非接刷卡
            readerTypes = new ModuleType[] {ModuleType.COMMON_RFCARDREADER};
        }
        com.newland.c.a.g.a.a deviceTask = new com.newland.c.a.g.a.a(noticeMessage,readerTypes, false,
                optionalInsertCard, timeoutSec, SearchCardRule.NORMAL);

        // The wait passed below is 3 s longer than the limit given to the task: 30 s becomes 33 s.
        // Near Integer.MAX_VALUE the sum overflows.
        int actualTimeout = timeoutSec + 3;

        // Set before the call so cancelCardRead can reach this task while the method waits for its
        // result.
        currentTask = deviceTask;
        com.newland.c.a.g.a.a.b cardReaderPice = (com.newland.c.a.g.a.a.b) executeWithTimeout(deviceTask, actualTimeout, TimeUnit.SECONDS);
        // A null result returns null and leaves lastReaderTypes from the previous read, since this
        // variant does not clear it.
        if (cardReaderPice == null) {
            return null;
        }
        lastReaderTypes = cardReaderPice.a();
        return cardReaderPice.b();
    }

    @Override
    public void openCardReader(String noticeMessage, ModuleType[] readerTypes, RFCardType[] rfCardTypes,
                               boolean optionalNoChip, boolean optionalInsertCard, long timeout, TimeUnit timeoutUnit,
                               DeviceEventListener<OpenCardReaderEvent> listener) {

        int timeoutSec = (int) timeoutUnit.toSeconds(timeout);

        if (NlBuild.VERSION.MODEL.equals("N510")) {//非接刷卡
            readerTypes = new ModuleType[] {ModuleType.COMMON_RFCARDREADER};
        }

        com.newland.c.a.g.a.a deviceTask = new com.newland.c.a.g.a.a(noticeMessage,readerTypes, false,
                optionalInsertCard, timeoutSec, SearchCardRule.NORMAL);

        int actualTimeout = timeoutSec + 3;
        // Cleared before starting so a read ending without a result does not report the previous
        // read's types.
        lastReaderTypes = null;
        // The callback turns each response into the listener's event type; b only delegates to the
        // typed a.
        executeAsync(deviceTask, actualTimeout, TimeUnit.SECONDS, listener, new CommandInvoker.EventConverter() {
            @Override
            public DeviceEvent toDeviceEvent(CommandResponse piceResponse) {
                return a(piceResponse);
            }

            public OpenCardReaderEvent a(CommandResponse piceResponse) {
                OpenCardReaderEvent deviceEvent;
                try {
                    // The CardReaderModule.this qualifier is required: inside the callback, an
                    // unqualified a(h) would call the callback's own a and recurse.
                    piceResponse = CardReaderModule.this.checkResponse(piceResponse);
                    // Null gives an empty event. Any exception, including a failed cast, gives an
                    // event carrying it, so the listener always receives one event.
                    if (piceResponse == null) {
                        deviceEvent = new OpenCardReaderEvent();
                    } else {
                        com.newland.c.a.g.a.a.b cardReaderPice = (com.newland.c.a.g.a.a.b) piceResponse;
                        lastReaderTypes = cardReaderPice.a();
                        deviceEvent = new OpenCardReaderEvent(cardReaderPice.b());
                    }
                } catch (Exception e) {
                    deviceEvent = new OpenCardReaderEvent(e);
                }

                return deviceEvent;
            }

        }, false); // this form's converter takes the final answer only, not the reset notification

        // Assigned only after the call returns; a cancelCardRead made before then finds the
        // previous task or null.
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
        // Only this variant forwards optionalNoChip; the others pass false.
        com.newland.c.a.g.a.a deviceTask = new com.newland.c.a.g.a.a(noticeMessage,readerTypes, optionalNoChip,
                optionalInsertCard, timeoutSec, SearchCardRule.NORMAL);

        int actualTimeout = timeoutSec + 3;
        lastReaderTypes = null;
        executeAsync(deviceTask, actualTimeout, TimeUnit.SECONDS, listener, new CommandInvoker.EventConverter() {

            @Override
            public DeviceEvent toDeviceEvent(CommandResponse piceResponse) {
                return a(piceResponse);
            }

            public K21CardReaderEvent a(CommandResponse piceResponse) {
                K21CardReaderEvent deviceEvent;
                try {
                    piceResponse = CardReaderModule.this.checkResponse(piceResponse);
                    // Null gives an empty event; an a_2 response gives an event from resetPice and
                    // leaves lastReaderTypes untouched; anything else is cast, and a failed cast
                    // ends in the catch.
                    if (piceResponse == null) {
                        deviceEvent = new K21CardReaderEvent();
                    } else if (piceResponse instanceof com.newland.c.a.g.a.a.a_2) {
                        com.newland.c.a.g.a.a.a_2 resetPice = (com.newland.c.a.g.a.a.a_2) piceResponse;
                        deviceEvent = new K21CardReaderEvent(resetPice.a());
                    } else {
                        com.newland.c.a.g.a.a.b cardReaderPice = (com.newland.c.a.g.a.a.b) piceResponse;
                        lastReaderTypes = cardReaderPice.a();
                        deviceEvent = new K21CardReaderEvent(cardReaderPice.b());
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
     * Stores the given array reference; getLastReaderTypes returns that same array.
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

        // Uses the constructor taking the wanted tracks; no SearchCardRule is given here.
        com.newland.c.a.g.a.a deviceTask = new com.newland.c.a.g.a.a(noticeMessage,readerTypes, false,
                needTracks, timeoutSec);

        int actualTimeout = timeoutSec + 3;
        lastReaderTypes = null;
        executeAsync(deviceTask, actualTimeout, TimeUnit.SECONDS, eventListener, new CommandInvoker.EventConverter() {

            @Override
            public DeviceEvent toDeviceEvent(CommandResponse piceResponse) {
                return a(piceResponse);
            }

            public K21CardReaderEvent a(CommandResponse piceResponse) {
                K21CardReaderEvent deviceEvent;
                try {
                    piceResponse = CardReaderModule.this.checkResponse(piceResponse);
                    if (piceResponse == null) {
                        deviceEvent = new K21CardReaderEvent();
                    } else if (piceResponse instanceof com.newland.c.a.g.a.a.a_2) {
                        com.newland.c.a.g.a.a.a_2 resetPice = (com.newland.c.a.g.a.a.a_2) piceResponse;
                        deviceEvent = new K21CardReaderEvent(resetPice.a());
                    } else {
                        com.newland.c.a.g.a.a.b cardReaderPice = (com.newland.c.a.g.a.a.b) piceResponse;
                        lastReaderTypes = cardReaderPice.a();
                        deviceEvent = new K21CardReaderEvent(cardReaderPice.b());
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

        // No notice message is passed, and the caller's SearchCardRule takes the place of the
        // NORMAL rule used by the other variants.
        com.newland.c.a.g.a.a deviceTask = new com.newland.c.a.g.a.a(null,readerTypes, false,
                optionalInsertCard, timeoutSec, searchCardRule);

        int actualTimeout = timeoutSec + 3;
        lastReaderTypes = null;
        executeAsync(deviceTask, actualTimeout, TimeUnit.SECONDS, eventListener, new CommandInvoker.EventConverter() {

            @Override
            public DeviceEvent toDeviceEvent(CommandResponse piceResponse) {
                return a(piceResponse);
            }

            public K21CardReaderEvent a(CommandResponse piceResponse) {
                K21CardReaderEvent deviceEvent;
                try {
                    piceResponse = CardReaderModule.this.checkResponse(piceResponse);
                    if (piceResponse == null) {
                        deviceEvent = new K21CardReaderEvent();
                    } else if (piceResponse instanceof com.newland.c.a.g.a.a.a_2) {
                        com.newland.c.a.g.a.a.a_2 resetPice = (com.newland.c.a.g.a.a.a_2) piceResponse;
                        deviceEvent = new K21CardReaderEvent(resetPice.a());
                    } else {
                        com.newland.c.a.g.a.a.b cardReaderPice = (com.newland.c.a.g.a.a.b) piceResponse;
                        lastReaderTypes = cardReaderPice.a();
                        deviceEvent = new K21CardReaderEvent(cardReaderPice.b());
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
