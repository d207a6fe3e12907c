/*
 * Provides the context-menu action that checks out the selected workspace files from the server
 * their project is shared with. selectionChanged stores the current structured selection and sets
 * the menu label, and run does the work. run reduces the selection to distinct files and checks
 * that the first file's project uses this repository provider, the server exists and the user is
 * logged in. It then asks a wizard for a change request and options and checks the files out in a
 * cancellable background task. Counts and message text are gathered in instance fields and shown
 * in one result dialog, and the single file can then be opened in an editor.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ResultDialog;
import com.solrotor.eclipse.ui.misc.SolroTor_Decorator;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;
import com.solrotor.eclipse.ui.wizards.SolroTor_CheckoutWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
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
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.part.FileEditorInput;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

public class SolroTor_CheckoutAction implements IObjectActionDelegate
{

  private IWorkbenchPart wbenchpart;
  private IStructuredSelection selection;
  /**
   * Report text built during run; each run resets it and sets it to null once the dialog has been
   * shown.
   */
  private String result;   
  /**
   * Success and failure lines, and the counters below, are fields rather than locals because the
   * anonymous runnable in run must update them.
   */
  private String checkoutSuccess;
  private String checkoutFail;
  private int count_success;
  private int count_fail;
  
  
  public SolroTor_CheckoutAction()
    {
      super();      
    }
  
  public void setActivePart(IAction action, IWorkbenchPart part)
    {
      wbenchpart = part;
    }

 
  /**
   * A non-structured selection leaves the previously stored selection and the enabled state
   * unchanged.
   */
  public void selectionChanged(IAction action, ISelection sel)
    {
      if (sel instanceof IStructuredSelection) {
	selection = (IStructuredSelection) sel;	
	if((selection.size() > 0) && (action != null)) {
	  action.setEnabled(true);
	  // The label is plural for two or more selected items and singular for one.
	  if(selection.size() > 1) {
	    action.setText("Check Out Files ...");
	  }
	  else {
	    action.setText("Check Out File ...");
	  }
	}
	else
	  if(action != null) {
	    action.setEnabled(false);
	  }
      }     
    }

  public void run(IAction action)
    {
      IRunnableContext context;      
      if(!selection.isEmpty())
      {	
	Object[] objs = selection.toArray();
	if( (objs == null) || (objs.length == 0) )
	  return;
	// Keeps the selection order and drops duplicates, so a file that is selected twice (for
	// example, directly and through an adapted item) is checked out once.
	Vector final_list = new Vector();
	for( int i = 0; i < objs.length; i++ )	
	  {	  
	    Object o = objs[i];
	    // non-file selections are adapted to a resource; only files are kept
	    if (!(o instanceof IFile))
	      o = ((IAdaptable) o).getAdapter(IResource.class);
	    if ((o instanceof IFile)&&(!final_list.contains(o)))
	      final_list.addElement(o);
	  }	
        final IFile[] files = new IFile[final_list.size()];
	for(int i=0; i < final_list.size(); i++)
	  files[i] = (IFile)final_list.elementAt(i);
	final_list.removeAllElements();
	final_list = null;
	count_success = 0;
	count_fail = 0;
	// This header line is always the first line of the report, even when some files are later
	// skipped.
	result = "Number of files selected: " + files.length + "\n";
	checkoutSuccess = new String();
	checkoutFail = new String();
	// Nothing is reported when no selected item is a file.
	if(files.length == 0) return;
	// Only the first file's project is checked against the provider and server here; the other
	// files are compared with that server one by one inside the loop.
	RepositoryProvider provider = RepositoryProvider.getProvider(files[0].getProject());
	if(provider == null) return;
	if(!(provider.getID().equals(SolroTor_RepositoryProvider.ID))) return;	
	IWorkbenchWindow window = wbenchpart.getSite().getWorkbenchWindow();
	try
	  {
	    String server = files[0].getProject().getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"server"));
	    if(!SolroTor_CorePlugin.getServerManager().checkName(server))
	      {
		ErrorDialog.openError(window.getShell(), "Unable to checkout file(s)", null,new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE, "Server does not exist", null));
		return;
	      }
	    Vector values = SolroTor_CorePlugin.getServerManager().getServer(server).getServerVector();
	    // The login key is values[2] + "@" + values[0] + ":" + values[1]; values "h", "p", "u" at
	    // indices 0, 1, 2 give "u@h:p".
	    String name = ((String)values.get(2)) + "@";
	    name += (String)values.get(0)+":"+(String)values.get(1);
	    if(!SpectrumSCM_AuthManager.getLoginStatus(name))
	      {
		boolean choice = MessageDialog.openQuestion(window.getShell(),"Login", "User " + (String)values.get(2) + " is not currently logged in to: "+name+"\nDo you want to log in ?");
		if(!choice) return;
		SolroTor_AuthWizard wizard1 = new SolroTor_AuthWizard(server);
		WizardDialog dialog1 = new WizardDialog(window.getShell(), wizard1);
		dialog1.open();
		// The login status is checked again because the wizard can be closed without a successful
		// login.
		if(!SpectrumSCM_AuthManager.getLoginStatus(name)) return;
	      }
	    String proj = (String)values.get(3);
	    String gen = (String)values.get(4);
	    // The default checkout preference is looked up for this login together with the entries at
	    // indices 3 and 4 of the server vector.
	    boolean checkoutCommon = SpectrumSCM_AuthManager.getCheckoutPref(name,proj,gen);
	    SolroTor_CheckoutWizard wizard = new SolroTor_CheckoutWizard(server,checkoutCommon);
	    // The open-after-checkout option is offered only when exactly one file is selected,
	    // because only files[0] is opened later.
	    if(files.length == 1) wizard.enableOpenFile();
	    WizardDialog dialog = new WizardDialog(SolroTor_UIPlugin.getActiveShell(), wizard);
	    dialog.setPageSize(250,300);
	    dialog.open();
	    SolroTor_CR cr = wizard.getCR();
	    boolean openFileFlag = wizard.getOpenFlag();
	    int prefFlag = wizard.getPrefFlag();
	    // A null change request means the wizard produced none, so nothing is checked out and no
	    // report is shown.
	    if(cr == null) return;
	    context = null;
	    context = new ProgressMonitorDialog(window.getShell());
	    // The first argument runs the task on a separate thread and the second makes it
	    // cancellable; exceptions thrown inside reach the outer catch wrapped in
	    // InvocationTargetException.
	    context.run(true, true, new IRunnableWithProgress()
	    {
	
	    public void run(IProgressMonitor monitor) throws InvocationTargetException
	    {
	      try
	        {	        				 
		  monitor.beginTask("Checking out files ... please standby",files.length);
		  for(int i=0; i< files.length; i++)        
		  {
		    if(monitor.isCanceled())
		    {
		      // On cancel, the files still left are neither counted nor listed, but the report for
		      // the files already handled is still shown.
		      return;
		    }
		    monitor.subTask("Checking out " + files[i].getProjectRelativePath().toOSString());
		    // files of projects shared with another server are not checked out from this one
		    if(!server.equals(files[i].getProject().getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"server"))))
		    {
			count_fail++;
			checkoutFail += "Could not checkout "+files[i].getProjectRelativePath().toOSString()+"\n";
			checkoutFail += "Project "+files[i].getProject().getName()+" is not shared with "+server+"\n\n";
			monitor.worked(1);
			continue;
		    }
		    try
		    { 
		      SolroTor_FileRelated.checkoutFile(server,files[i],cr.getName(),prefFlag,new SubProgressMonitor(monitor,2));
		    } 
		    catch(TeamException e)
		    {
		      // Errors whose status message contains one of these known phrases count as a failure
		      // for this file only, and the loop moves on to the next file. Any other error ends
		      // the whole task.
		      String msg = e.getStatus().getMessage();
		      if(msg.indexOf("not found in directory") != -1)
		      {
			count_fail++;
			checkoutFail += "Could not checkout "+files[i].getProjectRelativePath().toOSString()+"\n";
			checkoutFail += msg+"\n\n";
			monitor.worked(1);
			continue;
		      }
		      else
		      if(msg.indexOf("is writable and cannot be checked out") != -1)
		      {
			count_fail++;
			checkoutFail += "Could not checkout "+files[i].getProjectRelativePath().toOSString()+"\n";
			checkoutFail += msg+"\n\n";
			monitor.worked(1);
			continue;
		      }
		      else
		      if(msg.indexOf("has multiple concurrent editors") != -1)
		      {
			count_fail++;
			checkoutFail += "Could not checkout "+files[i].getProjectRelativePath().toOSString()+"\n";
			checkoutFail += msg+"\n\n";
			monitor.worked(1);
			continue;
		      }
                      else
                      if(msg.indexOf("is out for serial edit") != -1)
		      {
			count_fail++;
			checkoutFail += "Could not checkout "+files[i].getProjectRelativePath().toOSString()+"\n";
			checkoutFail += msg+"\n\n";
			monitor.worked(1);
			continue;
		      }
                      else
                      if(msg.indexOf("Get source file failed") != -1)
		      {
			count_fail++;
			checkoutFail += "Could not checkout "+files[i].getProjectRelativePath().toOSString()+"\n";
			checkoutFail += msg+"\n\n";
			monitor.worked(1);
			continue;
		      }
                      else throw e;
		    }
		    monitor.worked(1);
		    count_success++;
		    checkoutSuccess += files[i].getProjectRelativePath().toOSString() + "\n";
		    // The file is marked CHECKED_OUT only after checkoutFile returns without an exception,
		    // and is refreshed from disk to pick up the changed file.
		    files[i].setPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"status"),"CHECKED_OUT");
		    files[i].refreshLocal(IResource.DEPTH_ZERO,null);
		    // The loop variable is copied into a final local because the anonymous Runnable can
		    // only use final locals.
		    final int index = i;
		    // The decorator is refreshed through syncExec because this code runs on the background
		    // thread, and the display's UI thread has to do the refresh.
		    window.getShell().getDisplay().syncExec(new Runnable() { public void run() { SolroTor_Decorator decorator = SolroTor_Decorator.getDecorator(); decorator.refresh( files[index] );}});
		  }
		} 
		catch (Exception ex) {
		  throw new InvocationTargetException(ex);
		} 
		finally {
		  monitor.done();
		}
	      }	      	      
	    });
	    // Example: with three files where two succeed and one is skipped, the report has the
	    // selection count, the checked-out count of 2 with the two paths, and then the failure
	    // block.
	    if(count_success > 0)
	    {	    
	      result += "Number of files checked out: " + count_success + "\n\n";
	      result += "The following files were checked out successfully: \n";
	      result += checkoutSuccess+"\n";
	    }
  	    if(count_fail > 0)
	    {
	      result += "\n" + checkoutFail;
	    }    
	    SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog(window.getShell(),"Result", "SolroTor Checkout Files ", result);
	    rdialog.open();
	    checkoutFail = null;
	    checkoutSuccess = null;
	    result = null;

	    if(openFileFlag)
	    {
	      IWorkbench wbench = SolroTor_UIPlugin.getUIPlugin().getWorkbench();
	      IWorkbenchPage page = SolroTor_UIPlugin.getActivePage();
	      IEditorRegistry registry = wbench.getEditorRegistry();
	      // When no editor is registered for the file name, the default text editor is used
	      // instead.
	      IEditorDescriptor desc = registry.getDefaultEditor(files[0].getName());
	      String editorid = null;
	      if(desc == null)
	        editorid = "org.eclipse.ui.DefaultTextEditor"; 
	      else
	        editorid = desc.getId();
	      page.openEditor(new FileEditorInput(files[0]),editorid);
	    }	  	    
	  }
	catch(Throwable ex)
	  {
	    // Errors from the background task are unwrapped so that the message shows the real cause
	    // and not the wrapper.
	    if(ex instanceof InvocationTargetException)
	      ex = ((InvocationTargetException)ex).getTargetException();		
	    String error = "Unable to check out file(s) ...\n";
	    if(ex instanceof CoreException)
	      error += ((CoreException)ex).getStatus().getMessage();
	    else
	      if(ex instanceof TeamException)
		error += ((TeamException)ex).getStatus().getMessage();
	    else
	      error += ex.getMessage();
	    
	    // Files that were checked out before the error are still listed, together with any
	    // per-file failures, so the user can see what changed.
	    if(count_success > 0)
	    {
	      error += "\n\nNumber of files checked out: " + count_success + "\n\n";
	      error += "The following files were checked out successfully: \n";
	      error += checkoutSuccess+"\n";
	    }
	    if(count_fail > 0)
	      error += "\n\n" + checkoutFail;
	    SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog(window.getShell(),"Result", "SolroTor Checkout Files ", error);
	    rdialog.open();
	    error = null;
	    checkoutFail = null;
	    checkoutSuccess = null;
	    result = null;
	  }
      }
  }
}
