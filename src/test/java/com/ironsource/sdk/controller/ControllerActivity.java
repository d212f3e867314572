/*
 * Test fixture: plays the ironSource ad SDK's controller activity, the screen that the
 * CloseIronsource automation closes. The SDK itself is not part of this project.
 */
package com.ironsource.sdk.controller;

import android.app.Activity;

public class ControllerActivity extends Activity {}
