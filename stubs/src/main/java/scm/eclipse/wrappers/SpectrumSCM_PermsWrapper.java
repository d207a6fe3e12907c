/*
 * Stands in for the SolroTor server and client library (the scm.eclipse.wrappers
 * classes of SpectrumSCM). The permission flags of the logged-in user, read from
 * users/<user>.txt of the server folder.
 */
package scm.eclipse.wrappers;

import java.util.Vector;

public class SpectrumSCM_PermsWrapper
{
	public static boolean checkCreatePerms(Vector server) throws Exception
	{
		return SpectrumSCM_AuthManager.perm(server, "create");
	}

	public static boolean checkSelfAssignPerms(Vector server) throws Exception
	{
		return SpectrumSCM_AuthManager.perm(server, "selfAssign");
	}

	public static boolean checkAssignToUserPerms(Vector server) throws Exception
	{
		return SpectrumSCM_AuthManager.perm(server, "assignOthers");
	}

	public static boolean checkExtractPerms(Vector server) throws Exception
	{
		return SpectrumSCM_AuthManager.perm(server, "extract");
	}
}
