/*
 * Checks that values written through SharedPrefs.putDefaultPreference come back from
 * getDefaultPreference in the type of the default passed, that a key never written gives back that
 * default, and that a string set read back equals the set stored.
 */
package com.evrivex.manga.intlnew.business.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefsTest {

    @Test
    public void defaultPreferenceRoundTripsByTypeOfDefault() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPrefs.putDefaultPreference(context, "mode", true);
        SharedPrefs.putDefaultPreference(context, "fontSize", 18);
        assertEquals(true, SharedPrefs.getDefaultPreference(context, "mode", false));
        // The int default 0 makes the read return the stored 18 as an int, just as the boolean
        // default above returns the stored true.
        assertEquals(18, SharedPrefs.getDefaultPreference(context, "fontSize", 0));
        // The key "missing" is never written in this test, so the default "none" is what comes
        // back.
        assertEquals("none", SharedPrefs.getDefaultPreference(context, "missing", "none"));
    }

    @Test
    public void stringSetIsStoredJoinedAndReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPrefs.putStringSet(context, "genres", new HashSet<>(Arrays.asList("action", "drama")));
        assertEquals(new HashSet<>(Arrays.asList("action", "drama")), SharedPrefs.getStringSet(context, "genres", new HashSet<String>()));
    }
}
