package com.ic.allinonecommuity;

import static org.junit.Assert.assertEquals;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void startsWithTabs() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = a.findViewById(R.id.tabs);
        assertEquals(20, tabs.getTabCount());
        assertEquals("스크랩", tabs.getTabAt(0).getText());
    }
}
