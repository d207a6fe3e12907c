/*
 * Builds a wizard page where the user picks one change request on a named server and, optionally,
 * several generics to add common to. createControl lays out two panes in a vertical sash.
 * fillTableViewer then loads the user's CRs through SpectrumSCM_CRWrapper, and fillGenericsTable
 * loads related generics through SpectrumSCM_AuthManager. The CR selection listener stores the
 * chosen SolroTor_CR and drives page completion, while the generics listeners keep commonGenerics
 * equal to the current selection. Callers read both through getCR and getCommonGenerics. Load
 * failures disable the affected table and write their reason into error_label.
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
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.model.AdaptableList;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;
import scm.eclipse.wrappers.SpectrumSCM_CRWrapper;

public class SolroTor_AddPage extends WizardPage {

    private String server_name;

    /**
     * Holds the text of every row selected in the generics table; it is rebuilt from scratch on
     * each selection event and returned as is by getCommonGenerics.
     */
    private Vector commonGenerics = new Vector();

    private SolroTor_UIPlugin plugin;

    private IPath local_root_dir;

    private TableViewer tableviewer;

    private Table gentable;

    /**
     * The currently selected change request, or null when the viewer selection is empty.
     */
    private SolroTor_CR cr;

    private Label error_label;

    public SolroTor_AddPage(String server_name) {
        super("AddPage", "CR Selection Page", null);
        this.server_name = server_name;
        plugin = SolroTor_UIPlugin.getUIPlugin();
    }

    public void createControl(Composite parent) {
        SashForm layout = new SashForm(parent, SWT.VERTICAL);

        Composite topComp = new Composite(layout, SWT.NONE);
        Composite bottomComp = new Composite(layout, SWT.NONE);

        GridLayout topGrid = new GridLayout();
        GridLayout bottomGrid = new GridLayout();

        // Set after both composites are created, because a SashForm's weights array needs one
        // entry per child; 60/40 gives the CR table the larger share.
        int[] topBottomWeights = { 60, 40 };
        layout.setWeights(topBottomWeights);

        topGrid.numColumns = 1;
        GridData topData = new GridData(GridData.FILL_BOTH);
        topComp.setLayout(topGrid);
        topComp.setLayoutData(topData);

        bottomGrid.numColumns = 1;
        GridData bottomData = new GridData(GridData.FILL_BOTH);
        bottomComp.setLayout(bottomGrid);
        bottomComp.setLayoutData(bottomData);

        // Blank placeholder that fillTableViewer and fillGenericsTable overwrite with the reason a
        // table was disabled.
        error_label = new Label(topComp, SWT.WRAP);
        error_label.setText(" ");
        error_label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label crLabel = new Label(topComp, SWT.WRAP);
        crLabel.setText("Select Change Request:");
        crLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Table table = new Table(topComp, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
        topData = new GridData(GridData.FILL_BOTH);
        table.setLayoutData(topData);
        TableLayout tlayout = new TableLayout();
        // A single column weighted 100 takes the whole table width.
        tlayout.addColumnData(new ColumnWeightData(100, true));
        table.setLayout(tlayout);
        TableColumn col = new TableColumn(table, SWT.NONE);
        col.setResizable(true);

        tableviewer = new TableViewer(table);
        // Both providers work on the SolroTor_CR elements that fillTableViewer wraps in an
        // AdaptableList.
        tableviewer.setContentProvider(new WorkbenchContentProvider());
        tableviewer.setLabelProvider(new WorkbenchLabelProvider());

        tableviewer.addSelectionChangedListener(new ISelectionChangedListener() {

            public void selectionChanged(SelectionChangedEvent event) {
                // The table allows only a single selection, so the first element is the only one;
                // clearing the selection makes cr null and marks the page incomplete.
                cr = (SolroTor_CR) ((IStructuredSelection) tableviewer.getSelection()).getFirstElement();
                setPageComplete(cr != null);
            }

        });

        Label gap = new Label(bottomComp, SWT.WRAP);
        gap.setText("");
        bottomData = new GridData(GridData.FILL_HORIZONTAL);
        gap.setLayoutData(bottomData);

        Label genlbl = new Label(bottomComp, SWT.WRAP);
        genlbl.setText("Add Common to Generics:");
        genlbl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        gentable = new Table(bottomComp, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
        bottomData = new GridData(GridData.FILL_BOTH);
        gentable.setLayoutData(bottomData);
        TableLayout genlayout = new TableLayout();
        genlayout.addColumnData(new ColumnWeightData(100, true));
        gentable.setLayout(genlayout);
        TableColumn gencol = new TableColumn(gentable, SWT.NONE);
        gencol.setResizable(true);

        // Selection and DefaultSelection (double-click or Enter) both rebuild commonGenerics from
        // all selected items, so it mirrors the multi-selection after either event.
        gentable.addListener(SWT.Selection, new Listener() {

            public void handleEvent(Event e) {
                commonGenerics.removeAllElements();
                TableItem[] selected = gentable.getSelection();
                for (int i = 0; i < selected.length; i++) {
                    commonGenerics.add(selected[i].getText());
                }
            }
        });

        gentable.addListener(SWT.DefaultSelection, new Listener() {

            public void handleEvent(Event e) {
                commonGenerics.removeAllElements();
                TableItem[] selected = gentable.getSelection();
                for (int i = 0; i < selected.length; i++) {
                    commonGenerics.add(selected[i].getText());
                }
            }
        });

        setControl(layout);
        // The page starts incomplete, so Finish stays disabled until a CR is selected; the tables
        // are filled only after the control is set.
        setPageComplete(false);
        fillTableViewer();
        fillGenericsTable();
    }

    private void fillTableViewer() {
        // An unknown server name disables the CR table and stops before any server call.
        if (!SolroTor_CorePlugin.getServerManager().checkName(server_name)) {
            setErrorMessage("ERROR: \n");
            error_label.setText("Server does not exist !! \n ");
            tableviewer.getTable().setEnabled(false);
            return;
        }

        SolroTor_Server svr = SolroTor_CorePlugin.getServerManager().getServer(server_name);
        Vector in = null;
        try {
            in = SpectrumSCM_CRWrapper.getCRs(svr.getServerVector());
        }
        catch (Exception e) {
            setErrorMessage("ERROR: \n");
            error_label.setText(e.getMessage() + "\n ");
            tableviewer.getTable().setEnabled(false);
            return;
        }
        // A null or empty result is handled like an error: the table is disabled and the label
        // says no CRs are assigned.
        if (in == null || in.size() == 0) {
            setErrorMessage("ERROR: \n");
            error_label.setText("There are no CRs currently assigned to the user \n ");
            tableviewer.getTable().setEnabled(false);
            return;
        }

        // if there are crs for this user
        SolroTor_CR[] result = new SolroTor_CR[in.size()];

        for (int i = 0; i < in.size(); i++) {
            Vector val = (Vector) in.get(i);
            // Each row vector is wrapped together with the server vector, so each SolroTor_CR
            // carries the server it was loaded from.
            result[i] = new SolroTor_CR(val, svr.getServerVector());
        }

        // now put them into the table viewer
        AdaptableList input = new AdaptableList(result);
        tableviewer.setInput(input);
    }

    private void fillGenericsTable() {
        SolroTor_Server svr = SolroTor_CorePlugin.getServerManager().getServer(server_name);
        Vector in = null;

        Vector values = null;

        // This runs after fillTableViewer, so a failure here replaces any message that method left
        // in error_label.
        try {
            values = svr.getServerVector(); 
            in = SpectrumSCM_AuthManager.getRelativeGenerics(values);
        }
        catch (Exception e) {
            setErrorMessage("ERROR: \n");
            error_label.setText(e.getMessage() + "\n ");
            gentable.setEnabled(false);
            return;
        }

        // A null result disables the table without a message.
        if (in == null) {
            gentable.setEnabled(false);
            return;
        }

        // Removes the entry equal to index 4 of the server vector, so that generic is not offered.
        // For example, a result of [A, B] with index 4 equal to A leaves only B; if nothing
        // remains, the table is disabled.
        in.removeElement((String) values.get(4));

        if (in.size() == 0) {
            gentable.setEnabled(false);
            return;
        }

        // Adds one row per remaining generic name, in the order returned.
        for (int i = 0; i < in.size(); i++) {
            TableItem tableItem = new TableItem(gentable, SWT.NONE);
            tableItem.setText((String) in.get(i));
        }
    }

    public SolroTor_CR getCR() {
        return cr;
    }

    public Vector getCommonGenerics() {
        return commonGenerics;
    }
}
