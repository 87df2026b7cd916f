package androidrx;

import com.teltetix.androidkit.mitenor.DisplayApiBuilder;
import com.teltetix.androidkit.mitenor.wire.WireDisplayApi;

/**
 * The display Api of an AndroidRx receiver: the SDK's wire protocol.
 */
public class DisplayApiImpl extends WireDisplayApi {
    public DisplayApiImpl(DisplayApiBuilder builder) {
        super(builder);
    }
}
