package com.solrotor.eclipse.ui.model;

import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.model.IWorkbenchAdapter;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

/**
 * Workbench adapter for a server node. Its children depend on the login state and on the server's
 * view flag.
 */
public class SolroTor_ServerAdapter implements IWorkbenchAdapter {
	
	/*
	 * When we get some children for the adapter to handle
	 *   we should first check to see if we are logged into the source.
	 *   if not then we are going to pop up a dialog asking if the user
	 *   wants us to log in.  If they say no then we are going to return
	 *   no children.  If they say something else then we should throw
	 *   the auth wizard.  Either way no children are returned in that case;
	 *   the view is refreshed instead so the children get fetched again ...
	 */
  public Object[] getChildren(final Object obj) {
  	
  	final Shell sh = new Shell(Display.getDefault());
  	final SolroTor_Server server = (SolroTor_Server)obj;
  	final Vector res = new Vector();
  	// The vector must hold Strings at entries 0 to 2.
  	Vector vec = server.getServerVector();
  	
  	// Create the lookup key for auth manager.
  	String lookup = ((String)vec.get(2)) + "@" + ((String)vec.get(0)) + ":" + ((String)vec.get(1));
  
  	try {
  		// Only a logged in server fetches children, in a forked runnable that cannot be cancelled.
  		if( SpectrumSCM_AuthManager.getLoginStatus(lookup) == true ) {
  			IRunnableContext runnableContext = null;
				IWorkbenchWindow ww = SolroTor_UIPlugin.getUIPlugin().getWorkbench().getActiveWorkbenchWindow();
				
				// An ApplicationWindow runs the operation itself; otherwise a progress dialog on
				// its shell is used.
				if( ww instanceof ApplicationWindow )
  				runnableContext = (IRunnableContext)ww;
				else
  				runnableContext = new ProgressMonitorDialog(ww.getShell());
				
  			runnableContext.run(true, false, new IRunnableWithProgress(){
  				public void run(IProgressMonitor pm) throws InvocationTargetException {
  					try{
  						// The view flag picks change requests for the CR view, and folders for the
  						// server view.
  						if( server.getViewFlag() == true ) {
								Object[] o = server.getCRs();
								for(int k = 0; k < o.length; k++) {
									res.add(o[k]);
								}
							} /* if */
							else {
								Object[] o = server.getFolders();
								for(int k = 0; k < o.length; k++) {
									res.add(o[k]);
								}
							}
  					} catch(TeamException te) {
							// Wrapped to fit run's signature and unwrapped in the catch below.
							throw new InvocationTargetException(te);
						} /* try */
  				} /* run */
  			}); /* runnableContext */
  		}
  		else {
  			
  			// openQuestion returns false for No. Declining returns no children.
  			if( MessageDialog.openQuestion(sh, "Login", "User " + ((String)(server.getServerVector().get(2))) + " is not currently logged in to: " + lookup + "\nDo you want to log in ?") == false ) {
  				// Returning no children ..
    			if( server.getViewFlag() == true ) {
    			  // If this returns null then the view is not on the screen ...
    			  SolroTor_CRView cv = (SolroTor_CRView)SolroTor_UIPlugin.getUIPlugin().getListener("CR_VIEW");
    			  if( cv != null)
    			    cv.addNotify();
    			}
    			else {
    			  // If this returns null then the view is not on the screen ...
    			  SolroTor_ServerView sv = (SolroTor_ServerView)SolroTor_UIPlugin.getUIPlugin().getListener("SERVER_VIEW");
    			  if(sv != null)
    			    sv.addNotify();
  			  }
  				return res.toArray();
  			} /* if */
  			else {
  				SolroTor_AuthWizard wiz =  new SolroTor_AuthWizard(server.getName());
  	      // The wizard is parented on the active shell, not on sh.
  	      WizardDialog wd = new WizardDialog(SolroTor_UIPlugin.getActiveShell(), wiz);
  	      // The wizard is modal. This call returns no children whatever its outcome.
  	      wd.open();
  	      if( server.getViewFlag() == true ) {
  	        // If this returns null then the view is not on the screen ...
			    SolroTor_CRView cv = (SolroTor_CRView)SolroTor_UIPlugin.getUIPlugin().getListener("CR_VIEW");
			    if( cv != null)
			      cv.addNotify();
			  }
			  else {
			    // If this returns null then the view is not on the screen ...
			    SolroTor_ServerView sv = (SolroTor_ServerView)SolroTor_UIPlugin.getUIPlugin().getListener("SERVER_VIEW");
			    if(sv != null)
			      sv.addNotify();
			  }
  	      return res.toArray();
  			} /* else */
  		} /* else */
		}catch( Throwable e ) {
			// The cause is unwrapped so its own status can be shown.
			Throwable t = e;
			if (t instanceof InvocationTargetException)
				t = ((InvocationTargetException)t).getTargetException();
			if (t instanceof CoreException) {
				ErrorDialog.openError(sh, "Unable to retrieve children", null, ((CoreException)t).getStatus());
		    // An early return still runs finally, so sh is disposed. res may hold children added
		    // before the failure.
		    return res.toArray();
			}
      if (t instanceof CoreException) {
				ErrorDialog.openError(sh, "Unable to retrieve children", null, ((TeamException)t).getStatus());
		    return res.toArray();
			}
 				ErrorDialog.openError(sh, "Unable to retrieve children", null, new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE, t.getMessage(), t));
			}finally{
        // This runs on every return path above, including the early ones.
        sh.dispose();
      } /* finally */
  return res.toArray();
 } /* getChildren */

  public ImageDescriptor getImageDescriptor(Object obj) {
    SolroTor_Server server = (SolroTor_Server)obj;
    Vector vec = server.getServerVector();
    String lookup = ((String)vec.get(2)) + "@" + ((String)vec.get(0)) + ":" + ((String)vec.get(1));
    // Images: not logged in gives REPOSITORY, logged in over SSL gives REPOSITORY_SSL, otherwise
    // REPOSITORY_IN.
    if( SpectrumSCM_AuthManager.getLoginStatus(lookup) == false )
    	return SolroTor_UIPlugin.getUIPlugin().getImageDescriptor("REPOSITORY");
    if( SpectrumSCM_AuthManager.getSSLStatus(lookup) == true )
      return SolroTor_UIPlugin.getUIPlugin().getImageDescriptor("REPOSITORY_SSL");
  	return SolroTor_UIPlugin.getUIPlugin().getImageDescriptor("REPOSITORY_IN");
  } /* getImageDescriptor */

  public String getLabel(Object obj) {
  	
    SolroTor_Server server = (SolroTor_Server)obj;
    Vector vec = server.getServerVector();
    String lookup = ((String)vec.get(2)) + "@" + ((String)vec.get(0)) + ":" + ((String)vec.get(1));
    String serverName = server.getName();
    // The suffix appears only when the server is both logged in and SSL enabled.
    if(( SpectrumSCM_AuthManager.getLoginStatus(lookup) == true ) && ( SpectrumSCM_AuthManager.getSSLStatus(lookup) == true ))
      return serverName + " (SSL Enabled)";
    return serverName;
  } /* getLabel */

  public Object getParent(Object o) {
    // Servers are roots, so they have no parent.
    return null;
  } /* getParent */
  
} /* SolroTor_ServerAdapter */
