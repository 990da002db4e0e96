/*
 * Launches the Cordova web app: the base activity's setup runs first, then the configured launch
 * URL loads.
 */
package com.lanvidor;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
      super.onCreate(savedInstanceState);
      loadUrl(launchUrl);
  }
}
