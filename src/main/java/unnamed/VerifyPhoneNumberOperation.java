package unnamed;

import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.android.gms.internal.firebase_auth_api.zzmz;
import com.google.android.gms.internal.firebase_auth_api.zztr;
import com.google.android.gms.internal.firebase_auth_api.zzxi;
import com.google.firebase.auth.PhoneAuthProvider;

/**
 * Auth operation for phone-number verification. It has no result value; progress is reported
 * through PhoneAuthProvider callbacks.
 */
@VisibleForTesting
public final class VerifyPhoneNumberOperation extends AuthOperation<Void, PhoneAuthProvider.OnVerificationStateChangedCallbacks> {
    public final zzmz request;

    public VerifyPhoneNumberOperation(zzxi zzxi) {
        super(8);
        // A null argument fails here, before it is wrapped into the request.
        Preconditions.checkNotNull(zzxi);
        this.request = new zzmz(zzxi);
    }

    @Override
    public final TaskApiCall<zztr, Void> zzb() {
        // Each call builds a new TaskApiCall whose body is a VerifyPhoneNumberCall for this
        // operation.
        return TaskApiCall.builder().run(new VerifyPhoneNumberCall(this)).build();
    }

    @Override
    public final void cleanUp() {
    }

    @Override
    public final String zza() {
        return "verifyPhoneNumber";
    }
}
