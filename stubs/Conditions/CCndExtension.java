// Stands in for the game runtime: a condition's parameters.
package Conditions;

public class CCndExtension
{
}
