/*
 * Authenticator for the app's account type. Most callbacks return fixed answers, and getAuthToken
 * does the real work. It rejects unsupported token types, returns a token cached in the default
 * SharedPreferences if there is one, and otherwise calls NetworkUtilities.authenticate with the
 * account's stored password or the Utils.password fallback. Failures come back as Bundles with
 * KEY_ERROR_MESSAGE rather than as exceptions.
 */
package com.zallato.hd.remote.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.zallato.hd.remote.data.Constants;
import com.zallato.hd.remote.service.Utils;
import com.zallato.hd.remote.utils.NetworkUtilities;

class Authenticator extends AbstractAccountAuthenticator {
    // Authentication Service context
    private final Context mContext;
    private static final String TAG = "RemoteService.Authenticator";

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response,
                             String accountType, String authTokenType, String[] requiredFeatures,
                             Bundle options) {
    	Log.v(TAG, "addAccount()");
        final Bundle result = new Bundle();

        // The account name is a fixed literal, not taken from options, and the Bundle is returned
        // directly with no login intent.
        result.putString(AccountManager.KEY_ACCOUNT_NAME, "account_name");
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle confirmCredentials(
    		AccountAuthenticatorResponse response, Account account, Bundle options) {
    	Log.v(TAG, "confirmCredentials()");
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle editProperties(
    		AccountAuthenticatorResponse response, String authTokenType) {
    	Log.v(TAG, "editProperties()");
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle getAuthToken(
        AccountAuthenticatorResponse response,
                               Account account, String authTokenType, Bundle loginOptions) throws NetworkErrorException {
       final Bundle result;

        // If the caller requested an authToken type we don't support, then
        // return an error
        if (!authTokenType.equals(Constants.AUTHTOKEN_TYPE)) {
            // Reached for any other token type; a null authTokenType would instead throw
            // NullPointerException at the equals call above.
            result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }

        // Extract the username and password from the Account Manager, and ask
        // the server for an appropriate AuthToken.
        final AccountManager am = AccountManager.get(mContext);

        // The password stored in AccountManager wins, and Utils.password is used only when none is
        // stored for this account.
        String password = am.getPassword(account);
        if (password == null) {
        	password = Utils.password(mContext);
        }

        /* Check cache before sending request to server */
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The cache is checked before any network call, so a non-empty SP_KEY_TOKEN is returned
        // for whichever account is asked about; a missing key yields an empty string and falls
        // through to the server.
        String cache_token = settings.getString(Constants.SP_KEY_TOKEN, "");
        if (!TextUtils.isEmpty(cache_token)) {
            Log.d(TAG, "use token cache...");
            result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, Constants.ACCOUNT_TYPE);
            result.putString(AccountManager.KEY_AUTHTOKEN, cache_token);
            return result;
        }

        // Reached only when nothing is cached. This method does not write the returned token to
        // SP_KEY_TOKEN, so the next call contacts the server again unless other code stores it.
        final String authToken = NetworkUtilities.authenticate(mContext, account.name, password);

        if (!TextUtils.isEmpty(authToken)) {
            result = new Bundle();
            // Send back the username, account type, and authToken
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, Constants.ACCOUNT_TYPE);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);

            return result;
        } else {
            // A null or empty token gets one generic message, so callers cannot tell a network
            // failure from a rejected password.
            result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "unknown error");
            return result;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAuthTokenLabel(String authTokenType) {
    	Log.v(TAG, "getAuthTokenLabel()");
        return null;
    }

    /**
     * {@inheritDoc}
     */
	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
		Account account, String[] features) {
        final Bundle result = new Bundle();
        // Answers false for every feature list, including an empty one.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        Log.v(TAG, "hasFeatures()");
        return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response,
		Account account, String authTokenType, Bundle loginOptions) {
    	Log.v(TAG, "updateCredentials()");
        return null;
	}
}
