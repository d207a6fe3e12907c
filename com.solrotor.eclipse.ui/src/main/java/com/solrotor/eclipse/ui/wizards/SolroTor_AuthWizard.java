/*
 * Collects a password for one named server on a single page, logs in through the core server
 * manager, and then asks any open server and CR views to refresh. Those views are found by the
 * listener keys they registered under in the UI plugin. On any failure an error dialog is shown
 * and the wizard stays open.
 */
package com.solrotor.eclipse.ui.wizards;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;
import com.solrotor.eclipse.ui.wizards.pages.SolroTor_AuthPage;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.TeamException;

/**
 * This collects the password for getting a ticket for a server.
 */
public class SolroTor_AuthWizard extends Wizard {

   private SolroTor_AuthPage page;
   private String server;

   public SolroTor_AuthWizard(String server) {
       super();
       this.server = server;
       setWindowTitle("SolroTor Login");
   }

   // We add a single page which will prompt the user...
   public void addPages() {
      // The wizard shell must already have a parent shell, or the cast fails. The dialog is sized
      // to 320x270 and placed near the middle of that parent: for a parent at x=100, width 800, x
      // becomes 100+400-150=350.
      Shell parent = (org.eclipse.swt.widgets.Shell)getShell().getParent();
      Rectangle rect = parent.getBounds();
      int x = rect.x + (rect.width/2) - 150;
      int y = rect.y + (rect.height/2) - 135;
      getShell().setBounds(x, y, 320, 270);
      page = new SolroTor_AuthPage(server);
      addPage(page);
   }

   // We get the password and attempt to login to the server
   public boolean performFinish() {
     try {
       String password = page.getPassword();
       // Returning false keeps the wizard open, so the user can enter a password and try again.
       if (password == null || password.length() == 0) {
          MessageDialog.openInformation(getContainer().getShell(), "Login Error", "Please specify a password");
          return false;
       }
       SolroTor_CorePlugin.getServerManager().login(server, password);

       // Update the views when we are logged in
       SolroTor_ServerView sv = (SolroTor_ServerView) SolroTor_UIPlugin.getUIPlugin().getListener("SERVER_VIEW");
       // A view is registered only while it is open, so null means there is nothing to refresh.
       // addNotify queues the tree refresh with asyncExec.
       if (sv != null) sv.addNotify();
       SolroTor_CRView cv = (SolroTor_CRView) SolroTor_UIPlugin.getUIPlugin().getListener("CR_VIEW");
       if (cv != null) cv.addNotify();
     }
     catch (TeamException te) {
        // TeamException already carries a status; any other exception is wrapped in an ERROR
        // status below.
        ErrorDialog.openError(getContainer().getShell(), "Login Error", null, te.getStatus());
        return false;
     }
     catch (Exception e) {
        ErrorDialog.openError(getContainer().getShell(), "Login Error", null,new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE, e.getMessage(), e));
        return false;
     }
     return true;
   }
}
