package prireto.samsung.galaxy.note101.shadows;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Replaces Robolectric's fake TabActivity shadow, so the framework's own tabs run. */
@Implements(TabActivity.class)
public class RealTabActivityShadow extends ShadowActivity {
}
