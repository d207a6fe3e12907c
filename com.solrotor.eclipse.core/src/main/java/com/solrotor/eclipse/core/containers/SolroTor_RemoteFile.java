package com.solrotor.eclipse.core.containers;

import java.util.Vector;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;

/**
 * This class is the remote file representation that exists on the
 * Spectrum beehive archive. 
 *
 */
public class SolroTor_RemoteFile implements IAdaptable
{
  private String name;
  private boolean binary;
  private boolean isCommon;
  private String version;
  private SolroTor_RemoteDir parent;

  /**
   * Main constructor
   *
   * @param   val                 Vector
   * @param   parent              SolroTor_RemoteDir
   */
  public SolroTor_RemoteFile(Vector val, SolroTor_RemoteDir parent)
  {
    // Elements 0 to 2 must be a String, a Boolean and a String. A null at index 1 throws on
    // unboxing.
    name = (String)val.get(0);
    binary = ((Boolean)val.get(1)).booleanValue();
    version = (String)val.get(2);
    // Index 3 is never read. Index 4 must be a non-null Integer, and only a count above 1 marks
    // the file common, so 0 and 1 both give UNCOMMON.
    isCommon = (((Integer)val.get(4)).intValue() > 1) ? true : false;
    this.parent = parent;
  }

  /**
   * Get short filename
   *
   * @return name String
   */
  public String getName() { return name; }

  /**
   * Get the version number of the file
   *
   * @return version
   */
  public String getVersion() { return version; }

  /**
   * Check to see if file is "common"
   *
   * @return isCommon boolean
   */
  public boolean isCommon() { return isCommon; }

  /**
   * Returns a label for the file
   *
   * @return    label String of name, version, & commonality
   */
  public String getLabel()
  {
    // Example: name "a.c", version "1.2", common gives "a.c - Version 1.2 [COMMON] ", trailing
    // space included.
    String label = name + " - Version " + version + " [";
    label += (isCommon) ? "COMMON] " : "UNCOMMON] ";
    return label;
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
   * Return the parent directory if possible.
   *
   * @return parent SolroTor_RemoteDir
   */
  public SolroTor_RemoteDir getParent()
  {
    return parent;
  }

}
