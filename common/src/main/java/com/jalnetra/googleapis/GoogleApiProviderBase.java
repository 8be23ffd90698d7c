package com.jalnetra.googleapis;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Base of a provider that reads a Google API for one Google account of the device.
 *
 * The account is chosen with Android's account chooser (AccountManager.newChooseAccountIntent)
 * and its name is kept in SharedPreferences, so it survives restarts. Requests are authorized by
 * the credential handed to {@link #createApi}: it asks AccountManager for an OAuth token of the
 * account for {@link #getScopes()} ("oauth2:" + the scopes) and sets "Authorization: Bearer
 * <token>"; a 401 answer drops the token and retries once with a fresh one.
 *
 * Subclasses call {@link #init()} at the end of their constructor.
 */
public abstract class GoogleApiProviderBase {

    private static final String TAG = "GoogleApiProvider";

    public static final String ACCOUNT_TYPE = "com.google";

    // WearActivityBase2 uses 3442 for its own permission requests.
    private static final int REQUEST_ACCOUNTS_PERMISSION = 3443;
    private static final int REQUEST_CHOOSE_ACCOUNT = 3444;

    private static final String FRAGMENT_TAG = "GoogleApiProviderBase.AccountChooser";

    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_SCOPES = "scopes";
    private static final String KEY_PREVIOUS_ACCOUNT = "previousAccount";

    /** Every initialized provider, for the static activity hooks. */
    private static final List<WeakReference<GoogleApiProviderBase>> providers = new ArrayList<>();

    /** The provider whose account chooser is open or waits for a permission, and its option. */
    private static GoogleApiProviderBase pendingProvider;
    private static boolean pendingAlwaysPrompt;

    protected final Context context;
    private final SharedPreferences preferences;
    private final Credential credential = new Credential();
    private volatile String account;

    protected GoogleApiProviderBase(Context context) {
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext != null ? applicationContext : context;
        preferences = this.context.getSharedPreferences(TAG + "." + getClass().getName(), Context.MODE_PRIVATE);
    }

    /** OAuth scopes the API needs. */
    protected abstract List<String> getScopes();

    /** Builds the API client; every request it makes must go through credential. */
    protected abstract void createApi(HttpRequestInitializer credential);

    /** Called on the main thread after the user signed in to an account or the account was signed out. */
    protected void onAuthorizedAccountChanged() {
    }

    /** Reads the signed-in account and builds the API. Call at the end of the constructor. */
    protected void init() {
        account = preferences.getString(KEY_ACCOUNT, null);
        synchronized (providers) {
            providers.add(new WeakReference<>(this));
        }
        createApi(credential);
    }

    /** The name of the signed-in account, or null. */
    public String getAccount() {
        return account;
    }

    /**
     * True when the sign-in is no longer good: the scopes changed since the account was chosen,
     * or the account is gone from the device.
     */
    public boolean checkReSignInRequired() {
        String name = account;
        if (name == null) return false;
        if (!scopesKey().equals(preferences.getString(KEY_SCOPES, null))) return true;
        if (canListAccounts()) {
            for (Account deviceAccount : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
                if (deviceAccount.name.equals(name)) return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Signs out: forgets the account and drops its token. userSignOut is true when the user asked
     * to sign out; false when the sign-in went stale, and then the account is offered first the
     * next time the chooser opens.
     */
    public void shutdown(boolean userSignOut) {
        String oldAccount;
        synchronized (this) {
            oldAccount = account;
            account = null;
            credential.clear();
        }
        SharedPreferences.Editor editor = preferences.edit().remove(KEY_ACCOUNT).remove(KEY_SCOPES);
        if (userSignOut || oldAccount == null) {
            editor.remove(KEY_PREVIOUS_ACCOUNT);
        } else {
            editor.putString(KEY_PREVIOUS_ACCOUNT, oldAccount);
        }
        editor.apply();
        if (oldAccount != null) {
            // The sign-out action runs on a queue; listeners update screens.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onAuthorizedAccountChanged();
                }
            });
        }
    }

    /**
     * Opens the system's account chooser for Google accounts over activity. When the user picks
     * one and AccountManager grants a token for it, it becomes the signed-in account.
     * alwaysPromptForAccount: show the chooser even when the device has a single Google account
     * (Android before 8.0 otherwise picks that account at once; later versions always ask).
     */
    public void startAccountChooser(Activity activity, boolean alwaysPromptForAccount) {
        pendingProvider = this;
        pendingAlwaysPrompt = alwaysPromptForAccount;
        if (!canListAccounts()) {
            // Before Android 8.0 the app needs GET_ACCOUNTS to see the chosen account later on;
            // the chooser opens once the user answered (onRequestPermissionsResult).
            activity.requestPermissions(new String[] {Manifest.permission.GET_ACCOUNTS}, REQUEST_ACCOUNTS_PERMISSION);
            return;
        }
        showAccountChooser(activity);
    }

    /** Opens the account chooser when a provider has no account and no chooser is open yet. */
    public static void onActivityStart(Activity activity) {
        Context application = activity.getApplicationContext();
        if (pendingProvider != null && pendingProvider.context == application) return;
        for (GoogleApiProviderBase provider : providers()) {
            if (provider.getAccount() == null && provider.context == application) {
                provider.startAccountChooser(activity, false);
                return;
            }
        }
    }

    /** To be forwarded from Activity.onRequestPermissionsResult. */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_ACCOUNTS_PERMISSION || pendingProvider == null) return;
        // Without the permission the chooser still works; only checkReSignInRequired can't see
        // whether the account is still on the device.
        pendingProvider.showAccountChooser(activity);
    }

    private static List<GoogleApiProviderBase> providers() {
        List<GoogleApiProviderBase> live = new ArrayList<>();
        synchronized (providers) {
            for (int i = providers.size() - 1; i >= 0; i--) {
                GoogleApiProviderBase provider = providers.get(i).get();
                if (provider == null) {
                    providers.remove(i);
                } else {
                    live.add(0, provider);
                }
            }
        }
        return live;
    }

    private boolean canListAccounts() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                || context.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
    }

    private void showAccountChooser(Activity activity) {
        String previous = account != null ? account : preferences.getString(KEY_PREVIOUS_ACCOUNT, null);
        Account selected = previous == null ? null : new Account(previous, ACCOUNT_TYPE);
        Intent intent = AccountManager.newChooseAccountIntent(selected, null, new String[] {ACCOUNT_TYPE},
                pendingAlwaysPrompt, null, null, null, null);
        // The result comes back to a fragment of the activity, so the activity needs no code.
        FragmentManager fragments = activity.getFragmentManager();
        Fragment old = fragments.findFragmentByTag(FRAGMENT_TAG);
        FragmentTransaction transaction = fragments.beginTransaction();
        if (old != null) {
            transaction.remove(old);
        }
        AccountChooserFragment fragment = new AccountChooserFragment();
        transaction.add(fragment, FRAGMENT_TAG).commit();
        fragments.executePendingTransactions();
        fragment.startActivityForResult(intent, REQUEST_CHOOSE_ACCOUNT);
    }

    /** The chooser's answer: asks a token for the chosen account, then signs in to it. */
    private void onAccountChosen(Activity activity, int resultCode, Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (resultCode != Activity.RESULT_OK || name == null) {
            Log.d(TAG, "No account chosen");
            return;
        }
        final Account chosen = new Account(name, ACCOUNT_TYPE);
        // With an activity, AccountManager shows the consent screen itself when one is needed.
        AccountManager.get(context).getAuthToken(chosen, authTokenType(), null, activity, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                String token;
                try {
                    token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                } catch (OperationCanceledException | AuthenticatorException | IOException e) {
                    Log.w(TAG, "No token for the chosen account", e);
                    return;
                }
                if (token == null) {
                    Log.w(TAG, "No token for the chosen account");
                    return;
                }
                signIn(chosen.name, token);
            }
        }, null);
    }

    private void signIn(String name, String token) {
        synchronized (this) {
            account = name;
            credential.set(name, token);
        }
        preferences.edit()
                .putString(KEY_ACCOUNT, name)
                .putString(KEY_SCOPES, scopesKey())
                .remove(KEY_PREVIOUS_ACCOUNT)
                .apply();
        onAuthorizedAccountChanged();
    }

    private String scopesKey() {
        return TextUtils.join(" ", getScopes());
    }

    private String authTokenType() {
        return "oauth2:" + scopesKey();
    }

    /** Receives the account chooser's result for the pending provider. */
    public static class AccountChooserFragment extends Fragment {

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode != REQUEST_CHOOSE_ACCOUNT) return;
            GoogleApiProviderBase provider = pendingProvider;
            pendingProvider = null;
            Activity activity = getActivity();
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (provider != null) {
                provider.onAccountChosen(activity, resultCode, data);
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // The activity went away with the chooser open: a later onActivityStart may ask again.
            Activity activity = getActivity();
            if (activity != null && activity.isFinishing()) {
                pendingProvider = null;
            }
        }
    }

    /** Authorizes each request with a token of the signed-in account. */
    private class Credential implements HttpRequestInitializer, HttpUnsuccessfulResponseHandler {

        /** The account the cached token belongs to, and the token. */
        private String tokenAccount;
        private String token;
        /** Requests already retried once with a fresh token. */
        private final Set<HttpRequest> retried = Collections.newSetFromMap(new WeakHashMap<HttpRequest, Boolean>());

        synchronized void set(String name, String token) {
            tokenAccount = name;
            this.token = token;
        }

        synchronized void clear() {
            if (token != null) {
                AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, token);
            }
            tokenAccount = null;
            token = null;
        }

        /** Must not run on the main thread: AccountManager may have to ask the server. */
        private synchronized String getToken() throws IOException {
            String name = account;
            if (name == null) throw new IOException("Not signed in to a Google account");
            if (token != null && name.equals(tokenAccount)) return token;
            try {
                String newToken = AccountManager.get(context).blockingGetAuthToken(new Account(name, ACCOUNT_TYPE), authTokenType(), true);
                if (newToken == null) throw new IOException("The account " + name + " gave no token (the user may have to allow access)");
                tokenAccount = name;
                token = newToken;
                return newToken;
            } catch (OperationCanceledException | AuthenticatorException e) {
                throw new IOException("No token for " + name, e);
            }
        }

        @Override
        public void initialize(HttpRequest request) throws IOException {
            request.getHeaders().setAuthorization("Bearer " + getToken());
            request.setUnsuccessfulResponseHandler(this);
        }

        @Override
        public boolean handleResponse(HttpRequest request, HttpResponse response, boolean supportsRetry) throws IOException {
            if (response.getStatusCode() != HttpStatusCodes.STATUS_CODE_UNAUTHORIZED || !supportsRetry) return false;
            String sent = request.getHeaders().getAuthorization();
            synchronized (this) {
                // The token was refused: drop it and retry once with a fresh one.
                if (!retried.add(request)) return false;
                if (token != null && ("Bearer " + token).equals(sent)) {
                    AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, token);
                    token = null;
                }
            }
            String fresh = "Bearer " + getToken();
            if (fresh.equals(sent)) return false;
            request.getHeaders().setAuthorization(fresh);
            return true;
        }
    }
}
