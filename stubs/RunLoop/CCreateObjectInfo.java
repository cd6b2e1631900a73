// Stands in for the game runtime: the creation data of an object.
package RunLoop;

public class CCreateObjectInfo
{
}
