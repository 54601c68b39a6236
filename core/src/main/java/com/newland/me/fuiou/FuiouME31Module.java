/*
 * Drives a device's keyboard, card track reading and MAC calculation through its own commands.
 * Because it is not a standard module it reports no standard module type. Keyboard reads run
 * asynchronously: readAmt and readNumber start a KeyboardInputCommand and keep it in pendingRead
 * so cancelLastInput can cancel it. One of two inner converters turns the final response into a
 * KeyBoardReadingEvent. Track reads and MAC calculation block for their response. Small integer
 * tag references are packed into 1 to 3 bytes by packTag, and length pairs are packed into TLV by
 * packTlv.
 */
package com.newland.me.fuiou;

import com.newland.me.fuiou.command.me31.ReadTrackCommand;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.keyboard.KeyBoardReadingEvent;
import com.newland.mtype.module.common.lcd.DispType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.module.common.swiper.TrackSecurityPaddingType;
import com.newland.mtype.module.external.fuiou.FuiouME31External;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.BaseDevice;
import com.newland.mtypex.CommandInvoker;
import com.newland.mtypex.command.CommandResponse;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FuiouME31Module extends AbstractDeviceModule implements FuiouME31External {

    /**
     * Host wait for readTrack only; keyboard reads take their timeout from the caller.
     */
    private static final int TIMEOUT_SECONDS = 15;
    /**
     * Result code that both converters treat as a cancel, giving an empty event instead of a
     * value.
     */
    private static final int CANCEL_CODE = 6;
    /**
     * Last keyboard command started; a new read replaces it without cancelling the old one, and
     * cancelLastInput clears it.
     */
    private com.newland.me.fuiou.command.me31.KeyboardInputCommand pendingRead;

    public FuiouME31Module(BaseDevice deviceContext) {
        super(deviceContext);
    }

    @Override
    public boolean isStandardModule() {
        return false;
    }

    @Override
    public ModuleType getStandardModuleType() {
        return null;
    }

    @Override
    public String getExModuleType() {
        return null;
    }

    @Override
    public void readAmt(DispType dispType, String dispTitle,
                        String dispFoot, int max, int min, long timeout,
                        TimeUnit timeUnit,
                        DeviceEventListener<KeyBoardReadingEvent<BigDecimal>> amtReadingHandler, int scale) {
        // timeout by second
        timeout = (int) timeUnit.toSeconds(timeout);
        // real timeout = timeout + 3s
        int realTimeout = (int) timeout + 3;
        // Example: 30000 ms becomes 30 s; the device is given 30000 ms and the host waits 33 s, 3
        // s longer than the device. The conversion drops fractions, so 1500 ms becomes 1 s.
        com.newland.me.fuiou.command.me31.KeyboardInputCommand command = new com.newland.me.fuiou.command.me31.KeyboardInputCommand(
                (int) TimeUnit.SECONDS.toMillis(timeout), 1,
                max, min, dispType, dispTitle, dispFoot, packTag(scale));
        // AmountReadListener turns the device's answer into the event passed to amtReadingHandler.
        executeAsync(command, realTimeout, TimeUnit.SECONDS, amtReadingHandler, new AmountReadListener());
        this.pendingRead = command;
    }

    @Override
    public void readNumber(DispType dispType, String dispTitle,
                           String dispFoot, int length, int decimal, long timeout,
                           TimeUnit timeUnit,
                           DeviceEventListener<KeyBoardReadingEvent<BigDecimal>> amtReadingHandler, int scale) {
        // timeout by second
        timeout = (int) timeUnit.toSeconds(timeout);
        // real timeout = timeout + 3s
        int realTimeout = (int) timeout + 3;
        // Same as readAmt except that 2 replaces 1, length and decimal take the places of max and
        // min, and NumberReadListener reads the result as a number.
        com.newland.me.fuiou.command.me31.KeyboardInputCommand command = new com.newland.me.fuiou.command.me31.KeyboardInputCommand(
                (int) TimeUnit.SECONDS.toMillis(timeout), 2,
                length, decimal, dispType, dispTitle, dispFoot, packTag(scale));
        executeAsync(command, realTimeout, TimeUnit.SECONDS, amtReadingHandler, new NumberReadListener());
        this.pendingRead = command;
    }


    @Override
    public SwipResult readTrack(SwiperReadModel[] models, byte[] random, TrackSecurityPaddingType paddingType,
                                WorkingKey trackKey, String encryType, byte[] encryptKeyIndex, String disp, int track1ref, int track2ref, int track3ref, int track4ref) {
        // Each track reference is packed as a short tag, so a reference of 0 or less becomes null;
        // the call waits up to TIMEOUT_SECONDS.
        ReadTrackCommand.ReadTrackResponse response = executeWithTimeout(new ReadTrackCommand(models, random, paddingType, trackKey, encryptKeyIndex, disp, encryType,
                packTag(track1ref), packTag(track2ref), packTag(track3ref), packTag(track4ref)), TIMEOUT_SECONDS, TimeUnit.SECONDS);
        if (null != response) {
            if (response.getResultType() == SwipResultType.SUCCESS) {
                // For this encryType the result keeps only the first track and puts the third
                // track in the sixth position; otherwise the first five positions hold the models,
                // the first, second and third tracks and the extended info.
                if ("BY_FUIOU_MODEL".equals(encryType)) {
                    return new SwipResult(response.getReadModels(), response.getFirstTrack(), null, null, null,
                            response.getThirdTrack(), null, null, null, null);
                } else {
                    return new SwipResult(response.getReadModels(), response.getFirstTrack(),
                            response.getSecondTrack(), response.getThirdTrack(), response.getExtInfo(), null, null, null, null, null);
                }
            } else {
                // A failed read carries only its result type.
                return new SwipResult(response.getResultType());
            }
        } else {
            // A missing response is thrown as NullPointerException instead of being returned as a
            // swipe result.
            throw new NullPointerException("response is null!");
        }
    }

    @Override
    public byte[] calcMac(MacAlgorithm macAlgorithm, WorkingKey workingKey, byte[] data,
                          Map<Integer, Integer[]> lenthInfo) {
        // lenthInfo is packed into TLV by packTlv and sent with the data; only the MAC from the
        // response is returned.
        com.newland.me.command.pin.CalcMacCommand.MacResponse response = execute(
                new com.newland.me.fuiou.command.me31.Me31MacCommand(macAlgorithm, workingKey, data, packTlv(lenthInfo)));
        return response.getMac();
    }

    /**
     * Packs a positive tag into the fewest bytes: 0x9C gives 1 byte, 0x9F02 gives 2, 0x1F0001
     * gives 3. Values above 0xFFFFFF throw, and 0 or a negative value gives null.
     */
    private byte[] packTag(int tag) {
        byte[] tagData;
        if (tag > 0xFFFFFF) {
            throw new IllegalArgumentException("tag of number:" + tag + ",is to big.");
        } else if (tag > 0xFFFF) {
            tagData = ISOUtils.packIntToBytes(tag, 3, true);
        } else if (tag > 0xFF) {
            tagData = ISOUtils.packIntToBytes(tag, 2, true);
        } else if (tag > 0) {
            tagData = new byte[1];
            tagData[0] = (byte) (tag & 0xFF);
        } else {
            tagData = null;
        }
        return tagData;
    }

    /**
     * Each entry whose array holds exactly two numbers becomes one TLV item under its key, with
     * the two numbers as 2 bytes each, first then second: {1: [3, 16]} gives a 4-byte value.
     * Entries of any other length are skipped.
     */
    private byte[] packTlv(Map<Integer, Integer[]> lenthInfo) {
        TLVPackage pack = ISOUtils.newTlvPackage();
        for (Integer tag : lenthInfo.keySet()) {
            Integer[] origin = lenthInfo.get(tag);
            if (origin.length != 2) {
                continue;
            }
            byte[] data = ISOUtils.concat(
                    ISOUtils.packIntToBytes(origin[0], 2, true),
                    ISOUtils.packIntToBytes(origin[1], 2, true));
            pack.append(tag, data);
        }
        return pack.pack();
    }

    @Override
    public void cancelLastInput() {
        if (this.pendingRead != null) {
            com.newland.me.fuiou.command.me31.KeyboardInputCommand pending = pendingRead;
            // Clearing the field before cancelling means a second call does nothing until another
            // read starts.
            this.pendingRead = null;
            pending.cancel();
        }
    }

    /**
     * Maps a keyboard response to an event: a checkResponse failure becomes an error event, a null
     * response or CANCEL_CODE an empty event, and anything else an event carrying the amount.
     */
    private class AmountReadListener implements CommandInvoker.EventConverter {
        public KeyBoardReadingEvent<BigDecimal> createEvent(CommandResponse response) {
            KeyBoardReadingEvent<BigDecimal> evt;
            try {
                com.newland.me.fuiou.command.me31.KeyboardInputCommand.KeyboardInputResponse resp = (com.newland.me.fuiou.command.me31.KeyboardInputCommand.KeyboardInputResponse) FuiouME31Module.this.checkResponse(response);
                if (null == resp) {
                    evt = new KeyBoardReadingEvent<BigDecimal>();
                } else {
                    if (resp.getResultCode() == CANCEL_CODE) {
                        evt = new KeyBoardReadingEvent<BigDecimal>();
                    } else {
                        evt = new KeyBoardReadingEvent<BigDecimal>(resp.getAmount());
                    }
                }
            } catch (Exception e) {
                evt = new KeyBoardReadingEvent<BigDecimal>(e);
            }
            return evt;
        }

        @Override
        public DeviceEvent toDeviceEvent(CommandResponse response) {
            return this.createEvent(response);
        }
    }

    /**
     * Same mapping as AmountReadListener, except that the value comes from getNumber instead of
     * getAmount.
     */
    private class NumberReadListener implements CommandInvoker.EventConverter {
        public KeyBoardReadingEvent<BigDecimal> createEvent(CommandResponse response) {
            KeyBoardReadingEvent<BigDecimal> evt;
            try {
                com.newland.me.fuiou.command.me31.KeyboardInputCommand.KeyboardInputResponse resp = (com.newland.me.fuiou.command.me31.KeyboardInputCommand.KeyboardInputResponse) FuiouME31Module.this.checkResponse(response);
                if (null == resp) {
                    evt = new KeyBoardReadingEvent<BigDecimal>();
                } else {
                    if (resp.getResultCode() == CANCEL_CODE) {
                        evt = new KeyBoardReadingEvent<BigDecimal>();
                    } else {
                        evt = new KeyBoardReadingEvent<BigDecimal>(resp.getNumber());
                    }
                }
            } catch (Exception e) {
                evt = new KeyBoardReadingEvent<BigDecimal>(e);
            }
            return evt;
        }

        @Override
        public DeviceEvent toDeviceEvent(CommandResponse response) {
            return this.createEvent(response);
        }
    }
}
