/*
 * Stand-in for the Play Games library (not served). API is a real Api of play-services-base whose
 * client stands in for the sign-in service: it connects whenever asked, without an account.
 * Snapshots stands in for the saved-games server.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;

/**
 * Games.API here always connects without an account, sign-in or Google Play services, unlike the
 * real Play Games API, which needs a signed-in account, and Snapshots keeps saves in this process
 * instead of on the saved-games server.
 */
public final class Games {
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static final Snapshots Snapshots = new Snapshots();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Games.API",
            new Api.AbstractClientBuilder<SignInClient, Api.ApiOptions.NoOptions>() {
                @Override
                public SignInClient buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, ConnectionCallbacks callbacks,
                        OnConnectionFailedListener listener) {
                    return new SignInClient(looper, callbacks);
                }
            }, new Api.ClientKey<SignInClient>());

    /** The sign-in service's side of a connection: GoogleApiClient drives it on its looper. */
    static final class SignInClient implements Api.Client {
        private final Handler handler;
        private final ConnectionCallbacks callbacks;
        private volatile boolean connecting;
        private volatile boolean connected;

        SignInClient(Looper looper, ConnectionCallbacks callbacks) {
            this.handler = new Handler(looper);
            this.callbacks = callbacks;
        }

        @Override
        public void connect(BaseGmsClient.ConnectionProgressReportCallbacks progress) {
            connecting = true;
            handler.post(() -> progress.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS));
        }

        @Override
        public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) {
            // Nothing remote is bound here: the client counts as connected as soon as the binding
            // report is handled, and onConnected receives a null Bundle.
            connecting = false;
            connected = true;
            handler.post(() -> callbacks.onConnected(null));
        }

        @Override
        public void disconnect() {
            connecting = false;
            connected = false;
        }

        @Override
        public void disconnect(String reason) {
            disconnect();
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return connecting;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks signOutCallbacks) {
            signOutCallbacks.onSignOutComplete();
        }

        @Override public boolean requiresSignIn() { return false; }
        @Override public boolean requiresAccount() { return false; }
        @Override public boolean requiresGooglePlayServices() { return false; }
        @Override public boolean providesSignIn() { return false; }
        @Override public int getMinApkVersion() { return 0; }
        @Override public Intent getSignInIntent() { return null; }
        @Override public IBinder getServiceBrokerBinder() { return null; }
        @Override public String getEndpointPackageName() { return null; }
        @Override public String getLastDisconnectMessage() { return null; }
        @Override public Set<Scope> getScopesForConnectionlessNonSignIn() { return Collections.emptySet(); }
        @Override public Feature[] getAvailableFeatures() { return new Feature[0]; }
        @Override public Feature[] getRequiredFeatures() { return new Feature[0]; }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
    }
}
