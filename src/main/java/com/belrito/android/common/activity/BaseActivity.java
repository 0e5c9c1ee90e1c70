package com.belrito.android.common.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * AppCompat base of the app's own screens.
 */
public abstract class BaseActivity extends AppCompatActivity
{
}
