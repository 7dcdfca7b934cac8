/*
 * Boots the app from its manifest under Robolectric and checks that the application object is
 * MyApp with its static instance set. It then resolves the package's launch intent, requires it to
 * name LoginActivity, starts that activity through setup and requires every View-typed field it
 * declares to be non-null afterwards.
 */
package com.welraria.papercloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.welraria.papercloud.view.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void manifestStartsMyAppAndLoginWithEveryViewBound() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        assertNotNull(MyApp.getInstance());

        MyApp app = MyApp.getInstance();
        // The launch intent comes from the manifest's launcher entry, so this fails if another
        // screen becomes the entry point.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        assertNotNull(info);

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        // Each declared field whose type is View or a subclass is read by reflection, with
        // setAccessible needed for private fields; the field name is the failure message, so a
        // view left unbound is reported by name.
        for (Field field : LoginActivity.class.getDeclaredFields()) {
            if (View.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                assertNotNull(field.getName(), field.get(activity));
            }
        }
    }
}
