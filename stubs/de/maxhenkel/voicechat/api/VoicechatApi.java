/* Stand-in for Simple Voice Chat's common API: Opus encoders and volume categories. */
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;

public interface VoicechatApi {
    /** A new 48 kHz mono encoder taking 960-sample frames. */
    OpusEncoder createEncoder(OpusEncoderMode mode);

    VolumeCategory.Builder volumeCategoryBuilder();
}
