package clash.charles.clash;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its real code, as on a device: Robolectric's default TabHost shadows keep tabs
 * in a list of its own, puts no indicator in the TabWidget and selects negative indexes.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
