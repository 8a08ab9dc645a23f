package unnamed;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.internal.firebase_auth_api.zztr;
import com.google.android.gms.internal.firebase_auth_api.zzvb;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Sends the owner's request to the remote service and completes the task through its callback.
 */
public final class ThirdRemoteAuthCall implements RemoteCall {

  public final ThirdAuthRequestOwner owner;

  public ThirdRemoteAuthCall(ThirdAuthRequestOwner owner) {
    this.owner = owner;
  }

  @Override
  public final void accept(Object o, Object o1) {
    // The task callback is replaced before the request is sent, so this call completes the task
    // source passed as the second argument.
    owner.taskCallback = new zzvb(owner, (TaskCompletionSource)o1);
    ((zztr) o).zzq().zzE(owner.request, owner.callbacks);
  }

}
