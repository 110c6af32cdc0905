/*
 * Stand-in for android.support.annotation.x, an obfuscated annotation from a support-annotations
 * build that no repository serves. The code puts it on CharSequence parameters (a nullness marker
 * such as @Nullable); it carries no behaviour, so a plain source-level annotation does the same.
 */
package android.support.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.PARAMETER, ElementType.METHOD, ElementType.FIELD, ElementType.LOCAL_VARIABLE})
public @interface x {
}
