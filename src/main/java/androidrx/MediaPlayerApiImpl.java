package androidrx;

import com.teltetix.androidkit.mitenor.MediaPlayerApiBuilder;
import com.teltetix.androidkit.mitenor.wire.WireMediaPlayerApi;

/**
 * The media player Api of an AndroidRx receiver: the SDK's wire protocol.
 */
public class MediaPlayerApiImpl extends WireMediaPlayerApi {
    public MediaPlayerApiImpl(MediaPlayerApiBuilder builder) {
        super(builder);
    }
}
