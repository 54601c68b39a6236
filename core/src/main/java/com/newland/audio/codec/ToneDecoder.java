/*
 * Decodes bits from signed 16-bit samples by timing the periods of a square-like tone.
 * findPulseSequence finds a steady run of alternating half-waves and reports its average width
 * through newPulseInfo. decodePulses then walks on from the half-wave that broke the run, turns
 * each full period into bit 0 or bit 1 by its length, and passes the bits to decodeBits.
 * Thresholds, width ranges, detectRange and decodeBits come from BaseDecoder, and decodePulses
 * repeats the search over the whole range, keeping the best successful decode.
 */
package com.newland.audio.codec;

import com.newland.audio.model.signal.wave.DecodeResult;

public final class ToneDecoder extends BaseDecoder {
    /**
     * With a negative type the channel comes from detectRange, and a negative range start means no
     * signal; otherwise type is the channel. A half-wave counts only if its width lies in
     * widthRanges[channel] and its peak passes the threshold and exceeds half the previous peak of
     * the same sign.
     */
    private static PulseInfo findPulseSequence(short[] buffer, int start, int stop, int type, int skipCount) {
        int channel;
        if (type < 0) {
            PulseRange range = detectRange(buffer, start, stop);
            if (range.start < 0) {
                return null;
            }
            channel = range.channel;
        } else {
            channel = type;
        }
        for (int i = start; i < stop; i++) {
            if (buffer[i] > highThreshold || buffer[i] < lowThreshold) {
                short peak = buffer[i];
                int count = 0;
                int widthSum = 0;
                int width = 0;
                int limitP = 0;
                int limitN = 0;
                // Follow the alternating half-waves while their widths and peaks stay in range
                for (; i < stop; i++) {
                    // Zero samples before the first nonzero one are skipped; after that a zero
                    // ends the current half-wave.
                    if (peak == 0) {
                        if (buffer[i] != 0) {
                            peak = buffer[i];
                            width++;
                        }
                    } else if (peak > 0) {
                        if (buffer[i] > 0) {
                            if (peak < buffer[i]) {
                                peak = buffer[i];
                            }
                            width++;
                        } else {
                            if (width < widthRanges[channel][0] || width > widthRanges[channel][1]
                                    || peak <= highThreshold || peak <= limitP) {
                                // A run is accepted only when it ends on a half-wave narrower than
                                // the range, after at least 20 good ones, with a strong peak. The
                                // returned start is that short half-wave; any other failure, or
                                // more than 240 half-waves, drops the run and scanning resumes at
                                // the next sample.
                                if (width < widthRanges[channel][0] && count >= 20 && peak > highThreshold) {
                                    return newPulseInfo(i - width, widthSum, count, channel);
                                }
                                break;
                            }
                            count++;
                            widthSum += width;
                            limitP = peak / 2;
                            if (count > 240) {
                                break;
                            }
                            width = 1;
                            peak = buffer[i];
                        }
                    } else if (buffer[i] < 0) {
                        if (peak > buffer[i]) {
                            peak = buffer[i];
                        }
                        width++;
                    } else {
                        if (width < widthRanges[channel][0] || width > widthRanges[channel][1]
                                || peak >= lowThreshold || peak >= limitN) {
                            if (width < widthRanges[channel][0] && count >= 20 && peak < lowThreshold) {
                                return newPulseInfo(i - width, widthSum, count, channel);
                            }
                            break;
                        }
                        count++;
                        widthSum += width;
                        limitN = peak / 2;
                        if (count > 240) {
                            break;
                        }
                        width = 1;
                        peak = buffer[i];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Example: widthSum 230 over 20 half-waves gives width 23, halfWidth 11 (the integer division
     * floors before rounding), minWidth ceil(17.25) = 18, maxWidth ceil(29.9) = 30, minHalfWidth 8
     * and maxHalfWidth 16.
     */
    private static PulseInfo newPulseInfo(int start, int widthSum, int pulseCount, int channel) {
        PulseInfo info = new PulseInfo();
        info.channel = channel;
        info.start = start;
        info.width = (int) Math.round(widthSum * 2.0 / pulseCount);
        info.halfWidth = Math.round(widthSum / pulseCount);
        info.minWidth = (int) Math.ceil(widthSum * 2 * 0.75 / pulseCount);
        info.maxWidth = (int) Math.ceil(widthSum * 2 * 1.3 / pulseCount);
        info.minHalfWidth = (int) Math.floor(widthSum * 0.7 / pulseCount);
        info.maxHalfWidth = (int) Math.floor(widthSum * 1.4 / pulseCount);
        return info;
    }

    public static DecodeResult decodePulses(short[] buffer, int start, int stop, int type) {
        DecodeResult bestResult = new DecodeResult(-1);
        int bestFine = -1;
        int bestChannel = -1;
        int s = start;
        while (s < stop) {
            PulseInfo psi = findPulseSequence(buffer, s, stop, -1, 0);
            // No further run: return the best decode so far, or the result created with -1.
            if (psi == null) {
                return bestResult;
            }
            // Each attempt starts at the half-wave that ended the run; where it stops, the next
            // search begins.
            s = psi.start;
            int count = 0;
            int flip = 0;
            short peak = buffer[s];
            int idx = 0;
            int fine = 0;
            byte[] bits = new byte[3200];
            DecodeResult attempt = new DecodeResult(-1);
            // Every second half-wave closes a full period; its width selects bit 0 or bit 1
            while (s < stop) {
                if (peak == 0) {
                    if (buffer[s] != 0) {
                        peak = buffer[s];
                        count++;
                    }
                    s++;
                    continue;
                }
                if (peak > 0) {
                    if (buffer[s] > 0) {
                        if (peak < buffer[s]) {
                            peak = buffer[s];
                        }
                        count++;
                        s++;
                        continue;
                    }
                    // A half-wave whose peak never passed the threshold ends this attempt.
                    if (peak <= highThreshold) {
                        break;
                    }
                    flip++;
                } else {
                    if (buffer[s] < 0) {
                        if (peak > buffer[s]) {
                            peak = buffer[s];
                        }
                        count++;
                        s++;
                        continue;
                    }
                    if (peak >= lowThreshold) {
                        break;
                    }
                    flip++;
                }
                // An odd sign change only ends the first half-wave; count keeps running so the
                // next change closes the full period.
                if (flip % 2 != 0) {
                    peak = buffer[s];
                    s++;
                    continue;
                }
                // Channel 1 with width 20: 17 to 23 samples give bit 0, 12 to 16 give bit 1,
                // anything else ends the attempt. Channel 3 uses ±7 around width and ±6 around
                // width - 14, and other channels record no bits.
                if (psi.channel == 1) {
                    if (count >= psi.width - 3 && count <= psi.width + 3) {
                        bits[idx++] = 0;
                        if (count >= psi.width - 1 && count <= psi.width + 1) {
                            // fine counts periods within one sample of psi.width.
                            fine++;
                        }
                    } else {
                        if (count < (psi.width - 6) - 2 || count > (psi.width - 6) + 2) {
                            break;
                        }
                        bits[idx++] = 1;
                        if (count >= psi.width - 1 && count <= psi.width + 1) {
                            fine++;
                        }
                    }
                } else if (psi.channel == 3) {
                    if (count >= psi.width - 7 && count <= psi.width + 7) {
                        bits[idx++] = 0;
                        if (count >= psi.width - 1 && count <= psi.width + 1) {
                            fine++;
                        }
                    } else {
                        if (count < (psi.width - 14) - 6 || count > (psi.width - 14) + 6) {
                            break;
                        }
                        bits[idx++] = 1;
                        if (count >= psi.width - 1 && count <= psi.width + 1) {
                            fine++;
                        }
                    }
                } else {
                    peak = buffer[s];
                    s++;
                    continue;
                }
                if (idx >= 3200) {
                    break;
                }
                // count restarts at 1 because the current sample already belongs to the next
                // period.
                count = 1;
                peak = buffer[s];
                s++;
            }
            // Keep the decode with the most exactly timed periods, preferring the lower channel on a tie
            if (bestFine < 0) {
                // Until some attempt decodes with code 0, each attempt writes into bestResult
                // itself; later attempts decode into attempt and replace it only on the rule
                // below.
                decodeBits(bestResult, bits, idx, psi.channel);
                if (bestResult.getCode() == 0) {
                    bestFine = fine;
                    bestChannel = psi.channel;
                }
            } else {
                decodeBits(attempt, bits, idx, psi.channel);
                if (attempt.getCode() == 0) {
                    if (fine > bestFine) {
                        bestResult = attempt;
                        bestFine = fine;
                        bestChannel = psi.channel;
                    } else if (fine == bestFine && psi.channel < bestChannel) {
                        bestResult = attempt;
                        bestFine = fine;
                        bestChannel = psi.channel;
                    }
                }
            }
        }
        return bestResult;
    }
}
