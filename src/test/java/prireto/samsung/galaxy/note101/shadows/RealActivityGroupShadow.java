package prireto.samsung.galaxy.note101.shadows;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Replaces Robolectric's fake ActivityGroup shadow, so tab activities really start. */
@Implements(ActivityGroup.class)
public class RealActivityGroupShadow extends ShadowActivity {
}
