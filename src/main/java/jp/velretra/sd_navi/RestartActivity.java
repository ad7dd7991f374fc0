package jp.velretra.sd_navi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

/**
 * Runs in a process of its own: ends the app's process, starts the app's launch activity again
 * and ends itself, so that the app starts with fresh static state.
 */
public class RestartActivity extends Activity {
	private static final String TAG = "@RestartActivity";

	public static void Restart(Context context, String appName) {
		Intent intent = new Intent(context, RestartActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("pid", Process.myPid());
		intent.putExtra("appName", appName);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		MyLog.i(TAG, "%sを再起動します", intent.getStringExtra("appName"));
		Process.killProcess(intent.getIntExtra("pid", Process.myPid()));
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(launch);
		finish();
		Process.killProcess(Process.myPid());
	}
}
