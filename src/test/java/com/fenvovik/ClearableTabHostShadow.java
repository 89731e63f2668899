package com.fenvovik;

import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Host-side help: Robolectric's TabHost shadow has no clearAllTabs, which the tab screen calls on
 * every rebuild.
 */
@Implements(TabHost.class)
public class ClearableTabHostShadow extends ShadowTabHost {

    @Implementation
    protected void clearAllTabs() {
        // The names must match ShadowTabHost's private fields; currentTab -1 means no tab is
        // selected, as after TabHost.clearAllTabs.
        List<TabHost.TabSpec> specs = ReflectionHelpers.getField(this, "tabSpecs");
        specs.clear();
        ReflectionHelpers.setField(ShadowTabHost.class, this, "currentTab", -1);
    }
}
