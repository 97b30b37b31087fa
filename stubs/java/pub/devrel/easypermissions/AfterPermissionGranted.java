// Stand-in for EasyPermissions (served only as 3.0.0, which brings androidx; with androidx on the class
// path AndroidAnnotations 4.8.0 generates androidx-only Fragment overloads and the support fragments' calls
// no longer compile). Marks the method to run again once the permissions of its request code are granted.
package pub.devrel.easypermissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterPermissionGranted {
    int value();
}
