// Stands in for the game runtime: the run loop handed to an extension as `rh`.
package RunLoop;

public class CRun
{
}
