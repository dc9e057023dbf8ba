// Stand-in for the App Inventor host, which no registry serves: only what AsynPlayer uses.
package com.google.appinventor.components.runtime;

import android.app.Activity;

/** The screen: receives its components' events, which a screen's blocks handle. */
public class Form extends Activity implements ComponentContainer {
    @Override
    public Activity $context() {
        return this;
    }

    @Override
    public Form $form() {
        return this;
    }

    public boolean dispatchEvent(Component component, String eventName, Object... args) {
        return false;
    }
}
