/*
 * Checks the device's sign-in against a BackendServer on port 80. Starting RemoteService must
 * create the account, store the token in AccountManager and on the server, and tell the gallery
 * through a token_invalidated broadcast. Other tests revoke the token and restart the service by
 * broadcast, and ask the Authenticator through AuthenticationService's binder. The last checks
 * that boot completion starts RemoteService.
 */
package com.zallato.hd.remote.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.Host;
import com.zallato.hd.remote.authenticator.AuthenticationService;
import com.zallato.hd.remote.data.Constants;
import com.zallato.hd.remote.utils.NetworkUtilities;
import com.zallato.hd.server.BackendServer;

import org.apache.http.auth.AuthenticationException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device's sign-in: RemoteService, the Authenticator, the restart after a 403, the boot start. */
@RunWith(RobolectricTestRunner.class)
public class RemoteSignInTest {
    private GalleryApp app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        app = (GalleryApp) RuntimeEnvironment.getApplication();
        server = BackendServer.start(80);
        Host.install(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waits for both a token and a non-zero account id, since the tests read both. It returns the
     * token seen at the end, which later comparisons use.
     */
    private String signIn() {
        app.startService(new Intent(app, RemoteService.class));
        assertTrue(Host.runUntil(app, () -> Utils.token(app) != null && Utils.accountId() != 0, 10000));
        return Utils.token(app);
    }

    @Test
    public void startSignsTheDeviceInAndTheGalleryGetsTheToken() throws Exception {
        final boolean[] heard = new boolean[1];
        // The listener records that refreshToken handed the gallery's account a token.
        app.getAccount().setTokenListener(() -> heard[0] = true);
        String token = signIn();

        Account account = new Account(Utils.accountName(app), Constants.ACCOUNT_TYPE);
        AccountManager accountManager = AccountManager.get(app);
        assertTrue(java.util.Arrays.asList(accountManager.getAccountsByType(Constants.ACCOUNT_TYPE)).contains(account));
        assertEquals(token, accountManager.peekAuthToken(account, Constants.AUTHTOKEN_TYPE));
        // The server maps the token to this device's account name and holds the same bind_no that
        // the device saved.
        assertEquals(Utils.accountName(app), server.store().tokens.get(token));
        assertEquals(server.store().users.get(Utils.accountName(app)).bind_no, Utils.bindNo(app));

        assertTrue(Host.runUntil(app, () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.zenlevan.pad.token_invalidated".equals(i.getAction())), 10000));
        // what GalleryActivity's receiver does with it
        app.getAccount().refreshToken();
        // After refreshToken, the gallery's account, its listener and its pref_key_access_token
        // preference all reflect the token from sign-in.
        assertEquals(token, app.getAccount().getToken());
        assertTrue(heard[0]);
        assertEquals(token, app.getPreferences().getString("pref_key_access_token", null));
    }

    @Test
    public void restartAfterARefusedRequestGetsANewToken() throws Exception {
        String old = signIn();
        // Once the token is revoked, requests with it raise AuthenticationException. The restart
        // broadcast must then sign in again and yield a different token.
        server.store().revokeToken(old);
        try {
            NetworkUtilities.getAccount(old);
            throw new AssertionError("the revoked token was accepted");
        } catch (AuthenticationException refused) {
        }
        app.sendBroadcast(new Intent(Constants.INTENT_ACTION_RESTART));
        // The new token must also be accepted by the server, answering with this device's account
        // id, and must replace the token kept in AccountManager.
        assertTrue(Host.runUntil(app, () -> Utils.token(app) != null && !old.equals(Utils.token(app))
                && Utils.accountId() != 0, 10000));
        String token = Utils.token(app);
        assertEquals(Utils.accountId(), NetworkUtilities.getAccount(token).getInt("id"));
        Account account = new Account(Utils.accountName(app), Constants.ACCOUNT_TYPE);
        assertEquals(token, AccountManager.get(app).peekAuthToken(account, Constants.AUTHTOKEN_TYPE));
    }

    /** Asks the Authenticator through AuthenticationService's binder, as the system's AccountManager does. */
    private Bundle askAuthenticator(Account account) throws Exception {
        // The authenticator's binder checks ACCOUNT_MANAGER, so the permission is granted before
        // calling it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Host.service(AuthenticationService.class).onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        // result is read right after getAuthToken returns, so it holds an answer only if the
        // Authenticator replies synchronously. onError turns an error into a Bundle with
        // KEY_ERROR_MESSAGE.
        final Bundle[] result = new Bundle[1];
        authenticator.getAuthToken(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                result[0] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Bundle error = new Bundle();
                error.putString(AccountManager.KEY_ERROR_MESSAGE, errorMessage);
                result[0] = error;
            }
        }, account, Constants.AUTHTOKEN_TYPE, new Bundle());
        return result[0];
    }

    @Test
    public void authenticatorAnswersTheKeptTokenAndRefusesAWrongPassword() throws Exception {
        String token = signIn();
        Account account = new Account(Utils.accountName(app), Constants.ACCOUNT_TYPE);
        assertEquals(token, askAuthenticator(account).getString(AccountManager.KEY_AUTHTOKEN));

        // The kept token is removed, the saved password is wrong and AccountManager has none. The
        // Authenticator must then sign in afresh, be refused, and return an error message but no
        // token.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove(Constants.SP_KEY_TOKEN)
                .putString(Constants.SP_KEY_PASSWORD, "wrong").commit();
        AccountManager.get(app).setPassword(account, null);
        Bundle refused = askAuthenticator(account);
        assertNull(refused.getString(AccountManager.KEY_AUTHTOKEN));
        assertNotNull(refused.getString(AccountManager.KEY_ERROR_MESSAGE));
    }

    @Test
    public void bootCompletedStartsRemoteService() {
        // Services started earlier are cleared, so only what boot completion starts is listed.
        // Idling the main looper delivers the broadcast.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        java.util.List<String> started = new java.util.ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent.getComponent().getClassName());
        }
        assertTrue(started.contains(RemoteService.class.getName()));
    }
}
