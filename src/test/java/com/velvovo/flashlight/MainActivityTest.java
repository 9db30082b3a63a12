/*
 * Robolectric tests drive MainActivity by clicking its main switch and its flashlight, screen and
 * SOS tabs, then check the outcome through the shadow CameraManager's torch state, the status
 * text, activation flags, background colour, SoundPool plays and log lines. startApp runs before
 * every test and builds a fresh activity, so no state carries between tests except static fields.
 * Camera "0" exists only in tests that call addCamera first. The SOS tests poll the torch from the
 * test thread with real sleeps, so they expect blinking to go on while that thread only sleeps.
 * ShadowSlowTorch delays the first torch-on so a stop can race it.
 */
package com.velvovo.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.media.SoundPool;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept beyond setup so the leaving test can destroy the activity mid-blink.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CameraManager cameraManager;
    private View main, flashlightTab, screenTab, sosTab, status;
    private TextView statusText;

    @Before
    public void startApp() {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // views and listeners are ready for clicks.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        main = activity.findViewById(R.id.btn_switch);
        flashlightTab = activity.findViewById(R.id.rb_tab_flashlight);
        screenTab = activity.findViewById(R.id.rb_tab_screen);
        sosTab = activity.findViewById(R.id.rb_tab_sos);
        status = activity.findViewById(R.id.view_flash_status);
        statusText = activity.findViewById(R.id.text_flash_status);
    }

    private void addCamera() throws Exception {
        // Registers camera "0" with empty characteristics; tests that skip this give the activity
        // no camera for torch calls.
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // Stores an explicit off state for camera "0", so torchOn reads a recorded value from the
        // start.
        cameraManager.setTorchMode("0", false);
    }

    private void addSystemFeature(String name) {
        FeatureInfo feature = new FeatureInfo();
        feature.name = name;
        // Features added here are the ones the shadow package manager then reports as present
        // through hasSystemFeature.
        shadowOf(activity.getPackageManager()).addSystemAvailableFeature(feature);
    }

    private boolean torchOn() {
        return shadowOf(cameraManager).getTorchMode("0");
    }

    private String shown() {
        return statusText.getText().toString();
    }

    private int background() {
        // The cast assumes the background view holds a ColorDrawable; any other drawable throws
        // ClassCastException.
        return ((ColorDrawable) activity.findViewById(R.id.background).getBackground()).getColor();
    }

    private void assertControlsShown(boolean shown) {
        // 255 is fully opaque and 0 fully transparent, so hidden controls keep their layout but
        // show no background.
        int alpha = shown ? 255 : 0;
        for (View v : new View[] {flashlightTab, screenTab, sosTab, status}) {
            assertEquals(alpha, v.getBackground().getAlpha());
        }
        // Shown status text is opaque 0xff3399ff; hidden text has colour 0, which is fully
        // transparent.
        assertEquals(shown ? 0xff3399ff : 0, statusText.getCurrentTextColor());
    }

    /** Counts how often the torch changes state while sampled over the given time. */
    private int torchChanges(long millis) throws InterruptedException {
        // Samples every 20 ms, so a phase shorter than one sample can be missed; over 1500 ms
        // about 75 samples are taken, and on-off-on-off counts as 3 changes.
        int changes = 0;
        boolean last = torchOn();
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            boolean now = torchOn();
            if (now != last) {
                changes++;
                last = now;
            }
        }
        return changes;
    }

    @Test
    public void startsInFlashlightModeWithTheLightOff() {
        assertEquals(activity.getString(R.string.flashlight_off), shown());
        assertFalse(main.isActivated());
    }

    @Test
    public void mainButtonTurnsTheTorchOnAndOff() throws Exception {
        addCamera();
        main.performClick();
        assertTrue(torchOn());
        assertEquals(activity.getString(R.string.flashlight_on), shown());
        assertTrue(status.isActivated());
        assertTrue(main.isActivated());

        main.performClick();
        assertFalse(torchOn());
        assertEquals(activity.getString(R.string.flashlight_off), shown());
        assertFalse(status.isActivated());
        assertFalse(main.isActivated());
    }

    @Test
    public void aDeviceWithoutCameraStillShowsTheTorchState() {
        main.performClick();
        assertEquals(activity.getString(R.string.flashlight_on), shown());
        main.performClick();
        assertEquals(activity.getString(R.string.flashlight_off), shown());
    }

    @Test
    public void belowApi23TheTorchHoldsTheLegacyCameraOnlyWhenTheDeviceHasAFlash() {
        // Saves the real level so the finally block can restore it; a changed static field could
        // otherwise carry into later tests in the same sandbox.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            // With a camera but no flash feature, switching on must not open the legacy camera;
            // the second click switches back off.
            addSystemFeature(PackageManager.FEATURE_CAMERA);
            main.performClick();
            assertNull(ReflectionHelpers.getField(activity, "m_Camera"));
            main.performClick();

            // Once the flash feature is present, switching on opens the legacy camera, sets torch
            // flash mode and starts the preview.
            addSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            main.performClick();
            Camera camera = ReflectionHelpers.getField(activity, "m_Camera");
            assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
            assertTrue(shadowOf(camera).isPreviewing());

            // Switching off must release that camera and clear the field, so a later press opens a
            // new one.
            main.performClick();
            assertTrue(shadowOf(camera).isReleased());
            assertNull(ReflectionHelpers.getField(activity, "m_Camera"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void screenModeTurnsTheScreenWhiteAndBack() {
        screenTab.performClick();
        main.performClick();
        assertEquals(Color.WHITE, background());
        assertControlsShown(false);

        main.performClick();
        assertEquals(Color.BLACK, background());
        assertControlsShown(true);
    }

    @Test
    public void sosBlinksUntilTheNextPressAndKeepsBlinkingWhenItsTabIsPressedAgain() throws Exception {
        addCamera();
        sosTab.performClick();
        main.performClick();
        assertEquals(activity.getString(R.string.flashlight_sos), shown());
        // At least 3 changes in 1.5 s shows repeated blinking rather than a single switch.
        assertTrue(torchChanges(1500) >= 3);

        // A second press on the already selected SOS tab must neither stop nor restart the
        // blinking.
        sosTab.performClick();
        assertTrue(torchChanges(1500) >= 3);

        main.performClick();
        assertEquals(activity.getString(R.string.flashlight_off), shown());
        // The pause gives the blinking loop time to notice the stop before the torch is read, then
        // 700 ms without a change shows it has ended.
        Thread.sleep(400);
        assertFalse(torchOn());
        assertEquals(0, torchChanges(700));
    }

    /** A camera whose first torch-on takes 300 ms, so a stop can land while it is under way. */
    @Implements(CameraManager.class)
    public static class ShadowSlowTorch extends ShadowCameraManager {
        /**
         * Static because Robolectric creates the shadow instance; each test must set a fresh latch
         * before clicking. With a count of 1 only the first enabling call is slowed.
         */
        static CountDownLatch switchingOn;

        @Implementation
        @Override
        protected void setTorchMode(String cameraId, boolean enabled) {
            // After countDown the count is 0, so every later call goes straight through.
            if (enabled && switchingOn.getCount() > 0) {
                switchingOn.countDown();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that sleep cleared, then still applies the torch
                    // change.
                    Thread.currentThread().interrupt();
                }
            }
            super.setTorchMode(cameraId, enabled);
        }
    }

    @Test
    @Config(shadows = ShadowSlowTorch.class)
    public void stoppingSosWhileTheTorchIsSwitchingOnLeavesItOff() throws Exception {
        ShadowSlowTorch.switchingOn = new CountDownLatch(1);
        addCamera();
        sosTab.performClick();
        main.performClick();
        // await returns once the slow torch-on has begun, so the next click lands inside its 300
        // ms delay.
        ShadowSlowTorch.switchingOn.await();
        main.performClick();
        // 700 ms outlasts the 300 ms delay, so the late torch-on has had time to land and must not
        // leave the torch lit.
        Thread.sleep(700);
        assertFalse(torchOn());
        assertEquals(activity.getString(R.string.flashlight_off), shown());
    }

    @Test
    public void sosAndScreenTabsTurnALitTorchOff() throws Exception {
        addCamera();
        for (View tab : new View[] {sosTab, screenTab}) {
            // Each round goes back to the flashlight tab first so the torch can be lit before
            // switching to the tab under test.
            flashlightTab.performClick();
            main.performClick();
            assertTrue(torchOn());

            tab.performClick();
            assertFalse(torchOn());
            assertFalse(main.isActivated());
            assertFalse(status.isActivated());
            assertEquals(activity.getString(R.string.flashlight_off), shown());
        }
    }

    @Test
    public void flashlightTabAfterAWhiteScreenBringsBackTheDarkScreen() {
        screenTab.performClick();
        main.performClick();
        flashlightTab.performClick();
        assertEquals(Color.BLACK, background());
        assertControlsShown(true);
        assertFalse(main.isActivated());
    }

    @Test
    public void pressingTheCurrentTabKeepsItsState() throws Exception {
        addCamera();
        main.performClick();
        // Pressing the current tab must leave the lit torch alone.
        flashlightTab.performClick();
        assertTrue(torchOn());
        assertEquals(activity.getString(R.string.flashlight_on), shown());

        screenTab.performClick();
        main.performClick();
        // Pressing the screen tab again must keep the white screen and the activated switch.
        screenTab.performClick();
        assertEquals(Color.WHITE, background());
        assertTrue(main.isActivated());
    }

    @Test
    public void buttonsPlayTheirSounds() {
        // The private field is read by reflection so its shadow can report which sound resources
        // were played.
        SoundPool soundPool = ReflectionHelpers.getField(activity, "soundPool");
        main.performClick();
        assertTrue(shadowOf(soundPool).wasResourcePlayed(R.raw.button));
        assertFalse(shadowOf(soundPool).wasResourcePlayed(R.raw.mode_switch));
        for (View tab : new View[] {flashlightTab, screenTab, sosTab}) {
            // Cleared each round so the check sees only the play from this tab's click.
            shadowOf(soundPool).clearPlayed();
            tab.performClick();
            assertTrue(shadowOf(soundPool).wasResourcePlayed(R.raw.mode_switch));
        }
    }

    @Test
    public void interstitialShowsOnEveryTenthPress() throws Exception {
        addCamera();
        for (int press = 1; press <= 20; press++) {
            // Cleared first so only this press's log lines are collected.
            ShadowLog.clear();
            main.performClick();
            List<String> logged = new ArrayList<>();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAG")) {
                logged.add(item.msg);
            }
            // Press 7 expects exactly one message under tag "TAG"; presses 10 and 20 expect none.
            // The press number labels a failure.
            assertEquals("press " + press, press % 10 == 0 ? Collections.emptyList()
                    : Collections.singletonList("The interstitial wasn't loaded yet."), logged);
        }
    }

    @Test
    public void leavingDuringSosStopsTheBlinkingWithTheTorchOff() throws Exception {
        addCamera();
        sosTab.performClick();
        main.performClick();
        // One change proves blinking had started before the activity is destroyed.
        assertTrue(torchChanges(1000) >= 1);

        // Destroying the activity must end SOS; the short sleep lets the blinking loop react
        // before the torch is read.
        controller.destroy();
        Thread.sleep(100);
        assertFalse(torchOn());
        assertEquals(0, torchChanges(700));
    }
}
