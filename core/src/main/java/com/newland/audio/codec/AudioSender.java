/*
 * Builds 8-bit stereo PCM buffers at 48000 Hz and plays them through an AudioTrack on a separate
 * thread. sendAudio and encodeBit each assemble a buffer in four steps: a lead-in tone, one or
 * more encoded wave passes from the three WaveEncoders, a fill to the end, and an edge-smoothing
 * pass. They then hand the buffer to the play loop through pendingBuffer under bufferLock.
 * playLoop owns the AudioTrack: it plays the preamble built in the constructor, then on each round
 * either swaps in a fresh track sized to the pending buffer or writes filler, until stopPlayback
 * clears playing. The device volume is raised while playing and the earlier level is set back when
 * the play loop exits.
 */
package com.newland.audio.codec;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.BassBoost;
import com.newland.audio.model.signal.wave.WaveMode;
import com.newland.audio.model.signal.wave.WaveType;
import com.newland.audio.model.signal.wave.WaveUsage;
import com.newland.audio.util.ChecksumUtil;
import com.newland.audio.util.FileUtil;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class AudioSender {
    private static final Logger LOG = LoggerFactory.getLogger(AudioSender.class, false);
    /**
     * Created anew by each startPlayback; stopPlayback joins it for at most one second.
     */
    private Thread playThread = null;
    /**
     * Read by the loop on every round; volatile so the play thread sees stopPlayback clear it
     * without any locking.
     */
    private volatile boolean playing = false;
    /** Set by stopPlayback, so a loop still setting up its track does not start playing. */
    private volatile boolean stopRequested = false;
    /**
     * Taken by playLoop while it rebuilds the track and writes, and by sendAudio and encodeBit
     * only around their assignment to pendingBuffer.
     */
    private Lock bufferLock = new ReentrantLock();
    private String logDir = "";
    private AudioHelper audioHelper = null;
    private AudioTrack audioTrack = null;
    private BassBoost bassBoost = null;
    private int volumeOffset = 0;
    /**
     * Level returned by AudioHelper when playLoop raised the volume; put back in playLoop's
     * finally block.
     */
    private int previousVolume = 0;
    /**
     * Built once in the constructor with a 300-period lead-in; its length is the first track's
     * buffer size, and it is written only when repeatPlayback is set.
     */
    private byte[] preambleBuffer = null;
    /**
     * Latest buffer from sendAudio or encodeBit; a newer call replaces one not yet played, and
     * playLoop sets it back to null once written.
     */
    private byte[] pendingBuffer = null;
    /**
     * 1000 tone periods, 40000 bytes, written on each idle round when useBassFiller is set.
     */
    private byte[] fillerBuffer = null;
    /**
     * Every built buffer is padded to at least this size, because playLoop passes the buffer's
     * length as the new track's buffer size.
     */
    private int minBufferSize = 0;
    private WaveEncoder nWaveGen = null;
    private WaveEncoder pWaveGen = null;
    private WaveEncoder bitGen = null;
    /**
     * These three choose which encoder passes sendAudio and the preamble use; calcWaveLength and
     * fillWaves read them the same way.
     */
    private WaveType firstWave = WaveType.NOT_USED;
    private WaveMode secondWave = WaveMode.NOT_USED;
    private WaveUsage thirdWave = WaveUsage.USED;
    private boolean repeatPlayback = true;
    private boolean useBassFiller = false;
    /**
     * Set after a pending buffer is written so the next round makes its five checks without
     * sleeping; cleared again after an idle round.
     */
    private boolean skipWait = false;
    private boolean bassBoostEnabled = false;

    public AudioSender(Context ctx, boolean repeat, byte[] preamble, WaveType type1, WaveMode mode2, WaveUsage usage3, boolean bass, boolean enableBoost, int volumeOffset) {
        // Without a Context, logDir stays empty and audioHelper stays null, so playLoop leaves the
        // volume alone and sendAudio skips its hex dump.
        if (ctx != null) {
            logDir = FileUtil.getLogDir(ctx);
            audioHelper = new AudioHelper((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE), AudioManager.STREAM_MUSIC);
        }
        nWaveGen = new NWaveGenerator(48000, 4800, (byte) -1, (byte) 0, false, true);
        pWaveGen = new PWaveGenerator(48000, 4800, (byte) -1, (byte) 0, false);
        bitGen = new BitWaveGenerator(48000, 2400, 3400, (byte) -1, (byte) 0, false);
        useBassFiller = bass;
        // fillTone needs no sizing, so the filler can be built before minBufferSize; its length
        // feeds the M10 check below.
        fillerBuffer = buildFiller(1000);
        minBufferSize = AudioTrack.getMinBufferSize(48000,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_8BIT) * 2;
        // On level M10 with bass filler the minimum becomes twice the filler, 80000 bytes,
        // whenever the platform figure is smaller.
        if (AudioConfig.level == AudioLevel.M10
                && bass
                && minBufferSize < fillerBuffer.length * 2) {
            minBufferSize = fillerBuffer.length * 2;
        }
        repeatPlayback = repeat;
        firstWave = type1;
        secondWave = mode2;
        thirdWave = usage3;
        // Must follow the assignments of minBufferSize and the three wave settings, since
        // buildPreamble reads all of them.
        preambleBuffer = buildPreamble(preamble);
        bassBoostEnabled = enableBoost;
        // volumeOffset is subtracted from the maximum volume in playLoop; 0 means full volume.
        this.volumeOffset = volumeOffset;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void startPlayback() {
        if (isPlaying()) {
            return;
        }
        playThread = new Thread(new PlaybackRunnable(this));
        playThread.setPriority(Thread.MAX_PRIORITY);
        // Cleared before the thread starts so a stop left over from an earlier run does not end
        // the new loop at once.
        stopRequested = false;
        playThread.start();
    }

    final void playLoop() {
        try {
            // A track left from an earlier run is stopped and released before a new one is made.
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
            }
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 48000,
                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT,
                    preambleBuffer.length, AudioTrack.MODE_STREAM);
            if (audioHelper != null) {
                // With an offset the volume becomes the maximum minus the offset, e.g. a maximum
                // of 15 and an offset of 3 gives 12; either way the old level is kept for
                // restoring.
                if (volumeOffset != 0) {
                    previousVolume = audioHelper.setVolume(audioHelper.getMaxVolume() - volumeOffset);
                } else {
                    previousVolume = audioHelper.setMaxVolume();
                }
            }
            // 1000 is the top of BassBoost's 0 to 1000 strength range; a failure here only leaves
            // the track without the effect.
            if (bassBoostEnabled) {
                try {
                    bassBoost = new BassBoost(0, audioTrack.getAudioSessionId());
                    bassBoost.setStrength((short) 1000);
                    bassBoost.setEnabled(true);
                } catch (Exception e) {
                }
            }
            audioTrack.play();
            // Without repeatPlayback the track starts with nothing queued and the loop waits for
            // the first sent buffer.
            if (repeatPlayback) {
                audioTrack.write(preambleBuffer, 0, preambleBuffer.length);
                audioTrack.flush();
            }
        } catch (Exception ex) {
            LOG.error("AudioTrack init error!");
            return;
        }
        // Set only after the track is running, so isPlaying reports true only from here on; a stop
        // that came during setup clears it again, and the loop below ends at once.
        playing = true;
        if (stopRequested) {
            playing = false;
        }
        try {
            while (playing) {
                try {
                    // Wait up to five rounds for a new buffer to be queued
                    int i = 0;
                    // Without skipWait this waits at most 5 × 40 = 200 ms for a buffer before an
                    // idle round.
                    while (i < 5) {
                        if (!playing) {
                            return;
                        }
                        if (pendingBuffer == null) {
                            if (!skipWait) {
                                Thread.sleep(40);
                            }
                            i++;
                        } else {
                            break;
                        }
                    }
                    int n = -1;
                    // For a pending buffer the current track and its bass boost are released and
                    // rebuilt with a buffer size equal to that buffer's length, so each message
                    // plays on a fresh track and session.
                    bufferLock.lock();
                    try {
                        if (pendingBuffer != null) {
                            if (bassBoostEnabled) {
                                if (bassBoost != null) {
                                    bassBoost.release();
                                    bassBoost = null;
                                }
                            }
                            audioTrack.release();
                            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 48000,
                                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT,
                                    pendingBuffer.length, AudioTrack.MODE_STREAM);
                            if (bassBoostEnabled) {
                                try {
                                    bassBoost = new BassBoost(0, audioTrack.getAudioSessionId());
                                    bassBoost.setStrength((short) 1000);
                                    bassBoost.setEnabled(true);
                                } catch (Exception e) {
                                }
                            }
                            audioTrack.play();
                            // In stream mode write blocks until the data is queued, so the lock is
                            // held for that time and a concurrent sendAudio or encodeBit waits at
                            // its lock.
                            n = audioTrack.write(pendingBuffer, 0, pendingBuffer.length);
                            audioTrack.flush();
                            pendingBuffer = null;
                            skipWait = true;
                        } else {
                            // Idle round: the filler keeps a tone going when useBassFiller is set;
                            // otherwise only flush runs.
                            if (useBassFiller) {
                                n = audioTrack.write(fillerBuffer, 0, fillerBuffer.length);
                            }
                            audioTrack.flush();
                            skipWait = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    bufferLock.unlock();
                    // Either error code ends the loop through the finally block; n stays -1 when
                    // nothing was written, which matches neither.
                    if (n == AudioTrack.ERROR_INVALID_OPERATION) {
                        LOG.error("AudioTrack error!");
                        return;
                    } else if (n == AudioTrack.ERROR_BAD_VALUE) {
                        LOG.error("AudioTrack error!");
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit from the loop, including the two error returns above.
            try {
                if (bassBoostEnabled) {
                    if (bassBoost != null) {
                        bassBoost.release();
                        bassBoost = null;
                    }
                }
                // An active track is paused, not stopped, before release; if this throws, the
                // error is logged and the reference is still dropped below.
                if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                    audioTrack.pause();
                }
                audioTrack.release();
            } catch (Exception e) {
                LOG.error("unexcept audiotrack status!");
                e.printStackTrace();
            }
            audioTrack = null;
            if (audioHelper != null) {
                audioHelper.setVolume(previousVolume);
            }
        }
    }

    /**
     * Clears playing, which the loop checks before each 40 ms sleep and on every round, and keeps
     * a loop still setting up its track from starting. It then waits at most one second for the
     * thread to end.
     */
    public void stopPlayback() {
        synchronized (this) {
            stopRequested = true;
            if (playing) {
                if (audioHelper != null) {
                    audioHelper.stop();
                }
                playing = false;
            }
            try {
                if (playThread.isAlive()) {
                    playThread.join(1000);
                }
            } catch (Exception e) {
            }
        }
    }

    public synchronized void setRepeatPlayback(boolean r) {
        repeatPlayback = r;
    }

    /**
     * Duration counts tone periods: 1000 gives 40000 bytes of full-amplitude tone, which is then
     * smoothed like any sent buffer.
     */
    private byte[] buildFiller(int duration) {
        byte[] buffer = new byte[durationSamples(duration)];
        fillTone(duration, buffer, 0, false);
        smoothSamples(buffer);
        return buffer;
    }

    private byte[] buildPreamble(byte[] cmd) {
        byte[] buffer = null;
        int index = 0;
        int totalSamples = durationSamples(300) + calcWaveLength(cmd, firstWave, secondWave, thirdWave);
        // A short buffer is raised to the next multiple of 20 above minBufferSize, e.g. 1000
        // becomes (1000 / 20 + 1) * 20 = 1020, and fillSilence covers the extra bytes.
        if (totalSamples < minBufferSize) {
            totalSamples = (minBufferSize / 20 + 1) * 20;
        }
        buffer = new byte[totalSamples];
        index = fillTone(300, buffer, index, true);
        index = fillWaves(cmd, buffer, index, firstWave, secondWave, thirdWave);
        index = fillSilence(buffer, index);
        smoothSamples(buffer);
        return buffer;
    }

    /**
     * Same layout as the preamble but with a 200-period lead-in and the constructor's wave
     * settings; returns the end index reached by fillSilence.
     */
    public int sendAudio(byte[] data) {
        byte[] buffer = null;
        int index = 0;
        int totalSamples = durationSamples(200) + calcWaveLength(data, firstWave, secondWave, thirdWave);
        if (totalSamples < minBufferSize) {
            totalSamples = (minBufferSize / 20 + 1) * 20;
        }
        LOG.debug("send audio buffer memLen = " + totalSamples);
        buffer = new byte[totalSamples];
        index = fillTone(200, buffer, index, true);
        index = fillWaves(data, buffer, index, firstWave, secondWave, thirdWave);
        index = fillSilence(buffer, index);
        smoothSamples(buffer);
        // Every buffer is logged to sendAudio.log in logDir; the hex dump of data below prints
        // only with debug logging on and a non-empty logDir.
        FileUtil.writeLog(buffer, logDir, "sendAudio.log");
        if (LOG.isDebugEnabled() && !"".equals(logDir)) {
            System.out.println("Sending Cmd:");
            for (int i = 0; i < data.length; i++) {
                System.out.printf("%02X", data[i]);
            }
            System.out.println();
        }
        // Under the lock, so a write in progress can't clear it unplayed.
        bufferLock.lock();
        pendingBuffer = buffer;
        bufferLock.unlock();
        return index;
    }

    /**
     * Modifies cmd in place: the flag byte at flagIndex and the checksum at checksumIndex are
     * rewritten, and cmd keeps the last values written. With trivialPreamble, the flag gains bit 6
     * (0x40) and only the bit wave is sent; otherwise four P/N wave passes follow one lead-in.
     */
    public int encodeBit(byte[] cmd, int flagIndex, int checksumIndex, boolean trivialPreamble) {
        int bufLen = 0;
        byte[] buffer = null;
        int memLen = 0;
        byte origVal = cmd[flagIndex];
        int index = 0;
        if (trivialPreamble) {
            bufLen = durationSamples(200);
            cmd[flagIndex] |= 64;
            // The checksum at checksumIndex is recomputed after every change to the flag byte.
            cmd[checksumIndex] = ChecksumUtil.checksum(cmd, 1, cmd.length - 2);
            // Lead-in of 200 periods, 8000 bytes, followed only by the bit wave.
            memLen = bufLen + calcWaveLength(cmd, WaveType.NOT_USED, WaveMode.NOT_USED, WaveUsage.USED);
            if (memLen < minBufferSize) {
                memLen = (minBufferSize / 20 + 1) * 20;
            }
            buffer = new byte[memLen];
            index = fillTone(200, buffer, index, true);
            index = fillWaves(cmd, buffer, index, WaveType.NOT_USED, WaveMode.NOT_USED, WaveUsage.USED);
        } else {
            bufLen = durationSamples(200);
            // Size the buffer for four variants of the flag byte, each with its own checksum
            cmd[flagIndex] |= 48;
            cmd[checksumIndex] = ChecksumUtil.checksum(cmd, 1, cmd.length - 2);
            bufLen += calcWaveLength(cmd, WaveType.NOT_USED, WaveMode.SEND_P_WAVE, WaveUsage.NOT_USED);
            cmd[flagIndex] = (byte) (origVal | 32);
            cmd[checksumIndex] = ChecksumUtil.checksum(cmd, 1, cmd.length - 2);
            bufLen += calcWaveLength(cmd, WaveType.NOT_USED, WaveMode.SEND_N_WAVE, WaveUsage.NOT_USED);
            // -49 is ~0x30, clearing bits 4 and 5; the four variants are origVal | 0x30, origVal |
            // 0x20, origVal with both cleared and origVal | 0x10.
            cmd[flagIndex] = (byte) (origVal & -49);
            cmd[checksumIndex] = ChecksumUtil.checksum(cmd, 1, cmd.length - 2);
            bufLen += calcWaveLength(cmd, WaveType.SEND_N_WAVE, WaveMode.NOT_USED, WaveUsage.NOT_USED);
            cmd[flagIndex] = (byte) (origVal | 16);
            cmd[checksumIndex] = ChecksumUtil.checksum(cmd, 1, cmd.length - 2);
            bufLen += calcWaveLength(cmd, WaveType.SEND_P_WAVE, WaveMode.NOT_USED, WaveUsage.NOT_USED);
            memLen = bufLen;
            if (memLen < minBufferSize) {
                memLen = (minBufferSize / 20 + 1) * 20;
            }
            buffer = new byte[memLen];
            index = fillTone(200, buffer, index, true);
            // Each pass is written with the flag variant and checksum it was sized with.
            cmd[flagIndex] = (byte) (origVal | 48);
            cmd[checksumIndex] = ChecksumUtil.checksum(cmd, 1, cmd.length - 2);
            index = fillWaves(cmd, buffer, index, WaveType.NOT_USED, WaveMode.SEND_P_WAVE, WaveUsage.NOT_USED);
            cmd[flagIndex] = (byte) (origVal | 32);
            cmd[checksumIndex] = ChecksumUtil.checksum(cmd, 1, cmd.length - 2);
            index = fillWaves(cmd, buffer, index, WaveType.NOT_USED, WaveMode.SEND_N_WAVE, WaveUsage.NOT_USED);
            cmd[flagIndex] = (byte) (origVal & -49);
            cmd[checksumIndex] = ChecksumUtil.checksum(cmd, 1, cmd.length - 2);
            index = fillWaves(cmd, buffer, index, WaveType.SEND_N_WAVE, WaveMode.NOT_USED, WaveUsage.NOT_USED);
            cmd[flagIndex] = (byte) (origVal | 16);
            cmd[checksumIndex] = ChecksumUtil.checksum(cmd, 1, cmd.length - 2);
            index = fillWaves(cmd, buffer, index, WaveType.SEND_P_WAVE, WaveMode.NOT_USED, WaveUsage.NOT_USED);
        }
        index = fillSilence(buffer, index);
        smoothSamples(buffer);
        bufferLock.lock();
        pendingBuffer = buffer;
        bufferLock.unlock();
        return index;
    }

    /**
     * Mirrors fillWaves: each nWaveGen or pWaveGen pass adds its encoded length plus a 10-period
     * tone of 400 bytes, doubled for NP and PN, while the bit pass adds only its encoded length.
     * The sizes here must match what fillWaves writes.
     */
    private int calcWaveLength(byte[] data, WaveType wType, WaveMode wMode, WaveUsage wUsage) {
        int bufLen = 0;
        if (wType == WaveType.SEND_N_WAVE || wType == WaveType.SEND_P_WAVE) {
            bufLen += nWaveGen.getEncodedLength(data) + durationSamples(10);
        } else if (wType == WaveType.SEND_NP_WAVE || wType == WaveType.SEND_PN_WAVE) {
            bufLen += (nWaveGen.getEncodedLength(data) + durationSamples(10)) * 2;
        }
        if (wMode == WaveMode.SEND_N_WAVE || wMode == WaveMode.SEND_P_WAVE) {
            bufLen += pWaveGen.getEncodedLength(data) + durationSamples(10);
        } else if (wMode == WaveMode.SEND_NP_WAVE || wMode == WaveMode.SEND_PN_WAVE) {
            bufLen += (pWaveGen.getEncodedLength(data) + durationSamples(10)) * 2;
        }
        if (wUsage == WaveUsage.USED) {
            bufLen += bitGen.getEncodedLength(data);
        }
        return bufLen;
    }

    /**
     * Passes go in a fixed order: nWaveGen by WaveType, pWaveGen by WaveMode, then bitGen. N
     * passes true and P passes false to encode, and NP and PN only set the order of the two; each
     * encoder returns the next index, which fillTone then continues from.
     */
    private int fillWaves(byte[] data, byte[] buffer, int bufIdx, WaveType wType, WaveMode wMode, WaveUsage wUsage) {
        int bufIndex = bufIdx;
        if (wType == WaveType.SEND_N_WAVE) {
            bufIndex = fillTone(10, buffer, nWaveGen.encode(data, buffer, bufIndex, true), false);
        } else if (wType == WaveType.SEND_P_WAVE) {
            bufIndex = fillTone(10, buffer, nWaveGen.encode(data, buffer, bufIndex, false), false);
        } else if (wType == WaveType.SEND_NP_WAVE) {
            bufIndex = fillTone(10, buffer, nWaveGen.encode(data, buffer, bufIndex, true), false);
            bufIndex = fillTone(10, buffer, nWaveGen.encode(data, buffer, bufIndex, false), false);
        } else if (wType == WaveType.SEND_PN_WAVE) {
            bufIndex = fillTone(10, buffer, nWaveGen.encode(data, buffer, bufIndex, false), false);
            bufIndex = fillTone(10, buffer, nWaveGen.encode(data, buffer, bufIndex, true), false);
        }
        if (wMode == WaveMode.SEND_N_WAVE) {
            bufIndex = fillTone(10, buffer, pWaveGen.encode(data, buffer, bufIndex, true), false);
        } else if (wMode == WaveMode.SEND_P_WAVE) {
            bufIndex = fillTone(10, buffer, pWaveGen.encode(data, buffer, bufIndex, false), false);
        } else if (wMode == WaveMode.SEND_NP_WAVE) {
            bufIndex = fillTone(10, buffer, pWaveGen.encode(data, buffer, bufIndex, true), false);
            bufIndex = fillTone(10, buffer, pWaveGen.encode(data, buffer, bufIndex, false), false);
        } else if (wMode == WaveMode.SEND_PN_WAVE) {
            bufIndex = fillTone(10, buffer, pWaveGen.encode(data, buffer, bufIndex, false), false);
            bufIndex = fillTone(10, buffer, pWaveGen.encode(data, buffer, bufIndex, true), false);
        }
        if (wUsage == WaveUsage.USED) {
            return bitGen.encode(data, buffer, bufIndex, true);
        }
        return bufIndex;
    }

    /**
     * One unit is one tone period: 20 stereo frames, 40 bytes, a 2400 Hz period at 48000 Hz, so
     * 200 units last about 83 ms.
     */
    private int durationSamples(int units) {
        return 40 * units;
    }

    // Writes stereo square-wave periods; with withFade the first two periods use a lower amplitude
    private int fillTone(int units, byte[] buffer, int start, boolean withFade) {
        int i = start;
        for (int j = 0; j < units; j++) {
            // Stops early at the buffer end and returns the index it reached.
            if (i >= buffer.length) {
                return i;
            }
            for (int k = 0; k < 10; k++) {
                if (i >= buffer.length) {
                    return i;
                }
                // Left and right are in opposite phase: full swing is 255 against 0 (bytes -1 and
                // 0), the faded periods 192 against 64.
                if (j >= 2 || !withFade) {
                    buffer[i++] = (byte) -1;
                    buffer[i++] = 0;
                } else {
                    buffer[i++] = -64;
                    buffer[i++] = 64;
                }
            }
            for (int k = 0; k < 10; k++) {
                if (i >= buffer.length) {
                    return i;
                }
                if (j >= 2 || !withFade) {
                    buffer[i++] = 0;
                    buffer[i++] = (byte) -1;
                } else {
                    buffer[i++] = 64;
                    buffer[i++] = -64;
                }
            }
        }
        return i;
    }

    /**
     * Fills from start to the end of the buffer. With useBassFiller it writes full-amplitude tone
     * periods; otherwise it writes 128 (Byte.MIN_VALUE read unsigned), the 8-bit PCM midpoint.
     * Returns buffer.length.
     */
    private int fillSilence(byte[] buffer, int start) {
        int i = start;
        while (true) {
            int k = i;
            if (k < buffer.length) {
                if (useBassFiller) {
                    for (int j = 0; j < 10; j++) {
                        if (k >= buffer.length) {
                            break;
                        }
                        buffer[k++] = (byte) -1;
                        buffer[k++] = 0;
                    }
                    for (int j = 0; j < 10; j++) {
                        if (k >= buffer.length) {
                            break;
                        }
                        buffer[k++] = 0;
                        buffer[k++] = (byte) -1;
                    }
                    i = k;
                } else {
                    buffer[k++] = Byte.MIN_VALUE;
                    i = k;
                }
            } else {
                return k;
            }
        }
    }

    // Pulls the samples around every level change halfway towards the midpoint
    private void smoothSamples(byte[] buffer) {
        int i = 0;
        int bufLen = buffer.length;
        while (true) {
            int pos = i;
            if (pos >= bufLen) {
                return;
            }
            if (pos >= 2) {
                // Only left-channel samples are compared, each with the one a frame earlier; at an
                // edge both channels of both frames move halfway to 128, e.g. 255 becomes 191 and
                // 0 becomes 64.
                if (buffer[pos] != buffer[pos - 2]) {
                    buffer[pos - 2] = (byte) (((buffer[pos - 2] & 0xff) + 128) / 2);
                    buffer[pos] = (byte) (((buffer[pos] & 0xff) + 128) / 2);
                    buffer[pos - 1] = (byte) (((buffer[pos - 1] & 0xff) + 128) / 2);
                    buffer[pos + 1] = (byte) (((buffer[pos + 1] & 0xff) + 128) / 2);
                    // After an edge the next comparison is two frames on, so an adjusted frame is
                    // never used as the reference.
                    pos += 2;
                }
            } else {
                // The first frame is always pulled in, and scanning then goes on at index 4.
                buffer[0] = (byte) (((buffer[0] & 0xff) + 128) / 2);
                buffer[1] = (byte) (((buffer[1] & 0xff) + 128) / 2);
                pos += 2;
            }
            i = pos + 2;
        }
    }
}
