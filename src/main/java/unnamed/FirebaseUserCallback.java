package unnamed;

import androidx.annotation.Nullable;

import com.google.android.gms.internal.firebase_auth_api.zzpy;
import com.google.android.gms.internal.firebase_auth_api.zztq;
import com.google.android.gms.internal.firebase_auth_api.zzvd;
import com.google.android.gms.internal.firebase_auth_api.zzve;
import com.google.android.gms.internal.firebase_auth_api.zzwm;
import com.google.android.gms.internal.firebase_auth_api.zzwo;
import com.google.android.gms.internal.firebase_auth_api.zzwv;
import com.google.android.gms.internal.firebase_auth_api.zzxl;

import java.util.List;

/**
 * Passes the first user of a lookup response on, or reports "No users" when there is none.
 */
public final class FirebaseUserCallback implements zzve {
  /**
   * Passes the first user of a lookup response on, or reports "No users" when there is none.
   */
  public final zzvd callback;
  public final zzpy client;
  public final zztq listener;
  public final zzwv request;
  public final zzxl response;

  public FirebaseUserCallback(
      zzpy client,
      zzvd callback,
      zztq listener,
      zzwv request,
      zzxl response) {
    this.client = client;
    this.callback = callback;
    this.listener = listener;
    this.request = request;
    this.response = response;
  }

  @Override
  public final void zzb(Object obj) {
    zzwm accountInfo = (zzwm) obj;
    List<zzwo> users = accountInfo.zzb();
    // A null user list is handled like an empty one, so the callback gets either the message or
    // the first user, never both.
    if (users == null || users.isEmpty()) {
      this.callback.zza("No users");
    } else {
      // Only the first user is forwarded; any further users in the response are ignored.
      zzpy.d(this.client, this.listener, this.request, users.get(0), this.response, this.callback);
    }
  }

  @Override
  public final void zza(@Nullable String str) {
    // Failures pass through unchanged, including a null message.
    this.callback.zza(str);
  }

}
