// Stand-in for the Facebook SDK (stubs/): CallbackManager routes activity results to whoever
// registered for their request code. LoginManager registers under its login code, each ShareDialog
// and GameRequestDialog under its own per-instance code; the app forwards its onActivityResult here.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
    /**
     * Hands the result to the handler registered for requestCode, synchronously, and returns true;
     * returns false when nothing is registered for that code.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Stand-in glue used by LoginManager and the dialogs; a later registration for the same code
     * replaces the earlier one.
     */
    void registerHandler(int requestCode, ResultHandler handler);

    interface ResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }

    class Factory {
        public static CallbackManager create() {
            return new Impl();
        }

        private static final class Impl implements CallbackManager {
            private final Map<Integer, ResultHandler> handlers = new HashMap<>();

            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                ResultHandler handler = handlers.get(requestCode);
                if (handler == null) {
                    return false;
                }
                handler.onActivityResult(resultCode, data);
                return true;
            }

            @Override
            public void registerHandler(int requestCode, ResultHandler handler) {
                handlers.put(requestCode, handler);
            }
        }
    }
}
