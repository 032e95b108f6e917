/*
 * Keeps one remembered account and password pair, encrypted with an AES-256-GCM key held in the
 * Android Keystore and stored in an AtomicFile under the app's no-backup directory. The
 * constructor finds the current Unity activity by reflection, then decrypts any existing file into
 * account and password; any exception on that path calls clear, which deletes both the file and
 * the key. save encrypts a JSON object, writes a version byte, the IV and the ciphertext, then
 * blanks the in-memory fields. The key alias and the additional authenticated data both include
 * RuntimeRoute.namespace(), so a record opens only under the namespace that wrote it.
 */
package io.topg;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class SecureCredentials {
    private final String alias = "io.topg.remember.v2." + RuntimeRoute.namespace();
    public String account = "", password = "";
    private final byte[] aad = ("TOPG remembered login v2 " + RuntimeRoute.namespace()).getBytes(StandardCharsets.UTF_8);
    private AtomicFile file;
    public boolean available, saved;
    public SecureCredentials() {
        try {
            Context context = (Context) Class.forName("com.unity3d.player.UnityPlayer").getField("currentActivity").get(null);
            file = new AtomicFile(new File(context.getNoBackupFilesDir(), "topg-remember-v1"));
            available = true;
            if (!file.getBaseFile().exists()) return;
            byte[] b = file.readFully();
            // Layout: version byte 1, 12-byte GCM IV, ciphertext with tag.
            if (b.length < 29 || b.length > 16384 || b[0] != 1) throw new Exception();
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The minimum of 29 bytes is the version byte, the 12-byte IV and the 16-byte tag. The
            // IV is taken from offsets 1 to 12, so the ciphertext starts at 13.
            c.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, b, 1, 12));
            // The AAD must match what save used, otherwise doFinal fails the tag check and the
            // catch clears everything.
            c.updateAAD(aad);
            JSONObject o = new JSONObject(new String(c.doFinal(b, 13, b.length - 13), StandardCharsets.UTF_8));
            account = o.getString("account");
            password = o.getString("password");
            // A record is reported as saved only when both strings are non-empty.
            saved = !account.isEmpty() && !password.isEmpty();
        } catch (Exception e) { clear(); }
    }
    /**
     * Reading passes false, so a missing key throws instead of generating a new key that could
     * never open the existing file. Only save creates the key.
     */
    private SecretKey key(boolean create) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(alias)) return (SecretKey) ks.getKey(alias, null);
        if (!create) throw new Exception();
        KeyGenerator g = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // Because randomized encryption is required, the Keystore chooses the IV itself, and save
        // reads it back with getIV.
        g.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes("GCM").setEncryptionPaddings("NoPadding").setRandomizedEncryptionRequired(true).setKeySize(256).build());
        return g.generateKey();
    }
    public synchronized void save(String a, String p) {
        // saved is reset first, so any early return or failure leaves it false.
        FileOutputStream o = null; saved = false;
        try {
            if (!available || a.isEmpty() || p.isEmpty()
                || a.length() > 512 || p.length() > 4096) return;
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key(true));
            c.updateAAD(aad);
            byte[] json = new JSONObject().put("account", a).put("password", p)
                .toString().getBytes(StandardCharsets.UTF_8);
            // The plaintext JSON bytes are zeroed as soon as they are encrypted.
            byte[] enc = c.doFinal(json); Arrays.fill(json, (byte) 0);
            o = file.startWrite();
            o.write(1); o.write(c.getIV()); o.write(enc); file.finishWrite(o); saved = true;
        } catch (Exception e) { if (o != null) file.failWrite(o); }
        // Both fields are blanked whether or not the write succeeded. failWrite discards a partial
        // write and keeps the earlier file.
        account = ""; password = "";
    }
    public synchronized void clear() {
        account = ""; password = "";
        saved = false;
        // file stays null if the reflection lookup failed before it was assigned.
        if (file != null) file.delete();
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null); if (ks.containsAlias(alias)) ks.deleteEntry(alias);
        } catch (Exception ignored) {}
    }
}
