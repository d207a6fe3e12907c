/*
 * Builds a wizard page that lists the change requests for one named server in a single-selection
 * table, with checkout options below it. createControl lays out the widgets and seeds the radio
 * buttons, the open-file checkbox and, for a page built for merge, a force-load checkbox from
 * field values set beforehand; then it fills the table. Listeners write straight into fields that
 * the wizard reads back through the getters. The page stays incomplete until a row is selected; if
 * the server name is unknown, the lookup throws or no rows come back, the table is disabled.
 */
package com.solrotor.eclipse.ui.wizards.pages;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;

import java.util.Vector;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.model.AdaptableList;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

import scm.eclipse.wrappers.SpectrumSCM_CRWrapper;

// This page is used in the checkout wizard to
// select the CR to be checked out
// The CR is selected from a table

public class SolroTor_CheckoutPage extends WizardPage
{
  /**
   * Key passed to the server manager, first to checkName and then to getServer.
   */
  private         String               server_name  = null;
  private         SolroTor_UIPlugin plugin       = null;
  private         IPath                local_root_dir;
  private         TableViewer          tableviewer;
  private         SolroTor_CR       cr;
  private         Label                error_label;
  private         Button               commonCO;  // 2 : if common, 1 : if not common
  private         Button               uncommonCO;
  private         Button               commonconCO;
  private         Button               openFile;
  private         Button               forceLoad; // Only for merge

  /**
   * Set by the radio listeners: 1 for Uncommon, 2 for Common, 3 for Common-Concurrent; starts as
   * the value given to the constructor.
   */
  private         int                  prefFlag     = 1;

  /**
   * Read only while createControl builds the checkbox, so enableOpenFile must be called before the
   * page control is created.
   */
  private         boolean              enableOpenFile = false;
  private         boolean              openFlag       = false;
  /**
   * Set only by the three-argument constructor; it decides whether the force-load checkbox is
   * created at all.
   */
  private         boolean              cForMerge      = false;
  /**
   * Seeds the force-load checkbox when it is built; after that its listener keeps this field equal
   * to the checkbox state.
   */
  private         boolean              cForceLoadFlag = false;

  /**
   * Plain checkout constructor: cForMerge stays false, so no force-load checkbox is built.
   */
  public SolroTor_CheckoutPage(String server_name, int commonPref)
  {
    super("CheckoutPage","CR Selection Page",null);

    this.server_name = server_name;
    prefFlag         = commonPref;     // Common Preference passed from UI
    plugin           = SolroTor_UIPlugin.getUIPlugin();
  }

  public SolroTor_CheckoutPage(String server_name, int commonPref, boolean forMerge)
  {
    super("CheckoutPage","CR Selection Page",null);

    this.server_name = server_name;
    prefFlag         = commonPref;     // Common Preference passed from UI
    cForMerge        = forMerge;
    plugin           = SolroTor_UIPlugin.getUIPlugin();
  }

  public void enableOpenFile() {
    enableOpenFile = true;
  }

  /**
   * A call after createControl changes the value returned by getForceLoadFlag but not the checkbox
   * already shown.
   */
  public void setForceLoad(boolean forceFlag) {
    cForceLoadFlag = forceFlag;
  }

  public void createControl(Composite parent)
  {
    Composite com1 = new Composite(parent,SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.marginWidth = 10;
    layout.numColumns = 2;
    com1.setLayout(layout);

    GridData data = new GridData(GridData.FILL_BOTH);
    com1.setLayoutData(data);

    error_label = new Label(com1, SWT.WRAP);
    error_label.setText(" ");

    data = new GridData(GridData.FILL_HORIZONTAL);
    data.horizontalSpan = 2;
    error_label.setLayoutData(data);

    Label lbl = new Label(com1, SWT.WRAP);
    lbl.setText("Select Change Request:");
    data = new GridData(GridData.FILL_HORIZONTAL);
    data.horizontalSpan = 2;
    lbl.setLayoutData(data);


    // SINGLE with FULL_SELECTION allows at most one CR row to be chosen; the one weighted column
    // fills the table width.
    Table table = new Table(com1, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER );
    data = new GridData(GridData.FILL_BOTH);
    data.horizontalSpan = 2;
    data.heightHint = 125;
    table.setLayoutData(data);
    TableLayout tlayout = new TableLayout();
    tlayout.addColumnData(new ColumnWeightData(100,true));
    table.setLayout(tlayout);

    TableColumn col = new TableColumn(table,SWT.NONE);
    col.setResizable(true);

    tableviewer = new TableViewer(table);
    tableviewer.setContentProvider(new WorkbenchContentProvider());
    tableviewer.setLabelProvider(new WorkbenchLabelProvider());
    tableviewer.addSelectionChangedListener(new ISelectionChangedListener()
    {
      public void selectionChanged(SelectionChangedEvent event)
      {
        // getFirstElement gives null for an empty selection, so clearing the selection marks the
        // page incomplete again.
        cr = (SolroTor_CR)((IStructuredSelection)tableviewer.getSelection()).getFirstElement();
        setPageComplete(cr != null);
      }
    });

    // Add additional checkout options
    Label gap1 = new Label(com1, SWT.WRAP);
    gap1.setText("");
    data = new GridData(GridData.FILL_HORIZONTAL);
    data.horizontalSpan = 2;
    gap1.setLayoutData(data);
    Group group1 = createGroup(com1, "Checkout Preference", 3);

    uncommonCO = new Button(group1, SWT.RADIO | SWT.LEFT);
    uncommonCO.setText("Uncommon");
    data = new GridData(GridData.FILL_HORIZONTAL);
    uncommonCO.setLayoutData(data);
    uncommonCO.addListener(SWT.Selection, new Listener(){
      public void handleEvent(Event event) {
        prefFlag = 1;
      }
    });
    commonCO = new Button(group1, SWT.RADIO | SWT.LEFT);
    commonCO.setText("Common");
    data = new GridData(GridData.FILL_HORIZONTAL);
    commonCO.setLayoutData(data);
    commonCO.addListener(SWT.Selection, new Listener(){
      public void handleEvent(Event event) {
        prefFlag = 2;
      }
    });
    // Only a value of 2 checks Common; any other value checks Uncommon.
    if (prefFlag == 2) {
      uncommonCO.setSelection(false);
      commonCO.setSelection(true);
    } else {
      uncommonCO.setSelection(true);
      commonCO.setSelection(false);
    }

    // Checkout files as common-concurrent: prefFlag = 3
    commonconCO = new Button(group1, SWT.RADIO | SWT.LEFT);
    commonconCO.setText("Common-Concurrent");
    data = new GridData(GridData.FILL_HORIZONTAL);
    commonconCO.setLayoutData(data);
    commonconCO.addListener(SWT.Selection, new Listener(){
      public void handleEvent(Event event) {
        prefFlag = 3;
      }
    });

    // Common-Concurrent always starts unchecked, whatever preference was passed in.
    commonconCO.setSelection(false);

    // Add a label to "align" the next button with the radio buttons...
    Label gap2 = new Label(com1, SWT.WRAP);
    gap2.setText("");
    data = new GridData(GridData.FILL_HORIZONTAL);
    data.horizontalSpan = 2;
    gap2.setLayoutData(data);

    openFile = new Button(com1, SWT.CHECK | SWT.LEFT);
    openFile.setText("Open file after checkout");
    data = new GridData(GridData.FILL_HORIZONTAL);
    data.horizontalSpan = 1;
    openFile.setLayoutData(data);
    openFile.addListener(SWT.Selection, new Listener(){
      public void handleEvent(Event event) {
        openFlag = openFile.getSelection();
      }
    });

    // openFlag is set to match the checkbox's initial state so getOpenFlag is correct even if the
    // user never touches it.
    if (enableOpenFile) {
      openFile.setEnabled(true);
      openFile.setSelection(true);
      openFlag = true;
    } else {
      openFile.setEnabled(false);
      openFile.setSelection(false);
      openFlag = false;
    }

    // Add checkbox for force-load
    if (cForMerge) {
      forceLoad = new Button(com1, SWT.CHECK);
      forceLoad.setText("Force-Load");
      forceLoad.setSelection(cForceLoadFlag);
      forceLoad.setLayoutData(new GridData());
      forceLoad.addListener(SWT.Selection, new Listener(){
        public void handleEvent(Event event) {
          cForceLoadFlag = forceLoad.getSelection();
        }
      });
    }

    setControl(com1);
    // Keeps Next/Finish off until the selection listener sees a CR.
    setPageComplete(false);

    // Must run last because it writes to error_label and the table viewer created above.
    fillTableViewer();
  }

  /**
   * Checks that the server exists, fetches its CR rows, wraps each row in a CR object and hands
   * the array to the viewer; each failure path sets an error message, shows the reason in
   * error_label, disables the table and returns early.
   */
  private void fillTableViewer()
  {
    if (!SolroTor_CorePlugin.getServerManager().checkName(server_name)) {
      // Server does not exist - Flag an error to the user !!
      setErrorMessage("ERROR: \n");
      error_label.setText("Server does not exist !! \n ");
      tableviewer.getTable().setEnabled(false);
      return;
    }
    SolroTor_Server svr = SolroTor_CorePlugin.getServerManager().getServer(server_name);
    Vector in = null;
    // Get the CR's for the current user
    try {
      in = SpectrumSCM_CRWrapper.getCRs(svr.getServerVector());
    }catch(Exception e) {
      setErrorMessage("ERROR: \n");
      error_label.setText(e.getMessage() +"\n ");
      tableviewer.getTable().setEnabled(false);
      return;
    }
    // A null result and an empty one are both reported as no assigned CRs.
    if (in == null || in.size() == 0) {
      setErrorMessage("ERROR: \n");
      error_label.setText("There are no CRs currently assigned to the user \n ");
      tableviewer.getTable().setEnabled(false);
      return;
    }
    SolroTor_CR[] result = new SolroTor_CR[in.size()];
    Vector val;
    // Each row is paired with the server vector, so every CR carries its server; three rows give
    // an array of three CRs in the order returned.
    for(int i=0; i<in.size(); i++) {
      val = (Vector)in.get(i);
      result[i] = new SolroTor_CR(val,svr.getServerVector());
    }
    // The array is wrapped in an AdaptableList because the workbench content provider set on the
    // viewer works with adaptable input.
    AdaptableList input = new AdaptableList(result);
    tableviewer.setInput(input);
  }

  /**
   * The group spans both columns of the parent and lays out its children in cols columns; a null
   * text leaves it untitled.
   */
  private Group createGroup(Composite com1, String text, int cols)
  {
    Group group = new Group(com1, SWT.NONE);
    GridData data = new GridData(GridData.FILL_HORIZONTAL);
    data.horizontalSpan = 2;
    group.setLayoutData(data);
    if (text != null)
      group.setText(text);
    GridLayout grplayout = new GridLayout();
    grplayout.marginWidth = 10;
    grplayout.numColumns = cols;
    group.setLayout(grplayout);
    return group;
  }

  /**
   * Null until a row is selected, and null again if the selection is cleared.
   */
  public SolroTor_CR getCR()
  {
    return cr;
  }

  /**
   * Returns 1, 2 or 3 as set by the radio listeners, or the constructor value if no radio button
   * was clicked.
   */
  public int getPrefFlag()
  {
    return prefFlag;
  }

  public boolean getOpenFlag()
  {
    return openFlag;
  }

  public boolean getForceLoadFlag()
  {
    return cForceLoadFlag;
  }
}
