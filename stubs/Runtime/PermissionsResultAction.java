// Stands in for the game runtime: the answer to MMFRuntime.askForPermission.
package Runtime;

public abstract class PermissionsResultAction
{
	public abstract void onGranted();

	public abstract void onDenied(String permission);
}
