/*
 * Adds a new server reference from the values and password entered on one page. If the page asks
 * for it, the wizard also logs in. The server is registered through the core server manager first,
 * and any login goes through the auth manager. Afterwards, any open server and CR views are asked
 * to refresh. Errors are shown in a dialog and keep the wizard open.
 */
package com.solrotor.eclipse.ui.wizards;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;
import com.solrotor.eclipse.ui.wizards.pages.SolroTor_NewServerPage;

import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IWorkbench;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

/**
 * This class defines the wizard for adding a new
 * repository reference.
 */
public class SolroTor_NewWizard extends Wizard {

   private IProject project;
   private SolroTor_NewServerPage page;

   public SolroTor_NewWizard() {
      super();
      setWindowTitle("New Repository Reference");
   }

   public void init(IWorkbench workbench, IProject project) {
      this.project = project;
   }

   // We add a single page which will contain the yummy stuff...
   public void addPages() {
      page = new SolroTor_NewServerPage();
      addPage(page);
   }

   // We only have one page so this is pretty straightforward...
   public boolean performFinish() {
     try {

       // Get the password
       String password = page.getPassword();
       // An empty or null password blocks finishing, so the user can correct it on the same page.
       if (password == null || password.length() == 0) {
          MessageDialog.openInformation(getContainer().getShell(), "Login Error", "Please specify a password");
          return false;
       }

       Vector values = page.getValues();
       // The server is added before any login attempt, so a failed login still leaves the new
       // reference registered.
       SolroTor_CorePlugin.getServerManager().addServer(values, password);

       // Check if we need to login also
       String name = (String) values.get(2) + "@";
       name += (String) values.get(0) + ":" + (String) values.get(1);
       // Login runs only when the page's login option is set and that key is not already logged
       // in, which avoids a second login.
       if (page.getLogin() && !SpectrumSCM_AuthManager.getLoginStatus(name))
          SpectrumSCM_AuthManager.login(values, password);

       // Update the views when we are logged in
       SolroTor_ServerView sv = (SolroTor_ServerView) SolroTor_UIPlugin.getUIPlugin().getListener("SERVER_VIEW");
       // Null means the view is not open; addNotify queues its refresh on the display thread.
       if (sv != null) sv.addNotify();
       SolroTor_CRView cv = (SolroTor_CRView) SolroTor_UIPlugin.getUIPlugin().getListener("CR_VIEW");
       if (cv != null) cv.addNotify();
     }
     catch (TeamException te) {
        // A TeamException shows its own status; any other exception is wrapped in an ERROR status
        // below.
        ErrorDialog.openError(getContainer().getShell(),"Unable to add reference", null, te.getStatus());
        return false;
     }
     catch (Exception e) {
        ErrorDialog.openError(getContainer().getShell(),"Unable to add reference", null,new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE, e.getMessage(), e));
        return false;
     }
     return true;
   }

}
