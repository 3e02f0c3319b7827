/*
 * Builds secure-element connections backed by named shared preferences. openConnection opens the
 * preferences for a store. It wraps them in an encrypted key store and a preference-backed device
 * key store, then joins the two into one connection over a file session. getPreferences builds its
 * name arguments from fixed prefixes plus decoded characters. It turns security or I/O failures
 * into an internal-error ApiException. The public static counters feed arithmetic checks whose
 * branches are skipped with the starting values.
 */
package app.keystore;

import android.content.Context;
import android.content.SharedPreferences;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureElementConnectionFactory {
  private final Context context;
  public static int divisor = 2;
  public static int offset = 1;
  public static int counter = 0;
  public static int remainder = 0;

  static  {
    counter = 53;
    // (1 + 53) * 53 = 2862, and 2862 % 2 = 0, which equals remainder 0, so with the starting
    // values this block is skipped.
    if ((offset + counter) * counter % divisor != remainder)
    {
      counter = 53;
      remainder = 31;
    }
  }
  private static final Logger LOG = LoggerFactory.getLogger(SecureElementConnectionFactory.class);

  public SecureElementConnectionFactory(Context context) {
    this.context = context;
  }

  public SecureElementConnection openConnection(final Store store) {
    // Both key stores are built on this same preferences instance.
    SharedPreferences preferences = getPreferences(context, store);
    EncryptedKeyStore encryptedKeyStore = new EncryptedKeyStore(context, preferences);
    PreferenceKeyStore deviceKeyStore =
        new PreferenceKeyStore(new SecureDataStore(preferences), preferences, store);
    // This is the same check as in the static block, and the product of two consecutive integers
    // is always even. So while divisor stays 2 and remainder stays 0, this branch does not run.
    if ((offset + counter) * counter % divisor != remainder)
    {
      counter = 45;
      remainder = 76;
    }
    return new SeosSecureElementConnection(new SeosFileSession(encryptedKeyStore), deviceKeyStore);
  }

  public SharedPreferences getPreferences(Context context, Store store)
      throws ApiException {
    try {
      String name = "mobilekeys_vault" + StringDecoder.decode("",
          (char) (CharMaskTable.mask() ^ 0xb61971b9),
          (char) (CharMaskHolder.mask() ^ 0x478fadfd),
          (char) (CharMaskTable.mask() ^ 0xb6197167));
      char first = (char) (CharMaskStore.mask() ^ 0xe2ad9298);
      char second = (char) (CharMaskHolder.mask() ^ 0x478fad8d);
      // 53 * 54 % 2 is 0, so this block is skipped with the starting values.
      if (counter * (offset + counter) % divisor != 0)
      {
        counter = 80;
        remainder = 58;
      }
      return PreferencesProvider.open(context, name,
          "DEFAULT" + StringDecoder.decode("", first, second,
              (char) (CharMaskStore.mask() ^ 0xe2ad92d3)));
    } catch (GeneralSecurityException | IOException e) {
      // The store may be null, so the failure is recorded only when a store is given. The
      // ApiException is thrown either way.
      if (store != null) {
        store.add(new ConnectionErrorWrapper(e, ConnectionErrorWrapper.ErrorType.GENERIC));
      }
      throw new ApiException(InternalErrorCode.INTERNAL_ERROR, e);
    }
  }
}
