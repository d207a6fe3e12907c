/*
 * Shows a change request's details, lets the user move it to a chosen user and phase, and collects
 * modification text. setAssignInfo must be called before open, because createCustomArea reads the
 * permission flag and the two lists through loadAssignInfo. Without that call the "Assign CR"
 * checkbox stays disabled. With permission, both combos are filled and the phase combo is
 * preselected to the phase after the current one. close copies the text and both combo values into
 * fields, and the caller reads them through the getters together with isAssignSet.
 */
package com.solrotor.eclipse.ui.dialogs;

import com.solrotor.eclipse.core.containers.SolroTor_CR;

import java.util.Vector;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SolroTor_ProgressCRDialog extends MessageDialog
{
   private SolroTor_CR cr;
   private Text txt;
   private Button assignButton;
   private Combo usercombo, phasecombo;
   private String result = new String("");
   /**
    * Both stay null until close fills them.
    */
   private String selectedUser = null, selectedPhase = null;
   private boolean hasAssignPerms = false;
   private Vector userList, phaseList;
   /**
    * Changes only through the checkbox listener, so it stays false unless the user ticks the box.
    */
   private boolean isAssignSet = false;

   public SolroTor_ProgressCRDialog(Shell sh, SolroTor_CR cr)
   {
      super(sh, "Progress Change Request", null, " Change Request Number " + cr.getName(), NONE, new String[] {"Progress", "Cancel"}, 0);
      this.cr = cr;
   }
   
   /**
    * When flag is true, both vectors must be non-null and hold Strings, because loadAssignInfo
    * iterates and casts them.
    */
   public void setAssignInfo(boolean flag, Vector users, Vector phases)
   {
      hasAssignPerms = flag;
      userList = users;
      phaseList = phases;
   }   

   public Control createCustomArea(Composite parent)
   {
      Composite com1 = new Composite(parent, SWT.NONE);
      com1.setLayoutData(new GridData(GridData.FILL_BOTH));
      GridLayout layout = new GridLayout();
      layout.numColumns = 2;
      com1.setLayout(layout);

      Group group1 = createGroup(com1, null, 2);
      
      createLabel(group1, "Header:", 1);
      createLabel(group1, cr.header, 1);

      createLabel(group1, "Created By:", 1);
      createLabel(group1, cr.creator, 1);

      createLabel(group1, "Creation Date:", 1);
      createLabel(group1, cr.createDate, 1);
      
      createLabel(group1, "Creation Phase:", 1);
      createLabel(group1, cr.createPhase, 1);

      createLabel(group1, "Current Phase:", 1);
      createLabel(group1, cr.currentPhase, 1);
      
      Group group2 = createGroup(com1, null, 2);
      assignButton = new Button(group2, SWT.CHECK | SWT.LEFT);
      assignButton.setText("Assign CR");
      GridData data = new GridData(GridData.FILL_HORIZONTAL);
      data.horizontalSpan = 2;
      assignButton.setLayoutData(data);
      // The checkbox enables the two combos only while it is ticked. The combos are assigned
      // further down, but this handler runs only on user clicks after the whole area exists.
      assignButton.addListener(SWT.Selection, new Listener()
      {
         public void handleEvent(Event event)
         {
            isAssignSet = assignButton.getSelection();
            if(isAssignSet)
            {  
                  usercombo.setEnabled(true);
                  phasecombo.setEnabled(true);
            }
            else
            {
                  usercombo.setEnabled(false);
                  phasecombo.setEnabled(false);
            }
         }
      });
      // The checkbox starts unticked and disabled. Only loadAssignInfo can enable it, and only
      // when permission was granted.
      assignButton.setSelection(false);
      assignButton.setEnabled(false);
      createLabel(group2, "User: ", 1);
      usercombo = createCombo(group2, SWT.READ_ONLY);
      usercombo.setEnabled(false);
      createLabel(group2, "Phase: ", 1);
      phasecombo = createCombo(group2, SWT.READ_ONLY);
      phasecombo.setEnabled(false);
      // Must come after both combos are created, because it fills them.
      loadAssignInfo();

      Group group3 = createGroup(com1, "Enter Modification Info", 1);
      txt = new Text(group3, SWT.MULTI | SWT.BORDER | SWT.WRAP);
      data = new GridData(GridData.FILL_HORIZONTAL);
      data.verticalAlignment = GridData.CENTER;
      data.grabExcessVerticalSpace = false;
      data.grabExcessHorizontalSpace = true;
      data.widthHint = 200;
      data.heightHint = 75;
      txt.setLayoutData(data);
      
      return com1;
   }
   
   private void createLabel(Composite com1, String text, int span)
   {
      Label label = new Label(com1,SWT.WRAP);
      label.setText(text);
      GridData data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.GRAB_HORIZONTAL);
      data.horizontalSpan = span;
      data.widthHint = 225;
      label.setLayoutData(data);      
   }

   private Group createGroup(Composite com1, String text, int cols)
   {
      Group group = new Group(com1, SWT.NONE);
      GridData data = new GridData(GridData.FILL_BOTH);
      data.horizontalSpan=2;
      group.setLayoutData(data);
      if(text != null)
         group.setText(text);
      GridLayout grplayout = new GridLayout();
      grplayout.numColumns = cols;
      grplayout.makeColumnsEqualWidth=true;
      group.setLayout(grplayout);
      
      return group;
   }

   private Combo createCombo(Composite parent, int style)
   {      
      Combo combo = new Combo(parent, style);
      GridData data = new GridData(GridData.FILL_HORIZONTAL);
      data.widthHint = 200;
      combo.setLayoutData(data);

      return combo;
   }
   
   private void loadAssignInfo()
   {
      // Without permission the combos stay empty and disabled, and the checkbox stays unusable.
      if(hasAssignPerms)
      {
         for(int i=0; i<userList.size(); i++)
            usercombo.add((String)userList.get(i));
         for(int i=0; i<phaseList.size(); i++)
            phasecombo.add((String)phaseList.get(i));
         
         // The phase after the current one is preselected, and the list wraps to the first phase.
         // With phases [A, B, C] and current phase B, the index goes from 1 to 2 and C is chosen.
         // If the current phase is C (index 2, the last) or is not in the list (-1), A at index 0
         // is chosen.
         int phaseindex = phaseList.indexOf(cr.currentPhase);
         if(phaseindex == -1 || (phaseindex >= phaseList.size() - 1))
            phaseindex = 0;
         else
            phaseindex++;

         // The first user in the list is the initial choice.
         usercombo.select(0);
         phasecombo.select(phaseindex);
         
         assignButton.setEnabled(true);
      }
      else
      {
         assignButton.setEnabled(false);
      }
   }

   /**
    * The combo text is captured whether or not assignment was ticked. Callers should check
    * isAssignSet before using the user or phase, and check open()'s return index for Progress
    * versus Cancel.
    */
   public boolean close()
   {
      result = txt.getText();
      selectedUser = usercombo.getText();
      selectedPhase = phasecombo.getText();
      
      return super.close();
   }
      
   public String getResultText()
   {
      return result;
   }
   
   public boolean isAssignSet()
   {
      return isAssignSet;
   }
   
   public String getSelectedUser()
   {
      return selectedUser;
   }
   
   public String getSelectedPhase()
   {
      return selectedPhase;
   }
}
