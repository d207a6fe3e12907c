/*
 * Watches for the closing of one compare editor and, when it closes, offers to check in or unlock
 * each side of the comparison that is checked out. The constructor captures four things: the input
 * to watch, the shell for dialogs, and the workbench part and selection to hand to the actions.
 * partClosed uses them to run SolroTor_CheckinConcurrentAction or SolroTor_UnlockAction, deletes
 * the right side's temporary file, and then unregisters itself from the active page. The other
 * listener callbacks do nothing.
 */
package com.solrotor.eclipse.ui.misc;

import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.actions.SolroTor_CheckinConcurrentAction;
import com.solrotor.eclipse.ui.actions.SolroTor_UnlockAction;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;

/**
 * SolroTor_PartListener, a class to listen for the event of a editor window closing
 */
public class SolroTor_PartListener implements IPartListener
{
	/**
	 * Compared by reference with the closing editor's input, so only this exact object triggers
	 * handling.
	 */
	private IEditorInput cInput = null;

	private Shell cShell = null;

	private IWorkbenchPart cWbenchPart = null;

	/**
	 * Supplies the file when the compare input yields none, and is passed to both actions as their
	 * selection.
	 */
	private IStructuredSelection cSelection = null;

	/**
	 * SolroTor_PartListener constructor
	 * @param ii
	 * @param sh
	 * @param ip
	 * @param iss
	 */
	public SolroTor_PartListener(IEditorInput ii, Shell sh, IWorkbenchPart ip, IStructuredSelection iss)
	{
		cInput = ii;
		cShell = sh;
		cWbenchPart = ip;
		cSelection = iss;
	}

	/**
	 * Fired when the compare window closes.
	 */
	public void partClosed(IWorkbenchPart workbenchPart)
	{
		if (workbenchPart == null || !(workbenchPart instanceof IEditorPart))
			return;

		IEditorPart iep = (IEditorPart) workbenchPart;
		IEditorInput ii = iep.getEditorInput();

		// This is an identity check, not equals, so a different editor with an equal input is
		// ignored and the listener stays registered.
		if (ii == null || ii != cInput)
			return;

		//
		// Could be a local or remote file, we need to find out
		//
		for (int i = 0; i < 2; i++)
		{
			// Pass 0 handles the left side and pass 1 the right, and each pass asks the user
			// separately.
			String sSide = null;
			boolean isCheckedOut = false;
			SolroTor_CompareEditorInput cei = (SolroTor_CompareEditorInput) ii;
			IFile ifi = null;
			try
			{
				ifi = cei.getFile();

				// 0 = left (local)
				// 1 = right (remote)
				if (i == 0)
				{
					sSide = "left";
					isCheckedOut = cei.isLeftCheckedOut();
				}
				else
				{
					sSide = "right";
					isCheckedOut = cei.isRightCheckedOut();
				}
			}
			catch (Exception e)
			{
				// If reading the input fails, isCheckedOut stays false, so that side is skipped
				// and no dialog appears.
				ifi = null;
			}

			IFile file;
			if (ifi != null)
			{
				file = ifi;
			}
			else
			{
				// Reached when getFile returns null without throwing; the selection's first
				// element is then taken as the file.
				file = (IFile) cSelection.getFirstElement();
			}

			if (isCheckedOut)
			{
				String buttonLabels[] = new String[3];
				buttonLabels[0] = "Checkin";
				buttonLabels[1] = "Unlock";
				buttonLabels[2] = "Cancel";

				int result = 2;
				MessageDialog msgDialog =
					new MessageDialog(
						cShell,
						"Checkin/Unlock",
						null,
						"File " + file.getName() + " is checked out for edit.\n" +
							"Do you want to checkin or unlock the file ?",
						MessageDialog.QUESTION,
						buttonLabels,
						0);

				// open returns the index of the pressed button: 0 is Checkin, 1 is Unlock and 2 is
				// Cancel. Any other value leads only to the temp-file cleanup below.
				result = msgDialog.open();
				if (result == 0)
				{
					// Checkin the file
					//
					SolroTor_CheckinConcurrentAction checkin = new SolroTor_CheckinConcurrentAction();
					if (sSide.equals("right"))
					{
						try
						{
							// setContents is refused on a read-only resource, so the flag is
							// cleared first. The right side's stream then overwrites the workspace
							// file, forcing past sync checks and keeping local history, so the
							// checkin sends the right side's contents.
							if (file.isReadOnly())
							{
								file.setReadOnly(false);
							}

							// Modify the file before checking in
							file.setContents(cei.getRightStream(), true, true, null);
						}
						catch (Exception ce)
						{
							// Record the error and go on
							Status errorStat =
								new Status(
									Status.ERROR,
									"PartListener::partClosed",
									0,
									"Unable to open stream to right file, exception: " + ce.getMessage(),
									ce);
							SolroTor_UIPlugin.logStatus(errorStat);
							// The right side is the last pass, so this ends the loop. It skips
							// both the checkin and the temp-file deletion, and the listener is
							// then removed.
							continue;
						}
					}
					checkin.setFile(file);
					// The action is primed like a menu action, with the active part and the
					// selection set first, then run with a null IAction.
					checkin.setActivePart(null, cWbenchPart);
					checkin.selectionChanged(null, cSelection);
					checkin.run(null);

				}
				else if (result == 1)
				{
					// Unlock the file
					//
					SolroTor_UnlockAction unlock = new SolroTor_UnlockAction();
					unlock.setFile(file);
					unlock.setActivePart(null, cWbenchPart);
					unlock.selectionChanged(null, cSelection);
					unlock.run(null);
				}

				// This runs after Checkin, Unlock or Cancel alike.
				if (sSide.equals("right"))
				{
					//delete the file
					cei.deleteTempFile();
				}
			}
		}
		// Reached only for the watched editor, so the handling happens once, while unrelated
		// closes leave the listener registered.
		SolroTor_UIPlugin.getActivePage().removePartListener(this);
	}
	/* (non-Javadoc)
	* @see org.eclipse.ui.IPartListener#partActivated(org.eclipse.ui.IWorkbenchPart)
	*/
	public void partActivated(IWorkbenchPart part)
	{
	}

	/* (non-Javadoc)
	* @see org.eclipse.ui.IPartListener#partBroughtToTop(org.eclipse.ui.IWorkbenchPart)
	*/
	public void partBroughtToTop(IWorkbenchPart part)
	{
	}

	/* (non-Javadoc)
	* @see org.eclipse.ui.IPartListener#partDeactivated(org.eclipse.ui.IWorkbenchPart)
	*/
	public void partDeactivated(IWorkbenchPart part)
	{
	}

	/* (non-Javadoc)
	* @see org.eclipse.ui.IPartListener#partOpened(org.eclipse.ui.IWorkbenchPart)
	*/
	public void partOpened(IWorkbenchPart part)
	{
	}
}
