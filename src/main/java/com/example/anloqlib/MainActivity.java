package com.example.anloqlib;

public class MainActivity extends LorvitoBleActivity {

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        // Has to match the component name registered on the JavaScript side, or nothing will be
        // rendered.
        return "LorvitoTest";
    }

}
