/*
 * An immutable pair of a response code and a message, where only code 0 counts as success.
 */
package com.allatia.googleiapv3;

/** The outcome of an in-app billing operation: the store's response code and a message. */
public class IabResult {

  private final int response;
  private final String message;

  public IabResult(int response, String message) {
    this.response = response;
    // Failure messages carry their code; for example, (1, "User canceled.") reads "User canceled.
    // (response: 1)".
    this.message = isSuccessResponse(response) ? message : message + " (response: " + response + ")";
  }

  private static boolean isSuccessResponse(int response) {
    return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
  }

  public int getResponse() {
    return response;
  }

  public boolean isSuccess() {
    return isSuccessResponse(response);
  }

  public boolean isFailure() {
    return !isSuccess();
  }

  @Override
  public String toString() {
    return "IabResult: " + message;
  }
}
