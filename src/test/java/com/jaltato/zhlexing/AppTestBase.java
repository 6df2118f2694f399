/*
 * Before each test, gives every test class the PhoneApplication and its DatabaseHelper; after each
 * test, StandInDevice.reset runs so app state does not leak into the next test.
 */
package com.jaltato.zhlexing;

import com.jaltato.zhlexing.db.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The application as Robolectric creates it from the manifest, with its database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected PhoneApplication app;
    protected DatabaseHelper db;

    @Before
    public void setUpApp() {
        app = StandInDevice.app();
        db = DatabaseHelper.getInstance(app);
    }

    @After
    public void resetApp() {
        StandInDevice.reset();
    }

    /** A row as the app saves a login's device. */
    protected void saveDevice(String login, String number, int selector, String mac, String type, String version) {
        // Only login, number, selector, mac, type and version vary; the other fields are fixed or
        // built from number, so DEV-A gets IMEI-DEV-A and nick-DEV-A.
        db.saveUserMessage("rider", login, "tok", "pw", "1700000000000", version, false, 0, number, selector,
                "BTIMEI-" + number, mac, "nick-" + number, type, "IMEI-" + number, "ICCID-" + number);
    }
}
