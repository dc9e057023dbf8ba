// Stand-in for the App Inventor host, which no registry serves: only what AsynPlayer uses.
package com.google.appinventor.components.runtime;

import android.app.Activity;

public interface ComponentContainer {
    Activity $context();

    Form $form();
}
