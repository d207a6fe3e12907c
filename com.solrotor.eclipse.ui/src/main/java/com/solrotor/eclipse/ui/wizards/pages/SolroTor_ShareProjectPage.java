/*
 * Lets the user pick the SolroTor server and local root directory while sharing a project.
 * Configured server roots from the core server manager fill a single-column table, and the first
 * one is preselected. The selection listener copies the selected server into a field and marks the
 * page complete. The local root text field starts from the path given to the constructor. The
 * wizard reads both choices back through getSelectedServer and getRootDir.
 */
package com.solrotor.eclipse.ui.wizards.pages;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.model.AdaptableList;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Wizard to select the server when sharing a project
 */

public class SolroTor_ShareProjectPage extends WizardPage {
    private SolroTor_UIPlugin plugin = SolroTor_UIPlugin.getUIPlugin();
    /**
     * Initial value for the root directory field; it must be non-null, since createControl calls
     * toOSString on it.
     */
    private IPath local_root_dir;  
    private TableViewer tableviewer;
    private Text rootDir;
    /**
     * Set only by the table's selection listener and null until a selection occurs.
     */
    private SolroTor_Server server;
  
    public SolroTor_ShareProjectPage(IPath rootdir) {
        super("ShareProjectPage", "Share Project with SolroTor", null);
    	local_root_dir = rootdir;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
     */
    public void createControl(Composite parent) {
        // top level group
        Composite composite = new Composite(parent,SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);
        GridData data = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(data);
        Label label = new Label (composite,SWT.WRAP);
        label.setText("Select Server:");
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = 2;
        label.setLayoutData(data);
        // SINGLE allows at most one server to be selected, and FULL_SELECTION highlights the whole
        // row.
        Table table = new Table(composite, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL |
                SWT.FULL_SELECTION | SWT.BORDER);
        data = new GridData(GridData.FILL_BOTH);
        data.horizontalSpan = 2;
        table.setLayoutData(data);
        // The one column carries all the weight, so it takes the table's full width and resizes
        // along with it.
        TableLayout tlayout = new TableLayout();
        tlayout.addColumnData(new ColumnWeightData(100,true));
        table.setLayout(tlayout);
        TableColumn col = new TableColumn(table,SWT.NONE);
        col.setResizable(true);
        tableviewer = new TableViewer(table);
        // The workbench providers get each row's label and icon through the workbench adapter of
        // each element, and the AdaptableList input supplies the servers as the table's rows.
        tableviewer.setContentProvider(new WorkbenchContentProvider());
        tableviewer.setLabelProvider(new WorkbenchLabelProvider());
        tableviewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
            	// Any selection change marks the page complete and stores the first selected
            	// element; an empty selection stores null.
            	server = (SolroTor_Server) ((IStructuredSelection)tableviewer.getSelection()).getFirstElement();
                setPageComplete(true);
            }
        });
    
        // A blank two-column row separates the table from the root directory row.
        Label gap = new Label(composite,SWT.WRAP);
        gap.setText(" ");
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = 2;
        gap.setLayoutData(data);
        // The label takes the first column and the text field, which grabs the extra width, takes
        // the second.
        Label rootLabel = new Label(composite, SWT.WRAP);
        rootLabel.setText("Local Root Directory: ");
        rootLabel.setLayoutData(new GridData());
        
        rootDir = new Text(composite, SWT.BORDER|SWT.SINGLE);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.verticalAlignment = GridData.CENTER;
        data.grabExcessVerticalSpace = false;
        data.grabExcessHorizontalSpace = true;
        data.widthHint = 200;
        rootDir.setLayoutData(data);
        rootDir.setText(local_root_dir.toOSString());
        
        setControl(composite);
	    // Filling runs after the viewer and field exist; its preselection fires the listener
	    // above, so the first server is recorded and the page is complete before any user action.
	    fillTableViewer();
    }
  
    private void fillTableViewer() {
        // The server array is wrapped in an AdaptableList, which becomes the viewer's input; an
        // empty array leaves the table empty and the page incomplete.
        SolroTor_Server [] servers = SolroTor_CorePlugin.getServerManager().getServerRoots();
        AdaptableList input = new AdaptableList(servers);
        tableviewer.setInput(input);
        // preselect the first server, if any are configured
        if (servers.length > 0) {
            tableviewer.setSelection(new StructuredSelection(servers[0]));
        }
    }
    
    /**
     * Returns null when no server has been selected, for example when none are configured.
     */
    public SolroTor_Server getSelectedServer() {
    	return server;
    }
    
    public String getRootDir() {
    	// Trims surrounding whitespace, so " C:\work " becomes "C:\work".
    	return rootDir.getText().trim();
    }
}
