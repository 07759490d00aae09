/*
 * getAppSignatures asks the PackageManager for the app package's signatures and turns each one, in
 * array order, into a string through hash(), with the package name mixed into every hash. A
 * package that cannot be found or a missing SHA-256 digest reaches the caller as the declared
 * exception.
 */
package nl.valleren.otpretriever;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Computes the app's SMS Retriever hash strings, one for each signing certificate of the app's
 * package: SHA-256 of "package certificate", first 9 bytes, Base64, first 11 characters.
 */
public class SignatureHelper {
  /**
   * SHA-256 gives 32 bytes and only the first 9 are kept. 9 bytes encode to exactly 12 Base64
   * characters, and the next constant keeps the first 11 of those.
   */
  private static final int NUM_HASHED_BYTES = 9;
  private static final int NUM_BASE64_CHAR = 11;

  private final Context context;

  public SignatureHelper(Context context) {
    this.context = context;
  }

  public ArrayList<String> getAppSignatures()
      throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
    ArrayList<String> appCodes = new ArrayList<>();
    String packageName = context.getPackageName();
    Signature[] signatures = context.getPackageManager()
        .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
    // A null signature array gives an empty list rather than an exception.
    if (signatures != null) {
      for (Signature signature : signatures) {
        appCodes.add(hash(packageName, signature.toCharsString()));
      }
    }
    return appCodes;
  }

  private static String hash(String packageName, String signature) throws NoSuchAlgorithmException {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    digest.update((packageName + " " + signature).getBytes(StandardCharsets.UTF_8));
    byte[] hashed = Arrays.copyOfRange(digest.digest(), 0, NUM_HASHED_BYTES);
    String base64 = Base64.encodeToString(hashed, Base64.NO_PADDING | Base64.NO_WRAP);
    return base64.substring(0, NUM_BASE64_CHAR);
  }
}
