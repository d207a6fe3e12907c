/*
 * Checks in the files in the current selection to the repository server that their project is
 * shared with, and reports the outcome per file in one result dialog. selectionChanged keeps the
 * structured selection and run uses it: run gathers the distinct files, checks the server name and
 * login, then works through the files under a progress dialog on a worker thread. It runs every UI
 * step (save prompts, merge prompts, decorator refresh) on the display thread through syncExec.
 * The per-file outcomes pile up in shared string fields that the worker thread fills and the
 * result dialog reads once the progress dialog returns.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ResultDialog;
import com.solrotor.eclipse.ui.misc.SolroTor_Decorator;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;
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
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;
import scm.eclipse.wrappers.SpectrumSCM_FileWrapper;

/**
 * This class implements the check in command
 */
public class SolroTor_CheckinAction implements IObjectActionDelegate {

  /**
   * Set by setActivePart; run takes the workbench window from it, and it is handed on to the
   * compare, open and concurrent check-in actions started for conflicting files.
   */
  private IWorkbenchPart wbenchpart;
  /**
   * Last structured selection seen by selectionChanged; run reads it, and it is also passed to the
   * helper actions.
   */
  private IStructuredSelection selection;
  // Used to remember 'Yes To All' / 'No To All' answers to the save prompt.
  private boolean yes_to_all = false;
  /**
   * Set when the user picks 'No To All'; while it is true the save prompt is skipped and no open
   * editor is saved. Both flags are reset at the start of each worker run.
   */
  private boolean no_to_all = false;
  /**
   * Newline-separated project-relative paths of files that were checked in; set to empty at the
   * start of run and to null after the result dialog is shown.
   */
  private java.lang.String checkinSuccess;
  /**
   * Failure text for each file, covering both files whose project is on another server and
   * CheckinError results.
   */
  private java.lang.String checkinFail;
  /**
   * Info text for files whose check-in reported no differences, or whose concurrent merge showed
   * none.
   */
  private java.lang.String checkinNoDiffs;
  /**
   * To-do and info text for concurrently checked out files that need a merge to be finished.
   */
  private java.lang.String checkinConcurr;
  /**
   * Holds the message of the most recent TeamException caught during a check-in.
   */
  private java.lang.String cMessage;
  /**
   * Kept as a field, not a local, so that the worker thread can call hasDiffs on the compare
   * action built inside the syncExec runnable once that runnable has returned.
   */
  private SolroTor_CompareWithHeadAction cCompareAction;

  /**
   * Constructor
   */
  public SolroTor_CheckinAction() {
    super();
  }

  /**
   * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
   *
   */
  public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    wbenchpart = targetPart;
  }

  /**
   * Sets the selected element
   *
   * @param action org.eclipse.jface.action.IAction
   * @param sel org.eclipse.jface.viewers.ISelection
   *
   * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
   */
  public void selectionChanged(IAction action, ISelection sel) {
    // Save current selection..
    if (sel instanceof IStructuredSelection) {
       // A selection that is not structured leaves both the saved selection and the action's
       // enabled state as they were.
       selection = (IStructuredSelection) sel;
       if (selection.size() > 0 && action != null) {
           action.setEnabled(true);
           if (selection.size() > 1) {
              // The menu label follows the selection size: one element gives the singular text,
              // two or more give the plural.
              action.setText("Check In Files ...");
           }
           else {
              action.setText("Check In File ...");
           }
       }
      else if (action != null)
        action.setEnabled(false);
    }
  }

  /**
   * The main action
   *
   * @param action org.eclipse.jface.action.IAction
   *
   * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
   */
  public void run(IAction action) {
      // objs holds the raw selection elements and resource holds each element in turn, either as
      // selected or as adapted to IResource.
      Object objs[], resource;
      IWorkbenchWindow window;
      Vector finalList;

      // return immediately if nothing selected
      if (selection.isEmpty())
        return;

      // get a list of all selected resources
      objs = selection.toArray();
      // return immediately - nothing selected
      if (objs == null || objs.length == 0)
         return;

      // Collect the selected files, adapting other elements to resources.
      // finalList will be a vector of IFiles only
      finalList = new Vector();
      // An IFile is taken as it is; any other element is adapted to IResource and kept only if the
      // adapter is a file, so folders and projects are dropped. The contains check means a file
      // reached twice, say directly and through an adapter, is checked in once.
      for (int i = 0; i < objs.length; i++) {
        resource = objs[i];
        if (resource instanceof IFile || (resource = ((IAdaptable) resource).getAdapter(IResource.class)) != null &&
             resource instanceof IFile) {
          if (!finalList.contains(resource))
              finalList.addElement(resource);
        }
      }
      // copy all objects from finalList to array files[]
      IFile files[] = new IFile[finalList.size()];
      for (int i = 0; i < finalList.size(); i++) {
        files[i] = (IFile) finalList.elementAt(i);
      }
      // empty finalList ...
      finalList.removeAllElements();
      finalList = null;

    // initialize result class variables
    checkinSuccess = new String();
    checkinFail = new String();
    checkinNoDiffs = new String();
    checkinConcurr = new String();

    // Only handle projects shared with the SolroTor provider

    RepositoryProvider rp = RepositoryProvider.getProvider(files[0].getProject());
    if (rp == null)
        return;
    if (!rp.getID().equals(SolroTor_RepositoryProvider.ID))
        return;

    // All dialogs, including those opened from the worker thread through syncExec, use this
    // window's shell.
    window = wbenchpart.getSite().getWorkbenchWindow();

    try {
         // Get server name
         String servername = (files[0].getProject().getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "server")));
         // Check name
         if (!SolroTor_CorePlugin.getServerManager().checkName(servername)) {
              ErrorDialog.openError(window.getShell(), "Unable to checkin file", null, new Status(IStatus.ERROR,
                                                     "com.solrotor.eclipse.ui", TeamException.UNABLE,
                                                     "Server does not exist",
                                                     null));
              return;
              }

         // Build the login name from the server settings
         Vector servervect = SolroTor_CorePlugin.getServerManager().getServer(servername).getServerVector();
         // Builds the login key from the server vector as element 2 + "@" + element 0 + ":" +
         // element 1, so elements "h", "p", "u" give "u@h:p".
         String mypath = (String) servervect.get(2) + "@";
         mypath += (String) servervect.get(0) + ":" + (String) servervect.get(1);
         // If the user is not logged in they may open the auth wizard. Login status is checked
         // again after the wizard closes, and run stops quietly if the user declines or is still
         // not logged in.
         if (!SpectrumSCM_AuthManager.getLoginStatus(mypath))
          {
             boolean res = MessageDialog.openQuestion(window.getShell(), "Login", "User " + (String) servervect.get(2) +
                          " is not currently logged in to: "+ mypath +"\nDo you want to log in ?");
             if (res == false)
               return;
             else
              {
                SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(servername);
                WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
                dialog.open();
                if (!SpectrumSCM_AuthManager.getLoginStatus(mypath))
                    return;
              }
          }
         IRunnableContext context = null;

         // ProgressMonitorDialog.run(true, true, ...) forks the runnable onto a worker thread and
         // allows cancel, which is why every UI call in it goes through syncExec.
         context = new ProgressMonitorDialog(window.getShell());
         context.run(true, true, new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InvocationTargetException  {
              try {
                 yes_to_all = false;
                 no_to_all = false;
                 // Total work is one unit per file, reported by worked(1) only for files that
                 // reach the read-only marking step.
                 monitor.beginTask("Checking in files ... please standby ...", files.length);
                 // Cancel is checked only between files; a check-in already started runs to its
                 // end.
                 for(int i = 0; i < files.length && !monitor.isCanceled(); i++) {
                    final IFile file = files[i];
                    // files of projects shared with another server are not checked in on this one
                    if (!servername.equals(file.getProject().getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "server")))) {
                        checkinFail = checkinFail + "\n" + "Error checking in " + file.getProjectRelativePath().toString() + "\n" +
                                      "Project " + file.getProject().getName() + " is not shared with " + servername + "\n";
                        continue;
                    }
                    monitor.subTask("Checking in " + file.getProjectRelativePath().toOSString() + " ... ");
                    // If an open editor contains the file to be checked in, it may be
                    // modified. Here we ask the user to save any modifications prior
                    // to check in.
                    window.getShell().getDisplay().syncExec(new Runnable() {
                      public void run() {
                       // Returns an editor that holds unsaved changes to the file, or null when no
                       // save is needed.
                       IEditorPart ipart = SolroTor_UIPlugin.isSaveRequired(file);
                       if (ipart != null) {
                          // Stays -1 when a 'To All' answer is already recorded, so only the flags
                          // decide what happens below.
                          int result = -1;
                          if (!yes_to_all && !no_to_all) {
                               String options[] = {"Yes", "No", "Yes To All", "No To All"};
                               MessageDialog dialog = new MessageDialog(window.getShell(), "Save File", null,
                                                      "'" + file.getName() + "' has been modified. Save changes ?",
                                                      MessageDialog.QUESTION, options, 0);
                               result = dialog.open();
                          }
                          // Button indexes follow the options array: 0 Yes, 1 No, 2 Yes To All, 3
                          // No To All.
                          if (result == 2)
                            yes_to_all = true;
                          if (result == 3)
                            no_to_all = true;
                          // Saves on Yes, and on Yes To All both for this file (result 2 sets the
                          // flag just above) and for every later file without asking.
                          if (result == 0 || yes_to_all) {
                            ipart.doSave(new NullProgressMonitor());
                          }
                       }
                      }
                    });

                    try { // Check in the file
                         // Any TeamException from the check-in is sorted below by the prefix of
                         // its status message.
                         SolroTor_FileRelated.checkinFile(servername, file, false, new SubProgressMonitor(monitor, 2));
                         // add file to checked in files vector
                         checkinSuccess = checkinSuccess + "\n" + file.getProjectRelativePath().toString();
                    }
                    catch (TeamException ec) {
                       String msg = ec.getStatus().getMessage();
                       cMessage = msg;
                       // A CheckinError is logged as a failure and the file is skipped without
                       // being marked read-only.
                       if (msg.startsWith("CheckinError")) {
                           checkinFail = checkinFail + "\n" + "Error checking in " + file.getProjectRelativePath().toString() + "\n" + msg + "\n";
                           // a file that failed to check in stays checked out
                           continue;
                       }
                       else if (msg.startsWith("No differences detected")) { 
                           checkinNoDiffs = checkinNoDiffs + "\n" + "Info: " + file.getProjectRelativePath().toString() + "\n" + msg + "\n";
                       }
                       else if (msg.startsWith("ConcurrentCheckout")) {
                          boolean binaryFile = false;
                          try {
                              // If the type test throws, the user is told and the file is handled
                              // as ASCII.
                              binaryFile = SpectrumSCM_FileWrapper.isBinary(file.getLocation().toOSString());
                          }
                          catch (Exception ei)
                          {
                              window.getShell().getDisplay().syncExec(new Runnable() {
                                  public void run() {
                                   MessageDialog.openInformation(window.getShell(),
                                        "Checkin File","File " + file.getName() + " - Unable to determine file type, assuming ASCII.");
                                  }
                                 });
                              binaryFile = false;
                          }
                          if (binaryFile == false)
                           {
                              // ASCII File
                              window.getShell().getDisplay().syncExec( new Runnable() {
                                   public void run() {
                                    MessageDialog.openInformation(window.getShell(),
                                         "Checkin File","File " + file.getName() + " is checked out concurrently and requires merging.");
                                    // The compare action prompts when it exits, and whether it
                                    // found differences decides, once syncExec returns, which list
                                    // the file is reported in.
                                    cCompareAction = new SolroTor_CompareWithHeadAction();
                                    cCompareAction.setFile(file);
                                    cCompareAction.setActivePart(null, wbenchpart);
                                    cCompareAction.selectionChanged(null, selection);
                                    cCompareAction.promptOnExit();
                                    cCompareAction.run(null);
                                   }
                              });
                              // With differences the file is listed as a pending merge; without
                              // them it is reported as info, saying the file was unlocked.
                              if (cCompareAction.hasDiffs()) {
                                checkinConcurr = checkinConcurr + "\n" + "ToDo: " + file.getProjectRelativePath().toString() +
                                                       " is checked out concurrently and has triggered a merge operation.\n" +
                                                       "Please complete the merge operations to finalize the check-ins.\n";
                              }
                              else
                                checkinNoDiffs = checkinNoDiffs + "\n" + "Info: " + file.getProjectRelativePath().toString() +
                                                       "\n" + " was checked out concurrently but the merge operation showed no differences, file was therefore unlocked.\n";
                           }
                          else
                            {
                              // binary file
                                window.getShell().getDisplay().syncExec( new Runnable() {
                                  public void run() {
                                    String options[] = {"Checkin", "View Repository Version", "Open with Compare Editor", "Cancel"};
                                    MessageDialog dialog = new MessageDialog(window.getShell(), "Checkin/Unlock", null,
                                                           "Binary file " + file.getName() + " is checked out for concurrent edit.\n" +
                                                           "It is strongly recommended that you merge the file to avoid overwriting changes made by other users.\n" +
                                                           "Do you wish to proceed with the checkin ?",
                                                           MessageDialog.QUESTION, options, 0);
                                    int res = dialog.open();
                                    // The switch works on button indexes: 0 runs the concurrent
                                    // check-in, 1 opens the repository version, 2 opens the
                                    // compare editor, and Cancel or any other value records
                                    // nothing for this file.
                                    switch (res)
                                      {
                                       case 0:        // checkin selected
                                          SolroTor_CheckinConcurrentAction cAction = new SolroTor_CheckinConcurrentAction();
                                          cAction.setFile(file);
                                          cAction.setActivePart(null, wbenchpart);
                                          cAction.selectionChanged(null, selection);
                                          cAction.run(null);
                                          // After the concurrent check-in action has run, the file
                                          // is listed as checked in.
                                          checkinSuccess = checkinSuccess + "\n" + file.getProjectRelativePath().toString();
                                          break;
                                       case 1:        // open latest version
                                          SolroTor_OpenHeadAction oAction = new SolroTor_OpenHeadAction();
                                          oAction.setFile(file);
                                          oAction.setActivePart(null, wbenchpart);
                                          oAction.selectionChanged(null, selection);
                                          oAction.run(null);
                                          checkinConcurr = checkinConcurr + "\n" + "Info: " + file.getProjectRelativePath().toString() +
                                                       " is checked out concurrently and has triggered a merge operation.\n" +
                                                       "Please complete the merge operations to finalize the check-ins.\n";
                                          break;
                                       case 2:        // open in compare editor
                                          SolroTor_CompareWithHeadAction pAction = new SolroTor_CompareWithHeadAction();
                                          pAction.setFile(file);
                                          pAction.setActivePart(null, wbenchpart);
                                          pAction.selectionChanged(null, selection);
                                          pAction.promptOnExit();
                                          pAction.run(null);
                                          checkinConcurr = checkinConcurr + "\n" + "Info: " + file.getProjectRelativePath().toString() +
                                                       " is checked out concurrently and has triggered a merge operation.\n" +
                                                       "Please complete the merge operations to finalize the check-ins.\n";
                                          break;
                                       default:
                                          break;
                                      }
                                  }
                                  });
                            }
                          // concurrently checked out files are not marked as checked in
                          continue;
                       }
                       else
                         throw ec;
                    }
                 // Reached only on success or no differences: the SolroTor status property is
                 // cleared, the file is made read-only, and the workspace is refreshed for this
                 // one resource.
                 file.setPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "status"), null);
                 file.setReadOnly(true);
                 file.refreshLocal(IResource.DEPTH_ZERO, null);
                 monitor.worked(1);

                 // The decorator is refreshed on the display thread so that the file's label shows
                 // its new state.
                 window.getShell().getDisplay().syncExec(new Runnable() {
                    public void run() {
                      SolroTor_Decorator.getDecorator().refresh(file);
                    }
                  });
                 }
              }
              catch(Exception e) {
                // Wrapping is what allows the runnable to pass any failure through context.run to
                // the outer catch.
                throw new InvocationTargetException(e);
              }
              finally {
                // Runs on success, on cancel and on failure, so the progress dialog always
                // finishes its task.
                monitor.done();
              }
            }
        });

          // So we are finished - now show the final results in a result dialog

          java.lang.String message = new String("Number of files selected: " + files.length + "\n\n");
          if (checkinSuccess.length() != 0) {
            message = message + "The following files were successfully checked in: ";
            message = message + checkinSuccess + "\n";
          }
          if (checkinNoDiffs.length() != 0) {
            message = message + checkinNoDiffs;
          }
          if (checkinFail.length() != 0) {
            message = message + checkinFail;
          }
          if (checkinConcurr.length() != 0) {
           message = message + checkinConcurr;
          }

         // Show the dialog
         SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog(
               window.getShell(), "Result", "SolroTor Check-In Files ", message);
         rdialog.open();
         // reset
         checkinConcurr = null;
         checkinNoDiffs = null;
         checkinFail = null;
         checkinSuccess = null;
         message = null;
      }
      // and catch any exceptions
      catch(Throwable t) {
        // Failures from the worker arrive wrapped in an InvocationTargetException, so the
        // underlying exception is unwrapped before it is reported.
        Throwable target = t;
        if(target instanceof InvocationTargetException) {
          target = ((InvocationTargetException)target).getTargetException();
        }
        // A TeamException is a CoreException, so its status is shown as it is; anything else gets
        // a status built from its class and message.
        if(target instanceof CoreException) {
          ErrorDialog.openError(window.getShell(), "Unable to checkin file", null,
              ((CoreException)target).getStatus());
        } else {
          ErrorDialog.openError(window.getShell(), "Unable to checkin file", null,
          new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE,
                     target.toString() + ": " + target.getMessage(), target));
        }
      }
  }
}
