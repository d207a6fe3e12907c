package com.solrotor.eclipse.core.containers;

import java.util.Vector;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.team.core.TeamException;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;
import scm.eclipse.wrappers.SpectrumSCM_CRWrapper;
import scm.eclipse.wrappers.SpectrumSCM_TreeWrapper;

/**
 * The Spectrum server object is a container for individual bhivenames.
 * It is in charge of storing the connection information for the actual
 * Spectrum server, and return a list of library elements on that
 * server.
 *
 */
public class SolroTor_Server implements IAdaptable
{
  private Vector serverVector;

  private String name;
  private boolean viewFlag = false;

  /**
   * Main constructor
   *
   * @param   name Display name
   * @param   values Server information
   */
  public SolroTor_Server(String name, Vector values)
  {
    serverVector = values;
    this.name = name;
  }

  /**
   * Get the display name
   *
   * @return name String
   */
  public String getName() { return name; }

  /**
   * Get a list of objects for the actual Spectrum server - the
   * information and subprojects
   *
   * @return result Object[]
   * @exception TeamException
   */
  public Object[] getFolders() throws TeamException
  {
    try
    {
      // The tree is loaded again on every call, before its members are read with the same server
      // vector.
      SpectrumSCM_TreeWrapper.loadSourceTree(serverVector);
      Vector in = SpectrumSCM_TreeWrapper.getMembers(serverVector);
      SolroTor_RemoteDir result[] = new SolroTor_RemoteDir[in.size()];
      for(int i = 0; i < in.size(); i++)
      {
        Vector val = (Vector)in.get(i);
        // Top-level directories get a null parent.
        result[i] = new SolroTor_RemoteDir(val, serverVector, null);
      }
      return result;
    }
    catch(Exception e)
    {
      // Any failure, runtime ones included, becomes an ERROR/UNABLE TeamException with the cause
      // kept. The message is null if the cause had none.
      throw new TeamException(new Status(IStatus.ERROR,
            "com.solrotor.eclipse.ui",
            TeamException.UNABLE, e.getMessage(), e));
    }
  }

  /**
   * Get the objects for a given Spectrum server and its CRs.
   *
   * @return result Object[]
   * @exception TeamException
   */
  public Object[] getCRs() throws TeamException
  {
    try
    {
      // This grabs a list of the CRs on a given BH Server
      Vector in = SpectrumSCM_CRWrapper.getCRs(serverVector);

      // Wrap each entry in a SolroTor_CR
      SolroTor_CR result[] = new SolroTor_CR[in.size()];
      for(int i=0;i<in.size();i++)
      {
        Vector val = (Vector)in.get(i);
        result[i] = new SolroTor_CR(val, serverVector);
      }
      return result;
    }
    catch(Exception e)
    {
      throw new TeamException(new Status(IStatus.ERROR,
            "com.solrotor.eclipse.ui",
            TeamException.UNABLE, e.getMessage(), e));
    }
  }

  /**
   * Get the information about the server
   *
   * @return serverVector
   */ 
  public Vector getServerVector() 
  { 
    return serverVector; 
  }

  /**
   * Set flag if we have already trying to get a view browse / tree.
   *
   * @param    flag
   */
  public void setViewFlag(boolean flag) { viewFlag = flag; }

  /**
   * Get the current view flag
   *
   * @return viewFlag
   */
  public boolean getViewFlag() { return viewFlag; }

  /**
   * Adapter is a way of customizing your element.
   *
   * @param adapter Class
   * @return        Object
   */
  public Object getAdapter(Class adapter)
  {
    return Platform.getAdapterManager().getAdapter(this, adapter);
  }

  /**
   * Tries to compare two Spectrum servers
   *
   * @param      obj
   * @return     true | false - is the object equal?
   */
  public boolean equals(Object obj)
  {
    // A null argument fails instanceof and gives false.
    if(!(obj instanceof SolroTor_Server)) return false;

    // Make sure we're still logged in
    SolroTor_Server svr = (SolroTor_Server) obj;
    // The login key is built only from the other server's vector as element 2 + "@" + element 0 +
    // ":" + element 1, so ["h","p","u"] gives "u@h:p". All three must be Strings.
    String svrname = (String)svr.serverVector.get(2) + "@";
    svrname += (String)svr.serverVector.get(0) + ":";
    svrname += (String)svr.serverVector.get(1);
    boolean status = SpectrumSCM_AuthManager.getLoginStatus(svrname);
    // When the other server is not logged in the result is false, even when its name and flag
    // match, or when obj is this object.
    if(!status) return false;

    // Same display name and view flag
    if(svr.name.equals(this.name) && svr.viewFlag == this.viewFlag)
    {
      return true;
    }
    return false;
  }

}
