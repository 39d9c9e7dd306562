// Replacement for xUtils 3 in this project: marks a (private) method m(View) that x.view().inject wires as click
// listener of these ids.
package org.xutils.view.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Event {
	int[] value();
}
