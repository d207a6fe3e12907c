package com.solrotor.eclipse.ui.wizards;

import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.ui.wizards.pages.SolroTor_CheckoutPage;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.team.core.TeamException;

/**
 * This class defines the wizard for doing the 'Checkout'
 * operation which will let the user pick CR... We take the
 * server as input for the page.
 */
public class SolroTor_CheckoutWizard extends Wizard {

   private SolroTor_CheckoutPage page;
   private String server;
   private SolroTor_CR selected_cr = null;
   /**
    * Holds 2 when commonFlag is set and 1 otherwise. It is replaced by the page's value on Finish.
    */
   private int prefFlag = 1;
   private boolean openFlag = false;
   private boolean enableOpenFile = false;
   private boolean cForMerge = false;
   private boolean cForceLoad = false;

   public SolroTor_CheckoutWizard(String server, boolean commonFlag) {
       super();
       this.server = server;
       if (commonFlag)
          prefFlag = 2;
       else
          prefFlag = 1;
       cForMerge = false;
       setWindowTitle("SolroTor Checkout");
   }

   public SolroTor_CheckoutWizard(String server, boolean commonFlag,
      boolean forMerge) {
       super();
       this.server = server;
       if (commonFlag)
          prefFlag = 2;
       else
          prefFlag = 1;
       cForMerge = forMerge;
       setWindowTitle("SolroTor Checkout - For Merge");
   }

   // We add a single page which will contain the yummy stuff...
   public void addPages() {
      page = new SolroTor_CheckoutPage(server, prefFlag, cForMerge);
      // enableOpenFile and setForceLoad take effect only if called before addPages, because they
      // are applied only while the page is created.
      if (enableOpenFile)
         page.enableOpenFile();
      if (cForceLoad)
        page.setForceLoad(true);
      addPage(page);
   }

   // We only have one page so this is pretty straightforward...
   public boolean performFinish() {
     try {

       // Get the change request that was picked
       SolroTor_CR cr = page.getCR();
       selected_cr = cr;
       // From here on, getPrefFlag returns the page's choice, not the constructor's.
       prefFlag = page.getPrefFlag();
       openFlag = page.getOpenFlag();
     }
     catch (Exception e) {
        ErrorDialog.openError(getContainer().getShell(),"Unable to checkout file", null,new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE, e.getMessage(), e));
        return false;
     }
     return true;
   }

   public SolroTor_CR getCR()
   {
     return selected_cr;
   }

   public int getPrefFlag()
   {
     return prefFlag;
   }
   
   public void enableOpenFile() {
	   enableOpenFile = true;
   }
   
   public void setForceLoad(boolean forceFlag)
   {
     cForceLoad = forceFlag;
   }

   public boolean getOpenFlag()
   {
     return openFlag;
   }

   public boolean getForceLoadFlag()
   {
     // Reads the page directly, so this needs addPages to have run first.
     return page.getForceLoadFlag();
   }

}
