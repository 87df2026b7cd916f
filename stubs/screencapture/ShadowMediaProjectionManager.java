// Stand-in for the phone's screen capture, a host these machines lack (Robolectric shadow of
// MediaProjectionManager, loaded through src/test/resources/robolectric.properties): a consent
// result of RESULT_OK with its data gives a MediaProjection that works (ShadowMediaProjection).
package screencapture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {
    @RealObject
    private MediaProjectionManager realManager;

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            return null;
        }
        Context context = ReflectionHelpers.getField(realManager, "mContext");
        return Shadow.newInstance(MediaProjection.class,
                new Class<?>[] {Context.class, IMediaProjection.class}, new Object[] {context, null});
    }
}
