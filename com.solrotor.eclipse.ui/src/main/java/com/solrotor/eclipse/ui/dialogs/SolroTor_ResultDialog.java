/*
 * Shows a block of result text in an information dialog with a single OK button. The text passed
 * to the constructor is placed in a scrollable, read-only, multi-line field of about 350 by 200
 * pixels when the dialog area is built. setResultText can replace it afterwards.
 */
package com.solrotor.eclipse.ui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SolroTor_ResultDialog extends MessageDialog
{
   private Text result;
   private String result_text;
   
   public SolroTor_ResultDialog(Shell sh, String title, String message, String res)
   {
      // Shows the INFORMATION icon, and OK is button index 0.
      super(sh, title, null, message, MessageDialog.INFORMATION, new String[] {"OK"}, 0);
      result_text = res;
   }
   
   public Control createCustomArea(Composite parent)
   {
      Composite com1 = new Composite(parent, SWT.NONE);
      com1.setLayoutData(new GridData(GridData.FILL_BOTH));
      GridLayout layout = new GridLayout();
      layout.numColumns = 1;
      com1.setLayout(layout);
      
      result = new Text(com1, SWT.H_SCROLL | SWT.READ_ONLY | SWT.V_SCROLL | SWT.BORDER | SWT.MULTI);
      GridData data = new GridData(GridData.FILL_HORIZONTAL);
      data.verticalAlignment = GridData.CENTER;
      data.grabExcessVerticalSpace = false;
      data.grabExcessHorizontalSpace = true;
      data.widthHint = 350;
      data.heightHint = 200;      
      result.setLayoutData(data);
      result.setText(result_text);
   
      return com1;
   }
   
   /**
    * Works only after createCustomArea has created the text field and before close disposes it.
    * Before that the field is null.
    */
   public void setResultText(String text)
   {
      result.setText(text);
   }
   
}
