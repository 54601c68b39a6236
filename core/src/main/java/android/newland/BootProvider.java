/*
 * Declares boot-logo and boot-animation setters whose constructor and every method throw
 * RuntimeException("Stub!"), so no path or zip is ever read.
 */
package android.newland;

import android.content.Context;

public class BootProvider {

    public BootProvider(Context context) {
        throw new RuntimeException("Stub!");
    }

    public boolean SetCustomBootLogo(java.lang.String bootImagePath) {
        throw new RuntimeException("Stub!");
    }

    public boolean SetCustomBootAnimation(java.lang.String bootAnimationZipPath) {
        throw new RuntimeException("Stub!");
    }

    public boolean RemoveCustomBootAnimation(){
        throw new RuntimeException("Stub!");
    }

}
