// Stands in for the game runtime: the object header (`ho`) through which an extension pushes events.
package RunLoop;

import java.util.ArrayList;
import java.util.List;

public class CHostObject
{
	/** The pushed condition codes in order, for the runtime's side to read. */
	public final List<Integer> events = new ArrayList<>();

	public void pushEvent(int code, int param)
	{
		events.add(code);
	}
}
