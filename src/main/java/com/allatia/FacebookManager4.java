/*
 * Bridges a native game host to the Facebook Android SDK. The host drives the lifecycle methods
 * and sends string commands through CallExtension, which dispatches on the function name to log in
 * or out, report session status, post or fetch scores and show game request dialogs. Quick answers
 * come back as the returned string ("YES", "NO", "NOTPROCESSED" or a state name). Asynchronous
 * outcomes are pushed later as events through NativeFunctions from SDK callbacks. All SDK
 * callbacks hang off one CallbackManager, so the host must forward activity results as
 * "onActivityResult" commands for logins and requests to complete.
 */
package com.allatia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.util.Arrays;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager4 implements SimpleComponent {
	/**
	 * Host object used as the Android context for the SDK, dialogs and system services, and as the
	 * runner that puts Graph requests and dialogs on the UI thread.
	 */
	JNexusInterface nexus;

    /**
     * Shared by the login callback and the game request callback registered in onCreate.
     */
    private CallbackManager callbackManager;
	GameRequestDialog gameRequestDialog;

	/**
	 * Points at this instance so the anonymous callbacks can call refreshProfile and CallExtension
	 * on it.
	 */
	FacebookManager4 manager;
	/**
	 * Cached by refreshProfile and read by reportLogin. Logging out does not clear these, so they
	 * keep the last profile seen.
	 */
	String userId;
	String userName;
	/**
	 * The raw ref string of a score post that is waiting for the publish permission; null when
	 * nothing is waiting.
	 */
	String pendingScore;
	
	final String yesString     = "YES";
	final String noString      = "NO";

	private void log(String str)
	{
		JNexusInterface.PrintDebug("FacebookManagerV4: "+str);
	}

	/**
	 * Copies the id and first name from the SDK's current profile. When there is no profile, the
	 * previous cached values stay as they are.
	 */
	public void refreshProfile()
	{
		Profile prof = Profile.getCurrentProfile();
		if (prof != null)
		{
			userId = prof.getId();
			userName = prof.getFirstName();
		}
	}

	@Override
	public void onCreate(JNexusInterface tempNexus) {
		nexus = tempNexus;
		manager = this;

		// The SDK is initialised before the callback manager and the request dialog are created
		// from it.
		FacebookSdk.sdkInitialize(nexus);
		FacebookSdk.setIsDebugEnabled(JNexusInterface.DebugMode);
		this.callbackManager = CallbackManager.Factory.create();

		// appId is read here. onResume and the score fetch depend on onCreate having run first.
		appId = nexus.ReadMetaData("com.facebook.sdk.ApplicationId");

		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			// The profile is refreshed before reporting, so the login event carries the current
			// user id and first name. A score that waited for the publish permission goes out
			// once it is granted.
			public void onSuccess(LoginResult loginResult) {log("Login.onSuccess"); manager.refreshProfile(); reportLogin(true, "");
				if (pendingScore != null && hasPermission("publish_actions")) manager.CallExtension(null, "FACEBOOK_SendScore", pendingScore);
				// Cleared even when the permission is still missing, so a refused grant drops the
				// waiting score instead of retrying it.
				pendingScore = null;}
			// Failures report the reason as error text together with whatever user id and name
			// were cached earlier.
			public void onCancel() {log("Login.onCancel"); reportLogin(false, "User Cancelled");}
			public void onError(FacebookException exception) {log("Login.onError "+exception.getMessage()); reportLogin(false, exception.getMessage());}});

		// The request callbacks only log, so the host gets no event about the outcome of a game
		// request.
		gameRequestDialog = new GameRequestDialog(nexus);
		gameRequestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
			public void onSuccess(GameRequestDialog.Result result) {log("Request.onSuccess id: "+result.getRequestId());}
			public void onCancel() {log("Request.onCancel");}
			public void onError(FacebookException exception) {log("Request.onError "+exception.getMessage());}});
	}

	@Override
	public void onStart(JNexusInterface nexus) {
		
	}

	@Override
	public void onResume(JNexusInterface nexus) {
		// Uses the stored host rather than the parameter, together with the app id read in
		// onCreate.
		AppEventsLogger.activateApp(this.nexus, appId);
	}

	@Override
	public void onPause(JNexusInterface nexus) {
		AppEventsLogger.deactivateApp(this.nexus);
	}

	@Override
	public void onStop(JNexusInterface nexus) {
		
	}

	@Override
	public void onDestroy(JNexusInterface nexus) {
		
	}

	String appId = "";	

	/**
	 * Elapsed-realtime milliseconds when the last "No connection" dialog was built; 0 until one is
	 * shown.
	 */
	long lastConnectionAlert = 0;
	
	@Override
	public String CallExtension(Object data, String funcName, String ref) {
		// The prefix match is case-sensitive, so "Facebook_IsAvailable" and "Facebook_Post" skip
		// this. With alert false no dialog appears, and the result is ignored, so commands still
		// run while offline.
		if (funcName.startsWith("FACEBOOK_"))
		{
			log(funcName+" ("+ref+")");
			checkConnection(false);
		}
				
		if(funcName.compareTo("Facebook_IsAvailable")==0)
		{
			log(ref);
			
			return yesString;
		}
		else if(funcName.compareTo("onSaveInstanceState")==0)
		{
			return "NOTPROCESSED";
		}
		else if(funcName.compareTo("Facebook_Post")==0)
		{
			// Only logged; the branch falls through to the final "NOTPROCESSED".
			log("Post");
		}
		else if (funcName.compareTo("SOCIAL_GetUserImageUrl")==0 || funcName.compareTo("FACEBOOK_GetUserImageUrl")==0)
		{
			// A format string with one %s and two %d placeholders, which the caller fills in.
			return "http://graph.facebook.com/%s/picture?width=%d&height=%d&return_ssl_resources=0";
		}
		else if (funcName.compareTo("FACEBOOK_BasicInfo")==0)
		{
			// Checks the token, then its expiry, then the profile, and reports the outcome through
			// a login event. The branch has no return, so the call itself answers "NOTPROCESSED".
			boolean opened = false;
			AccessToken accessToken = AccessToken.getCurrentAccessToken();
			if (accessToken == null)
				log("Status: No token found");
			else if (accessToken.isExpired())
				log("Status: Token is expired");
			else
			{
				Profile prof = Profile.getCurrentProfile();
				if (prof == null)
					log("Status: No profile found");
				else
				{
					refreshProfile();
					opened = true;
				}
			}
			reportLogin(opened, "");
		}
		else if (funcName.compareTo("FACEBOOK_Login")==0)
		{
			// The login runs asynchronously; its outcome reaches the host through the login
			// callback once the activity result is forwarded.
			logIn();
			return yesString;
		}
		else if (funcName.compareTo("FACEBOOK_Logout")==0)
		{
			LoginManager.getInstance().logOut();
			return yesString;
		}
		
		else if (funcName.compareTo("FACEBOOK_SendScore")==0)
		{
			// The permission login runs asynchronously, so without the permission the score waits
			// and the login's success callback sends it.
			if (!hasPermission("publish_actions"))
			{
				pendingScore = ref;
				LoginManager.getInstance().logInWithPublishPermissions(nexus, Arrays.asList("publish_actions"));
				return yesString;
			}
			// ref is split on ';' and only the first field is used, as an integer. For example,
			// "1200;x" posts score 1200. A non-numeric first field throws NumberFormatException
			// out of CallExtension.
			String[] vals = ref.split(";");
			Bundle params = new Bundle();
			params.putInt("score", Integer.parseInt(vals[0]));
			// Declared final so the callback can capture it. A missing profile answers "NO" before
			// anything is sent.
			final Profile prof = Profile.getCurrentProfile();
			if (prof == null)
			{
				log("SendScore: No profile found");
				return noString;
			}
			// POSTs to "<user id>/scores". The response is only logged and is not reported to the
			// host.
			sendGraphRequest(prof.getId()+"/scores", params, HttpMethod.POST, new GraphRequest.Callback() {@Override public void onCompleted(GraphResponse response) {
				log(prof.getId()+"/scores (SEND) -> "+response.toString()); }});
			
			return yesString;
		}
		
		else if (funcName.compareTo("FACEBOOK_FetchScores")==0)
		{
			sendGraphRequest(appId+"/scores", null, HttpMethod.GET, new GraphRequest.Callback() {
				@Override
				public void onCompleted(GraphResponse response) {
					try {
						log(appId+"/scores -> "+response.toString());
						// Parse data
						JSONObject jsonRet = response.getJSONObject();
						log("Scores JSON: "+jsonRet.toString());
						
						// Expects {"data":[{"user":{"id":..,"name":..},"score":..}, ...]}. A
						// missing key throws JSONException, which lands in the catch below.
						JSONArray jsonScores = jsonRet.getJSONArray("data");
						Events.nx_social_users_event_t userData = new Events.nx_social_users_event_t();
						userData.user_count = jsonScores.length();
						log("score count "+userData.user_count);
						if (userData.user_count > 0)
						{
							// The arrays are sized to the entry count. One malformed entry aborts
							// the whole list through the catch rather than skipping that entry.
							userData.user_id    = new String[userData.user_count];
							userData.user_name  = new String[userData.user_count];
							userData.user_score = new long[userData.user_count];
							for (int j = 0; j < userData.user_count; j++)
							{
								JSONObject entry = jsonScores.getJSONObject(j);
								log("entry = "+entry.toString());
								JSONObject user_entry = entry.getJSONObject("user");
								log("user_entry = "+user_entry.toString());
								userData.user_id[j] = user_entry.getString("id");
								userData.user_name[j] = user_entry.getString("name");
								userData.user_score[j] = entry.getLong("score");

								log("user_id["+j+"] = "+userData.user_id[j]);
								log("user_name["+j+"] = "+userData.user_name[j]);
								log("user_score["+j+"] = "+userData.user_score[j]);
							}
						}
						else
							log("No scores found");

						// The event is sent even when the list is empty. In that case user_count
						// is 0 and the arrays stay unset. A parse failure sends it empty.
						NativeFunctions.send_social_event_users(userData);
					}
					catch (Exception ex)
					{
						log("\"me/scores\" - "+ex.getMessage());
						NativeFunctions.send_social_event_users(new Events.nx_social_users_event_t());
					}
				}
			});			
			return yesString;
		}
		
		else if(funcName.compareTo("FACEBOOK_Request")==0)
		{
			// ref is a JSON object with optional "message", "title", "action" and "recipient_list"
			// keys. If it does not parse, every field stays empty, yet the raw ref is still
			// attached as the request data.
			String msg = "";
			String str = "";
			JSONObject json = null;
			try { json = new JSONObject(ref);}
			catch (Exception ex)
			{ log(((ref== null) ? "null" : ref)+" not a valid json");}
			
			// "recipient_list" holds the ids of the recipients, joined with commas
			String to = "";
			StringBuilder str_builder = new StringBuilder();
			
			JSONArray recipients = null;
			if (json != null)
				try { recipients = json.getJSONArray("recipient_list");} catch (JSONException e) { log(e.getMessage()); }

			if (recipients != null)
			{
				// Joins the ids with commas. For example, ["11","22"] becomes "11,22".
				for (int j = 0; j < recipients.length(); j++)
				{
					try
					{
						str_builder.append(recipients.getString(j));
						if (j != (recipients.length() - 1))
							str_builder.append(",");
					}
					catch (JSONException e) {}
				}
			}
			to = str_builder.toString();

			try {if (json != null && json.has("message")) {str = json.getString("message");}} catch (Exception ex) {}
			msg = str;
			str = "";

			try {if (json != null && json.has("title")) {str = json.getString("title");}} catch (Exception ex) {}
			String title = str;
			str = "";
			
			try {if (json != null && json.has("action")) {str = json.getString("action");}} catch (Exception ex) {}
			String action = str;
			
			// "invite" targets people who do not use the app. Any other or missing action targets
			// app users. Filters apply only when no recipients are given.
			GameRequestContent.Filters filters = GameRequestContent.Filters.APP_USERS;
			if (action.compareTo("invite") == 0)
				filters = GameRequestContent.Filters.APP_NON_USERS;
			
			if (to.length() <= 0)
				to = "";
			
			log("data: "+ref+" ("+ref.length()+" chars)\nmessage: "+msg+"\n"+"title: "+title+"\nto: "+to);
			
			GameRequestContent.Builder builder = new GameRequestContent.Builder()
					.setData(ref)
					.setMessage(msg)
					.setTitle(title);

			if (to.length() > 0)
				builder.setTo(to);
			else 
				builder.setFilters(filters);
			GameRequestContent content = builder.build();
			// When the dialog cannot show this content, nothing is displayed, but the call still
			// answers "YES".
			if (gameRequestDialog.canShow(content))
				gameRequestDialog.show(content);
			
			return yesString;
		}
		
		else if(funcName.compareTo("FACEBOOK_FetchRequests")==0)
		{
			// Answers "YES" without any further action; the same holds for FetchFriends below.
			return yesString;
		}
		else if(funcName.compareTo("FACEBOOK_FetchFriends")==0)
		{
			return yesString;
		}
		else if(funcName.compareTo("FACEBOOK_DeleteRequest")==0)
		{
			return "NOTPROCESSED";
		}
		
		else if(funcName.compareTo("FACEBOOK_GetStatus")==0)
		{
			// Runs the same three checks as BasicInfo, but answers right away with a state name
			// instead of sending an event.
			AccessToken accessToken = AccessToken.getCurrentAccessToken();
			if (accessToken == null)
			{
				log("Status: No token found");
				return "FB_STATE_CLOSED";
			}
			else if (accessToken.isExpired())
			{
				log("Status: Token is expired");
				return "FB_STATE_CLOSED";
			}
			else
			{
				Profile prof = Profile.getCurrentProfile();
				if (prof == null)
				{
					log("Status: No profile found");
					return "FB_STATE_CLOSED";
				}
				log("Status: Facebook Open");
				return "FB_STATE_CREATED_OPEN";
			}
		}
		else if(funcName.contains("FACEBOOK_"))
		{
			log(funcName+" not implemented");
		}
		else if(funcName.compareTo("onActivityResult")==0)
		{
			// ref holds "requestCode,resultCode", and data must be the result Intent. For example,
			// "5,-1" gives requestCode 5 and resultCode -1. Results the manager does not consume
			// fall through to "NOTPROCESSED".
			String[] param_list = ref.split(",");
			int requestCode = Integer.parseInt(param_list[0]);
			int resultCode  = Integer.parseInt(param_list[1]);
			
			// The callback manager passes the result to the login and game request callbacks
			// registered in onCreate. It returns true only when one of them consumed it.
			if (this.callbackManager.onActivityResult(requestCode, resultCode, (Intent) data))
			{
				log("onActivityResult("+requestCode+", "+resultCode+")");
				return yesString;
			}
		}
		return "NOTPROCESSED";
	}
	
	// Helper Functions
	private boolean hasPermission(String permissionStr)
	{
		// permissionStr may list several permissions separated by commas, and all of them must be
		// granted. For example, "a,b" is true only when both are held. A missing or expired token
		// gives false.
		boolean hasP = false;
		
		AccessToken accessToken = AccessToken.getCurrentAccessToken();		
		if (accessToken != null && !accessToken.isExpired())
		{
			Set<String> permissions = accessToken.getPermissions();
			if (permissions != null)
			{
				hasP = permissions.containsAll(Arrays.asList(permissionStr.split(",")));
			}
		}
		return hasP;
	}
	
	/**
	 * Builds a fixed four-entry score list in the same shape as FetchScores produces and sends it
	 * as a users event.
	 */
	private void sendTestScores()
	{
		log("Sending TEST Data");
		Events.nx_social_users_event_t userData = new Events.nx_social_users_event_t();
		userData.user_count = 4;

		userData.user_score = new long[4];
		userData.user_id    = new String[userData.user_count];
		userData.user_name  = new String[userData.user_count];

		userData.user_score[0] = 50;
		userData.user_score[1] = 40;
		userData.user_score[2] = 30;
		userData.user_score[3] = 20;
		
		userData.user_id[0] = "1120";
		userData.user_id[1] = "2130";
		userData.user_id[2] = "1140";
		userData.user_id[3] = "5120";
		
		userData.user_name[0] = "Test Player";
		userData.user_name[1] = "J1";
		userData.user_name[2] = "FE33";
		userData.user_name[3] = "Sample Tester";
		
		NativeFunctions.send_social_event_users(userData);
	}
	
	
	void logIn()
	{
		// Asks for read permissions only. The publish permission is requested separately by
		// FACEBOOK_SendScore.
		LoginManager.getInstance().logInWithReadPermissions(nexus, Arrays.asList("public_profile", "user_friends"));
	}
	
	/**
	 * Builds the request on the caller's thread with the token current at that moment. Only
	 * executeAsync is posted to the UI thread, and the callback runs later when the response
	 * arrives.
	 */
	private void sendGraphRequest(String path, Bundle params, HttpMethod method, GraphRequest.Callback callback)
	{
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		log("SendRequest("+path+", "+((params ==  null) ? "" : params.toString())+", "+method.toString()+", "+callback.toString());
		final GraphRequest request = new GraphRequest(accessToken, path, params, method, callback);
		
		Runnable sendData = new Runnable() { @Override public void run() {
			request.executeAsync();
		}};
		nexus.runOnUiThread(sendData);
	}
	
	/**
	 * Strings are encoded as ISO-8859-15 bytes, null or empty values leave their fields unset, and
	 * the score is always 0. If encoding throws, the error is logged and the partly filled event
	 * is still sent.
	 */
	private void reportLogin(boolean success, String errDesc)
	{
		Events.nx_social_login_event_t loginData = new Events.nx_social_login_event_t();
		try
		{
			loginData.login = success;
			if (!errDesc.isEmpty())
				loginData.error_str = errDesc.getBytes("ISO-8859-15");
			
			loginData.score = 0;
			if (userId != null && !userId.isEmpty())
				loginData.user_id = userId.getBytes("ISO-8859-15");
			if (userName != null && !userName.isEmpty())
				loginData.user_name = userName.getBytes("ISO-8859-15");
		}
		catch (Exception ex)
		{
			log(ex.getMessage());
		}
		NativeFunctions.send_social_event_login(loginData);		
	}
	
	
	
	// Shows a "No connection" dialog at most once every 10 seconds when alert is set
	public boolean checkConnection(boolean alert)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) nexus.getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
		
		if (!isConnected)
		{
			if((SystemClock.elapsedRealtime() - lastConnectionAlert) < 10000) 
				return false;
			
			if (!alert)
				return false;
			
			Runnable runShowDialog = new Runnable() { @Override public void run() {
				// The throttle time is set here, when the dialog is actually built on the UI
				// thread, not when it was requested.
				lastConnectionAlert = SystemClock.elapsedRealtime();
				
				final Dialog d = new Dialog(nexus);
				d.setTitle("No connection");
				
				LinearLayout l = new LinearLayout(nexus);
				l.setOrientation(LinearLayout.VERTICAL);
				
				LinearLayout.LayoutParams layParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
				l.setLayoutParams(layParms);
				
				TextView text = new TextView(nexus);
				text.setText("Unable to connect to internet, please check your connectivity settings.");
				text.setPadding(8, 0, 8, 10);
				l.addView(text);
				
				Button ok_button = new Button(nexus);
				ok_button.setText("OK");
				ok_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						d.dismiss();
					}
				});
				l.addView(ok_button);
				
				d.setContentView(l);
				d.show();
			}};
			nexus.runOnUiThread(runShowDialog);
		}
		
		return isConnected;
	}
}
