// Stand-in for the Facebook SDK's CallbackManager: no Facebook activity runs here, so there is no
// activity result to route.
package com.facebook;

import android.content.Intent;

public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** True when the result belonged to a Facebook request; never here. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
