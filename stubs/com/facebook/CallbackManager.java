/*
 * Stand-in for the Facebook SDK (a sign-in service that can't be reached here): hands an
 * activity result to what was registered for its request code.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {

  /** True when something was registered for the request code and took the result. */
  boolean onActivityResult(int requestCode, int resultCode, Intent data);

  /** What the SDK's own screens register for their request code. */
  interface ResultHandler {
    void onActivityResult(int resultCode, Intent data);
  }

  class Factory {
    public static CallbackManager create() {
      return new Registry();
    }
  }

  class Registry implements CallbackManager {
    private final Map<Integer, ResultHandler> handlers = new HashMap<>();

    public void register(int requestCode, ResultHandler handler) {
      handlers.put(requestCode, handler);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
      ResultHandler handler = handlers.get(requestCode);
      if (handler == null) {
        return false;
      }
      handler.onActivityResult(resultCode, data);
      return true;
    }
  }
}
