package com.torteza.swipeclean;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app's one screen: Capacitor's web view, with the PhotoLibrary plug-in registered. */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(PhotoLibraryPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
