/*
 * Shows a modal message dialog that lists a project's out-of-sync files in a one-column table,
 * each row labelled with its project-relative path and an editor icon. Selection listeners keep
 * result filled with the selected row indices, which match positions in files. They enable the
 * second button only when exactly one row is selected. A Select All checkbox drives the table
 * selection and is unchecked whenever the selection stops covering every row. Icons created here
 * stay alive until the caller invokes disposeImages after the dialog closes.
 */
package com.solrotor.eclipse.ui.dialogs;

import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

public class SolroTor_ShowOutOfSyncDialog extends MessageDialog {
	/**
	 * Reference to this dialog, which the anonymous listeners use to reach its buttons.
	 */
	private SolroTor_ShowOutOfSyncDialog cMe = null;
	private IProject proj;
	/**
	 * Each element is a Vector describing one file; index 5 holds its absolute path and index 1
	 * the name passed to the editor registry for its icon.
	 */
	private Vector files;
	/**
	 * Images created for table rows, kept so disposeImages can release them.
	 */
	private Vector imageRegistry = new Vector();
    /**
     * Integer row indices of the current selection, rebuilt from scratch on every selection event.
     */
    private Vector result = new Vector();
    private Button allCheck;
    private Table table;

    public SolroTor_ShowOutOfSyncDialog(Shell sh, 
							IProject proj, 
							Vector files) {
        // Button index 0 is Extract, 1 is Compare With Head and 2 is Cancel; the listeners below
        // toggle index 1 by that position.
        super(sh,"Synchronize Files",null,"Files out of sync for project "+proj.getName(),NONE,new String[] {"Extract","Compare With Head","Cancel"},0);
		this.proj = proj;
		this.files = files;
		this.cMe = this;
    }

    public Control createCustomArea(Composite parent) {
        Composite com1 = new Composite(parent, SWT.NONE);
        com1.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		com1.setLayout(layout);

        table = new Table(com1, SWT.MULTI | SWT.BORDER |
        		SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION );

		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 250;
		data.widthHint = 400;
		table.setLayoutData(data);

        TableLayout tlayout = new TableLayout();
        tlayout.addColumnData(new ColumnWeightData(100, true));
        table.setLayout(tlayout);
        TableColumn col = new TableColumn (table,SWT.NONE);
        col.setResizable(true);

        table.addListener (SWT.Selection, new Listener() {
			public void handleEvent (Event e) {
				result.removeAllElements();
				int[] ind = table.getSelectionIndices();
				for (int i=0;i<ind.length;i++) {
					result.add(new Integer(ind[i]));
				}

				// Any selection other than all rows unchecks Select All, so the box never claims
				// every file while only some are chosen.
				if (ind.length != files.size()) allCheck.setSelection(false);
				if (ind.length == 1)
					cMe.getButton(1).setEnabled(true);
				else
					cMe.getButton(1).setEnabled(false);
			}
		});
		// Double-click or Enter gets the same update as a plain selection.
		table.addListener (SWT.DefaultSelection, new Listener() {
			public void handleEvent (Event e) {
				result.removeAllElements();
				int[] ind = table.getSelectionIndices();
				for (int i=0;i<ind.length;i++) {
					result.add(new Integer(ind[i]));
				}

				if (ind.length != files.size()) allCheck.setSelection(false);
				if (ind.length == 1)
					cMe.getButton(1).setEnabled(true);
				else
					cMe.getButton(1).setEnabled(false);
			}
		});

        for (int i=0;i<files.size();i++) {
	        TableItem tableItem = new TableItem (table, SWT.NONE);
			Vector val = (Vector)files.get(i);

			// show the file path relative to the project root
			String text = (String)val.get(5);
			String root_dir_str = proj.getLocation().toOSString();
            // The path must begin with the project location plus one separator: with location
            // /ws/p (length 5) and path /ws/p/src/A.java, substring(6) yields src/A.java.
            tableItem.setText (text.substring(root_dir_str.length()+1));

			Image img = PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor((String)val.get(1)).createImage();
			tableItem.setImage (img);
			if (img != null)
				imageRegistry.add(img);
        }

		allCheck = new Button(com1,SWT.CHECK | SWT.LEFT);
		allCheck.setText("Select All");
		allCheck.setLayoutData (new GridData (GridData.FILL_HORIZONTAL));
		allCheck.addListener (SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				boolean all = allCheck.getSelection();
				if (all) {
					table.selectAll();
					// selectAll does not fire SWT events, so the listener is notified by hand to
					// refresh result and the button state.
					table.notifyListeners(SWT.Selection,new Event());
				} else {
					// Unchecking clears the table only when every row is selected; after a partial
					// selection the table listener has already unchecked the box.
					if (table.getSelectionCount() == files.size()) {
						table.deselectAll();
						table.notifyListeners(SWT.Selection,new Event());
					}
				}
			}
		});
		allCheck.setSelection(false);

		return com1;
    }

    public Vector getSelectedFiles() {
    	return result;
    }

    /**
     * Disposes each image created for rows and then empties the list, so a second call disposes
     * nothing again.
     */
    public void disposeImages() {
		for (int i=0;i<imageRegistry.size();i++) {
			((Image)imageRegistry.get(i)).dispose();
		}
		imageRegistry.removeAllElements();
    }
}
