/*
 * Checks under Robolectric that the launch intent the package manager builds for this app targets
 * DCPortableGameClient, and that the activity created from that intent runs through setup without
 * finishing itself.
 */
package com.velvovan.DCPortableGameClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DCPortableGameClientTest {

    @Test
    public void theLauncherStartsTheGame() {
        Context app = RuntimeEnvironment.getApplication();
        // The intent is resolved from the manifest's launcher entry; if no activity declares one,
        // this is null and the next line throws rather than failing the assertion.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        assertEquals(DCPortableGameClient.class.getName(), launch.getComponent().getClassName());
        Activity game = Robolectric.buildActivity(DCPortableGameClient.class, launch).setup().get();
        assertFalse(game.isFinishing());
    }
}
