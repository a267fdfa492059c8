package com.sms.bodymeasure;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own ViewAnimator shadow keeps the shown child apart from the field that
 * ImageSwitcher reads, so the ruler's face would be set on a hidden view (Robolectric issue
 * 3319). This shadow replaces it and lets the framework's ViewAnimator run as on a device.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
