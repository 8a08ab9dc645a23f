package unnamed;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.internal.firebase_auth_api.zztr;
import com.google.android.gms.internal.firebase_auth_api.zzvb;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Runs an AuthRequestOperation on the client. It binds a pending result to the task source, then
 * sends the operation's request and callback.
 */
public final class AuthRemoteCall implements RemoteCall {
    public final AuthRequestOperation owner;

    public AuthRemoteCall(final AuthRequestOperation owner) {
        this.owner = owner;
    }

    @Override
    public final void accept(Object client, Object callback) {
        final AuthRequestOperation operation = this.owner;
        zztr zztr = (zztr) client;

        TaskCompletionSource taskCompletionSource = (TaskCompletionSource) callback;
        if (operation != null) {
            // This is set before the request is sent, so the operation already holds its result
            // holder when the call goes out.
            operation.pendingResult = new zzvb<>(operation, taskCompletionSource);
            zztr.zzq().zzv(operation.request, operation.callback);
            return;
        }
        // A null owner ends in a NullPointerException here.
        throw null;
    }
}
