/*
 * Manages Google Play Games sign-in as a registered component, reporting the result through a
 * small state machine whose changes are passed to the native notifyStateChange. signIn builds the
 * sign-in options and either reuses the cached account or tries a silent sign-in, which can fall
 * back to an interactive sign-in activity whose result returns through onActivityResult.
 * handleSignInSuccess then loads the current Player, and handleSignInResult persists the
 * auto-login flag and scopes, updates the state and fires any pending login or server auth code
 * callback. The state, current player, scopes and the two pending callbacks are fields shared by
 * all of these paths. requestServerAuthCode only works once a sign-in has reached LOGGED_IN.
 */
package com.ea.nimble;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NimbleAndroidGoogleServiceImpl extends Component implements INimbleAndroidGoogleService, LogSource, IApplicationLifecycle.ActivityEventCallbacks {

    /**
     * Request code for the interactive sign-in activity; onActivityResult ignores results carrying
     * any other code.
     */
    private static final int RC_SIGN_IN = 43214;

    /**
     * Keys in this component's document persistence: autoLogin is set true after each successful
     * login and cleared by logout, and loginScopes holds mScopes as they were at that login.
     */
    private static final String PERSISTENCE_KEY_ENABLE_AUTO_LOGIN = "autoLogin";
    private static final String PERSISTENCE_KEY_LOGIN_SCOPES = "loginScopes";

    /**
     * Registers the instance under the same id that getComponent and getComponentId use, so the
     * cast in getComponent returns this class.
     */
    private static void initialize() {
        NimbleAndroidGoogleServiceImpl nimble = new NimbleAndroidGoogleServiceImpl();
        Base.registerComponent(nimble, "com.ea.nimble.android.google");
    }

    public static NimbleAndroidGoogleServiceImpl getComponent() {
        return (NimbleAndroidGoogleServiceImpl) Base.getComponent("com.ea.nimble.android.google");
    }

    private NimbleAndroidGoogleServiceImpl() {
    }

    @Override
    public String getComponentId() {
        return "com.ea.nimble.android.google";
    }

    /**
     * The manifest check runs only while the state is still INITIALIZING. Without the Games APP_ID
     * the component becomes DISABLED, and restore and resume then skip lifecycle registration and
     * sign-in.
     */
    @Override
    public void restore() {
        Log.Helper.LOGPUBLICFUNC(this);

        if (this.mState == State.INITIALIZING) {
            if (!NimbleApplicationConfiguration.configValueExists("com.google.android.gms.games.APP_ID")) {
                Log.Helper.LOGV(this, "Feature disabled as Google Games APP_ID not found in the manifest.");
                updateState(State.DISABLED, null);
            }
        }

        if (this.mState != State.DISABLED) {
            ApplicationLifecycle appLifecycle = ApplicationLifecycle.getComponent();
            appLifecycle.registerActivityEventCallbacks(this);

            // Reload previously logged in scopes if available
            Persistence kv = PersistenceService.getPersistenceForNimbleComponent("com.ea.nimble.android.google", Persistence.Storage.DOCUMENT);
            // Scopes are reloaded before any sign-in so that a successful auto-login writes the
            // same list back instead of overwriting it with null, even though the silent sign-in
            // below requests no extra scopes.
            this.mScopes = (ArrayList<String>)kv.getValue(PERSISTENCE_KEY_LOGIN_SCOPES);

            // A missing key counts as disabled, so a first launch goes straight to LOGGED_OUT
            // without contacting Google.
            boolean autoLoginEnabled = kv.hasKey(PERSISTENCE_KEY_ENABLE_AUTO_LOGIN) && kv.getBoolValue(PERSISTENCE_KEY_ENABLE_AUTO_LOGIN);
        if (autoLoginEnabled) {
            Log.Helper.LOGV(this, "Attempting silent auto-login at launch");
            // Silent only: a failure reports ACCOUNT_LOGIN_FAILED and moves the state to
            // LOGGED_OUT instead of opening a sign-in screen.
            signIn(false, null, null);
        }
        else {
              updateState(State.LOGGED_OUT, null);
        }

        }
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

	@Override
    public void onNewIntent(Activity activity, Intent intent) {}

    /**
     * Each resume retries a silent sign-in with the default games options, whatever the current
     * state. If the same player is already logged in, updateState sends no notification.
     */
    @Override
    public void resume() {
        Log.Helper.LOGPUBLICFUNC(this);
        if (this.mState != State.DISABLED) {
            Log.Helper.LOGV(this, "Attempting silent auto-login at resume");
            signIn(false, null, null);
        }
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus ) { }

    /**
     * Notifies only on a real change. A different state replaces the player and notifies once. The
     * same LOGGED_IN state with a new player id, for example A then B, notifies twice: first
     * LOGGED_OUT with no player, then LOGGED_IN with B. Any other repeat, or LOGGED_IN with the
     * same id, notifies nothing and keeps the old Player object.
     */
    private void updateState(State state, Player player) 
    {
        Log.Helper.LOGFUNC(this);

        // Absent players compare as the empty string, so two null players count as the same id.
        String currentPlayerId = mPlayer != null ? mPlayer.getPlayerId() : "";
        String newPlayerId = player != null ? player.getPlayerId() : "";

        if (mState != state) 
        {
            Log.Helper.LOGV(this, "Internal state changed.");
            mPlayer = player;
            mState = state;
            sendStateChange();
        } 
        else 
        {
            if (state == State.LOGGED_IN && !currentPlayerId.equals(newPlayerId))
            {
                Log.Helper.LOGV(this, "Account switch from %s to %s, logout first before login", currentPlayerId, newPlayerId);

                mPlayer = null;
                mState = State.LOGGED_OUT;
                sendStateChange();

                Log.Helper.LOGV(this, "Account switch login");
                mPlayer = player;
                mState = State.LOGGED_IN;
                sendStateChange();
            } 
        }
    }

    /**
     * The notification is posted to a worker thread, so it runs after updateState has returned and
     * does not block the caller.
     */
    private void sendStateChange() {
        Utility.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                notifyStateChange();
            }
        });
    }

    @Override
    public State getState() {
        Log.Helper.LOGPUBLICFUNC(this);
        return this.mState;
    }

    /**
     * With LOGGED_IN, a null scope list or one with the same size all contained in mScopes is a
     * no-op error. For example, [a,b] then [b,a] is rejected, while [a,b] then [a] signs in again.
     * Otherwise sign-in runs with interactive fallback allowed, and the callback is answered later
     * by handleSignInResult.
     */
    @Override
    public void login(ArrayList<String> scope, RequestCallback loginCallback) {
        Log.Helper.LOGPUBLICFUNC(this);
        if (this.mState == State.LOGGED_IN) {
            // Already logged in with a valid account, we check for scopes
            if ((scope == null) || (this.mScopes != null && this.mScopes.containsAll(scope) && this.mScopes.size() == scope.size())) {
                Log.Helper.LOGW(this, "Already logged-in with the same scopes, return with no operation.");
                loginCallback.callback(null, new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_ALREADY_LOGGED_IN, "Already logged-in with the same scopes, return with no operation."));
                return;
            } else {
                // Logout the current google account then login to the newly added scopes
                Log.Helper.LOGV(this, "Login with new scopes, we logout the previous authentication explicitly to ensure the consistent expectation");
                // Only the internal state changes here; the Google client is not signed out and
                // persistence is left as it was.
                updateState(State.LOGGED_OUT, null); // Update state immediately
            }
        }

        // Stored before signing in so handleSignInResult persists these scopes. A second login
        // before the first completes replaces the pending callback.
        this.mScopes = scope;
        this.mLoginCallback = loginCallback;
        signIn(true, scope, null);
    }

    /**
     * Signs out the Google client and clears both persisted keys, so the next restore goes to
     * LOGGED_OUT. Pending callbacks are left untouched.
     */
    @Override
    public void logout() {
        Log.Helper.LOGPUBLICFUNC(this);

        Activity activity = ApplicationEnvironment.getCurrentActivity();
        GoogleSignInOptions options = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
        GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, options);
        signInClient.signOut();

        Persistence kv = PersistenceService.getPersistenceForNimbleComponent("com.ea.nimble.android.google", Persistence.Storage.DOCUMENT);
        kv.setValue(PERSISTENCE_KEY_ENABLE_AUTO_LOGIN, null);
        kv.setValue(PERSISTENCE_KEY_LOGIN_SCOPES, null);
        kv.synchronize();
        this.mScopes = null;

        updateState(State.LOGGED_OUT, null);
    }

    /**
     * Answers at once from mPlayer without checking mState. An invalid player id yields an error
     * rather than partial data. displayName is always present after Utility.safeString, while
     * iconImageUri and title are added only when available.
     */
    @Override
    public void requestUserInfo(RequestCallback callback) {
        Log.Helper.LOGPUBLICFUNC(this);

        if (this.mPlayer != null) {
            Map<String, Object> userInfo = new HashMap<String, Object>();

            String playerId = this.mPlayer.getPlayerId();
            if (Utility.validString(playerId)) {
                userInfo.put("playerId", playerId);
            } else {
                // Make sure we will have a valid playerId returned
                callback.callback(null, new NimbleGoogleError(NimbleGoogleError.Code.INVALID_PLAYER_ID_FROM_GOOGLE, "PlayerId from google is invalid."));
                return;
            }
            userInfo.put("displayName", Utility.safeString(this.mPlayer.getDisplayName()));
            Uri playerImageUri = this.mPlayer.getIconImageUri();
            if (playerImageUri != null) {
                userInfo.put("iconImageUri", playerImageUri.toString());
            }

            String title = this.mPlayer.getTitle();
            if (Utility.validString(title)) {
                userInfo.put("title" ,title);
            }
            callback.callback(userInfo, null);
        } else {
            callback.callback(null, new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_REQUIRED, "User info not available."));
        }

    }

    /**
     * Re-runs sign-in with the saved scopes and the server client id. A non-null id always forces
     * the silent path, so a fresh auth code is requested. The answer arrives through
     * handleSignInResult, and a second call before then replaces the stored callback.
     */
    @Override
    public void requestServerAuthCode(String serverClientId, RequestCallback serverAuthCodeCallback) {
        Log.Helper.LOGPUBLICFUNC(this);
        
        if (this.mState == State.LOGGED_IN) {
            this.mServerAuthCodeCallback = serverAuthCodeCallback;
            signIn(false, this.mScopes, serverClientId);
        } else {
            serverAuthCodeCallback.callback(null, new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_REQUIRED, "User is not logged in"));
        }
    }

    /**
     * The games scope is skipped because the default games options already carry it. For example,
     * [games scope, "x"] adds only "x".
     */
    private void signIn(final boolean allowInteractiveSignIn, ArrayList<String> scopes, final String serverClientId) {
        final Activity activity = ApplicationEnvironment.getCurrentActivity();

        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);

        // Map NIP scopes to google scopes. Default scope is omitted: if passed in, it is
        // discarded here as it is already part of the default games sign-in options
        if (scopes != null) {
            String defaultScope = Games.SCOPE_GAMES.toString();
            for (String scope : scopes) {
                if (!scope.equals(defaultScope)) {
                    builder.requestScopes(new Scope(scope));
                }
            }
        }

        if (serverClientId != null) {
            builder.requestServerAuthCode(serverClientId);
        }

        GoogleSignInOptions options = builder.build();
        GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(activity);

        // The cached account is reused only when no auth code is needed and it already holds every
        // requested scope; otherwise a silent sign-in is attempted.
        if (serverClientId != null || null == signedInAccount || !GoogleSignIn.hasPermissions(signedInAccount, options.getScopeArray())) {
            final GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, options);
            Task<GoogleSignInAccount> task = signInClient.silentSignIn();

            task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                    if (task.isSuccessful()) {
                        handleSignInSuccess(task.getResult());
                    } else {
                        if (allowInteractiveSignIn) {
                            // Login failed silently, perform an interactive login
                            Log.Helper.LOGV(this, "Cannot perform silent sign-in, performing interactive sign-in");
                            // The activity is looked up again at completion time instead of
                            // reusing the one captured when sign-in started.
                            Activity activity = ApplicationEnvironment.getCurrentActivity();
                            activity.startActivityForResult(signInClient.getSignInIntent(), RC_SIGN_IN);
                        } else {
                            // A failed silent sign-in without interactive fallback is a failed
                            // login: pending callbacks get the error and the state leaves
                            // INITIALIZING for LOGGED_OUT.
                            Log.Helper.LOGV(this, "Cannot perform silent sign-in, interactive sign-in disabled");
                            handleSignInError(new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_FAILED, "Cannot perform silent sign-in"));
                        }
                    }
                }
            });
        } else {
            handleSignInSuccess(signedInAccount);
        }
    }

    /**
     * Second step of every successful path: a null account, a null PlayersClient or a failed
     * player load each end as ACCOUNT_LOGIN_FAILED through handleSignInError.
     */
    private void handleSignInSuccess(final GoogleSignInAccount signedInAccount) {
        if (null == signedInAccount) {
            handleSignInError(new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_FAILED, "GoogleSignInAccount is null"));
            return;
        }

        final Activity activity = ApplicationEnvironment.getCurrentActivity();
        PlayersClient playersClient = Games.getPlayersClient(activity, signedInAccount);
        if (null == playersClient) {
            handleSignInError(new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_FAILED, "PlayersClient is null"));
            return;
        }

        playersClient.getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
            @Override
            public void onComplete(@NonNull Task<Player> task) {
                if (task.isSuccessful()) {
                    handleSignInResult(signedInAccount, task.getResult(), null);
                } else {
                    handleSignInError(new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_FAILED, "Failed to load Player object"));
                }
            }
        });
    }

    private void handleSignInError(Error error) {
        handleSignInResult(null, null, error);
    }

    /**
     * Success needs a Player with a valid id, not just an account. The login callback receives
     * (null, error), where a null error means success. The auth code callback receives a map with
     * serverAuthCode or null, plus the same error. Both callbacks can fire for one result, and
     * each is cleared after a single call.
     */
    private void handleSignInResult(final GoogleSignInAccount signedInAccount, Player player, Error error) {
        Log.Helper.LOGFUNC(this);

        final boolean loginSuccess = (player != null) && Utility.validString(player.getPlayerId());
        if (loginSuccess) {
            Log.Helper.LOGV(this, "Login successful");

            // Login success, persist the enabled auto login flag for next restore
            Persistence kv = PersistenceService.getPersistenceForNimbleComponent("com.ea.nimble.android.google", Persistence.Storage.DOCUMENT);
            kv.setValue(PERSISTENCE_KEY_ENABLE_AUTO_LOGIN, true);
            kv.setValue(PERSISTENCE_KEY_LOGIN_SCOPES, this.mScopes);
            kv.synchronize();

            // Internal state will be updated when we have valid player info
            updateState(State.LOGGED_IN, player);
        } else {
            // A result with neither a usable player nor an error is still a failure, so callers
            // always get a non-null error when login fails.
            if (error == null) {
                Log.Helper.LOGV(this, "Login succeeded without valid player data");
                error = new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_FAILED, "Login succeeded without valid player data");
            }
            Log.Helper.LOGW(this, "Login Error: " + error.toString());
            updateState(State.LOGGED_OUT, null);
        }

        if (null != this.mLoginCallback) {
            this.mLoginCallback.callback(null, error);
            this.mLoginCallback = null;
        }

        if (null != this.mServerAuthCodeCallback) {
            Map<String, Object> serverAuthUserInfo = null;
            if (null != signedInAccount) {
                String authCode = signedInAccount.getServerAuthCode();
                if (null != authCode) {
                    serverAuthUserInfo = new HashMap<String, Object>();
                    serverAuthUserInfo.put("serverAuthCode", authCode);
                }
            }
            this.mServerAuthCodeCallback.callback(serverAuthUserInfo, error);
            this.mServerAuthCodeCallback = null;
        }
    }

    /**
     * Handles only the interactive sign-in started in signIn. A result that cannot be read from
     * the intent is reported with the activity resultCode instead.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.Helper.LOGPUBLICFUNC(this);

        if (requestCode == RC_SIGN_IN) {
            Log.Helper.LOGV(this, "onActivityResult(): resultCode=%d", resultCode);
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result != null) {
                if (result.isSuccess()) {
                    handleSignInSuccess(result.getSignInAccount());
                } else {
                    handleSignInError(new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_FAILED, "Login failed with GoogleSignInResult " + result.getStatus().toString()));
                }
            } else {
                handleSignInError(new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_FAILED, "Login failed with activity resultCode " + resultCode));
            }
        }
    }

    // internal:
    private State mState = State.INITIALIZING;
    /**
     * mPlayer is set only by updateState and is what requestUserInfo reads. mScopes is the scope
     * list persisted on success and reused by requestServerAuthCode.
     */
    private Player mPlayer = null;
    private ArrayList<String> mScopes = null;

    // callback:
    private RequestCallback mLoginCallback = null;
    /**
     * Each pending callback is invoked once by handleSignInResult and then set back to null.
     */
    private RequestCallback mServerAuthCodeCallback = null;

    /**
     * Native hook that sendStateChange calls on a worker thread after every state change; it takes
     * no arguments.
     */
    private native void notifyStateChange();

	@Override
    public String getLogSourceTitle() {
        return "GoogleService";
    }
}
