// Stands in for the game runtime: the base class of an extension object, with empty defaults.
package Extensions;

import Actions.CActExtension;
import Conditions.CCndExtension;
import Expressions.CValue;
import RunLoop.CCreateObjectInfo;
import RunLoop.CHostObject;
import RunLoop.CRun;
import Services.CBinaryFile;

public abstract class CRunExtension
{
	public static final int REFLAG_ONESHOT = 1;

	public CHostObject ho;
	public CRun rh;

	public int getNumberOfConditions() { return 0; }
	public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version) { return false; }
	public void pauseRunObject() { }
	public void continueRunObject() { }
	public int handleRunObject() { return 0; }
	public boolean condition(int num, CCndExtension cnd) { return false; }
	public void action(int num, CActExtension act) { }
	public CValue expression(int num) { return null; }
}
