/*
 * Opens an encrypted preferences file for one service's credentials under a master key built in
 * the constructor; subclasses choose the file name. When opening fails with a security error, the
 * plain preferences of the same file are wiped and the encrypted file is opened again, so stored
 * credentials are lost but the store stays usable.
 */
package nodomain.freeyourgadget.gadgetbridge.externalservices;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;


import java.security.GeneralSecurityException;


import androidx.security.crypto.MasterKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypted preferences holding one service's credentials. If they cannot be decrypted, they are
 * cleared and created anew.
 */
public abstract class ExternalServiceTokenStore {
    public static final Logger LOG = LoggerFactory.getLogger(ExternalServiceTokenStore.class);
    public final EncryptedSharedPreferences preferences;
    public final MasterKey masterKey;
    public final String fileName;

    public ExternalServiceTokenStore(final Context context, final String fileName) throws GeneralSecurityException, java.io.IOException {
        this.fileName = fileName;
        final MasterKey.Builder masterKeyBuilder = new MasterKey.Builder(context);
        masterKeyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
        this.masterKey = masterKeyBuilder.build();
        EncryptedSharedPreferences localPref;
        try {
            localPref = (EncryptedSharedPreferences) EncryptedSharedPreferences.create(context,
                    fileName,
                    masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (GeneralSecurityException e) {
            LOG.warn("Unable to decrypt {} token preferences, resetting them instead",
                    fileName,
                    e);
            final SharedPreferences old = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = old.edit();
            editor.clear();
            // commit writes synchronously, so the file is already empty when the second create
            // reads it.
            editor.commit();
            // This second attempt is not caught, so a repeated failure escapes the constructor.
            localPref = (EncryptedSharedPreferences) EncryptedSharedPreferences.create(context,
                    this.fileName,
                    masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        }
        this.preferences = localPref;
    }
}
