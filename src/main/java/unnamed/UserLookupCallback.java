package unnamed;

import androidx.annotation.Nullable;

import com.google.android.gms.internal.firebase_auth_api.zzve;
import com.google.android.gms.internal.firebase_auth_api.zzwm;
import com.google.android.gms.internal.firebase_auth_api.zzwo;
import com.google.android.gms.internal.firebase_auth_api.zzwv;

import java.util.List;

/**
 * Hands the first user of a lookup response to the delegate, or reports "No users" when there is none.
 */
public final class UserLookupCallback implements zzve {
  public final zzve callback;
  public final zzwv request;
  public final UserLookupDelegate delegate;

  public UserLookupCallback(
          UserLookupDelegate delegate, zzve callback, zzwv request) {
    this.delegate = delegate;
    this.callback = callback;
    this.request = request;
  }

  @Override
  public final void zzb(Object obj) {
    zzwm accountInfo = (zzwm) obj;
    List<zzwo> users = accountInfo.zzb();
    // A null user list counts as empty, and the error goes to the wrapped callback, not the
    // delegate.
    if (users == null || users.isEmpty()) {
      callback.zza("No users");
    } else {
      // Only the first user is passed on, together with the original request.
      delegate.handler.zzb(request, users.get(0));
    }
  }

  @Override
  public final void zza(@Nullable String str) {
    // Failures pass straight through.
    callback.zza(str);
  }

}
