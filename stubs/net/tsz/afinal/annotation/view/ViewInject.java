// Stand-in for afinal's @ViewInject: the view id to inject into a field and the name of the
// activity method (taking a View) that a click on it calls.
package net.tsz.afinal.annotation.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewInject {
    int id();

    /**
     * Only click is bound, whereas afinal's ViewInject also names longClick and item-click
     * methods.
     */
    String click() default "";
}
