/*
 * Declares the K21 card reader module. It opens one or more readers, given as ModuleType values,
 * and reports where a card was found, either by returning a result or through a listener. A read
 * started by an open form is stopped by cancelCardRead, and closeCardReader releases the reader.
 * getSupportCardReaderModule lists the reader types that may be passed in.
 */
package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.Module;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.rfcard.RFCardType;
import com.newland.mtype.module.common.swiper.SwiperReadModel;

import java.util.concurrent.TimeUnit;

/** Card reader of the K21 module. */
public interface K21CardReader extends Module {

    ModuleType[] getSupportCardReaderModule();

    void closeCardReader();

    /** Ends a read started by one of the open forms. */
    void cancelCardRead();

    /** Reader types reported by the last read that gave a result. */
    ModuleType[] getLastReaderTypes();

    /**
     * Blocking form: waits up to timeout in timeoutUnit and returns the result directly instead of
     * through a listener.
     */
    OpenCardReaderResult openCardReader(String noticeMessage, ModuleType[] readerTypes, RFCardType[] rfCardTypes,
            boolean optionalNoChip, boolean optionalInsertCard, long timeout, TimeUnit timeoutUnit);

    /**
     * Same parameters as the blocking form, but the outcome arrives as an OpenCardReaderEvent on
     * the listener.
     */
    void openCardReader(String noticeMessage, ModuleType[] readerTypes, RFCardType[] rfCardTypes,
            boolean optionalNoChip, boolean optionalInsertCard, long timeout, TimeUnit timeoutUnit,
            DeviceEventListener<OpenCardReaderEvent> listener);

    @Deprecated
    void openCardReader(String noticeMessage, ModuleType[] readerTypes, boolean optionalNoChip,
            boolean optionalInsertCard, long timeout, TimeUnit timeoutUnit,
            DeviceEventListener<K21CardReaderEvent> listener);

    /** Opens the readers; a swiped card must carry the tracks in needTracks. */
    void openCardReaderAndCheckTrackData(String noticeMessage, ModuleType[] readerTypes, boolean optionalInsertCard,
            SwiperReadModel[] needTracks, long timeout, TimeUnit timeoutUnit,
            DeviceEventListener<K21CardReaderEvent> eventListener);

    /**
     * Takes a SearchCardRule for how the opened readers are searched, and unlike the other forms
     * has no notice message.
     */
    void openCardReader(ModuleType[] readerTypes, boolean optionalInsertCard, long timeout, TimeUnit timeoutUnit,
            DeviceEventListener<K21CardReaderEvent> eventListener, SearchCardRule searchCardRule);
}
