// Stand-in for the App Inventor host, which no registry serves: only what AsynPlayer uses.
package com.google.appinventor.components.annotations;

public @interface SimpleProperty {
    String description() default "";

    PropertyCategory category() default PropertyCategory.BEHAVIOR;
}
