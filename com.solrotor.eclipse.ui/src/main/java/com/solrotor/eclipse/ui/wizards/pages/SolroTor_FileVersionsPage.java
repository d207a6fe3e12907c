/*
 * Shows the version strings of one file in a single-column table and remembers which one the user
 * picks. The constructor preselects the first version, matching the row that createControl
 * highlights. A single click, a double click or Enter then replaces that choice with the text of
 * the row. The wizard reads the result through getSelectedVersion.
 */
package com.solrotor.eclipse.ui.wizards.pages;

import com.solrotor.eclipse.ui.SolroTor_UIPlugin;

import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class SolroTor_FileVersionsPage extends WizardPage {
	private IFile file;
	private Vector versionVector;
	private SolroTor_UIPlugin plugin;
  private String selectedVersion = null;

	/**
	 * versionVector must hold at least one String. An empty Vector makes get(0) throw before any
	 * control exists.
	 */
	public SolroTor_FileVersionsPage(IFile file, Vector versionVector) {
		super("FileVersionsPage", "File: "+file.getProjectRelativePath().toString()+"\n ", null);
		this.file = file;
		this.versionVector = versionVector;
		this.plugin = SolroTor_UIPlugin.getUIPlugin();
		// This default is needed because table.setSelection(0) below does not fire the Selection
		// listener.
		this.selectedVersion = (String)versionVector.get(0);
	}

	public void createControl(Composite parent) {
		Composite com1 = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		com1.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		com1.setLayoutData(data);

		Label lbl = new Label(com1, SWT.WRAP);
		lbl.setText("Select Version:");
		lbl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    // FULL_SELECTION highlights the whole row rather than only the text cell.
    Table table = new Table(com1, SWT.BORDER | SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);      
    data = new GridData(GridData.FILL_BOTH);
    data.heightHint = 200;
    table.setLayoutData(data);

    TableLayout tlayout = new TableLayout();
    tlayout.addColumnData(new ColumnWeightData(100, true));
    table.setLayout(tlayout);
    
    TableColumn col = new TableColumn(table, SWT.NONE);
    col.setResizable(true);
    
    table.addListener(SWT.Selection,new Listener(){
    	public void handleEvent(Event e){
        // The value is taken from the row text itself, which is the version string added in the
        // loop below.
        selectedVersion = ((TableItem)e.item).getText();
    	}
    });
    // DefaultSelection fires on double-click or Enter and stores the same value as a single click.
    table.addListener(SWT.DefaultSelection,new Listener(){
    	public void handleEvent(Event e){
        selectedVersion = ((TableItem)e.item).getText();
    	}
    });
    
    // one image for all rows, disposed with the table
    final Image img = SolroTor_UIPlugin.getUIPlugin().getImageDescriptor("BLUE_CIRCLE").createImage();
    table.addListener(SWT.Dispose,new Listener(){
    	public void handleEvent(Event e){
        img.dispose();
    	}
    });
    // One row is added per version, in the order of the Vector, so row 0 matches the constructor's
    // default.
    for (int i=0;i<versionVector.size();i++){
      // Create the item
      TableItem tableItem = new TableItem(table,SWT.NONE);
      tableItem.setText((String)versionVector.get(i));
      tableItem.setImage(img);
      tableItem.setImageIndent(1);
    }
    // Select the first item
    table.setSelection(0);
    
		setControl(com1);
	}

  public String getSelectedVersion() {
      return selectedVersion;
  } 
}
