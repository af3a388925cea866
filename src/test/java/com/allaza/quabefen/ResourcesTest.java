package com.allaza.quabefen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quabefen.allaza.at.quabefen.R;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void appNameComesFromGeneratedR() {
        assertEquals("QuabeFen", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
