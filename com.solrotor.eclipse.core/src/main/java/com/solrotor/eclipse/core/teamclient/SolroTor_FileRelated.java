/*
 * Wraps single-file operations against a named server: unlock, check out (in place or into a fresh
 * temp directory), check in, add, replace with a version, list versions, test whether a file still
 * needs adding, and fetch a version as a temp file. Most methods follow one path. They confirm the
 * server name with the plugin's server manager and fetch that server. They resolve the project's
 * local root from the persistent "localroot" property, or else from the project location. They
 * strip that root and its separator from the file's parent directory, and hand the resulting
 * relative path and the server's vector to SpectrumSCM_FileWrapper. Failures surface as
 * TeamException; other exceptions are wrapped in an ERROR status that keeps their message and
 * cause.
 */
package com.solrotor.eclipse.core.teamclient;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.containers.SolroTor_Server;

import java.io.File;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.team.core.Team;
import org.eclipse.team.core.TeamException;

import scm.eclipse.wrappers.SpectrumSCM_FileWrapper;

/**
 * Holds no state; every method is static and looks up the server again on each call.
 */
public class SolroTor_FileRelated 
{
	//Unlocks a file
	public static void unlockFile(String server, IFile file, IProgressMonitor monitor)
		throws TeamException {
			try {
				// The TeamException thrown for an unknown name is itself a CoreException, so the
				// first catch below rethrows it as a new TeamException carrying the same status.
				if(!SolroTor_CorePlugin.getServerManager().checkName(server))
					throw new TeamException(new Status(
					Status.ERROR,
					"com.solrotor.eclipse.ui",
					TeamException.UNABLE,
					"Error Unlocking File: Server does not exist",
					null));
				SolroTor_Server svr = 
					SolroTor_CorePlugin.getServerManager().getServer(server);
				String root_dir = null;
				// A project-level "localroot" property takes precedence over the project's own
				// location as the base from which relative paths are measured.
				root_dir = file.getProject().getPersistentProperty(
					new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"localroot"));
				if(root_dir==null)
					root_dir = file.getProject().getLocation().toOSString();	 
				IPath temp = file.getLocation();
				// Dropping the last segment leaves the file's parent directory; the server is
				// addressed by directory and file name separately.
				temp = temp.removeLastSegments(1);
        String fileLocName = temp.toOSString();
				String relpath = 
					fileLocName.substring(
					root_dir.length()+1);
				// Unlock takes the bare file name, not the full local path.
				SpectrumSCM_FileWrapper.unlockFile(svr.getServerVector() ,relpath,file.getName());		 
			}
			catch (CoreException ce) {
				throw new TeamException(ce.getStatus());
			}
			catch (Exception e) { 
				// Any other exception, including runtime ones from the path arithmetic, becomes an
				// ERROR status keeping its message and cause.
				throw new TeamException(new Status(
					Status.ERROR,
					"com.solrotor.eclipse.ui",
					TeamException.UNABLE,
					e.getMessage(),
					e)); 				
			}
	} 
    
  //Checks out a file
  public static void checkoutFile(String server, IFile file, String cr, int prefFlag, IProgressMonitor monitor) throws TeamException {
    try {
      if(!SolroTor_CorePlugin.getServerManager().checkName(server)) {
        throw new TeamException(new Status(
          Status.ERROR,
          "com.solrotor.eclipse.ui",
          TeamException.UNABLE,
          "Error Checking Out File: Server does not exist",
          null));
      }
      SolroTor_Server svr = SolroTor_CorePlugin.getServerManager().getServer(server);
      String root_dir = null;
      root_dir = file.getProject().getPersistentProperty(
        new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"localroot"));
      if(root_dir==null)
        root_dir = file.getProject().getLocation().toOSString();
      IPath temp = file.getLocation();
      temp = temp.removeLastSegments(1);          
      String fileLocName = temp.toOSString();
      String relpath = fileLocName.substring(root_dir.length()+1);
      // The target is the file's own absolute local path; cr and prefFlag are passed through
      // unchanged.
      SpectrumSCM_FileWrapper.checkoutFile(svr.getServerVector(),relpath,file.getLocation().toOSString(),cr,prefFlag);
    }
    catch (CoreException ce) {
      throw new TeamException(ce.getStatus());
    }
    catch (Exception e) { 
      throw new TeamException(new Status(
        Status.ERROR,
        "com.solrotor.eclipse.ui",
        TeamException.UNABLE,
        e.getMessage(),
        e));      
    }
  }
  
  //Checks out a file to a temp directory
  public static String checkoutToTempFile(String server, IFile file, String cr, int prefFlag, IProgressMonitor monitor) throws TeamException {
    try {
      if(!SolroTor_CorePlugin.getServerManager().checkName(server)) {
        throw new TeamException(new Status(
          Status.ERROR,
          "com.solrotor.eclipse.ui",
          TeamException.UNABLE,
          "Error Checking Out File: Server does not exist",
          null));
      }
      SolroTor_Server svr = SolroTor_CorePlugin.getServerManager().getServer(server);
      String root_dir = null;
      root_dir = file.getProject().getPersistentProperty(
        new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"localroot"));
      if(root_dir==null)
        root_dir = file.getProject().getLocation().toOSString();
      IPath temp = file.getLocation();
      temp = temp.removeLastSegments(1);          
      String fileLocName = temp.toOSString();
      String relpath = fileLocName.substring(root_dir.length()+1);
      
      // Temp checkouts go into a new sscmDirN folder under the JVM temp directory, so the
      // workspace path is not the target.
      String tmpDirStr = System.getProperty("java.io.tmpdir");
      File tmpDir = null;
      if (tmpDirStr!=null) {
        //let's find a directory name that we can use for temp files
        for (int i=1; i<=99999; i++) {
          // Probes sscmDir1, sscmDir2 and so on, stopping at the first name that does not exist;
          // with sscmDir1 and sscmDir2 present it picks sscmDir3.
          tmpDir = new File(tmpDirStr+File.separator+"sscmDir"+i);
          if (!tmpDir.exists()) {
            break;
          }
        }
      }
      // If all 99999 names exist, the loop ends on an existing directory and this test sends
      // control to the error branch. The same happens when java.io.tmpdir is unset.
      if (tmpDirStr!=null && !tmpDir.exists()) {
        tmpDir.mkdir();
        // The checkout keeps the workspace file's name inside the new folder, for example
        // <tmp>/sscmDir3/Foo.java.
        String checkoutFileName = tmpDir.getAbsolutePath()+File.separator+file.getName();
        SpectrumSCM_FileWrapper.checkoutFile(svr.getServerVector(),relpath,checkoutFileName,cr,prefFlag);
        // The caller gets the temp path and can later pass it to deleteTempFile, which also
        // removes the sscmDir folder once it is empty.
        return checkoutFileName;
      }
      else {
        throw new TeamException(new Status(
          Status.ERROR,
          "com.solrotor.eclipse.ui",
          TeamException.UNABLE,
          "Error Checking Out To Temp File: Couldnt find or create temporary directory ("+tmpDirStr+")",
          null));
      }
    }
    catch (CoreException ce) {
      throw new TeamException(ce.getStatus());
    }
    catch (Exception e) { 
      throw new TeamException(new Status(
        Status.ERROR,
        "com.solrotor.eclipse.ui",
        TeamException.UNABLE,
        e.getMessage(),
        e));      
    }
  }

	//Checks in a file
	public static void checkinFile(String server, IFile file, boolean concurrent, IProgressMonitor monitor)
		throws TeamException {
			try {
				if(!SolroTor_CorePlugin.getServerManager().checkName(server))
					throw new TeamException(new Status(
					Status.ERROR,
					"com.solrotor.eclipse.ui",
					TeamException.UNABLE,
					"Error Checking In File: Server does not exist",
					null));
				SolroTor_Server svr = 
					SolroTor_CorePlugin.getServerManager().getServer(server);
				String root_dir = null;
				root_dir = file.getProject().getPersistentProperty(
					new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"localroot"));
				if(root_dir==null)
					root_dir = file.getProject().getLocation().toOSString();	 
				IPath temp = file.getLocation();
				temp = temp.removeLastSegments(1);
        String fileLocName = temp.toOSString();
				String relpath = fileLocName.substring(
					root_dir.length()+1);
        // concurrent selects the wrapper's concurrent check-in call instead of the ordinary one;
        // both take the relative directory and the full local path.
        if (concurrent) {
          SpectrumSCM_FileWrapper.checkinConcurrent(svr.getServerVector(),relpath,file.getLocation().toOSString());
        }     
        else {
          SpectrumSCM_FileWrapper.checkinFile(svr.getServerVector(),relpath,file.getLocation().toOSString());
        }
			}
			catch (CoreException ce) {
				throw new TeamException(ce.getStatus());
			}
			catch (Exception e) { 
				throw new TeamException(new Status(
					Status.ERROR,
					"com.solrotor.eclipse.ui",
					TeamException.UNABLE,
					e.getMessage(),
					e)); 				
			}
	} 

	//Adds a file to SolroTor
	public static void addSource(String server, IFile file, String cr, Vector commonGens, IProgressMonitor monitor)
		throws TeamException {
			try {
				if(!SolroTor_CorePlugin.getServerManager().checkName(server))
					throw new TeamException(new Status(
					Status.ERROR,
					"com.solrotor.eclipse.ui",
					TeamException.UNABLE,
					"Error Adding File: Server does not exist",
					null));
				SolroTor_Server svr = 
					SolroTor_CorePlugin.getServerManager().getServer(server);
				String root_dir = null;
				root_dir = file.getProject().getPersistentProperty(
					new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"localroot"));
				if(root_dir==null)
					root_dir = file.getProject().getLocation().toOSString();	 
				IPath temp = file.getLocation();
				temp = temp.removeLastSegments(1);

				// Adding refuses a file sitting directly in the root, where there is no relative
				// directory to give the server.
				if(temp.toOSString().equals(root_dir))
					throw new TeamException(new Status(
					Status.ERROR,
					"com.solrotor.eclipse.ui",
					TeamException.UNABLE,
					"Error Adding File: File directly under root directory",
					null));
        String fileLocName = temp.toOSString();
				String relpath = fileLocName.substring(
					root_dir.length()+1);
				SpectrumSCM_FileWrapper.addSource(svr.getServerVector(),relpath,file.getLocation().toOSString(),cr,commonGens);
			}
			catch (CoreException ce) {
				throw new TeamException(ce.getStatus());
			}
			catch (Exception e) { 
				throw new TeamException(new Status(
					Status.ERROR,
					"com.solrotor.eclipse.ui",
					TeamException.UNABLE,
					e.getMessage(),
					e)); 				
			}
	} 
  
  /**
   * Reports whether the file is a candidate for adding. Team-ignored files and files directly in
   * the root answer false without calling the wrapper.
   */
  public static boolean isOutgoingFile(String server, IFile file)
  throws TeamException {
    try {
      boolean retVal = false;
      if(!SolroTor_CorePlugin.getServerManager().checkName(server))
        throw new TeamException(new Status(
        Status.ERROR,
        "com.solrotor.eclipse.ui",
        TeamException.UNABLE,
        "Error Adding File: Server does not exist",
        null));
      // The ignore test comes after the server check, so an unknown server still throws even for
      // an ignored file.
      if(isIgnored(file)) {
        return retVal;
      }
      SolroTor_Server svr = 
        SolroTor_CorePlugin.getServerManager().getServer(server);
      String root_dir = null;
      root_dir = file.getProject().getPersistentProperty(
        new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"localroot"));
      if(root_dir==null)
        root_dir = file.getProject().getLocation().toOSString();   
      IPath temp = file.getLocation();
      temp = temp.removeLastSegments(1);
      // Unlike addSource, a file directly in the root yields false here rather than an error.
      if(temp.toOSString().equals(root_dir))
        return retVal;
      String fileLocName = temp.toOSString();
      String relpath = fileLocName.substring(
        root_dir.length()+1);
      // The wrapper decides from the relative directory and the local file whether the file still
      // needs adding.
      retVal = SpectrumSCM_FileWrapper.isFileForAdd(svr.getServerVector(),relpath,file.getLocation().toOSString());
      return retVal;
    }
    catch (CoreException ce) {
      throw new TeamException(ce.getStatus());
    }
    catch (Exception e) { 
      throw new TeamException(new Status(
        Status.ERROR,
        "com.solrotor.eclipse.ui",
        TeamException.UNABLE,
        e.getMessage(),
        e));        
    }
  } 


	//Replace a file with a version from SolroTor
	public static void replacewithFile(String server, IFile file, String version, IProgressMonitor monitor)
		throws TeamException {
			try {
				if(!SolroTor_CorePlugin.getServerManager().checkName(server))
					throw new TeamException(new Status(
					Status.ERROR,
					"com.solrotor.eclipse.ui",
					TeamException.UNABLE,
					"Error Checking In File: Server does not exist",
					null));
				SolroTor_Server svr = 
					SolroTor_CorePlugin.getServerManager().getServer(server);
				String root_dir = null;
				root_dir = file.getProject().getPersistentProperty(
					new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"localroot"));
				if(root_dir==null)
					root_dir = file.getProject().getLocation().toOSString();	 
				IPath temp = file.getLocation();
				temp = temp.removeLastSegments(1);
        String fileLocName = temp.toOSString();
				String relpath = fileLocName.substring(
					root_dir.length()+1);
				// version names the server revision that replaces the local file at its full path.
				SpectrumSCM_FileWrapper.replacewithFile(svr.getServerVector(),relpath,file.getLocation().toOSString(),version);
			}
			catch (CoreException ce) {
				throw new TeamException(ce.getStatus());
			}
			catch (Exception e) { 
				throw new TeamException(new Status(
					Status.ERROR,
					"com.solrotor.eclipse.ui",
					TeamException.UNABLE,
					e.getMessage(),
					e)); 				
			}
	} 
	
	//Gets vector of file versions
	public static Vector getFileVersions(String server, IFile file) throws TeamException {
		try {
			if(!SolroTor_CorePlugin.getServerManager().checkName(server))
				throw new TeamException(new Status(
				Status.ERROR,
				"com.solrotor.eclipse.ui",
				TeamException.UNABLE,
				"Error Retrieving File Versions: Server does not exist",
                null));
			SolroTor_Server svr = 
				SolroTor_CorePlugin.getServerManager().getServer(server);
			String root_dir = null;
			root_dir = file.getProject().getPersistentProperty(
				new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"localroot"));
			if(root_dir==null)
				root_dir = file.getProject().getLocation().toOSString();	 
			IPath temp = file.getLocation();
			temp = temp.removeLastSegments(1);
      String fileLocName = temp.toOSString();
			String relpath = fileLocName.substring(
				root_dir.length()+1);
        // Returns the wrapper's vector as it comes; its elements are whatever the wrapper
        // supplies.
        return SpectrumSCM_FileWrapper.getFileVersions(svr.getServerVector(),relpath,file.getLocation().toOSString());
		}
		catch (CoreException ce) {
			throw new TeamException(ce.getStatus());
		}
		catch (Exception e) { 
			throw new TeamException(new Status(
				Status.ERROR,
				"com.solrotor.eclipse.ui",
				TeamException.UNABLE,
				e.getMessage(),
				e)); 				
		}
	} 
	
  /**
   * Fetches the given version through the wrapper by relative directory and bare file name,
   * returning the wrapper's vector.
   */
  public static Vector createTempFile(String server, IFile file, String version, IProgressMonitor monitor) throws TeamException {
    try {
      if(!SolroTor_CorePlugin.getServerManager().checkName(server))
        throw new TeamException(new Status(
        Status.ERROR,
        "com.solrotor.eclipse.ui",
        TeamException.UNABLE,
        "Error Creating Temp File: Server does not exist",
        null));
      SolroTor_Server svr = 
        SolroTor_CorePlugin.getServerManager().getServer(server);
      String root_dir = null;
      root_dir = file.getProject().getPersistentProperty(
        new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"localroot"));
      if(root_dir==null)
        root_dir = file.getProject().getLocation().toOSString();    
      IPath temp = file.getLocation();
      temp = temp.removeLastSegments(1);
      String fileLocName = temp.toOSString();
      String relpath = fileLocName.substring(
        root_dir.length()+1);
      return SpectrumSCM_FileWrapper.createTempFile(svr.getServerVector(),relpath,file.getName(),version);
    }
    catch (CoreException ce) {
      throw new TeamException(ce.getStatus());
    }
    catch (Exception e) { 
      throw new TeamException(new Status(
        Status.ERROR,
        "com.solrotor.eclipse.ui",
        TeamException.UNABLE,
        e.getMessage(),
        e));        
    }
  } 
  
  /**
   * Overload for callers that already hold the server vector and relative path. It skips the
   * server lookup and root resolution and only converts exceptions.
   */
  public static Vector createTempFile(Vector values, String path, String filename, String version, IProgressMonitor monitor) throws TeamException {
    try {
      return SpectrumSCM_FileWrapper.createTempFile(values,path,filename,version);
    }
    catch (CoreException ce) {
      throw new TeamException(ce.getStatus());
    }
    catch (Exception e) { 
      throw new TeamException(new Status(
        Status.ERROR,
        "com.solrotor.eclipse.ui",
        TeamException.UNABLE,
        e.getMessage(),
        e));        
    }
  } 
  
  public static boolean isIgnored(IResource resource) {
    // Relies on Eclipse Team's ignore hint for the resource.
    return Team.isIgnoredHint(resource);
  }
  
    
  /**
   * Reverses checkoutToTempFile: deletes the file, then its parent folder if that folder is left
   * empty.
   */
  public static void deleteTempFile(String tempFilePath) {
    File f = new File(tempFilePath);
    File dir = f.getParentFile();
    f.delete();
    // Entries are counted after the delete, so an sscmDir folder still holding other files is
    // kept.
    if (dir.list().length==0) {
      dir.delete();
    }
  }  
}
