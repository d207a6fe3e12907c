package com.solrotor.eclipse.core.containers;

import java.util.HashMap;
import java.util.Vector;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;

/**
 * Spectrum CR class.  This class contains all the informaiton about
 * a CR that exists in the Spectrum beehive.  This class can be
 * adapted to implement the various properties, tabs, and so on.
 *
 */
public class SolroTor_CR implements IAdaptable
{
  public int number;
  public String name;
  public String header;
  public String description;
  public String creator;
  public String createDate;
  public String createPhase;
  public String currentPhase;
  public HashMap attribs;

  private Vector server;

  /**
   * Main constructor
   *
   * @param   val
   * @param   server
   */
  public SolroTor_CR(Vector val, Vector server)
  {
    // Fields are read by position: 0 is an Integer number, 1 to 7 are Strings, 8 is a HashMap of
    // attributes. A shorter vector or a wrong type throws here, and a null at index 0 throws on
    // unboxing.
    number = ((Integer)val.get(0)).intValue();
    name = (String)val.get(1);
    header = (String)val.get(2);
    description = (String)val.get(3);
    creator = (String)val.get(4);
    createDate = (String)val.get(5);
    createPhase = (String)val.get(6);
    currentPhase = (String)val.get(7);
    // attribs and server hold the caller's own objects, so later changes to them show through this
    // CR.
    attribs = (HashMap)val.get(8);
    this.server = server;
  }

  /**
   * Get the name of the CR
   *
   * @return name String
   */
  public String getName() { return name; }

  /**
   * Get the header / description of the CR
   *
   * @return header String
   */
  public String getHeader() { return header; }

  /**
   * Get the server info from the CR instance
   *
   * @return server Vector
   */
  public Vector getServer() { return server; }

  /**
   * Get the CR number
   *
   * @return number int
   */
  public int getNumber() { return number; }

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

}
