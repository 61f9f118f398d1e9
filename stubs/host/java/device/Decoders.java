// Stands in for the device's media decoders, which Robolectric lacks: registers pass-through AVC and
// AAC decoders so that the player can select and play video and audio tracks.
package device;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.media.MediaCrypto;
import android.view.Surface;

import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;

public final class Decoders {
    private static final int BUFFER_SIZE = 64 * 1024;

    /** Registers the decoders; call before a player is made. */
    public static void register() {
        add("avc", MimeTypes.VIDEO_H264, CodecCapabilities.COLOR_FormatYUV420Flexible,
                (in, out) -> out.put(in));
        // Each AAC frame decodes to 1024 frames of 16-bit PCM silence.
        add("aac", MimeTypes.AUDIO_AAC, 0, new ShadowMediaCodec.CodecConfig.Codec() {
            int channels = 1;

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
            }

            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                in.position(in.limit());
                out.put(new byte[1024 * 2 * channels]);
            }
        });
        MediaCodecUtil.clearDecoderInfoCache();
    }

    private static void add(String kind, String mime, int colorFormat, ShadowMediaCodec.CodecConfig.Codec codec) {
        String name = "device." + kind + ".decoder";
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setColorFormats(colorFormat == 0 ? new int[0] : new int[] {colorFormat})
                        .build())
                .build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, codec));
    }
}
