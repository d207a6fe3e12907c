package com.solrotor.eclipse.core.containers;

import java.util.Vector;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.team.core.TeamException;

import scm.eclipse.wrappers.SpectrumSCM_TreeWrapper;

/**
 * This class contains all the information about the remote directory that
 * exists on the Spectrum beehive server.
 *
 */
public class SolroTor_RemoteDir implements IAdaptable
{
  private String name; // Leaf name
  public String fullPath;
  public Vector server;
  private SolroTor_RemoteDir parent;

  /**
   * Main constructor
   *
   * @param   val
   * @param   svr
   * @param   parent
   */
  public SolroTor_RemoteDir(Vector val, Vector svr, SolroTor_RemoteDir parent)
  {
    // Entry 0 is the leaf name and entry 1 is the full path.
    name = (String)val.get(0);
    fullPath = (String)val.get(1);
    server = svr;
    this.parent = parent;
  }

  /**
   * Get the name of the current directory
   *
   * @return name String
   */
  public String getName() { return name; }

  /**
   * Get the members in the subdirectory
   *
   * @return result Object[]
   * @exception TeamException
   */
  public Object[] getMembers() throws TeamException
  {
    // The reply's first entry holds the counts. After it come dir_count directory entries, then
    // file_count file entries. For counts [2, 3], the result has 5 slots: 0–1 are directories and
    // 2–4 are files.
    try
    {
      /* Getting all files */
      Vector in = SpectrumSCM_TreeWrapper.getMembers(server, fullPath);
      // Nothing returned for this directory - no members
      if(in.size() == 0)
      {
        return new Object[0];
      }

      /* First entry holds the directory and file counts */
      Vector val = (Vector)in.remove(0);
      int dir_count = ((Integer)val.get(0)).intValue();
      int file_count = ((Integer)val.get(1)).intValue();

      /* Directories come first, followed by files */
      Object result[] = new Object[dir_count + file_count];
      int i;
      for(i = 0; i < dir_count; i++)
      {
        val = (Vector)in.get(i);
        // Child directories share this server vector and point back to this directory as their
        // parent.
        result[i] = new SolroTor_RemoteDir(val, server, this);
      }
      for(int j = 0; j < file_count; j++)
      {
        val = (Vector)in.get(dir_count + j);
        result[dir_count + j] = new SolroTor_RemoteFile(val, this);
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
   * Adapter is a way to customize this container - right now this
   * is not being used.
   *
   * @param    adapter
   * @return   Object
   */
  public Object getAdapter(Class adapter)
  {
    return Platform.getAdapterManager().getAdapter(this, adapter);
  }

  /**
   * Get our current subproject's parent.  This is useful when you want
   * to walk up the tree looking for specific subprojects.
   *
   * @return parent
   */
  public SolroTor_RemoteDir getParent()
  {
    return parent;
  }

  /**
   * Check to see if SolroTor_RemoteDirs are equal.
   * Compares beehive connection information, path and name.
   *
   * @param    obj
   * @return   true | false
   */
  public boolean equals(Object obj)
  {
    // Equality depends on the server string, the full path and the name. The parent is not
    // compared.
    if(!(obj instanceof SolroTor_RemoteDir)) return false;
    SolroTor_RemoteDir dir = (SolroTor_RemoteDir) obj;
    String uname1 = buildName(dir.server) + ":" + dir.fullPath + ":" + dir.name;
    String uname2 = buildName(this.server) + ":" + this.fullPath + ":" + this.name;
    if(uname1.equals(uname2))
    {
      return true;
    }
    return false;
  }

  /**
   * Hash code consistent with equals.
   *
   * @return   hash of the unique name
   */
  public int hashCode()
  {
    // Uses the same string as equals, so equal directories have equal hash codes.
    return (buildName(this.server) + ":" + this.fullPath + ":" + this.name).hashCode();
  }

  /**
   * Utility function for equals - takes in a server vector,
   * and builds the unique server string.
   *
   *   user@bhivename:libname (portnum->repos)
   *
   * @param  val Vector
   * @return name String
   */
  private String buildName(Vector val)
  {
    String name = (String)val.get(2) + "@";
    name += (String)val.get(0) + ":" + (String)val.get(1) + " (";
    name += (String)val.get(3) + "->" + (String)val.get(4) + ")";
    return name;
  }

}
