/*
 * Checks remembered credentials. They are saved, loaded by a new instance and cleared; a file with
 * one flipped bit is dropped; an empty account is never stored. The provider list is JVM-wide and
 * shared across tests, so the keystore provider is added only if absent.
 */
package io.topg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import io.topg.stubs.AndroidKeyStore;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureCredentialsTest {
    private Activity activity;

    @Before
    public void device() throws Exception {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStore());
        activity = Host.activity();
    }

    @Test
    public void rememberedLoginLoadsInANewInstanceUntilCleared() {
        SecureCredentials first = new SecureCredentials();
        first.save("acct", "pw");
        assertTrue(first.saved);
        SecureCredentials loaded = new SecureCredentials();
        assertTrue(loaded.saved);
        assertEquals("acct", loaded.account);
        assertEquals("pw", loaded.password);
        loaded.clear();
        assertFalse(new SecureCredentials().saved);
    }

    @Test
    public void tamperedFileIsDroppedAndEmptyAccountIsNotSaved() throws Exception {
        new SecureCredentials().save("acct", "pw");
        File stored = new File(activity.getNoBackupFilesDir(), "topg-remember-v1");
        byte[] bytes = Files.readAllBytes(stored.toPath());
        // Flipping the low bit of the last byte must make a new instance report nothing saved and
        // delete the file.
        bytes[bytes.length - 1] ^= 1;
        Files.write(stored.toPath(), bytes);
        assertFalse(new SecureCredentials().saved);
        assertFalse(stored.exists());

        SecureCredentials empty = new SecureCredentials();
        // The tampered file was already deleted above, so the fresh instance reporting nothing
        // saved shows the empty account wrote nothing.
        empty.save("", "pw");
        assertFalse(empty.saved);
        assertFalse(new SecureCredentials().saved);
    }
}
