package com.velritec;

import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.velritec.TestServerSession.await;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private Application app;
    private String username;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        username = TestServerSession.signUpNewUser(app);
    }

    @Test
    public void loadsTheSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText name = (EditText) settings.findViewById(R.id.username);
        await(() -> name.getText().length() > 0);
        assertEquals(username, name.getText().toString());
        assertEquals(username + "@example.com", ((TextView) settings.findViewById(R.id.email)).getText().toString());
    }
}
