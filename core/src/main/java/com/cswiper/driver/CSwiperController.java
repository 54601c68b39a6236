package com.cswiper.driver;

/** Types of the audio-jack reader driver. */
public final class CSwiperController {

    /** Why a frame from the reader could not be decoded. */
    public enum DecodeResult {
        DECODE_SWIPE_FAIL, DECODE_CRC_ERROR, DECODE_COMM_ERROR, DECODE_UNKNOWN_ERROR
    }

    /** State of the reader on the audio jack. */
    public interface CSwiperStateChangedListener {
        void onDecodeError(DecodeResult result);

        void onDevicePlugged();

        void onDeviceReady();

        void onDeviceUnplugged();

        void onError(int errorCode, String message);

        void onInterrupted();

        void onNoDeviceDetected();

        void onReceivedData(byte[] data, int length);

        void onTimeout(int timeoutSec);

        void onWaitingForDevice();
    }
}
