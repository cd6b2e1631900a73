// Stands in for the game runtime: the object's stored properties.
package Services;

public class CBinaryFile
{
}
