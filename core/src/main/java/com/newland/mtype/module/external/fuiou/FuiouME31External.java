/*
 * Declares the extra operations of one terminal model. Keypad entry of an amount or a number is
 * asynchronous: its BigDecimal result comes as an event to a listener, and a pending entry can be
 * cancelled. A track read takes encryption and padding choices plus four tag values and returns
 * its result directly. A MAC is computed over given data with a working key and returned as bytes.
 */
package com.newland.mtype.module.external.fuiou;

import com.newland.mtype.Module;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.keyboard.KeyBoardReadingEvent;
import com.newland.mtype.module.common.lcd.DispType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.module.common.swiper.TrackSecurityPaddingType;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** ME31 extension module for Fuiou: keyboard input, track read, MAC. */
public interface FuiouME31External extends Module {

    /** Reads an amount of min..max digits; scale is sent packed as a tag (0 for none). */
    void readAmt(DispType dispType, String dispTitle, String dispFoot, int max, int min, long timeout,
            TimeUnit timeUnit, DeviceEventListener<KeyBoardReadingEvent<BigDecimal>> amtReadingHandler, int scale);

    /**
     * Reads a number of the given length with decimal places. It delivers a BigDecimal event to
     * the same kind of listener as readAmt, and cancelLastInput applies to it as well.
     */
    void readNumber(DispType dispType, String dispTitle, String dispFoot, int length, int decimal, long timeout,
            TimeUnit timeUnit, DeviceEventListener<KeyBoardReadingEvent<BigDecimal>> amtReadingHandler, int scale);

    /** Reads the tracks; trackNref are tags (0 for none). encryType "BY_FUIOU_MODEL" returns tracks one and three. */
    SwipResult readTrack(SwiperReadModel[] models, byte[] random, TrackSecurityPaddingType paddingType,
            WorkingKey trackKey, String encryType, byte[] encryptKeyIndex, String disp, int track1ref, int track2ref,
            int track3ref, int track4ref);

    /** lenthInfo maps a tag to a pair of ints. */
    byte[] calcMac(MacAlgorithm macAlgorithm, WorkingKey workingKey, byte[] data, Map<Integer, Integer[]> lenthInfo);

    /** Cancels the last readAmt/readNumber. */
    void cancelLastInput();
}
