// Stands in for the game runtime: the app's activity, which shows the game and asks for permissions.
package Runtime;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class MMFRuntime extends Activity
{
	private static final int PERMISSIONS_REQUEST = 1;

	public static MMFRuntime inst;
	public static String packageName;

	private PermissionsResultAction pending;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		inst = this;
		packageName = getPackageName();
		setContentView(new SurfaceView(this));
	}

	public boolean hasPermissionGranted(String permission)
	{
		return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public void askForPermission(String[] permissions, PermissionsResultAction action)
	{
		for (String permission : permissions)
		{
			if (!hasPermissionGranted(permission))
			{
				pending = action;
				requestPermissions(permissions, PERMISSIONS_REQUEST);
				return;
			}
		}
		action.onGranted();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		PermissionsResultAction action = pending;
		if (requestCode != PERMISSIONS_REQUEST || action == null)
			return;
		pending = null;
		if (grantResults.length == 0)
		{
			action.onDenied(null);
			return;
		}
		for (int i = 0; i < grantResults.length; i++)
		{
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
			{
				action.onDenied(permissions[i]);
				return;
			}
		}
		action.onGranted();
	}
}
