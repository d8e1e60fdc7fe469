/*
 * Drives the social-login component through the same extension calls the engine makes: login and
 * logout, status, basic info, scores and game requests. When a call starts a screen, the test
 * answers it afterwards. It either uses Device.answerScreen or passes the result straight to the
 * onActivityResult extension as "requestCode,resultCode" with the data intent. Each test starts
 * logged out with a fresh app, and its reports are compared as the text lines collected in
 * NativeFunctions.received.
 */
package com.allatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

  private JNexusInterface app;

  @Before
  public void startApp() {
    Device.install(false, false);
    // Logging out before start means the app starts with no logged-in user, even if an earlier
    // test left one.
    LoginManager.getInstance().logOut();
    app = Device.start();
  }

  /**
   * Device.call settles, so the login screen has already been started when grant looks for it.
   */
  private void logIn(String permissions) {
    assertEquals("YES", Device.call(app, "FACEBOOK_Login", ""));
    grant(permissions);
  }

  /** Answers the login screen: user 42, Ann, granting these permissions. */
  private void grant(String permissions) {
    Device.answerScreen(app, Activity.RESULT_OK,
        new Intent().putExtra("id", "42").putExtra("first_name", "Ann").putExtra("permissions", permissions));
  }

  /** The last screen started for a result, taken off the list. */
  private Intent startedScreen() {
    // Throws a NullPointerException when no screen is waiting, so a test that uses it fails at
    // once if the call started nothing.
    return shadowOf(app).getNextStartedActivityForResult().intent;
  }

  @Test
  public void loginReportsTheUserAndOpensTheStatus() {
    assertEquals("YES", app.CallExtension(null, "Facebook_IsAvailable", ""));
    assertEquals("FB_STATE_CLOSED", app.CallExtension(null, "FACEBOOK_GetStatus", ""));
    assertEquals("YES", Device.call(app, "FACEBOOK_Login", ""));
    // Login is started for a result under LoginManager.LOGIN_REQUEST_CODE. Peek leaves the screen
    // in the list, and the next step delivers the result through the extension call instead.
    assertEquals(LoginManager.LOGIN_REQUEST_CODE, shadowOf(app).peekNextStartedActivityForResult().requestCode);
    assertEquals("YES", app.CallExtension(new Intent().putExtra("id", "42").putExtra("first_name", "Ann"),
        "onActivityResult", LoginManager.LOGIN_REQUEST_CODE + "," + Activity.RESULT_OK));
    // The login report lists success, user id, first name and an empty error text.
    assertEquals("[send_social_event_login(true, 42, Ann, )]", NativeFunctions.received.toString());
    assertEquals("FB_STATE_CREATED_OPEN", app.CallExtension(null, "FACEBOOK_GetStatus", ""));
    Device.call(app, "FACEBOOK_BasicInfo", "");
    // BasicInfo sends the current user again, as the second report and in the same form.
    assertEquals("send_social_event_login(true, 42, Ann, )", NativeFunctions.received.get(1));

    assertEquals("YES", app.CallExtension(null, "FACEBOOK_Logout", ""));
    assertEquals("FB_STATE_CLOSED", app.CallExtension(null, "FACEBOOK_GetStatus", ""));
  }

  @Test
  public void cancelledLoginReportsTheCancel() {
    Device.call(app, "FACEBOOK_Login", "");
    Device.answerScreen(app, Activity.RESULT_CANCELED, null);
    // A cancel gives one failed login report whose error text ends in User Cancelled.
    assertEquals(1, NativeFunctions.received.size());
    assertTrue(NativeFunctions.received.get(0).startsWith("send_social_event_login(false, "));
    assertTrue(NativeFunctions.received.get(0).endsWith("User Cancelled)"));
  }

  @Test
  public void cachedTokenNeedsAProfileToOpenOrSendAndBasicInfoReportsItsUser() {
    // A stored token alone does not count: without a profile the status stays closed and SendScore
    // answers NO, even though the token holds publish_actions. Once a profile exists, BasicInfo
    // reports that profile's user. A token with no permissions and 0 in place of Long.MAX_VALUE
    // then leaves the status closed.
    AccessToken.setCurrentAccessToken(new AccessToken(Collections.singleton("publish_actions"), Long.MAX_VALUE));
    assertEquals("FB_STATE_CLOSED", app.CallExtension(null, "FACEBOOK_GetStatus", ""));
    assertEquals("NO", app.CallExtension(null, "FACEBOOK_SendScore", "5"));
    Profile.setCurrentProfile(new Profile("7", "Bo"));
    Device.call(app, "FACEBOOK_BasicInfo", "");
    assertEquals("[send_social_event_login(true, 7, Bo, )]", NativeFunctions.received.toString());
    AccessToken.setCurrentAccessToken(new AccessToken(Collections.<String>emptySet(), 0));
    assertEquals("FB_STATE_CLOSED", app.CallExtension(null, "FACEBOOK_GetStatus", ""));
  }

  @Test
  public void scoreWaitsForThePublishLoginThenComesBackFromTheFetch() {
    logIn("public_profile");
    assertEquals("YES", Device.call(app, "FACEBOOK_SendScore", "1200;x"));
    // the token lacks publish_actions, so the publish login is asked for
    assertEquals("publish_actions",
        shadowOf(app).peekNextStartedActivityForResult().intent.getStringExtra("permissions"));
    // Granting publish_actions lets the held score go out. The fetch then reports one user, 42
    // Ann, with score 1200, so only the part of "1200;x" before ';' is kept.
    grant("public_profile,publish_actions");
    NativeFunctions.received.clear();
    assertEquals("YES", Device.call(app, "FACEBOOK_FetchScores", ""));
    assertEquals("[send_social_event_users(1, [42], [Ann], [1200])]", NativeFunctions.received.toString());
  }

  @Test
  public void scoreWithEveryPermissionGrantedAsksNoLogin() {
    logIn("public_profile,publish_actions");
    Device.call(app, "FACEBOOK_SendScore", "300");
    // With publish_actions already granted, sending a score starts no screen at all.
    assertNull(shadowOf(app).getNextStartedActivityForResult());
  }

  @Test
  public void gameRequestGoesToTheRecipientsOrToTheFilterOfItsAction() {
    // Recipients from recipient_list go into the dialog's "to" extra, joined by commas, and the
    // message is carried over.
    String json = "{\"message\":\"Help me\",\"title\":\"Farm\",\"action\":\"invite\",\"recipient_list\":[\"11\",\"22\"]}";
    assertEquals("YES", Device.call(app, "FACEBOOK_Request", json));
    Intent shown = startedScreen();
    assertEquals(GameRequestDialog.REQUEST_ACTION, shown.getAction());
    assertEquals("11,22", shown.getStringExtra("to"));
    assertEquals("Help me", shown.getStringExtra("message"));

    // Without recipients the action picks the filter: invite targets APP_NON_USERS and gift
    // targets APP_USERS.
    Device.call(app, "FACEBOOK_Request", "{\"action\":\"invite\"}");
    assertEquals("APP_NON_USERS", startedScreen().getStringExtra("filters"));
    Device.call(app, "FACEBOOK_Request", "{\"action\":\"gift\"}");
    assertEquals("APP_USERS", startedScreen().getStringExtra("filters"));
    // Text that is not JSON is still accepted: the dialog opens with an empty message and the
    // APP_USERS filter.
    assertEquals("YES", Device.call(app, "FACEBOOK_Request", "not json"));
    shown = startedScreen();
    assertEquals("", shown.getStringExtra("message"));
    assertEquals("APP_USERS", shown.getStringExtra("filters"));

    // A result under GameRequestDialog.REQUEST_CODE is handled, while request code 5 is answered
    // by no component and comes back NOTPROCESSED.
    assertEquals("YES", app.CallExtension(new Intent().putExtra("request", "r1"), "onActivityResult",
        GameRequestDialog.REQUEST_CODE + "," + Activity.RESULT_OK));
    assertEquals("NOTPROCESSED", app.CallExtension(null, "onActivityResult", "5," + Activity.RESULT_OK));
  }

  @Test
  public void userImageUrlIsATemplate() {
    // The %s and the two %d slots are returned unfilled, for the caller to format.
    assertEquals("http://graph.facebook.com/%s/picture?width=%d&height=%d&return_ssl_resources=0",
        app.CallExtension(null, "SOCIAL_GetUserImageUrl", ""));
  }
}
