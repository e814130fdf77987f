/* SKELETON: to be completed. */
package com.syverio.live;

import android.content.Context;
import android.view.View;

import com.syverio.live.core.ServeTarget;

final class ServingTargetCourt extends View {
  interface Listener { void serve(ServeTarget.Landing landing); int target(int zone); }
  ServingTargetCourt(Context context, int zone, String athlete, Listener listener) { super(context); }
  void target(int zone) {}
}
