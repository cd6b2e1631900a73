// Stands in for the game runtime: the view the game is drawn on.
package Runtime;

import android.content.Context;

public class SurfaceView extends android.view.SurfaceView
{
	public static SurfaceView inst;

	public SurfaceView(Context context)
	{
		super(context);
		inst = this;
	}
}
