/*
 * Runs a licence check with the store's licensing service. A call to a(f) either answers at once
 * from the policy or binds the service. The service replies through the binder listener. verify
 * and check then match that reply against the nonce and the package and verify its RSA signature.
 * decide records the result in the policy and reports whether access is allowed. Only one check is
 * under way at a time: callback and nonce hold it, and answer() clears it when it ends.
 */
package com.unity3d.player.a;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The licence checker: asks the licensing service about this app, verifies the signed answer with
 * the public key and hands it to the policy, which decides.
 */
public class e implements ServiceConnection {
    private static final String TAG = "LicenseChecker";
    // The licensing service's response codes.
    private static final int LICENSED = 0x0;
    private static final int NOT_LICENSED = 0x1;
    private static final int LICENSED_OLD_KEY = 0x2;
    private static final int ERROR_NOT_MARKET_MANAGED = 0x3;
    private static final int ERROR_SERVER_FAILURE = 0x4;
    private static final int ERROR_OVER_QUOTA = 0x5;
    private static final int ERROR_CONTACTING_SERVER = 0x101;
    private static final int ERROR_INVALID_PACKAGE_NAME = 0x102;
    private static final int ERROR_NON_MATCHING_UID = 0x103;

    /**
     * Passed to the policy for answers that carry no signed data. It is an immutable map, so a
     * policy cannot write into it.
     */
    private static final Map<String, String> NO_EXTRAS = Collections.emptyMap();

    private final Context context;
    private final i policy;
    private final PublicKey publicKey;
    private final SecureRandom random = new SecureRandom();
    /**
     * Stays null until onServiceConnected delivers a binder, and is cleared again on disconnect or
     * by a().
     */
    private c service;
    private boolean bound;
    /** The callback of the check under way, or null. */
    private f callback;
    /** The nonce of the check under way. */
    int nonce;

    /**
     * The binder object handed to the service. Its reply goes to verify, which synchronizes on
     * this checker, so replies are serialized with new checks.
     */
    private final b listener = new b() {
        void a(int responseCode, String signedData, String signature) {
            verify(responseCode, signedData, signature);
        }
    };

    public e(Context context, i policy, String publicKey) {
        this.context = context;
        this.policy = policy;
        try {
            byte[] encoded = Base64.decode(publicKey, Base64.DEFAULT);
            // The key must be Base64 of an X.509-encoded RSA public key; any other string fails
            // construction.
            this.publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw new IllegalArgumentException("Invalid public key", ex);
        }
    }

    /** Checks the licence: answers from the policy when it already allows, else asks the service. */
    public synchronized void a(f callback) {
        // A policy that already allows access skips the service, and no check is left under way.
        if (policy.a()) {
            callback.a();
            return;
        }
        // A new check replaces any earlier callback and nonce, so a late reply to the earlier
        // check fails the nonce comparison.
        this.callback = callback;
        nonce = random.nextInt();
        if (service != null) {
            ask();
            return;
        }
        Intent intent = new Intent("com.android.vending.licensing.ILicensingService").setPackage("com.android.vending");
        // When binding succeeds, the question is asked later, from onServiceConnected.
        bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        if (!bound) {
            // If the store's service cannot be bound, the policy decides from its retry limits.
            decide(i.RETRY, NO_EXTRAS);
        }
    }

    /** Releases the licensing service. */
    public synchronized void a() {
        if (bound) {
            context.unbindService(this);
            bound = false;
        }
        service = null;
    }

    public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
        // A null binder leaves the service unset, so ask turns the pending check into a retry
        // answer.
        service = binder == null ? null : new c(binder);
        if (callback != null) {
            ask();
        }
    }

    public synchronized void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    /** Asks the service about the check under way; a service that cannot be asked makes a retry answer. */
    private void ask() {
        if (service != null) {
            try {
                Log.i(TAG, "Checking the licence of " + context.getPackageName());
                // The transaction is one-way: this returns at once, and the reply arrives later on
                // the listener.
                service.a(nonce, context.getPackageName(), listener);
                return;
            } catch (RemoteException ex) {
                Log.w(TAG, "Could not ask the licensing service: " + ex);
            }
        }
        decide(i.RETRY, NO_EXTRAS);
    }

    /** Takes the service's answer to the check under way. */
    synchronized void verify(int responseCode, String signedData, String signature) {
        // A reply that arrives when no check is under way is ignored, for example a second reply
        // after the callback has already been answered.
        if (callback == null) {
            return;
        }
        switch (responseCode) {
            case LICENSED:
            case LICENSED_OLD_KEY:
            case NOT_LICENSED:
                Map<String, String> extras = check(responseCode, signedData, signature);
                if (extras == null) {
                    // Data that fail verification deny access directly, and the policy's stored
                    // state is left untouched.
                    answer().b();
                } else {
                    // A licensed answer under an old key counts as licensed.
                    decide(responseCode == NOT_LICENSED ? i.NOT_LICENSED : i.LICENSED, extras);
                }
                break;
            case ERROR_CONTACTING_SERVER:
            case ERROR_SERVER_FAILURE:
            case ERROR_OVER_QUOTA:
                // Temporary service failures go to the policy as retries, and its limits decide.
                decide(i.RETRY, NO_EXTRAS);
                break;
            case ERROR_INVALID_PACKAGE_NAME:
                answer().a(f.a.INVALID_PACKAGE_NAME);
                break;
            case ERROR_NON_MATCHING_UID:
                answer().a(f.a.NON_MATCHING_UID);
                break;
            case ERROR_NOT_MARKET_MANAGED:
                answer().a(f.a.NOT_MARKET_MANAGED);
                break;
            default:
                Log.w(TAG, "Unknown response code " + responseCode);
                answer().b();
        }
    }

    /**
     * The extras of signed data ("code|nonce|package|versionCode|userId|timestamp[:extras]") that
     * answer this check and carry a valid signature; null, logged, for any other.
     */
    private Map<String, String> check(int responseCode, String signedData, String signature) {
        if (signedData == null || signature == null) {
            return refuse("The answer is not signed");
        }
        int colon = signedData.indexOf(':');
        // Only the part before the first colon is split. For "0|42|pkg|7|u|t:VT=9" the fields are
        // 0, 42, pkg, 7, u and t, and "VT=9" is left for the extras.
        String[] fields = (colon < 0 ? signedData : signedData.substring(0, colon)).split("\\|");
        try {
            if (fields.length < 6 || Integer.parseInt(fields[0]) != responseCode) {
                return refuse("The signed data do not match the response code");
            }
            // The int nonce is widened to long, so a negative nonce has to come back as the same
            // negative number.
            if (Long.parseLong(fields[1]) != nonce) {
                return refuse("The nonce does not match");
            }
        } catch (NumberFormatException ex) {
            return refuse("The signed data are malformed");
        }
        if (!fields[2].equals(context.getPackageName())) {
            return refuse("The package does not match");
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            // The signature covers the whole signed string, extras included.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return refuse("The signature does not match");
            }
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            return refuse("The signature does not match");
        }
        Map<String, String> extras = new HashMap<String, String>();
        if (colon >= 0) {
            // "VT=100&GR=3" becomes VT→100 and GR→3. A pair with no '=' or an empty name is
            // skipped, and a repeated name keeps its last value.
            for (String pair : signedData.substring(colon + 1).split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    extras.put(Uri.decode(pair.substring(0, equals)), Uri.decode(pair.substring(equals + 1)));
                }
            }
        }
        return extras;
    }

    private Map<String, String> refuse(String reason) {
        Log.w(TAG, reason);
        return null;
    }

    /**
     * The policy records the answer first, so its decision already takes this answer into account.
     */
    private void decide(int response, Map<String, String> extras) {
        policy.a(response, extras);
        if (policy.a()) {
            answer().a();
        } else {
            answer().b();
        }
    }

    /** The callback of the check under way, which is then over. */
    private f answer() {
        // Clearing the callback ends the check, which makes verify ignore any later reply.
        f answered = callback;
        callback = null;
        return answered;
    }
}
