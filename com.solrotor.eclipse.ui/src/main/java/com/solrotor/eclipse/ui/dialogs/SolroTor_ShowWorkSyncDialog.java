/*
 * Shows a resizable dialog listing the files that differ between the workspace and the repository,
 * and lets the user pick some of them and one of seven actions. setTableData, called while
 * createCustomArea builds the widgets, walks the TreeMap of difference type to Vector of entries
 * and adds one table row per entry, tagged with one shared image per difference type. Each
 * selection event rebuilds the result vector and enables only the buttons that every selected
 * row's image allows. An action button closes the dialog through buttonPressed with its code, and
 * the caller then reads getSelectedFiles. The images stay allocated until disposeImages runs.
 */
package com.solrotor.eclipse.ui.dialogs;

import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.actions.SolroTor_WorkspaceSync;

import java.io.File;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * This dialog handles the working synchronization dialog window
 */
public class SolroTor_ShowWorkSyncDialog extends MessageDialog implements SelectionListener, MouseTrackListener
{
	private SolroTor_ShowWorkSyncDialog cMe=null;
	/**
	 * The only bottom-row button. Pressing it yields return code 0, which differs from every
	 * action code 1 to 7.
	 */
	private static String[] cOptions={"Cancel"};

	private IProject cProj;
	private IFolder cFolder;
	/**
	 * Keys are Integer difference types compared against SolroTor_WorkspaceSync constants; values
	 * are Vectors of IFile or String. Being a TreeMap, rows are added in ascending key order.
	 */
	private TreeMap cSyncDiffs;
	/**
	 * Entries behind the table rows, filled by setTableData; handleTableSelection looks them up by
	 * table selection index.
	 */
	private Vector cTableRows;

	/**
	 * Same Vector instance for the dialog's lifetime; cleared and refilled on every selection
	 * event and handed out by getSelectedFiles.
	 */
	private Vector result=new Vector();

	// Images
	private Image addSourceImage=null;
	/**
	 * Each image is created lazily, once per difference type, and shared by its rows;
	 * handleTableSelection and mouseHover compare against these by identity to learn a row's type.
	 */
	private Image checkInImage=null;
	private Image checkOutImage=null;
	private Image mergeImage=null;

	// Buttons
	private Button allCheck;
	/**
	 * These codes become the dialog's return code through buttonPressed, so the caller can tell
	 * which action was chosen.
	 */
	private Button extractButt; public static int extractCode=1;
	private Button addSourceButt; public static int addSourceCode=2;
	private Button checkInButt; public static int checkInCode=3;
	private Button unlockButt; public static int unlockCode=4;
	private Button compareButt; public static int compareCode=5;
	private Button mergeButt; public static int mergeCode=6;
	private Button forceLoadButt; public static int forceLoadCode=7;

	// Main table
	Table table;


	public SolroTor_ShowWorkSyncDialog(Shell sh, IProject proj, TreeMap syncDiffs)
	{
		// NONE means no message icon; the last argument makes the single Cancel button the
		// default.
		super(sh, "Synchronize Files", null, "Files out of sync for project " + proj.getName(), NONE, cOptions, 0);
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);
		cProj=proj;
		cFolder=null;
		cSyncDiffs=syncDiffs;
		cMe=this;
	}
	/**
	 * The folder variant takes the project from the folder, so the message still names the
	 * project.
	 */
	public SolroTor_ShowWorkSyncDialog(Shell sh, IFolder folder, TreeMap syncDiffs)
	{
		super(sh, "Synchronize Files", null, "Files out of sync for project " + folder.getProject().getName(), NONE, cOptions, 0);
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);
		cProj=folder.getProject();
		cFolder=folder;
		cSyncDiffs=syncDiffs;
		cMe=this;
	}

	/**
	 * Builds a four-column grid: the table spans all four columns, then comes the Select All row,
	 * then seven equal-width buttons wrapping four and three. Every button starts disabled until
	 * rows are selected.
	 */
	public Control createCustomArea(Composite parent) 
	{
		Composite com1=new Composite(parent, SWT.NONE);
		com1.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout layout=new GridLayout();
		layout.numColumns=4;
		layout.makeColumnsEqualWidth=true;
		com1.setLayout(layout);

		// Main table
		table=new Table(com1, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		GridData data=new GridData(GridData.FILL_BOTH);
		data.heightHint=250;
		data.widthHint=400;
		data.horizontalSpan=4;
		table.setLayoutData(data);

		// One column weighted to take the full table width.
		TableLayout tlayout=new TableLayout();
		tlayout.addColumnData(new ColumnWeightData(100, true));
		table.setLayout(tlayout);

		TableColumn col=new TableColumn(table, SWT.NONE);
		col.setResizable(true);

		table.addListener(SWT.Selection,
			new Listener()
			{
				public void handleEvent(Event e)
				{
					handleTableSelection();
				}
			}
		);	
		table.addControlListener(
			new ControlAdapter()
			{
				public void controlResized(ControlEvent e)
				{
					// Fits the sole column to its widest text on every resize, so the horizontal
					// scroll bar can reach long paths.
					table.getColumn(0).pack();
				}
			}
		);
		table.addMouseTrackListener(this);
		// Must run after the table exists because it creates TableItems on it.
		setTableData();

		allCheck=new Button(com1, SWT.CHECK | SWT.LEFT | SWT.TOP);
		allCheck.setText("Select All");
		data=new GridData(GridData.GRAB_HORIZONTAL);
		data.horizontalSpan=1;
		allCheck.setLayoutData(data);	
		allCheck.addListener(SWT.Selection, 
			new Listener()
			{
				public void handleEvent(Event event)
				{
					boolean all=allCheck.getSelection();
					if (all)
					{
						table.selectAll();
						// Programmatic selectAll does not fire SWT selection events, so the
						// listeners are notified by hand so that handleTableSelection refreshes
						// result and the buttons.
						table.notifyListeners(SWT.Selection, new Event());
					}
					else
					{
						// Unchecking clears the selection only while every row is selected; a
						// partial selection the user made is left alone.
						if (table.getSelectionCount()==cTableRows.size())
						{
							table.deselectAll();
							table.notifyListeners(SWT.Selection, new Event());
						}
					}
				}
			}
		);
		allCheck.setSelection(false);
		// Three empty labels fill the rest of the Select All row so the buttons start on a fresh
		// row.
		new Label(com1, SWT.NONE);
		new Label(com1, SWT.NONE);
		new Label(com1, SWT.NONE);

		extractButt=new Button(com1, SWT.PUSH | SWT.CENTER);
		extractButt.setText("Extract");
		data=new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan=1;
		extractButt.setLayoutData(data);	
		extractButt.setEnabled(false);
		extractButt.addSelectionListener(this);

		addSourceButt=new Button(com1, SWT.PUSH | SWT.CENTER);
		addSourceButt.setText("Add Source");
		data=new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan=1;
		addSourceButt.setLayoutData(data);	
		addSourceButt.setEnabled(false);
		addSourceButt.addSelectionListener(this);

		checkInButt=new Button(com1, SWT.PUSH | SWT.CENTER);
		checkInButt.setText("Check In");
		data=new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan=1;
		checkInButt.setLayoutData(data);	
		checkInButt.setEnabled(false);
		checkInButt.addSelectionListener(this);

		unlockButt=new Button(com1, SWT.PUSH | SWT.CENTER);
		unlockButt.setText("Unlock");
		data=new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan=1;
		unlockButt.setLayoutData(data);	
		unlockButt.setEnabled(false);
		unlockButt.addSelectionListener(this);

		compareButt=new Button(com1, SWT.PUSH | SWT.CENTER);
		compareButt.setText("Compare");
		data=new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan=1;
		compareButt.setLayoutData(data);	
		compareButt.setEnabled(false);
		compareButt.addSelectionListener(this);

		mergeButt=new Button(com1, SWT.PUSH | SWT.CENTER);
		mergeButt.setText("Merge");
		data=new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan=1;
		mergeButt.setLayoutData(data);	
		mergeButt.setEnabled(false);
		mergeButt.addSelectionListener(this);

		forceLoadButt=new Button(com1, SWT.PUSH | SWT.CENTER);
		forceLoadButt.setText("Force Load");
		data=new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan=1;
		forceLoadButt.setLayoutData(data);	
		forceLoadButt.setEnabled(false);
		forceLoadButt.addSelectionListener(this);

		return com1;
	}

	public Vector getSelectedFiles() { return(result); }
	/**
	 * Resetting each field to null lets a later setTableData create fresh images.
	 */
	public void disposeImages()
	{
		if (addSourceImage!=null) { addSourceImage.dispose(); addSourceImage=null; }
		if (checkInImage!=null) { checkInImage.dispose(); checkInImage=null; }
		if (checkOutImage!=null) { checkOutImage.dispose(); checkOutImage=null; }
		if (mergeImage!=null) { mergeImage.dispose(); mergeImage=null; }
	}

	/**
	 * If items are selected on the table, enable/disable buttons as needed
	 */
	private void handleTableSelection()
	{
		// Every button is first enabled if anything is selected, then each selected row disables
		// the actions its type does not allow, so the enabled set is the intersection. Example: a
		// Check-in row leaves Check In, Unlock and Compare; adding a Merge row also removes Check
		// In and Unlock, leaving only Compare.
		result.removeAllElements();
		int[] ind=table.getSelectionIndices();
		// Any selection short of the full list unchecks Select All.
		if (ind.length!=cTableRows.size()) { allCheck.setSelection(false); }

		boolean any=ind.length>0;
		extractButt.setEnabled(any); addSourceButt.setEnabled(any); checkInButt.setEnabled(any);
		unlockButt.setEnabled(any); compareButt.setEnabled(any); mergeButt.setEnabled(any); forceLoadButt.setEnabled(any);
		for (int i=0; i<ind.length; i++)
		{
			// Maps a table index to its entry by position in cTableRows.
			result.add(cTableRows.elementAt(ind[i]));

			TableItem it=table.getItem(ind[i]);
			if (it!=null)
			{
				Image img=it.getImage();
				if (img==addSourceImage)
				{
					extractButt.setEnabled(false); checkInButt.setEnabled(false); 
					unlockButt.setEnabled(false); compareButt.setEnabled(false); mergeButt.setEnabled(false); forceLoadButt.setEnabled(false);

				}
				else if (img==checkInImage)
				{
					extractButt.setEnabled(false); addSourceButt.setEnabled(false); 
					mergeButt.setEnabled(false); forceLoadButt.setEnabled(false);
				}
				else if (img==checkOutImage)
				{
					addSourceButt.setEnabled(false); checkInButt.setEnabled(false); 
					unlockButt.setEnabled(false); compareButt.setEnabled(false); mergeButt.setEnabled(false); forceLoadButt.setEnabled(false);
				}
				else if (img==mergeImage)
				{
					addSourceButt.setEnabled(false); checkInButt.setEnabled(false); unlockButt.setEnabled(false); 
				}
				else
				{
					// A row whose image matches none of the four types disables every button.
					extractButt.setEnabled(false); addSourceButt.setEnabled(false); checkInButt.setEnabled(false); 
					unlockButt.setEnabled(false); compareButt.setEnabled(false); mergeButt.setEnabled(false); forceLoadButt.setEnabled(false);
				}
			}

		}
	}

	/**
	 * Sets the data (images and strings) into the files list
	 */
	private void setTableData()
	{
		cTableRows=new Vector();
		Iterator iter=cSyncDiffs.keySet().iterator();
		while (iter.hasNext())
		{
			Integer diffType=(Integer)iter.next();
			Vector vals=(Vector)cSyncDiffs.get(diffType);
			// An unrecognised difference type leaves img null and keyText empty, so its rows show
			// only " - path" with no image.
			Image img=null;
			String keyText="";
			SolroTor_UIPlugin uip=SolroTor_UIPlugin.getUIPlugin();
			if (diffType.equals(SolroTor_WorkspaceSync.OUTGOING_NEW))
			{
				// Created only the first time this type appears.
				if (addSourceImage==null) { addSourceImage=uip.getImageDescriptor(SolroTor_UIPlugin.ADD_SOURCE_IMAGE_DESC).createImage(); }
				img=addSourceImage;
				keyText="Add Source";
			}
			else if (diffType.equals(SolroTor_WorkspaceSync.CHECKED_OUT))
			{
				if (checkInImage==null) { checkInImage=uip.getImageDescriptor(SolroTor_UIPlugin.CHECK_IN_IMAGE_DESC).createImage(); }
				img=checkInImage;
				keyText="Check-in    ";
			}
			else if (diffType.equals(SolroTor_WorkspaceSync.INCOMING_NEW))
			{
				if (checkOutImage==null) { checkOutImage=uip.getImageDescriptor(SolroTor_UIPlugin.CHECK_OUT_IMAGE_DESC).createImage(); }
				img=checkOutImage;
				keyText="Extract       ";
			}
			else if (diffType.equals(SolroTor_WorkspaceSync.OUT_OF_SYNC))
			{
				if (mergeImage==null) { mergeImage=uip.getImageDescriptor(SolroTor_UIPlugin.MERGE_IMAGE_DESC).createImage(); }
				img=mergeImage;
				keyText="Merge       ";
			}
			Iterator valIter=vals.iterator();
			while (valIter.hasNext())
			{
				Object val=valIter.next();
				TableItem tableItem=new TableItem(table, SWT.NONE);
				if (val instanceof IFile)
				{
					IFile ifi=(IFile)val;
					// The row shows the project-relative path, while the IFile itself is kept as
					// the entry.
					tableItem.setText(" " + keyText + " - " + ifi.getProjectRelativePath().toString());
					cTableRows.add(ifi);
				}
				else if (val instanceof String)
				{
					String tmpVal=(String)val;
					// Example: "src\a\B.java" becomes "src/a/B.java", and the converted string is
					// what gets stored as the entry.
					if (!(File.separator.equals("/")))
					{
						// Show paths with forward slashes on platforms using a different separator
						tmpVal=tmpVal.replaceAll("\\\\", "/");
					}
					tableItem.setText(" " + keyText + " - " + tmpVal);	
					cTableRows.add(tmpVal);
				}
				else
				{
					// This row is shown but no entry is added to cTableRows.
					tableItem.setText("Invalid item type [" + val.getClass().getName() + "]");
				}
				tableItem.setImage(img);	
			}

		}

	}

	public void widgetSelected(SelectionEvent e)
	{
		// buttonPressed from the dialog base sets the return code to the matching action code and
		// closes the dialog.
		if (e.getSource()==extractButt) { buttonPressed(extractCode); }
		else if (e.getSource()==addSourceButt) { buttonPressed(addSourceCode); }
		else if (e.getSource()==checkInButt) { buttonPressed(checkInCode); }
		else if (e.getSource()==unlockButt) { buttonPressed(unlockCode); }
		else if (e.getSource()==compareButt) { buttonPressed(compareCode); }
		else if (e.getSource()==mergeButt) { buttonPressed(mergeCode); }
		else if (e.getSource()==forceLoadButt) { buttonPressed(forceLoadCode); }
	}
	public void widgetDefaultSelected(SelectionEvent e){}

	public void mouseEnter(MouseEvent e) { }
	public void mouseExit(MouseEvent e) { }
	/**
	 * Finds the row under the pointer and builds a tooltip from the path plus a sentence chosen by
	 * the row's image. The path is the text after the first " - ", so " Merge - src/a.c" gives
	 * "src/a.c".
	 */
	public void mouseHover(MouseEvent e) 
	{
		TableItem it=table.getItem(new Point(e.x, e.y));
		// Hovering empty table area clears the tooltip instead of leaving a stale one.
		if (it==null) { table.setToolTipText(null); return; }

		int row=table.indexOf(it);
		if (row==-1) { table.setToolTipText(null); return; }


		// Figure out what image we have, based on that we know the file and operation to perform
		Image img=it.getImage();
		String txt=it.getText();
		int ind=txt.indexOf(" - ");
		if (ind!=-1) { txt=txt.substring(ind+3); }

		if (img==addSourceImage)
		{ table.setToolTipText(txt + "\nItem is new to the Eclipse workspace and needs to be added to the SolroTor repository"); }
		else if (img==checkInImage)
		{ table.setToolTipText(txt + "\nItem is checked-out to the Eclipse workspace and needs to be checked back into to the SolroTor repository"); }
		else if (img==checkOutImage)
		{ table.setToolTipText(txt + "\nItem is new to the SolroTor repository and needs to be extracted into the Eclipse workspace"); }
		else if (img==mergeImage)
		{ table.setToolTipText(txt + "\nItem is different between the Eclipse workspace and the SolroTor repository and therefore needs to be merged or loaded"); }
		else { table.setToolTipText(txt + "\nUnrecognized image on row " + row); }
	}

	private void logStatus(Status stat) { SolroTor_UIPlugin.logStatus(stat); }
	private void logMessage(String msg)
	{
		// Wraps the text as an INFO status with code OK and no exception before handing it to the
		// plugin log.
		Status stat=new Status(IStatus.INFO, "showWorkSyncDialog", IStatus.OK, msg, null);
		SolroTor_UIPlugin.logStatus(stat);
	}


}
