/*
 * Runs the Unity player activity with OpenFeint attached: onCreate initializes the OpenFeint
 * client, and three static methods, callable without an instance, then open the dashboard, submit
 * a score or unlock an achievement through that client. Submit results arrive later through
 * callbacks that only log.
 */
package org.example.ScriptBridge;

import android.os.Bundle;
import android.util.Log;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.OpenFeintSettings;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.ui.Dashboard;
import com.unity3d.player.UnityPlayerActivity;

//Please notice that the Java functions can be static.

public class JavaClass extends UnityPlayerActivity  {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d("JavaClass", "onCreate called!");
		
		OpenFeintSettings settings = new OpenFeintSettings("Cows Don't Fly",
				"YOUR_PRODUCT_KEY",
				"YOUR_PRODUCT_SECRET",
				"YOUR_APP_ID"
				);
		// The empty anonymous delegate overrides nothing, so every delegate callback keeps its
		// default behaviour.
		OpenFeint.initialize(this, settings, new OpenFeintDelegate() { });
	}
	
	public static void OpenFeintOpenDashboard()
	{
		Log.d("JavaClass", "OpenFeintOpenDashboard called!");
		Dashboard.open();
	}
	
	public static void OpenFeintSubmitScore(int score)
	{
		Log.d("JavaClass", "OpenFeintSubmitScore("+score+") called!");
		// Every score goes to one fixed leaderboard ID; the newHighScore flag and the failure
		// message are not used.
		new Score( score ).submitTo( new Leaderboard( "539724" ), new Score.SubmitToCB() {

			@Override
			public void onSuccess(boolean newHighScore) 
			{
				Log.d("JavaClass", "Leaderboard submit score: success!");
			}
			@Override
			public void onFailure(String exceptionMessage)
			{
				Log.d("JavaClass", "Leaderboard submit score: fail.");
			}
		});	
	}
	
	public static void OpenFeintSubmitAchievement(int id)
	{
		// The int ID becomes its decimal string, so 12 becomes "12", as Achievement takes a string
		// ID.
		new Achievement( Integer.toString(id) ).unlock(new Achievement.UnlockCB() {
            @Override
            public void onSuccess(boolean newUnlock) 
            {
            	Log.d("JavaClass", "Achievement submit: success!");
            }
            @Override
            public void onFailure(String exceptionMessage) 
            {
            	Log.d("JavaClass", "Achievement submit: fail.");
            }
        });
	}
}
