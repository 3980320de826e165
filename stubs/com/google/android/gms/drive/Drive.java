// Stand-in for Drive of the Google Play services Drive API (play-services-drive), which no registry
// serves. Drive.API is a real Api for the real GoogleApiClient of play-services-base: its client
// asks Play services for the Drive service, so where Play services are missing the connection ends
// in onConnectionFailed.
package com.google.android.gms.drive;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class Drive {

    /** Play services' id for the Drive service. */
    private static final int SERVICE_ID = 11;

    private static final Api.ClientKey<DriveClient> CLIENT_KEY = new Api.ClientKey<>();

    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Drive.API",
            new Api.AbstractClientBuilder<DriveClient, Api.ApiOptions.NoOptions>() {
                @Override
                public DriveClient buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener listener) {
                    return new DriveClient(context, looper, settings, callbacks, listener);
                }
            }, CLIENT_KEY);

    private Drive() {
    }

    private static final class DriveClient extends GmsClient<IInterface> {

        DriveClient(Context context, Looper looper, ClientSettings settings,
                GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
            super(context, looper, SERVICE_ID, settings, callbacks, listener);
        }

        @Override
        protected String getStartServiceAction() {
            return "com.google.android.gms.drive.ApiService.START";
        }

        @Override
        protected String getServiceDescriptor() {
            return "com.google.android.gms.drive.internal.IDriveService";
        }

        @Override
        protected IInterface createServiceInterface(final IBinder binder) {
            // Unlike the real Drive client, no IDriveService proxy is built; the interface only
            // hands back the binder.
            return () -> binder;
        }
    }
}
