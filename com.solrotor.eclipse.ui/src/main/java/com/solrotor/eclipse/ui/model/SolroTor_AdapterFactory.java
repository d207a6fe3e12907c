package com.solrotor.eclipse.ui.model;

import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteDir;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteFile;
import com.solrotor.eclipse.core.containers.SolroTor_Server;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.ui.model.IWorkbenchAdapter;

// This class allows for the Spectrum client plugin types to be displayed in
// Eclipse tree views.  Each of the various types in the plugins model is
// to implement the org.eclipse.ui.model.IWorkbenchAdapter.  Using this
// adapter allows the same objects to be displayed in multiple views using
// different images, labels, and default actions.

public class SolroTor_AdapterFactory implements IAdapterFactory {

	/**
	 * One shared adapter per model type serves every object of that type, so these adapters must
	 * not keep per-object state.
	 */
	private Object server_adapter = new SolroTor_ServerAdapter();

	private Object remotedir_adapter = new SolroTor_RemoteDirAdapter();

	private Object remotefile_adapter = new SolroTor_RemoteFileAdapter();

	private Object cr_adapter = new SolroTor_CRAdapter();

	/**
	 * Interface method of IAdapterFactory.  Used to associate the correct
	 * IWorkbenchAdapter interface with the various Spectrum client types.
	 */
	public Object getAdapter(Object adaptableObject, Class adapterType) {

		// The checks run in this order, so an object matching more than one type gets the first
		// adapter. Any other adapter type or object yields null.
		if ((adapterType == IWorkbenchAdapter.class) &&
			(adaptableObject instanceof SolroTor_Server)) {
				return server_adapter;
		}
		if ((adapterType == IWorkbenchAdapter.class) &&
			(adaptableObject instanceof SolroTor_RemoteDir)) {
				return remotedir_adapter;
		}
		if ((adapterType == IWorkbenchAdapter.class) &&
			(adaptableObject instanceof SolroTor_RemoteFile)) {
				return remotefile_adapter;
		}
		if ((adapterType == IWorkbenchAdapter.class) &&
			(adaptableObject instanceof SolroTor_CR)) {
				return cr_adapter;
		}
		return null;
	}

	/**
	 * Interface method of IAdapterFactory.
	 */
	public Class[] getAdapterList() {
		// This must list exactly the adapter types that getAdapter can return.
		return new Class[] { IWorkbenchAdapter.class };
	}
}
