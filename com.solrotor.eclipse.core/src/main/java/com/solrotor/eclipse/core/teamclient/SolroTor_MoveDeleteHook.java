/*
 * Hooks into workspace moves and deletes and blocks three cases: a file whose "status" persistent
 * property is CHECKED_OUT, a folder with such a file anywhere in its subtree, and every project.
 * Under the IMoveDeleteHook contract, a hook that returns true has taken charge of the operation.
 * Recording failures with tree.failed and returning true therefore stops it. Returning false lets
 * the platform do the move or delete itself. Each refusal records two ERROR statuses, first the
 * reason and then what the user should do.
 */
package com.solrotor.eclipse.core.teamclient;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.team.IMoveDeleteHook;
import org.eclipse.core.resources.team.IResourceTree;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.team.core.TeamException;

/**
 * Keeps no state; every decision reads persistent properties at call time.
 */
public class SolroTor_MoveDeleteHook implements IMoveDeleteHook
{
  public boolean deleteFile(IResourceTree tree,IFile file,int updateFlags,IProgressMonitor monitor) {
    try { 
      // A missing status property means the file is not marked checked out, and the final false
      // lets the platform delete it.
      if(file.getPersistentProperty(
        new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"status"))!=null)
        if(file.getPersistentProperty(
          new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"status")).equals("CHECKED_OUT")) {
          // The reason is recorded first and the remedy second; returning true afterwards keeps
          // the platform from deleting the file.
          tree.failed(new Status(IStatus.ERROR,
            "com.solrotor.eclipse.core",
            TeamException.UNABLE,
            "File "+file.getName()+" is checked out " +
            "for edit and cannot be deleted ", null));
          tree.failed(new Status(IStatus.ERROR,
            "com.solrotor.eclipse.core",
            TeamException.UNABLE,
            "Checkin the file before attempting to delete it", null));
          return true;
        }
    }
    catch (CoreException ce) {
      // A failed property read also blocks the delete, passing the platform's own status along.
      tree.failed(ce.getStatus());
      return true;
    }
    return false;   
  } 
  
  public boolean deleteFolder(IResourceTree tree,IFolder folder,int updateFlags,IProgressMonitor monitor) {
    try { 
      // Walks the subtree depth-first. The first checked-out file found anywhere ends the walk and
      // blocks the whole folder delete.
      IResource members[] = folder.members();
      for(int i=0;i<members.length;i++) {
        if(members[i] instanceof IFolder) {
          // A true result from a subfolder has already recorded its failures, so it is returned at
          // once without checking the remaining siblings.
          boolean flag = deleteFolder(tree,(IFolder)members[i],updateFlags,monitor);
          if(flag)
            return flag;
        }
        else {
          if(members[i] instanceof IFile) {
            // Files inside the folder get the same CHECKED_OUT test as deleteFile.
            if(members[i].getPersistentProperty(
              new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"status"))!=null)
              if(members[i].getPersistentProperty(
                new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"status")).equals("CHECKED_OUT")) {
                tree.failed(new Status(IStatus.ERROR,
                  "com.solrotor.eclipse.core",
                  TeamException.UNABLE,
                  "SolroTor: The folder has checked out files under it "+
                  "and cannot be deleted ", null));
                tree.failed(new Status(IStatus.ERROR,
                  "com.solrotor.eclipse.core",
                  TeamException.UNABLE,
                  "Checkin all the files before attempting to delete the folder ", null));
                return true;
              }
          }
        }
      }
    }
    catch (CoreException ce) {
      tree.failed(ce.getStatus());
      return true;
    }
    // Only when no file in the subtree is checked out does the platform delete the folder itself.
    return false;
  } 
  
  /**
   * Refuses every project delete regardless of file status, asking the user to disconnect the
   * project first.
   */
  public boolean deleteProject(IResourceTree tree,IProject project,int updateFlags,IProgressMonitor monitor) {
    tree.failed(new Status(IStatus.ERROR,
      "com.solrotor.eclipse.core",
      TeamException.UNABLE,
      "Project "+project.getName()+" is associated "+
      "with a SolroTor server and cannot be deleted ", null));
    tree.failed(new Status(IStatus.ERROR,
      "com.solrotor.eclipse.core",
      TeamException.UNABLE,
      "Disconnect the project before attempting to delete it", null));
    return true;    
  } 
  
  
/**
 * Same rule as deleteFile, applied to the source file; dstFile is not examined.
 */
public boolean moveFile(IResourceTree tree,IFile srcFile,IFile dstFile,
  int updateFlags,IProgressMonitor monitor) {
    try { 
      if(srcFile.getPersistentProperty(
        new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"status"))!=null)
        if(srcFile.getPersistentProperty(
          new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"status")).equals("CHECKED_OUT")) {
          tree.failed(new Status(IStatus.ERROR,
            "com.solrotor.eclipse.core",
            TeamException.UNABLE,
            "File "+srcFile.getName()+" is checked out " +
            "for edit and cannot be moved ", null));
          tree.failed(new Status(IStatus.ERROR,
            "com.solrotor.eclipse.core",
            TeamException.UNABLE,
            "Checkin the file before attempting to move it", null));
          return true;
        }
    }
    catch (CoreException ce) {
      tree.failed(ce.getStatus());
      return true;
    }
    return false;
  }  
  
  public boolean moveFolder(IResourceTree tree,IFolder srcFolder,IFolder dstFolder,
  int updateFlags,IProgressMonitor monitor) {
    try { 
      IResource members[] = srcFolder.members();
      for(int i=0;i<members.length;i++) {
        if(members[i] instanceof IFolder) {
          // The recursion inspects only srcFolder's subtree; dstFolder is passed along unchanged.
          boolean flag = moveFolder(tree,(IFolder)members[i],dstFolder,
          updateFlags,monitor);
          if(flag)
            return flag;
        }
        else {
          if(members[i] instanceof IFile) {
            if(members[i].getPersistentProperty(
              new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"status"))!=null)
              if(members[i].getPersistentProperty(
                new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"status")).equals("CHECKED_OUT")) {
                tree.failed(new Status(IStatus.ERROR,
                  "com.solrotor.eclipse.core",
                  TeamException.UNABLE,
                  "SolroTor: The folder has checked out files under it "+
                  "and cannot be moved ", null));
                tree.failed(new Status(IStatus.ERROR,
                  "com.solrotor.eclipse.core",
                  TeamException.UNABLE,
                  "Checkin all the files before attempting to move the folder ", null));
                return true;
              }
          }
        }
      }
    }
    catch (CoreException ce) {
      // As in the delete checks, a failed property read blocks the move.
      tree.failed(ce.getStatus());
      return true;
    }
    return false;
  } 

  /**
   * Like deleteProject, refuses every project move whatever the new description holds.
   */
  public boolean moveProject(IResourceTree tree,IProject project,IProjectDescription description,
    int updateFlags,IProgressMonitor monitor) {
      tree.failed(new Status(IStatus.ERROR,
        "com.solrotor.eclipse.core",
        TeamException.UNABLE,
        "Project "+project.getName()+" is associated "+
        "with a SolroTor server and cannot be moved ", null));
      tree.failed(new Status(IStatus.ERROR,
        "com.solrotor.eclipse.core",
        TeamException.UNABLE,
        "Disconnect the project before attempting to move it", null));
      return true;    
  } 
}
