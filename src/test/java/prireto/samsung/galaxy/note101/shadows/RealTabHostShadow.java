package prireto.samsung.galaxy.note101.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Replaces Robolectric's fake TabHost shadow, so the framework's TabHost runs. */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
}
