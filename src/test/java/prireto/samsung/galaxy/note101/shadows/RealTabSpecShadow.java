package prireto.samsung.galaxy.note101.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Replaces Robolectric's fake TabSpec shadow. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpecShadow {
}
