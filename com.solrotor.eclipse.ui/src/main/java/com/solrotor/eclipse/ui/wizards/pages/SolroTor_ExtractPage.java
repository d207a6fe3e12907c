/*
 * Lets the user pick an open workspace project as the target for an extract from the repository
 * reference named in the title, and set the recursive and local-root options. createControl builds
 * the widgets and then calls fillTableViewer, which fills the table with the projects that pass
 * the current combo filter. Selecting a row stores that project and marks the page complete.
 * Refilling the table marks the page incomplete again. The wizard then reads the choices through
 * getProject, getRecurse and useLocalRoot.
 */
package com.solrotor.eclipse.ui.wizards.pages;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.ui.model.AdaptableList;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class SolroTor_ExtractPage extends WizardPage {

	/**
	 * Each shared project's persistent "server" property is compared with this name to decide
	 * whether that project is listed.
	 */
	private String server_name;
	private SolroTor_UIPlugin plugin;
	private TableViewer tableviewer;
	private IProject project;
	private Label error_label;
	private Button recurseCheck, localRoot;
	/**
	 * These defaults match the initial checkbox states set in createControl. When type is 3 no
	 * recursive checkbox exists, so isRecurse stays true.
	 */
	private boolean isRecurse = true, useRoot = false;
	/**
	 * Sets how the recursive checkbox appears: 3 leaves it out, 1 shows it checked but disabled,
	 * and any other value leaves it editable.
	 */
	private int type;

	public SolroTor_ExtractPage(String server_name, int type) {
		// The title carries the reference name followed by a newline and a space. No image is
		// given.
		super("ExtractPage", "Repository Reference: "+server_name+"\n ", null);
		this.server_name = server_name;
		this.plugin = SolroTor_UIPlugin.getUIPlugin();
		this.type = type;
	}

	public void createControl(Composite parent) {
		Composite com1 = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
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
		lbl.setText("Select Project:");
    data = new GridData(GridData.FILL_HORIZONTAL);
    data.horizontalSpan = 2;
    lbl.setLayoutData(data);

    Table table = new Table(com1, SWT.SINGLE |
                          SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
    data = new GridData(GridData.FILL_BOTH);
    data.horizontalSpan = 2;
    data.heightHint = 120;
    table.setLayoutData(data);

    TableLayout tlayout = new TableLayout();
    tlayout.addColumnData(new ColumnWeightData(100, true));
		table.setLayout(tlayout);

		TableColumn col = new TableColumn(table, SWT.NONE);
		col.setResizable(true);

    // Set up the viewer and add the listener
    tableviewer = new TableViewer(table);
    tableviewer.setContentProvider(new WorkbenchContentProvider());
    tableviewer.setLabelProvider(new WorkbenchLabelProvider());

    tableviewer.addSelectionChangedListener (new ISelectionChangedListener(){
			public void selectionChanged(SelectionChangedEvent event)	{
        // The table is SWT.SINGLE, so the first element is the whole selection. It can be cast to
        // IProject because fillTableViewer only puts projects into the input.
        project = (IProject)((IStructuredSelection) tableviewer.getSelection()).getFirstElement();
                setPageComplete(true);
            }
    });

		lbl = new Label(com1, SWT.WRAP);
		lbl.setText("Filter Project List:");
    data = new GridData(GridData.FILL_HORIZONTAL);
    data.horizontalSpan = 1;
    lbl.setLayoutData(data);
		final Combo combo = new Combo(com1, SWT.READ_ONLY);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 200;
		combo.setLayoutData(data);
		combo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The combo index is used directly as the filter: 0 lists unshared projects plus
				// projects shared with this reference, and 1 lists only the shared ones.
				int filter = combo.getSelectionIndex();
				fillTableViewer( filter );
			}
		} );
		combo.add("Show all valid target projects");
		combo.add("Show projects shared with the repository reference");
		// Selecting an item from code does not go through this listener, so the table is filled
		// explicitly at the end of createControl.
		combo.select(0);

		Label gap = new Label(com1, SWT.WRAP);
		gap.setText("");
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		gap.setLayoutData(data);
		
		if(type != 3) {
			recurseCheck = new Button(com1, SWT.CHECK | SWT.LEFT );
			recurseCheck.setText("Recursive");
			data = new GridData (GridData.FILL_HORIZONTAL);
      data.horizontalSpan = 2;
			recurseCheck.setLayoutData(data);
			recurseCheck.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					isRecurse = recurseCheck.getSelection();
				}
			});
			recurseCheck.setSelection(true);
			// For type 1 the box stays checked and cannot be changed, so getRecurse returns true.
			if(type == 1)
				recurseCheck.setEnabled(false);
		}
		
		localRoot = new Button(com1, SWT.CHECK | SWT.LEFT );
		localRoot.setText("Use local root directory (if specified)");
		data = new GridData (GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		localRoot.setLayoutData(data);
		localRoot.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				useRoot = localRoot.getSelection();
			}
		});
		localRoot.setSelection(false);

		setControl(com1);
		// The page starts incomplete and only becomes complete once a project row is selected.
		setPageComplete(false);

		fillTableViewer(0); //Show all
	}

	/**
	 * Rebuilds the table input from the workspace root's members. Example: unshared open A, open B
	 * shared with this reference, and closed C give A and B for filter 0, and only B for filter 1.
	 */
	final void fillTableViewer(int filter) {
		List validTargets = new ArrayList();
		try {
			IResource[] projects = ResourcesPlugin.getWorkspace().getRoot().members();
			for(int i=0;i<projects.length;++i) {
				IResource resource = projects[i];
				if(resource instanceof IProject) {
		  		IProject project = (IProject)resource;
          // Closed or missing projects are skipped. Their team provider and properties are not
          // examined.
          if(project.isAccessible()) {
          	RepositoryProvider provider = RepositoryProvider.getProvider(project);
          	if(provider == null && filter == 0) { //No team provider, add project as valid target
          		validTargets.add(project);
          	} else if (provider != null && provider.getID().equals(SolroTor_RepositoryProvider.ID)
          		&& (project.getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"server"))).equals(
          			this.server_name)){ //Same server as the page, add project as valid target
          		validTargets.add(project);
          	}
          }				
				}
			}
			//Put the valid targets into the table viewer
			AdaptableList input = new AdaptableList ((IProject [])validTargets.toArray (
				new IProject [validTargets.size ()]));
			// AdaptableList wraps the projects so that the workbench content and label providers
			// can show their names and icons.
			tableviewer.setInput(input);
			// Completion is cleared because the previously selected project may not be in the new
			// list.
			setPageComplete(false);
		}catch(CoreException ce) {
			// A CoreException from listing members or reading the server property puts a short
			// error in the page header and its message in error_label. The table is then disabled,
			// so no project can be picked.
			setErrorMessage("ERROR: \n");
			error_label.setText(ce.getMessage()+"\n ");
			tableviewer.getTable().setEnabled(false);
		}
	}

	public IProject getProject() {
		// Null until the user selects a row in the table.
		return project;
	}

	public boolean getRecurse() {
		return isRecurse;
	}

	public boolean useLocalRoot() {
		return useRoot;
	}
}
