package com.solrotor.eclipse.ui.misc;

import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.ui.PlatformUI;

/**
 * SolroTor_Decorator, the lightweight decorator (org.eclipse.ui.decorators) that marks checked out files
 */
public class SolroTor_Decorator extends LabelProvider implements ILightweightLabelDecorator
{
	public static String ID = "com.solrotor.eclipse.ui.misc.SolroTor_Decorator";

	/**
	 * Returns the decorator the workbench created. When the user has switched it
	 * off, a decorator nobody listens to, so that refresh does nothing.
	 */
	public static SolroTor_Decorator getDecorator()
	{
		IBaseLabelProvider provider = PlatformUI.getWorkbench().getDecoratorManager().getBaseLabelProvider(ID);

		// When the decorator is switched off no workbench instance exists, and instanceof is false
		// for null.
		if (provider instanceof SolroTor_Decorator)
			return (SolroTor_Decorator) provider;

		return new SolroTor_Decorator();
	}

	/**
	 * Files whose status is CHECKED_OUT get the checked out image and text
	 */
	public void decorate(Object element, IDecoration decoration)
	{
		if (!(element instanceof IFile))
			return;

		// An unset property leaves status null, and the equals test below is then false.
		String status = null;
		try
		{
			status = ((IFile) element).getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME);
		}
		catch (CoreException e)
		{
			// A file whose property cannot be read is left undecorated, so that one file does not
			// fail the whole label.
			return;
		}

		if (SolroTor_Constants.CHECKED_OUT_TAG.equals(status))
		{
			decoration.addOverlay(SolroTor_UIPlugin.getUIPlugin().getImageDescriptor(SolroTor_UIPlugin.CHECKED_OUT_IMAGE_DESC));
			decoration.addSuffix(" " + SolroTor_Constants.CHECKED_OUT_TEXT);
		}
	}

	/**
	 * Redecorates all resources; may be called from any thread
	 */
	public void refresh()
	{
		// An event with no element tells listeners that any label may have changed.
		fire(new LabelProviderChangedEvent(this));
	}

	/**
	 * Redecorates one file; may be called from any thread
	 */
	public void refresh(IFile file)
	{
		fire(new LabelProviderChangedEvent(this, file));
	}

	private void fire(final LabelProviderChangedEvent event)
	{
		// Listeners must be told on the UI thread. asyncExec queues the event, so background jobs
		// can call refresh without waiting on the display.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				fireLabelProviderChanged(event);
			}
		});
	}
}
