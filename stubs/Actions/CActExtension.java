// Stands in for the game runtime: an action, made by the runtime with its parameters.
package Actions;

import RunLoop.CRun;

public class CActExtension
{
	private final String[] params;

	public CActExtension(String... params)
	{
		this.params = params;
	}

	public String getParamExpString(CRun rh, int n)
	{
		return params[n];
	}
}
