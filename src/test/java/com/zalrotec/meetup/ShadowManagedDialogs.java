/*
 * Test host fix, not part of the app: Robolectric's ShadowActivity runs onPrepareDialog only when a
 * managed dialog is first made, and before the dialog has built its content. The framework builds
 * the content first (onCreateDialog, then the dialog's onCreate) and runs onPrepareDialog on every
 * showDialog. This shadow hands showDialog, dismissDialog and removeDialog back to the framework's
 * own code, so screens that use managed dialogs behave as on a device.
 * Installed for every test in robolectric.properties.
 */
package com.zalrotec.meetup;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

    @RealObject
    private Activity _activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Framework.class, _activity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(Framework.class, _activity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Framework.class, _activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Framework {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
