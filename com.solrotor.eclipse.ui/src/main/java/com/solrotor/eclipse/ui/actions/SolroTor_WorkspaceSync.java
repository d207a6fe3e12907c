/*
 * Runs a workbench action that compares a shared project, or selected folders of one project,
 * against the SCM repository and lets the user act on each difference. run checks the repository
 * provider, the server entry, the login and the extract permission. It then loops: scanWorkspace
 * fills workspaceDiffs, SolroTor_ShowWorkSyncDialog returns the chosen files and an operation
 * code, and processSelectedFiles dispatches to extract, add, check-in, unlock, compare or merge.
 * Each operation appends to the shared success, other and failure buffers, which become the result
 * dialog. Long work runs in forked ProgressMonitorDialog runnables, and UI calls from those
 * threads go through Display.syncExec.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteDir;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ResultDialog;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ShowWorkSyncDialog;
import com.solrotor.eclipse.ui.misc.SolroTor_CompareEditorInput;
import com.solrotor.eclipse.ui.misc.SolroTor_CompareElementFile;
import com.solrotor.eclipse.ui.misc.SolroTor_CompareElementStream;
import com.solrotor.eclipse.ui.misc.SolroTor_Decorator;
import com.solrotor.eclipse.ui.misc.SolroTor_PartListener;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;
import com.solrotor.eclipse.ui.wizards.SolroTor_AddWizard;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;
import com.solrotor.eclipse.ui.wizards.SolroTor_CheckoutWizard;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import org.eclipse.compare.CompareUI;
import org.eclipse.compare.ResourceNode;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;
import scm.eclipse.wrappers.SpectrumSCM_FileWrapper;
import scm.eclipse.wrappers.SpectrumSCM_PermsWrapper;
import scm.eclipse.wrappers.SpectrumSCM_TreeWrapper;

/**
 * An instance keeps the chosen project, server key, difference map and message buffers in fields
 * between calls. run clears the map before each scan and empties the buffers before each
 * operation, so the same delegate can run repeatedly without mixing results.
 */
public class SolroTor_WorkspaceSync implements IObjectActionDelegate
{
  /**
   * Scan modes held in cMode and passed to scanWorkspace as from_flag; -1 means the first selected
   * element was neither a project nor a folder.
   */
  private final int FROM_PROJECT=1;
  private final int FROM_FOLDER=2;

  /**
   * Keys of workspaceDiffs. INCOMING_NEW vectors hold project-relative path strings, because such
   * files may have no workspace resource; OUTGOING_NEW, CHECKED_OUT and OUT_OF_SYNC vectors hold
   * IFile objects. As TreeMap keys, the categories iterate in numeric order 1 to 4.
   */
  public static Integer INCOMING_NEW=new Integer(1);
  public static Integer OUTGOING_NEW=new Integer(2);
  public static Integer CHECKED_OUT=new Integer(3);
  public static Integer OUT_OF_SYNC=new Integer(4);

  /**
   * Part supplied by the workbench; run takes its window from this part's site, and the part is
   * handed on to the concurrent check-in, compare and merge helpers.
   */
  private IWorkbenchPart wbenchpart;
  private IWorkbenchWindow window;
  private IProject cProject;
  /**
   * Last structured selection; a non-structured selection is ignored, so the previous one stays in
   * place.
   */
  private IStructuredSelection selection;
  /**
   * Key of the server in the core server manager, read from the project's persistent property in
   * run; every repository call in this class passes it.
   */
  private String server=null;
  /**
   * Login key built in run from the server vector as "<entry 2>@<entry 0>:<entry 1>"; used for the
   * login check and for the unlock and checkout preference lookups.
   */
  private String serverName=null;
  /**
   * Differences of the current scan, keyed by the four Integer categories above, each mapping to a
   * Vector that grows as entries are found.
   */
  private TreeMap workspaceDiffs=new TreeMap();
  /**
   * Number of entries added to workspaceDiffs in the current scan. A file that is both checked out
   * and outgoing is added under both keys and counted twice, so this counts entries, not distinct
   * files; run compares it with the number of selected files.
   */
  private int diffCount;

  private int opFlag;
  private static int CHECK_IN=1;
  private static int UNLOCK=2;

  /**
   * Files chosen in the sync dialog for the current operation; the operation methods read it from
   * their worker threads.
   */
  private Vector cSelectedFiles;
  /**
   * Report buffers, reset to empty before each operation and appended to by the operation methods,
   * including from worker threads and syncExec runnables; run joins the non-empty ones into the
   * result dialog.
   */
  private String cSuccessMsgs;
  private String cFailureMsgs;
  private String cOtherMsgs;

  public void setActivePart(IAction action, IWorkbenchPart part)
  {
    wbenchpart=part;
  }

  /**
   * The action is enabled only for a structured selection with at least one element; a null action
   * is accepted and then only the selection is stored.
   */
  public void selectionChanged(IAction action, ISelection selection)
  {
    if(selection instanceof IStructuredSelection)
    {
      this.selection=(IStructuredSelection)selection;
      if(this.selection.size()>=1 && action!=null) action.setEnabled(true);
      else if(action!=null) action.setEnabled(false);
    }
  }

  /**
   * Entry point: resolves project and mode from the selection, validates server, login and
   * permission, then loops between scanning and the sync dialog until nothing more is to be shown.
   */
  public void run(IAction action)
  {
    int cMode,i;
    cMode=-1;
    boolean errflg=false;
    Vector folders=new Vector();
    IFolder folder=null;


    if(selection.isEmpty()) return;
    Object obj,objs[];


    obj=selection.getFirstElement();
    objs=selection.toArray();

    // Only the first element decides the mode. Elements other than files are adapted to IResource,
    // which requires them to implement IAdaptable; if no resource adapter exists the action does
    // nothing.
    if(obj!=null && !(obj instanceof IFile))
    {
      IAdaptable adaptable=(IAdaptable)obj;
      obj=adaptable.getAdapter(IResource.class);
    }

    if(obj==null) return;

    // A project scans the whole project; a folder scans every selected folder of that folder's
    // project, with the first folder used for the single-folder case and its messages.
    if(obj instanceof IProject)
    {
      cMode=FROM_PROJECT;
      cProject=(IProject)obj;
    }
    else if(obj instanceof IFolder)
    {
      cMode=FROM_FOLDER;
      folder=(IFolder)obj;
      cProject=folder.getProject();
      folders.addAll(SolroTor_UIPlugin.getSelectedFolders(objs,cProject)); // only the selected folders of this project
    }
    else
    {
      cMode=-1;
      cProject=null;
    }

    // The window's shell is the parent of every dialog below, including those opened from worker
    // threads through its display.
    window=wbenchpart.getSite().getWorkbenchWindow();

    RepositoryProvider provider=null;
    // Only projects shared with this plug-in's repository provider are handled; for another
    // provider, or none, run returns without a message.
    provider=RepositoryProvider.getProvider(cProject);
    if(provider==null) return;


    if(!provider.getID().equals(SolroTor_RepositoryProvider.ID)) return;

    Vector values;
    boolean choice;

    try
    {
      // The server key must be known to the server manager, otherwise an error dialog is shown and
      // nothing is scanned.
      server=cProject.getPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME);
      if(!(SolroTor_CorePlugin.getServerManager().checkName(server)))
      {
        ErrorDialog.openError(window.getShell(),"Unable to run the workspace synchronizer",null,
                              new Status(IStatus.ERROR,"com.solrotor.eclipse.ui",TeamException.UNABLE,"Server does not exist",null));
        return;
      }

      // Example: for a server vector whose first three entries are "A", "B" and "C", serverName
      // becomes "C@A:B".
      values=(SolroTor_CorePlugin.getServerManager().getServer(server)).getServerVector();
      serverName=(String)(values.get(2))+"@";
      serverName+=(String)(values.get(0))+":"+(String)(values.get(1));

      // When not logged in, the user may decline and end the action, or log in through the auth
      // wizard; the login status is read again after the wizard because it may close without a
      // login.
      if(!SpectrumSCM_AuthManager.getLoginStatus(serverName))
      {
        choice=MessageDialog.openQuestion(window.getShell(),"Login",
                                          "User "+(String)(values.get(2))+" is not currently logged in to: "+serverName+"\n"+
                                          "Do you want to log in ?");
        if(choice==false) return;
        SolroTor_AuthWizard wizard=new SolroTor_AuthWizard(server);
        WizardDialog dialog=new WizardDialog(window.getShell(),wizard);
        dialog.open();

        // Return if the user didn't log in
        if(!SpectrumSCM_AuthManager.getLoginStatus(serverName)) return;
      }

      boolean perms;
      // Extract permission is required for the synchronizer as a whole, before any difference is
      // collected, even if the user later picks add or check-in.
      perms=SpectrumSCM_PermsWrapper.checkExtractPerms(values);

      if(!perms)
      {
        MessageDialog.openError(window.getShell(),"Workspace Synchronizer","User "+(String)(values.get(2))+
                                " does not have permissions to extract files");
        return;
      }
    }
    catch(Throwable q)
    {
      // Any setup failure (property read, server lookup, login, permission check) is logged and
      // shown; for a CoreException the dialog shows its status message rather than the exception
      // message.
      IStatus errorStat=new Status(IStatus.ERROR,"WorkspaceSync::run",0,"Exception occurred during initialization: "+q.getMessage(),q);
      SolroTor_UIPlugin.logStatus(errorStat);

      String error;
      if(q instanceof CoreException) error=((CoreException)q).getStatus().getMessage();
      else error=q.getMessage();


      error="Workspace synchronizer failed to initialize.\nMessage: "+error;
      ErrorDialog.openError(window.getShell(),"Workspace Synchronizer Error",error,errorStat);

      return;
    }


    // Each round rescans, shows the dialog, performs one operation and shows its report. The loop
    // ends on dialog cancel, an empty choice, no differences, any error, when the choice covered
    // diffCount entries, or when the operation left editors open (respawn).
    i=0;
    do
    {
      try
      {
        // Entries of the previous round are dropped before rescanning, otherwise files handled in
        // that round would be listed again.
        if(workspaceDiffs.size()!=0) workspaceDiffs.clear();
        errflg=false;
        // errflg separates the informational "no differences" case from real failures in the
        // shared catch block.
        scanWorkspace(cMode,folders);
        if(workspaceDiffs.size()==0)
        {
          String msg=null;

          if(cMode==FROM_PROJECT)
          {
            errflg=true;
            msg="Project "+cProject.getName()+" does not have any differences under it ";
            // The exception only carries the message to the catch below, which shows it as
            // information and ends run without logging.
            throw new Exception(msg);
          }
          else if(cMode==FROM_FOLDER)
          {
            // Several selected folders get a combined message; a single folder is named by the
            // first folder.
            if(folders.size()>1) msg="Selected folders do not have any differences.";
            else msg="Folder "+folder.getName()+" does not have any differences under it ";
            errflg=true;
            throw new Exception(msg);
          }
        }
      }
      catch(Throwable u)
      {
        if(errflg) MessageDialog.openInformation(window.getShell(),"Workspace Synchronization",u.getMessage());
        else
        {
          IStatus errorStat=new Status(IStatus.ERROR,"WorkspaceSync::run",0,"Exception occurred collecting differences: "+u.getMessage(),u);
          SolroTor_UIPlugin.logStatus(errorStat);

          String error="Workspace synchronizer failed to difference against the repository.\nMessage: "+u.getMessage();
          ErrorDialog.openError(window.getShell(),"Workspace Synchronizer Error",error,errorStat);
        }
        return;
      }


      boolean respawn=false;

      try
      {
        SolroTor_ShowWorkSyncDialog promptForAction=null;
        // The dialog is anchored on the project or the first folder and receives the difference
        // map to list.
        if(cMode==FROM_PROJECT) promptForAction=new SolroTor_ShowWorkSyncDialog((SolroTor_UIPlugin.getActiveShell()),cProject,workspaceDiffs);
        else if(cMode==FROM_FOLDER) promptForAction=new SolroTor_ShowWorkSyncDialog((SolroTor_UIPlugin.getActiveShell()),folder,workspaceDiffs);

        // Return codes 0 and -1 end the synchronizer without any operation; other values are
        // operation codes for processSelectedFiles.
        int opCode=promptForAction.open();
        if(opCode==0) return;
        else if(opCode==-1) return;

        cSelectedFiles=promptForAction.getSelectedFiles();
        // i becomes the number of chosen files and is compared with diffCount at the end of the
        // round; if no list is returned, i keeps its earlier value, 0 on the first round.
        if(cSelectedFiles!=null) i=cSelectedFiles.size();
        if(i==0)
        {
          return;
        }

        // Buffers start empty so the report covers only this round's operation.
        cSuccessMsgs=""; cFailureMsgs=""; cOtherMsgs="";
        respawn=processSelectedFiles(opCode);
        // The whole project is refreshed because the operations write, delete or change files on
        // disk through the repository wrappers; without it the workspace tree and the next scan's
        // findMember calls would see stale state.
        cProject.refreshLocal(IResource.DEPTH_INFINITE,null);

        // Refresh the server view
        SolroTor_ServerView sv=(SolroTor_ServerView)((SolroTor_UIPlugin.getUIPlugin()).getListener("SERVER_VIEW"));
        // The server view is found by its listener name and only notified when it is registered.
        if(sv!=null) sv.addNotify();

        // The report lists Successes, Other Messages and Failures in that order, separated by a
        // blank line, leaving out empty sections. Example: only cFailureMsgs "x\n" gives
        // "Failures\n=======\nx\n\n". When all three are empty, finalMsg stays null and is passed
        // as such.
        String finalMsg=null;
        if(cSuccessMsgs!=null && cSuccessMsgs.length()>0) finalMsg="Successes\n======\n"+cSuccessMsgs+"\n";
        if(cOtherMsgs!=null && cOtherMsgs.length()>0)
        {
          if(finalMsg!=null) finalMsg+="\n";
          else finalMsg="";
          finalMsg+="Other Messages\n==========\n"+cOtherMsgs+"\n";
        }
        if(cFailureMsgs!=null && cFailureMsgs.length()>0)
        {
          if(finalMsg!=null) finalMsg+="\n";
          else finalMsg="";

          finalMsg+="Failures\n=======\n"+cFailureMsgs+"\n";
        }
        SolroTor_ResultDialog rdialog=new SolroTor_ResultDialog(window.getShell(),"SolroTor WorkSync Result",
                                                                      "SolroTor Workspace Synchronization Results",finalMsg);
        rdialog.open();
      }
      catch(Throwable q)
      {
        IStatus errorStat=new Status(IStatus.ERROR,"WorkspaceSync::run",0,"Exception occurred processing differences: "+q.getMessage(),q);
        SolroTor_UIPlugin.logStatus(errorStat);

        String error="Workspace synchronizer failed processing the differences.\nMessage: "+q.getMessage();
        ErrorDialog.openError(window.getShell(),"Workspace Synchronizer Error",error,errorStat);
        return;
      }

      if(i==diffCount || respawn) break; // Don't respawn the dialog if we processed all files

    }
    while(true);
  }

  /**
   * Maps the dialog's operation code to one operation. A true result means editors or merge
   * windows were left open, so run must not reopen the sync dialog; extract, add and unlock always
   * return false.
   */
  private boolean processSelectedFiles(int opCode)
  {
    boolean returnCode=false;

    if(opCode==SolroTor_ShowWorkSyncDialog.extractCode) extractFiles();
    else if(opCode==SolroTor_ShowWorkSyncDialog.addSourceCode) addSource();
    else if(opCode==SolroTor_ShowWorkSyncDialog.checkInCode) returnCode=checkIn();
    else if(opCode==SolroTor_ShowWorkSyncDialog.unlockCode) unlock();
    else if(opCode==SolroTor_ShowWorkSyncDialog.compareCode)
    {
      compare();
      returnCode=true; // Comparison editors are open, don't respawn the dialog
    }
    else if(opCode==SolroTor_ShowWorkSyncDialog.mergeCode) returnCode=merge(false);
    else if(opCode==SolroTor_ShowWorkSyncDialog.forceLoadCode) returnCode=merge(true);
    else cFailureMsgs="Unknown operation code ("+opCode+"), please contact SolroTor support.\n";

    return returnCode;
  }

  /**
   * Fills workspaceDiffs and diffCount inside a cancelable ProgressMonitorDialog whose runnable
   * runs on a separate thread while this call blocks. Phases: checkMembers finds checked-out and
   * outgoing files, the repository listing is collected, then each repository entry is compared
   * with the local disk. Failures come back as InvocationTargetException, which run reports as a
   * differencing failure.
   */
  private void scanWorkspace(int from_flag,Vector folders) throws InterruptedException,InvocationTargetException
  {
    // Final copies so the anonymous runnable can read the arguments.
    final int localFrom=from_flag;  // alias
    final Vector localFolders=folders; // alias
    diffCount=0;
    IRunnableContext context=null;

    context=new ProgressMonitorDialog(window.getShell());
    context.run(true,true, new IRunnableWithProgress()
       {
         public void run(IProgressMonitor monitor) throws InvocationTargetException
         {
           try
           {
             // A task of 5 units: one for the start, the rest for the outgoing and incoming
             // phases.
             if(localFrom==FROM_PROJECT) monitor.beginTask("Examining project ... please standby ",5);
             else if(localFrom==FROM_FOLDER)
             {
               if(localFolders.size()>1) monitor.beginTask("Examining "+localFolders.size()+" folders ... please standby ",5);
               else monitor.beginTask("Examining folder ... please standby ",5);
             }
             monitor.subTask("Looking for outgoing files .... ");
             monitor.worked(1);

             // Outgoing ...
             if(localFrom==FROM_PROJECT) checkMembers(cProject,new SubProgressMonitor(monitor,2));
             else if(localFrom==FROM_FOLDER)
             {
               // Each selected folder is walked recursively; the one-folder branch does the same
               // walk on the only folder.
               if(localFolders.size()>1)
                 for(int i=0;i<localFolders.size(); i++) checkMembers((IFolder)localFolders.elementAt(i),new SubProgressMonitor(monitor,2));
               else
               {
                 IFolder folder=(IFolder)localFolders.elementAt(0);
                 checkMembers(folder,new SubProgressMonitor(monitor,2));
               }
             }

             monitor.subTask("Looking for incoming files .... ");
             monitor.worked(2);
             String lrd=null;
             // Local root directory: repository paths are relative to it. When the property is
             // unset the project location is used, so the project itself is the root.
             lrd=cProject.getPersistentProperty(SolroTor_Constants.LOCAL_ROOT_QUALIFIED_NAME);
             if(lrd==null) lrd=(cProject.getLocation()).toOSString();

             SolroTor_Server teamserver=SolroTor_CorePlugin.getServerManager().getServer(server);

             IPath temp=null;
             String relpath;
             int i,folderIndx=0;

             // Start location for the repository query: the project, or the first selected folder;
             // with several folders the loop below moves through the rest.
             if(localFrom==FROM_PROJECT) temp=cProject.getLocation();
             else if(localFrom==FROM_FOLDER)
             {
               IFolder folder=(IFolder)localFolders.elementAt(0);
               temp=folder.getLocation();
             }

             SolroTor_RemoteDir tsdir;
             Object[] ts_folders;
             Vector repositoryFiles=new Vector();
             Vector res;
             // One pass per location: once for a project or single folder, once per folder when
             // several are selected.
             for(;;)
             {
               temp=temp.removeTrailingSeparator();


               // relpath is the location with lrd and the next separator cut off, e.g. lrd "/ws"
               // and location "/ws/p/src" give "p/src". A location equal to lrd gives null,
               // meaning the whole repository is listed. The location must lie under lrd for the
               // substring to be valid.
               if(temp.toOSString().equals(lrd)) relpath=null;
               else relpath=temp.toOSString().substring(lrd.length()+1);

               if(relpath==null || relpath.length()==0)
               {
                 // At the local root: collect the files of every repository folder
                 monitor.subTask("Collecting file information ...");
                 // At the root, each top-level SolroTor_RemoteDir of the server is listed
                 // recursively; other objects returned by getFolders are skipped.
                 ts_folders=teamserver.getFolders();
                 for(i=0;i<ts_folders.length;i++)
                 {
                   if(ts_folders[i] instanceof SolroTor_RemoteDir)
                   {
                     tsdir=(SolroTor_RemoteDir)ts_folders[i];
                     res=SpectrumSCM_TreeWrapper.getAllFiles(tsdir.server,tsdir.fullPath,true);
                     repositoryFiles.addAll(res);
                   }
                 }
               }
               else
               {
                 // Below the root, only the repository directory matching relpath is listed, using
                 // the server vector.
                 Vector values=(SolroTor_CorePlugin.getServerManager().getServer(server)).getServerVector();
                 res=new Vector();
                 try {     res=SpectrumSCM_TreeWrapper.getAllFiles(values,relpath,true); }
                 catch(Exception u)
                 {
                   String msg=u.getMessage();
                   // A missing repository directory is recognised by the message text; res then
                   // stays the empty Vector, so the location contributes no files. Any other
                   // exception aborts the scan.
                   if(msg.indexOf("Could not locate directory")!=-1 || msg.indexOf("No files found")!=-1); // Missing directories are not an error
                   else throw u;
                 }
                 repositoryFiles.addAll(res);
               }

               // With several folders, folderIndx moves to the next folder's location and the pass
               // repeats, ending after the last one; otherwise one pass ends the loop and
               // worked(100), above the 5-unit total, fills the bar.
               if(localFrom==FROM_FOLDER && localFolders.size()>1)
               {
                 monitor.worked(1);
                 folderIndx++;
                 if(folderIndx>=localFolders.size()) break;
                 temp=((IFolder)(localFolders.elementAt(folderIndx))).getLocation();
                 continue;
               }
               monitor.worked(100);
               break;
             }


             // Go through the received file list and compare it against the local files

             monitor.beginTask("Analyzing project ... please standby ...",repositoryFiles.size());

             // Each repository entry is a Vector whose entry 0 is the directory relative to the
             // local root, 1 the file name, 3 the file type and 4 the CRC, as read below.
             IPath root_dir=new Path(lrd);
             IPath projLoc;

             projLoc=cProject.getLocation();
             projLoc=projLoc.removeTrailingSeparator();

             for(i=0;i<repositoryFiles.size(); i++)
             {
               // Cancelling ends the analysis early; the map keeps what was found so far, and run
               // shows those partial results.
               if(monitor.isCanceled()) break;
               Vector val=(Vector)(repositoryFiles.get(i));
               IPath fullpath=root_dir.append((String)val.get(0)); // Add the path
               fullpath=fullpath.append((String)val.get(1));   // Add the filename
               // Stored paths are project-relative. Example: lrd "/ws", project "/ws/p", entry
               // directory "p/src" and name "A.java" give fullpath "/ws/p/src/A.java" and relpath
               // "src/A.java".
               relpath=(fullpath.toOSString()).substring(projLoc.toOSString().length()+1);
               monitor.subTask("Analyzing file "+relpath);
               monitor.worked(1);

               Vector v;
               File test=fullpath.toFile();
               // No local copy on disk: the file is incoming new and stored as its relative path
               // string, since no IFile exists for it.
               if(!test.exists())
               {
                 v=(Vector)workspaceDiffs.get(INCOMING_NEW);
                 if(v==null) v=new Vector();
                 v.add(relpath);
                 workspaceDiffs.put(INCOMING_NEW,v);
                 diffCount++;
               }
               else
               {
                 // A file present on disk but unknown to the workspace resource tree is also
                 // treated as incoming new, with an info log entry. The cast requires the path to
                 // name a file.
                 IFile ifi=(IFile)cProject.findMember(relpath);
                 String status=null;
                 if(ifi==null)
                 {
                   IStatus tmpStat=new Status(IStatus.INFO,"WorkspaceSync::scanWorkspace",0,
                                                  "FindMember for "+relpath+" failed. Treating as incoming new",null);
                   SolroTor_UIPlugin.logStatus(tmpStat);

                    v=(Vector)workspaceDiffs.get(INCOMING_NEW);
                    if(v==null) v=new Vector();
                    v.add(relpath);
                    workspaceDiffs.put(INCOMING_NEW,v);
                    diffCount++;
                 }
                 else
                 {
                   // Checked out items do not require a difference. They are out of sync.
                   try { status=ifi.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME); }
                   catch(Exception u)
                   {
                     // A failed status read also counts as incoming new; continue skips the CRC
                     // comparison for this entry.
                     IStatus tmpStat=new Status(IStatus.ERROR,"WorkspaceSync::scanWorkspace",0,
                                                  "Exception caught in retrieving status for "+relpath+". Treating as incoming new",u);
                     SolroTor_UIPlugin.logStatus(tmpStat);

                     v=(Vector)workspaceDiffs.get(INCOMING_NEW);
                     if(v==null) v=new Vector();

                     v.add(relpath);
                     workspaceDiffs.put(INCOMING_NEW,v);
                     diffCount++;
                     continue;
                   }

                   if(status!=null && status.equals(SolroTor_Constants.CHECKED_OUT_TAG)) continue; // Checked out files are already listed by checkMembers
                   // The local file's CRC is computed by the wrapper in the repository's type
                   // mode; for BINARY a mismatch is retried in ASCII mode, and only a mismatch in
                   // both modes counts as out of sync. Matching files add nothing.
                   String repCRC=(String)val.get(4);
                   String type=(String)val.get(3);

                   String fileCRC=SpectrumSCM_FileWrapper.getCRC(test.getCanonicalPath(),type);

                   if(type.equals("BINARY"))
                   {
                     if(!fileCRC.equals(repCRC)) fileCRC=SpectrumSCM_FileWrapper.getCRC(test.getCanonicalPath(),"ASCII");
                   }
                   if(!fileCRC.equals(repCRC))
                   {
                     v=(Vector)workspaceDiffs.get(OUT_OF_SYNC);
                     if(v==null) v=new Vector();
                     v.add(ifi);
                     workspaceDiffs.put(OUT_OF_SYNC,v);
                     diffCount++;
                   }
                 }
               }
             }
           }
           catch(Exception u)
           {
             // Failures are logged and wrapped in InvocationTargetException so
             // ProgressMonitorDialog.run rethrows them to run; finally ends the monitor on failure
             // and cancel as well.
             IStatus tmpStat=new Status(IStatus.ERROR,"WorkspaceSync::scanWorkspace",0,"Exception: "+u.getMessage(),u);
             SolroTor_UIPlugin.logStatus(tmpStat);
             throw new InvocationTargetException(u);
           }
           finally { monitor.done(); }
         }
     });
  }

  /**
   * Walks a container recursively and records each non-ignored file under CHECKED_OUT and/or
   * OUTGOING_NEW; the two checks are independent, so one file can land in both.
   */
  private void checkMembers(IContainer res,IProgressMonitor monitor) throws CoreException
  {
    try
    {
      IResource[] members=res.members();
      String status;
      Vector v;

      for(int i=0;i<members.length;i++)
      {
        if(members[i] instanceof IFolder) checkMembers((IFolder)members[i],monitor);
        else if(members[i] instanceof IFile)
        {
          // Let's filter unwanted resources
          if(SolroTor_FileRelated.isIgnored(members[i])) continue;

          // A file whose status property equals the checked-out tag is listed as checked out;
          // scanWorkspace skips such files later so they are not compared by CRC.
          status=members[i].getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME);
          if(status!=null && status.equals(SolroTor_Constants.CHECKED_OUT_TAG))
          {
            v=(Vector)workspaceDiffs.get(CHECKED_OUT);
            if(v==null) v=new Vector();
            v.add(members[i]);
            workspaceDiffs.put(CHECKED_OUT,v);
            diffCount++;
          }

          // Whether a file is outgoing for this server is decided by SolroTor_FileRelated.
          if(SolroTor_FileRelated.isOutgoingFile(server,(IFile)members[i]))
          {
            v=(Vector)workspaceDiffs.get(OUTGOING_NEW);
            if(v==null) v=new Vector();
            v.add(members[i]);
            workspaceDiffs.put(OUTGOING_NEW,v);
            diffCount++;
          }
        }
      }
    }
    catch(CoreException ce) { throw ce; }
  }

  /**
   * For each file with an unsaved editor, asks Yes, No, Yes To All or No To All and saves as
   * answered, so operations reading the files from disk see the editor contents. Entries must be
   * IFile objects.
   */
  private void handleSaveRequired(Vector ifiles)
  {
    boolean yes_to_all=false;
    boolean no_to_all=false;
    IEditorPart editor=null;
    IFile ifi;

    Iterator iter=ifiles.iterator();
    while(iter.hasNext())
    {
      ifi=(IFile)(iter.next());

      if((editor=SolroTor_UIPlugin.isSaveRequired(ifi))!=null)
      {
        // Prompt the user for a save operation
        int index=-1;
        // Once Yes To All or No To All is chosen, the dialog is not shown again and index stays -1
        // for the remaining files, so only yes_to_all decides.
        if(!yes_to_all && !no_to_all)
        {
          String[] options={"Yes","No","Yes To All","No To All"};
          MessageDialog dialog=new MessageDialog(window.getShell(),"Save File",(Image)null,
                                                 "'"+ifi.getProjectRelativePath()+"' has been modified. Save changes ?",
                                                 MessageDialog.QUESTION,options,0);
          index=dialog.open();
        }

        if(index==2) yes_to_all=true;
        if(index==3) no_to_all=true;

        // Example: for three dirty files answered "No" then "Yes To All", the first is skipped and
        // the second and third are saved. Closing the dialog returns -1 and skips that file like
        // No.
        if(index==0 || yes_to_all) editor.doSave(new NullProgressMonitor());
      }
    }
  }

  /**
   * Writes the repository version of each selected file to disk under the local root, from a
   * forked progress runnable; entries may be path strings (incoming new) or IFile objects.
   */
  private void extractFiles()
  {
    try
    {
      IRunnableContext context=new ProgressMonitorDialog(window.getShell());
      context.run(true,true, new IRunnableWithProgress()
      {
        public void run(IProgressMonitor monitor) throws InvocationTargetException
        {
          IPath projLoc=cProject.getLocation();
          String lrd=null; String relpath=null;
          File f;

          // Without the local root setting no target path can be built, so the whole extract is
          // abandoned with one failure message.
          try { lrd=cProject.getPersistentProperty(SolroTor_Constants.LOCAL_ROOT_QUALIFIED_NAME); }
          catch(Exception u)
          {
            cFailureMsgs+="Error retrieving local root setting, exception: "+u.getMessage()+"\n";
            return;
          }
          projLoc=projLoc.removeTrailingSeparator();
          if(lrd==null) lrd=projLoc.toOSString();
          // relpath is the project's location relative to the local root, null when the project is
          // the root; e.g. lrd "/ws" and project "/ws/p" give "p".
          if(!((projLoc.toOSString()).equals(lrd))) relpath=(projLoc.toOSString()).substring(lrd.length()+1);

          monitor.beginTask("Extracting Files",cSelectedFiles.size());
          for(int i=0;i<cSelectedFiles.size();i++)
          {
            String fullfile=null;
            try
            {
              Object obj=cSelectedFiles.get(i);
              if(obj instanceof String) fullfile=(String)obj;
              else
              {
                IFile ifi=(IFile)(obj);
                fullfile=(ifi.getProjectRelativePath()).toString();
              }
              if(monitor.isCanceled())
              {
                cFailureMsgs+="Operation cancelled on file: "+fullfile+"\n";
                cProject.refreshLocal(IResource.DEPTH_INFINITE,new NullProgressMonitor());
                break;
              }

              String repDir;

              // Example with project as root: fullfile "src/A.java" gives f lrd+"/src/A.java" and
              // repDir "src". With relpath "p" and lrd "/ws": f "/ws/p/src/A.java" and repDir
              // "p/src". A top-level file has no parent, so repDir is null.
              if(relpath==null)
              {
                f=new File(lrd+File.separator+fullfile);
                repDir=(new File(fullfile)).getParent();
              }
              else
              {
                f=new File(lrd+File.separator+relpath+File.separator+fullfile);
                repDir=(new File(relpath+File.separator+fullfile)).getParent();
              }
              String absfile=f.getAbsolutePath();
              // An existing writable local copy is made read-only before writeFile replaces it
              // with the repository version.
              if(f.canWrite()) f.setReadOnly();

              monitor.subTask("Extracting File "+fullfile);
              Vector values=(SolroTor_CorePlugin.getServerManager().getServer(server)).getServerVector();
              // Failures are recorded per file and the loop continues with the next file.
              SpectrumSCM_FileWrapper.writeFile(values,repDir,absfile);
              cSuccessMsgs+=fullfile+" successfully extracted.\n";
            }
            catch(Exception u) { cFailureMsgs+="Error extracting file "+fullfile+", exception: "+u.getMessage()+"\n"; }
            monitor.worked(1);
          }
          monitor.done();
        }
      });
    }
    catch(Throwable u)
    {
      // Failures of the progress dialog itself are unwrapped so the report shows the runnable's
      // own message.
      Throwable cause=u;
      if(cause instanceof InvocationTargetException) cause=((InvocationTargetException)cause).getTargetException();

      cFailureMsgs+=cause.getMessage()+"\n";
    }
  }

  /**
   * Adds the selected outgoing files to the repository under a change request chosen in the add
   * wizard.
   */
  private void addSource()
  {
    // Make sure that all files are saved
    handleSaveRequired(cSelectedFiles);

    SolroTor_AddWizard wizard=new SolroTor_AddWizard(server);
    WizardDialog dialog=new WizardDialog(SolroTor_UIPlugin.getActiveShell(),wizard);
    dialog.setPageSize(250,300);
    dialog.open();

    // No change request from the wizard means nothing is added and nothing is reported.
    final SolroTor_CR cr=wizard.getCR();
    if(cr==null) return;
    final Vector commonGens=wizard.getCommonGenerics();

    try
    {
      IRunnableContext context=null;

      context=new ProgressMonitorDialog(window.getShell());
      context.run(true,true, new IRunnableWithProgress()
       {
         public void run(IProgressMonitor monitor) throws InvocationTargetException
         {
           monitor.beginTask("Transferring source(s) to the repository ... please standby",cSelectedFiles.size());
           for(int i=0;i<cSelectedFiles.size(); i++)
           {
             IFile ifi=(IFile)(cSelectedFiles.elementAt(i));
             if(monitor.isCanceled())
             {
               cFailureMsgs+="Operation cancelled on file: "+ifi.getProjectRelativePath()+"\n";
               break;
             }
             try
             {
               // Each file is added under the request's name and common generics; on success it
               // becomes read-only. A failure is logged and recorded, and the loop continues.
               SolroTor_FileRelated.addSource(server,ifi,cr.getName(),commonGens,new SubProgressMonitor(monitor,2));
               ifi.setReadOnly(true);
               cSuccessMsgs+=ifi.getProjectRelativePath()+" successfully added to the repository.\n";
               monitor.worked(1);
             }
             catch(Exception u)
             {
               IStatus errorStat=new Status(IStatus.ERROR,"WorkspaceSync::addSource",0,
                                            "Error adding file "+ifi.getProjectRelativePath()+", exception: "+u.getMessage(),u);
               SolroTor_UIPlugin.logStatus(errorStat);

               cFailureMsgs+="Error adding file "+ifi.getProjectRelativePath()+", exception: "+u.getMessage()+"\n";
             }
           }
           monitor.done();
         }
     });
    }
    catch(Throwable u)
    {
      // Unwraps the target exception so the report shows the underlying message.
      Throwable cause=u;
      if(cause instanceof InvocationTargetException) cause=((InvocationTargetException)cause).getTargetException();

      IStatus errorStat=new Status(IStatus.ERROR,"WorkspaceSync::addSource",0,"Error adding source, exception: "+cause.getMessage(),cause);
      SolroTor_UIPlugin.logStatus(errorStat);

      cFailureMsgs+=cause.getMessage()+"\n";
    }
  }

  /**
   * Checks in the selected checked-out files; returns true when a concurrent check-in left a merge
   * or compare window open.
   */
  private boolean checkIn()
  {
    // Filled from the runnable with one Boolean per concurrently checked-out file, since the
    // anonymous class cannot assign a local.
    final Vector returnCodeHolder=new Vector();

    // Make sure that all files are saved
    handleSaveRequired(cSelectedFiles);

    try
    {
      IRunnableContext context=null;
      context=new ProgressMonitorDialog(window.getShell());
      context.run(true,true, new IRunnableWithProgress()
         {
           public void run(IProgressMonitor monitor) throws InvocationTargetException
           {
             monitor.beginTask("Checking in files ... please standby ...",cSelectedFiles.size());
             for(int i=0;i<cSelectedFiles.size(); i++)
             {
               IFile ifi=(IFile)(cSelectedFiles.elementAt(i));
               if(monitor.isCanceled())
               {
                 cFailureMsgs+="Operation cancelled on file: "+ifi.getProjectRelativePath()+"\n";
                 break;
               }
               monitor.subTask("Checking in "+ifi.getProjectRelativePath()+" ... ");

               try
               {
                 try
                 {
                   // On success the checked-out status is cleared, the decorator refreshed and the
                   // file made read-only, matching a file no longer out for edit.
                   SolroTor_FileRelated.checkinFile(server,ifi,false,new SubProgressMonitor(monitor,2));
                   ifi.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME,null);
                   SolroTor_Decorator.getDecorator().refresh(ifi);
                   ifi.setReadOnly(true);
                   cSuccessMsgs+=ifi.getProjectRelativePath()+" successfully checked in to the repository.\n";
                   monitor.worked(1);
                 }
                 catch(TeamException te)
                 {
                   // Failures are told apart by the start of the status message; "No differences
                   // detected" is cleared like a successful check-in but reported under other
                   // messages.
                   String msg=te.getStatus().getMessage();

                   if(msg.startsWith("CheckinError"))
                     cFailureMsgs+="Error checking in "+ifi.getProjectRelativePath()+"\n"+msg+"\n";
                   else if(msg.startsWith("No differences detected"))
                   {
                     // Let's remove the checkout symbol
                     ifi.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME,null);
                     SolroTor_Decorator.getDecorator().refresh(ifi);
                     ifi.setReadOnly(true);
                     cOtherMsgs+="Info: "+ifi.getProjectRelativePath()+"\n"+msg+"\n";
                   }
                   else if(msg.startsWith("ConcurrentCheckout"))
                   {
                     // Called on the worker thread; handleConcurrentCheckin posts its dialogs and
                     // actions to the UI thread with syncExec.
                     boolean returnCode=handleConcurrentCheckin(ifi);
                     returnCodeHolder.add(new Boolean(returnCode));
                     monitor.worked(1);
                   }
                   else
                   {
                     IStatus errorStat=new Status(IStatus.ERROR,"WorkspaceSync::checkIn",0,
                                                  "Exception occurred checking in file "+ifi.getProjectRelativePath()+", exception: "+te.getMessage(),te);
                     SolroTor_UIPlugin.logStatus(errorStat);

                     cFailureMsgs+="Exception caught checking in "+ifi.getProjectRelativePath()+"\n"+msg+"\n";
                   }
                 }
               }
               catch(CoreException ce)
               {
                 IStatus errorStat=new Status(IStatus.ERROR,"WorkspaceSync::checkIn",0,
                                              "Core exception occurred checking in file "+ifi.getProjectRelativePath()+", exception: "+ce.getMessage(),ce);
                 SolroTor_UIPlugin.logStatus(errorStat);

                 cFailureMsgs+="Core exception caught checking in "+ifi.getProjectRelativePath()+"\n"+ce.getMessage()+"\n";
               }
             }
             monitor.done();
           }
         });
    }
    catch(Throwable u)
    {
      Throwable cause=u;
      if(cause instanceof InvocationTargetException) cause=((InvocationTargetException)cause).getTargetException();

      IStatus errorStat=new Status(IStatus.ERROR,"WorkspaceSync::checkIn",0,
                                   "Error checking in source, exception: "+cause.getMessage(),cause);
      SolroTor_UIPlugin.logStatus(errorStat);

      cFailureMsgs+=cause.getMessage()+"\n";
    }

    return returnCodeHolder.contains(Boolean.TRUE); // a merge window is open for one of the files
  }

  /**
   * Resolves a concurrent checkout for one file and returns true when a window was left open for
   * the user to finish a merge. Binary files get a choice dialog; other files always go to a
   * compare editor.
   */
  private boolean handleConcurrentCheckin(IFile ifi)
  {
    final IFile theFile=ifi;

    boolean binary=false;
    try
    {
      // If the file type cannot be determined, the user is told and the file is handled as ASCII.
      binary=SpectrumSCM_FileWrapper.isBinary((ifi.getLocation()).toOSString());
    }
    catch(Exception e)
    {
      window.getShell().getDisplay().syncExec(new Runnable()
      {
        public void run()
        {
          MessageDialog.openInformation(window.getShell(),"Checkin File","File "+theFile.getName()+" - Unable to determine file type, assuming ASCII.");
        }
      });
      binary=false;
    }


    if(binary)
    {
      final Vector returnCodeHolder=new Vector();

      // Results come back through a final Vector because the runnable cannot assign a local of
      // this method.
      window.getShell().getDisplay().syncExec(new Runnable()
      {
        public void run()
        {
          String[] options={"Checkin","View Repository Version","Open with Compare Editor","Cancel"};
          MessageDialog dialog=new MessageDialog(window.getShell(),"Checkin/Unlock",(Image)null,
              "Binary file "+theFile.getName()+" is checked out for concurrent edit.\n"+
              "It is strongly recommended that you merge the file to avoid overwriting changes made by other users.\n"+
              "Do you wish to proceed with the checkin ?",MessageDialog.QUESTION,options,0);
          int index=dialog.open();

          // Choice 0 checks in over the concurrent edit and returns false; 1 opens the repository
          // version and 2 opens a compare editor, both returning true and asking the user to
          // finish the merge.
          switch(index)
          {
            // Check in despite the concurrent edit
            case 0:
              SolroTor_CheckinConcurrentAction checkin;
              checkin=new SolroTor_CheckinConcurrentAction();
              checkin.setFile(theFile);
               checkin.setActivePart(null,wbenchpart);
              checkin.selectionChanged(null,selection);
              checkin.run(null);
              cSuccessMsgs+=theFile.getProjectRelativePath()+" successfully checked in to the repository.\n";
              returnCodeHolder.add(new Boolean(false));
              break;

            case 1:
              SolroTor_OpenHeadAction open=new SolroTor_OpenHeadAction();
              open.setFile(theFile);
               open.setActivePart(null,wbenchpart);
              open.selectionChanged(null,selection);
              open.run(null);
              cOtherMsgs+="ToDo: "+theFile.getProjectRelativePath()+" is checked out concurrently and has triggered a merge operation.\n"+
                           "Please complete the merge operations to finalize the check-ins.\n";
              returnCodeHolder.add(new Boolean(true));
              break;

            case 2:
              SolroTor_CompareWithHeadAction compare=new SolroTor_CompareWithHeadAction();
              compare.setFile(theFile);
               compare.setActivePart(null,wbenchpart);
              compare.selectionChanged(null,selection);
              compare.promptOnExit();
              compare.run(null);
              cOtherMsgs+="ToDo: "+theFile.getProjectRelativePath()+" is checked out concurrently and has triggered a merge operation.\n"+
                           "Please complete the merge operations to finalize the check-ins.\n";
              returnCodeHolder.add(new Boolean(true));
              break;
            default:
              break;
          } // switch(index)
        }
      });

      // Cancel or closing the dialog records nothing, so the result is false.
      if(returnCodeHolder.size()>0) return ((Boolean)returnCodeHolder.elementAt(0)).booleanValue();
      else return false;

    }
    else
    {
      // Created outside the runnable so hasDiffs can be read after syncExec returns; syncExec
      // blocks until the action has run on the UI thread.
      final SolroTor_CompareWithHeadAction compareAction=new SolroTor_CompareWithHeadAction();
      window.getShell().getDisplay().syncExec(new Runnable()
       {
         public void run()
         {
           compareAction.setFile(theFile);
          compareAction.setActivePart(null,wbenchpart);
          compareAction.selectionChanged(null,selection);
          compareAction.promptOnExit();
          compareAction.run(null);
         }
       });


      // Differences mean a merge window remains open; otherwise the report says the file was
      // unlocked and false is returned.
      if(compareAction.hasDiffs())
      {
        cOtherMsgs+="ToDo: "+theFile.getProjectRelativePath().toString()+" is checked out concurrently and has triggered a merge operation.\n"+
                     "Please complete the merge operations to finalize the check-ins.\n";
        return true;
      }
      else
      {
        cOtherMsgs+="Info: "+theFile.getProjectRelativePath().toString()+"\n"+
                     " was checked out concurrently but the merge operation showed no differences, the file was therefore unlocked.\n";
        return false;
      }
    } //if(binary)
  }

  /**
   * Unlocks the selected files on the server and then treats each local copy according to the
   * user's unlock preference.
   */
  private void unlock()
  {
    // Make sure that all files are saved
    handleSaveRequired(cSelectedFiles);

    try
    {
      // The preference is read once, keyed by serverName, before the worker starts.
      final String unlockPref=SpectrumSCM_AuthManager.getUnlockPref(serverName);

      IRunnableContext context=null;
      context=new ProgressMonitorDialog(window.getShell());
      context.run(true,true, new IRunnableWithProgress()
         {
           public void run(IProgressMonitor monitor) throws InvocationTargetException
           {
             monitor.beginTask("Unlocking files ... please standby ...",cSelectedFiles.size());

             // The loop condition stops at cancel without recording the remaining files.
             for(int i=0;i<cSelectedFiles.size() && !monitor.isCanceled();i++)
             {
               final IFile file=(IFile)(cSelectedFiles.elementAt(i));
               monitor.subTask("Unlocking "+file.getProjectRelativePath().toOSString()+" ... ");
               try
               {
                 SolroTor_FileRelated.unlockFile(server, file,new SubProgressMonitor(monitor,1));
                 file.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME,null);
                 SolroTor_Decorator.getDecorator().refresh(file);
                 // After a server unlock: "LEAVE" keeps the file as it is, "RESET" makes it
                 // read-only and replaces it with the repository version, "REMOVE" deletes it, and
                 // any other value only makes it read-only.
                 if(!unlockPref.equals("LEAVE"))
                 {
                   if(unlockPref.equals("RESET"))
                   {
                     file.setReadOnly(true);
                     SolroTor_FileRelated.replacewithFile(server,file,null,null);
                   }
                   else if(unlockPref.equals("REMOVE")) file.delete(true,true,null);
                   else file.setReadOnly(true);
                 }
                 cSuccessMsgs+=file.getProjectRelativePath().toString()+" successfully unlocked.\n";
                 monitor.worked(1);
               }
               catch(TeamException te)
               {
                 String msg=te.getStatus().getMessage();
                 // "UnlockError" messages are failures; "Error locating file " means the server
                 // does not know the file, so the user decides on the UI thread whether to unlock
                 // it only locally; other team errors are logged.
                 if(msg.startsWith("UnlockError"))
                 {
                   cFailureMsgs+="Error unlocking "+file.getProjectRelativePath().toString()+"\n"+msg+"\n";
                   monitor.worked(1);
                   if(msg.indexOf("is not out for edit")!=-1) continue;
                 }
                 else if(msg.startsWith("Error locating file "))
                 {
                   final String localMsg1=file.getProjectRelativePath().toString()+" not found on the server.";
                   final String localMsg2="Unlock message: "+msg;

                   window.getShell().getDisplay().syncExec(new Runnable()
                   {
                     public void run()
                     {
                       boolean confirm=false;

                       confirm=MessageDialog.openQuestion(window.getShell(),"Unlock issue",localMsg1+"\n"+localMsg2+"\n"+
                                                          "Do you want to unlock the file locally ? ");
                       if(confirm)
                       {
                         // A local unlock clears the status, makes the file read-only and
                         // refreshes it; a failure in these steps is reported instead of the
                         // success line.
                         CoreException ce=null;
                         try
                         {
                           file.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME,null);
                           file.setReadOnly(true);
                           file.refreshLocal(IResource.DEPTH_ZERO,null);
                           SolroTor_Decorator.getDecorator().refresh(file);
                         }
                         catch(CoreException ce2) { ce=ce2; }
                         if(ce!=null) cFailureMsgs+=localMsg1+". Local unlock failed, exception: "+ce.getMessage()+"\n";
                         else cSuccessMsgs+=localMsg1+". Unlocked locally.\n";
                       }
                       else cFailureMsgs+=localMsg1+"\n"+localMsg2+"\n";
                     }
                   });
                   monitor.worked(1);
                 }
                 else
                 {
                   Status stat=new Status(IStatus.ERROR,"WorkspaceSync::unlock",0,"Team exception occurred: "+te.getMessage(),te);
                   SolroTor_UIPlugin.logStatus(stat);

                   cFailureMsgs+="Exception caught processing "+file.getName()+", exception: "+te.getMessage()+"\n";
                 }
               }
               catch(CoreException ce)
               {
                 Status stat=new Status(IStatus.ERROR,"WorkspaceSync::unlock",0,"Core exception occurred: "+ce.getMessage(),ce);
                 SolroTor_UIPlugin.logStatus(stat);

                 cFailureMsgs+="Core exception caught processing "+file.getName()+", exception: "+ce.getMessage()+"\n";
               }
             }
             monitor.done();
           }
         });
    }
    catch(Throwable u)
    {
      Status stat=new Status(IStatus.ERROR,"WorkspaceSync::unlock",0,"Exception occurred: "+u.getMessage(),u);
      SolroTor_UIPlugin.logStatus(stat);
      // Unwraps InvocationTargetException so the report shows the runnable's own message.
      cFailureMsgs+=(u instanceof InvocationTargetException ? ((InvocationTargetException)u).getTargetException() : u).getMessage()+"\n";
    }
  }


  /**
   * Opens a compare editor per selected file with the workspace copy on the left and a temporary
   * repository copy on the right.
   */
  private void compare()
  {
    // Make sure that all files are saved
    handleSaveRequired(cSelectedFiles);

    try
    {
      IRunnableContext context=null;
      context=new ProgressMonitorDialog(window.getShell());
      context.run(true,true, new IRunnableWithProgress()
       {
         public void run(IProgressMonitor monitor) throws InvocationTargetException
         {
           monitor.beginTask("Comparing files ... please standby ...",cSelectedFiles.size());

           for(int i=0;i<cSelectedFiles.size() && !monitor.isCanceled();i++)
           {
             IFile file=(IFile)(cSelectedFiles.elementAt(i));
             monitor.subTask("Comparing "+file.getProjectRelativePath().toOSString()+" ... ");
             try
             {
               // Result entries: 0 is the temporary file name, 1 the file name, 2 the path and 3
               // the version, as used for the label.
               Vector res=SolroTor_FileRelated.createTempFile(server,file,null,new SubProgressMonitor(monitor,2));
               String name=(String)res.get(0);
               String label="(Repository) - File: "+(String)res.get(1)+"  Version: "+(String)res.get(3)+"  Path: "+(String)res.get(2);

               monitor.worked(3);
               monitor.subTask("Preparing input ...");
               SolroTor_CompareElementStream right=new SolroTor_CompareElementStream(file,name,label);
               // Refreshing first keeps the resource in step with the disk before the compare
               // input reads it.
               file.refreshLocal(IResource.DEPTH_ZERO,null);
               // The workspace side is editable only when the file is writable.
               final SolroTor_CompareEditorInput input=new SolroTor_CompareEditorInput(new ResourceNode(file),right,!file.isReadOnly());

               monitor.worked(5);
               // The editor must open on the UI thread, so the worker waits in syncExec.
               window.getShell().getDisplay().syncExec(new Runnable ()
                {
                  public void run()
                  {
                    CompareUI.openCompareEditor(input);
                  }
                });
               cSuccessMsgs+=file.getProjectRelativePath()+", "+"launched comparison viewer.\n";
             }
             catch(CoreException e)
             {
               Status stat=new Status(IStatus.ERROR,"WorkspaceSync::compare",0,"Exception occurred: "+e.getMessage(),e);
               SolroTor_UIPlugin.logStatus(stat);

               cFailureMsgs+="Exception received when processing file "+file.getProjectRelativePath()+", exception: "+e.getMessage()+"\n";
             }
           }
         }
       });
    }
    catch(Throwable u)
    {
      // Failures of the progress dialog itself are only logged and do not reach the report.
      Status stat=new Status(IStatus.ERROR,"WorkspaceSync::compare",0,"Exception occurred: "+u.getMessage(),u);
      SolroTor_UIPlugin.logStatus(stat);
    }
  }


  /**
   * Checks out the selected files under a change request and either opens a merge editor per file
   * or, in force-load mode, checks the workspace copy straight back in; returns true when a merge
   * window stays open.
   */
  private boolean merge(final boolean forceLoad)
  {
    final Vector returnCodeHolder=new Vector();

    // Make sure that all files are saved
    handleSaveRequired(cSelectedFiles);

    try
    {
      Vector values=(SolroTor_CorePlugin.getServerManager().getServer(server)).getServerVector();
      String proj=(String)values.get(3);
      String gen=(String)values.get(4);

      // The checkout preference is keyed by serverName and server-vector entries 3 and 4 (proj,
      // gen).
      boolean checkoutCommon=SpectrumSCM_AuthManager.getCheckoutPref(serverName,proj,gen);
      final SolroTor_CheckoutWizard wizard=new SolroTor_CheckoutWizard(server,checkoutCommon,true);
      // Force load is preset in the wizard; otherwise the open-file option is enabled.
      if(forceLoad) wizard.setForceLoad(true);
      else wizard.enableOpenFile();

      WizardDialog dialog=new WizardDialog(SolroTor_UIPlugin.getActiveShell(),wizard);
      dialog.setPageSize(250,300);
      dialog.open();

      final SolroTor_CR cr=wizard.getCR();
      boolean openFlag=wizard.getOpenFlag();
      // The per-file branch below follows the flag returned by the wizard, not the forceLoad
      // argument.
      final boolean forceLoadFlag=wizard.getForceLoadFlag();
      final int prefFlag=wizard.getPrefFlag();

      // No change request means nothing is merged or reported.
      if(cr==null) return false;

      IRunnableContext context=null;
      context=new ProgressMonitorDialog(window.getShell());
      context.run(true,true, new IRunnableWithProgress()
       {
         public void run(IProgressMonitor monitor) throws InvocationTargetException
         {
           monitor.beginTask("Merging files ... please standby",cSelectedFiles.size());
           for(int i=0;i<cSelectedFiles.size(); i++)
           {
             IFile ifi=(IFile)(cSelectedFiles.elementAt(i));
             if(monitor.isCanceled())
             {
               cFailureMsgs+="Operation cancelled on file: "+ifi.getProjectRelativePath()+"\n";
               break;
             }
             try
             {
               monitor.subTask("Extracting file information for "+ifi.getProjectRelativePath()+" ... ");
               monitor.worked(1);
               // The repository version is checked out to a temporary file under the request's
               // name and prefFlag; name is that file's path.
               String name=SolroTor_FileRelated.checkoutToTempFile(server,ifi,cr.getName(),prefFlag,new SubProgressMonitor(monitor,2));

               if(!forceLoadFlag)
               {
                 String label="(Repository) - File: "+ifi.getName()+" "+SolroTor_Constants.CHECKED_OUT_TEXT;
                 SolroTor_CompareElementFile right=new SolroTor_CompareElementFile(ifi,name,label);
                 right.setEditable(true);
                 final SolroTor_CompareEditorInput input=new SolroTor_CompareEditorInput(new ResourceNode(ifi),right,!ifi.isReadOnly());

                 SolroTor_PartListener spl;
                 // A part listener is registered on the active page with the compare input, shell,
                 // part and selection.
                 spl=new SolroTor_PartListener(input,window.getShell(),wbenchpart,selection);
                 IWorkbenchPage page=window.getActivePage();
                 page.addPartListener(spl);

                 // The file is marked checked out and redecorated before the editor opens.
                 ifi.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME,SolroTor_Constants.CHECKED_OUT_TAG);
                 SolroTor_Decorator.getDecorator().refresh(ifi);
                 ifi.refreshLocal(IResource.DEPTH_ZERO,null);
                 window.getShell().getDisplay().syncExec(new Runnable ()
                   {
                     public void run()
                     {
                       CompareUI.openCompareEditor(input);
                     }
                   });

                 // A non-null compare result is taken as differences present; otherwise the file
                 // is unlocked on the server and its status cleared so it is not left checked out.
                 boolean hasDiffs=input.getCompareResult()!=null;
                 if(!hasDiffs)
                 {
                   // Let's unlock
                   SolroTor_FileRelated.unlockFile(server, ifi,new SubProgressMonitor(monitor,1));
                   ifi.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME,null);
                   SolroTor_Decorator.getDecorator().refresh(ifi);
                   cOtherMsgs+=(ifi.getProjectRelativePath()).toString()+", "+"no differences detected, no merge window initiated.\n";
                   returnCodeHolder.add(Boolean.FALSE); // No merge window was opened
                 }
                 else
                 {
                   cSuccessMsgs+=(ifi.getProjectRelativePath()).toString()+", "+"merge window successfully initiated.\n";
                   returnCodeHolder.add(Boolean.TRUE); // A merge window is open, don't respawn the dialog
                 }
               }
               else
               {
                 // Force load checks the workspace copy in right after the checkout; a check-in
                 // failure is reported, and the temporary file is deleted either way.
                 try
                 {
                   SolroTor_FileRelated.checkinFile(server,ifi,false,new SubProgressMonitor(monitor,2));
                   cSuccessMsgs+=(ifi.getProjectRelativePath()).toString()+" Checkin successful.\n";
                 }
                 catch(TeamException te)
                 {
                   cFailureMsgs+=(ifi.getProjectRelativePath()).toString()+" Checkin failed\n"+"Exception: "+te.getMessage()+"\n";
                   Status stat=new Status(IStatus.ERROR,"WorkspaceSync::forceLoad",0,"Exception: "+te.getMessage(),te);
                   SolroTor_UIPlugin.logStatus(stat);
                 }
                 SolroTor_FileRelated.deleteTempFile(name);
                 returnCodeHolder.add(Boolean.FALSE);
               }
             }
             catch(Throwable e)
             {
               IStatus errorStat=new Status(IStatus.ERROR,"WorkspaceSync::merge",0,"Exception occurred in merge of "+
                                            ifi.getProjectRelativePath()+", exception: "+e.getMessage(),e);
               SolroTor_UIPlugin.logStatus(errorStat);

               cFailureMsgs+="Exception caught in merge of "+ifi.getProjectRelativePath()+"\n"+e.getMessage()+"\n";
             }
           }
           monitor.done();
         }
       });
    }
    catch(Throwable u)
    {
      // Unwraps InvocationTargetException for the report; the log entry names the mode from the
      // forceLoad argument.
      Status stat=new Status(IStatus.ERROR,"WorkspaceSync::merge("+forceLoad+")",0,"Exception occurred: "+u.getMessage(),u);
      SolroTor_UIPlugin.logStatus(stat);
      cFailureMsgs+=(u instanceof InvocationTargetException ? ((InvocationTargetException)u).getTargetException() : u).getMessage()+"\n";
    }

    return returnCodeHolder.contains(Boolean.TRUE); // a merge window is open for one of the files
  }

}
