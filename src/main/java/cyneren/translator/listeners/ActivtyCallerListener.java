/*
 * Callback contract for starting another screen from an Intent, a History entry, or a fragment
 * with its container id.
 */
package cyneren.translator.listeners;

import android.content.Intent;
import android.support.v4.app.Fragment;

import cyneren.translator.history.History;

public interface ActivtyCallerListener {
    public void onCallingActivity(Intent intent);
    public void onCallingActivity(History history);
    public void onCallingActivity(Fragment fragment, int fragmentId);

}
