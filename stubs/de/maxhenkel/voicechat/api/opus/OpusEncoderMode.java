/* Stand-in for Simple Voice Chat's encoder modes. */
package de.maxhenkel.voicechat.api.opus;

public enum OpusEncoderMode {
    VOIP, AUDIO
}
