/*
 * Checks MainActivity's point-of-sale window on a fresh Robolectric Tablet per test: system bars
 * hidden at start and shown only briefly by swipe, back answered with a hint toast instead of
 * finishing, and bars hidden again on focus and resume. After exitForMaintenance neither focus nor
 * resume hides them.
 */
package com.dorvalia.nixaroq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowInsets;
import android.view.WindowInsetsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsInPointOfSaleModeWithBarsShownOnlyBySwipe() throws Exception {
    Tablet tablet = new Tablet();
    assertTrue(tablet.barsHidden());
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, tablet.activity.getWindow().getInsetsController().getSystemBarsBehavior());
  }

  @Test
  public void backShowsTheHintAndStays() throws Exception {
    Tablet tablet = new Tablet();
    tablet.activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals("Use NIXAROQ navigation. Owner maintenance exit is in Settings.", ShadowToast.getTextOfLatestToast());
    assertFalse(tablet.activity.isFinishing());
  }

  @Test
  public void focusAndResumeHideTheBarsAgainExceptDuringMaintenance() throws Exception {
    Tablet tablet = new Tablet();
    // The bars are shown by hand first, so the assertion after focus proves onWindowFocusChanged
    // hid them again.
    tablet.activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
    tablet.activity.onWindowFocusChanged(true);
    assertTrue(tablet.barsHidden());
    tablet.activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
    // pause then resume runs onResume, which must hide the bars that were just shown.
    tablet.controller.pause().resume();
    assertTrue(tablet.barsHidden());
    // Once maintenance is active, neither focus nor resume may hide the bars again.
    tablet.activity.exitForMaintenance();
    tablet.activity.onWindowFocusChanged(true);
    tablet.controller.resume();
    assertFalse(tablet.barsHidden());
  }
}
