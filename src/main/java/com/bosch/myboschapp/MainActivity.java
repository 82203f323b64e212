package com.bosch.myboschapp;

import android.app.Activity;

/**
 * The activity that every notification's intent opens.
 */
public class MainActivity extends Activity {
}
