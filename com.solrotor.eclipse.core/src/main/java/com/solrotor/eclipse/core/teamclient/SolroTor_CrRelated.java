package com.solrotor.eclipse.core.teamclient;

import java.util.Vector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.team.core.TeamException;

import scm.eclipse.wrappers.SpectrumSCM_CRWrapper;
import scm.eclipse.wrappers.SpectrumSCM_PermsWrapper;

/**
 * Contains the CR related calls for the Team Client
 *
 */
public class SolroTor_CrRelated
{

  /**
   * Check to see if the user has CR create permissions
   *
   * @param    server
   * @return   flag
   * @exception TeamException
   */
  public static boolean hasCreatePerms(Vector server) throws TeamException
  {
    // false is returned only when the wrapper itself returns it. Every failure throws, so false
    // never stands for an error.
    boolean flag = false;
    
    try
    {
      flag = SpectrumSCM_PermsWrapper.checkCreatePerms(server);
    }
    catch(CoreException ce)
    {
      // CoreException must stay before Exception: its status is passed through unchanged rather
      // than wrapped. Swapping the two catches would not compile.
      throw new TeamException(ce.getStatus());
    }
    catch(Exception e)
    {
      // Other exceptions, runtime ones included, become ERROR/UNABLE with the cause attached and
      // its message, which may be null.
      throw new TeamException(new Status(IStatus.ERROR,
            "com.solrotor.eclipse.ui",
            TeamException.UNABLE, e.getMessage(), e));
    }
    
    return flag;
  }

  /**
   * Check to see if the user has CR assign to self permissions
   *
   * @param      server
   * @return     flag
   * @exception TeamException
   */
  public static boolean hasSelfAssignPerms(Vector server) throws TeamException
  {
    boolean flag = false;

    try
    {
      flag = SpectrumSCM_PermsWrapper.checkSelfAssignPerms(server);
    }
    catch(CoreException ce)
    {
      throw new TeamException(ce.getStatus());
    }
    catch(Exception e)
    {
      throw new TeamException(new Status(IStatus.ERROR,
            "com.solrotor.eclipse.ui",
            TeamException.UNABLE, e.getMessage(), e));
    }

    return flag;
  }

  /**
   * Check to see if the user has CR assign to any other user perms
   *
   * @param      server
   * @return     flag
   * @exception TeamException
   */
  public static boolean hasAssignToUserPerms(Vector server) throws TeamException
  {
    boolean flag = false;

    try
    {
      flag = SpectrumSCM_PermsWrapper.checkAssignToUserPerms(server);
    }
    catch(CoreException ce)
    {
      throw new TeamException(ce.getStatus());
    }
    catch(Exception e)
    {
      throw new TeamException(new Status(IStatus.ERROR,
            "com.solrotor.eclipse.ui",
            TeamException.UNABLE, e.getMessage(), e));
    }

    return flag;
  }

  /**
   * Load the Spectrum CR vector
   *
   * @param      server
   * @return     vec Vector
   * @exception TeamException
   */
  public static Vector getCrVector(Vector server) throws TeamException
  {
    Vector vec;

    try
    {
      // vec is set only here. Both catch blocks throw, which lets it be returned without a default
      // value.
      vec = SpectrumSCM_CRWrapper.getCRVector(server);
    }
    catch(CoreException ce)
    {
      throw new TeamException(ce.getStatus());
    }
    catch(Exception e)
    {
      throw new TeamException(new Status(IStatus.ERROR,
           "com.solrotor.eclipse.ui",
            TeamException.UNABLE, e.getMessage(), e));
    }

    return vec;
  }

}
