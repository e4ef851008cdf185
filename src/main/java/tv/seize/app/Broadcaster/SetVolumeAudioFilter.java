package tv.seize.app.Broadcaster;

import me.lake.librestreaming.filter.softaudiofilter.BaseSoftAudioFilter;

/**
 * Scales 16-bit little-endian PCM samples in place in orignBuff.
 */
public class SetVolumeAudioFilter extends BaseSoftAudioFilter {
    private float volumeScale = 1f;

    public SetVolumeAudioFilter() {
    }

    public void setVolumeScale(float scale) {
        volumeScale = scale;
    }

    @Override
    public boolean onFrame(byte[] orignBuff, byte[] targetBuff, long presentationTimeMs, int sequenceNum) {
        // Modify orignBuff
        for (int i = 0; i < SIZE; i += 2) {
            // The low byte is masked so it does not sign-extend, e.g. bytes 0x34, 0x12 → 0x1234.
            short sample = (short)(orignBuff[i + 1] << 8 | orignBuff[i] & 0xff); //Get the 2 bytes corresponding to the sample
            // Clipped to the short range; scale 0 mutes and 1 leaves samples unchanged.
            sample = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample * volumeScale)); //Multiply the value by the scale factor
            orignBuff[i + 1] = (byte)(sample >> 8); //Modify the bytes to save the modified data
            orignBuff[i] = (byte)sample;
        }
        return false;
    }
}
