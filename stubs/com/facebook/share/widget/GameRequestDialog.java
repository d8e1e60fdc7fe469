/*
 * Stand-in for the Facebook SDK (a sign-in service that can't be reached here): the game request
 * dialog. It starts the request screen for a result; an OK result carries the request id
 * ("request") in its extras.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

/**
 * Unlike the real SDK, the dialog here is an activity started for a local action, and its result
 * carries no recipient list.
 */
public class GameRequestDialog {

  public static final int REQUEST_CODE = 64213;
  public static final String REQUEST_ACTION = "com.facebook.GAME_REQUEST";

  public static class Result {
    private final String requestId;

    Result(String requestId) {
      this.requestId = requestId;
    }

    public String getRequestId() {
      return requestId;
    }
  }

  private final Activity activity;

  public GameRequestDialog(Activity activity) {
    this.activity = activity;
  }

  public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
    ((CallbackManager.Registry) callbackManager).register(REQUEST_CODE, (resultCode, data) -> {
      String request = data == null ? null : data.getStringExtra("request");
      if (resultCode == Activity.RESULT_CANCELED) {
        callback.onCancel();
      } else if (resultCode != Activity.RESULT_OK || request == null) {
        callback.onError(new FacebookException("Game request failed"));
      } else {
        callback.onSuccess(new Result(request));
      }
    });
  }

  /**
   * Only a null content makes this false here.
   */
  public boolean canShow(GameRequestContent content) {
    return content != null;
  }

  public void show(GameRequestContent content) {
    Intent intent = new Intent(REQUEST_ACTION)
        .putExtra("message", content.getMessage())
        .putExtra("title", content.getTitle())
        .putExtra("data", content.getData());
    if (content.getTo() != null) {
      intent.putExtra("to", content.getTo());
    } else {
      intent.putExtra("filters", String.valueOf(content.getFilters()));
    }
    activity.startActivityForResult(intent, REQUEST_CODE);
  }
}
