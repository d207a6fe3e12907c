/*
 * Starts the core and UI plug-ins in a running workbench and checks their basic services. The
 * server manager saves a reference to the state location, and a second manager reads it back. Each
 * repository container type adapts to IWorkbenchAdapter with the expected label, every listed
 * image key yields a loadable image, and both views open.
 */
package com.solrotor.eclipse.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.junit.Test;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteDir;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteFile;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;

/** J0: the two plug-ins start in the workbench. */
public class SolroTor_PluginStartTest {
	/**
	 * Connection values in the order host, port, user, project, generic; the tests expect a server
	 * built from them to be named admin@localhost:1099 (Demo->main).
	 */
	static final Vector<String> ADMIN = new Vector<>(Arrays.asList("localhost", "1099", "admin", "Demo", "main"));

	@Test
	public void serverManagerLoadsTheServersSavedInTheStateLocation() throws Exception {
		SolroTor_TestSupport.reset();
		SolroTor_ServerManager manager = SolroTor_CorePlugin.getServerManager();
		assertNotNull(manager);
		manager.addServer(ADMIN, "admin");
		// addServer must already have written the .SolroTorState file into the core plug-in's
		// state location.
		assertTrue(SolroTor_CorePlugin.getCorePlugin().getStateLocation().append(".SolroTorState").toFile().isFile());
		// A separate manager reads the file from disk, so the lookup below proves the reference
		// was saved and is not only held in memory.
		SolroTor_ServerManager loaded = new SolroTor_ServerManager();
		loaded.loadServers();
		SolroTor_Server server = loaded.getServer("admin@localhost:1099 (Demo->main)");
		assertNotNull(server);
		assertEquals(ADMIN, server.getServerVector());
		// Removes the reference so the saved state does not keep it for later tests.
		loaded.removeServer(server);
	}

	@Test
	public void solroTorObjectsAdaptToIWorkbenchAdapter() {
		assertNotNull(SolroTor_UIPlugin.getUIPlugin());
		SolroTor_Server server = new SolroTor_Server("admin@localhost:1099 (Demo->main)", ADMIN);
		SolroTor_RemoteDir dir = new SolroTor_RemoteDir(new Vector<>(Arrays.asList("src", "/src")), ADMIN, null);
		SolroTor_RemoteFile file = new SolroTor_RemoteFile(new Vector<>(Arrays.asList("a.txt", false, "1.2", "", 1)), dir);
		SolroTor_CR cr = new SolroTor_CR(new Vector<>(Arrays.asList(1, "CR1", "header", "", "admin", "", "Open", "Open", new HashMap<>())), ADMIN);
		assertEquals(server.getName(), adapter(server).getLabel(server));
		assertEquals("src", adapter(dir).getLabel(dir));
		// A remote file's label is its name, two spaces and its version in brackets.
		assertEquals("a.txt  [1.2]", adapter(file).getLabel(file));
		// The change request's label joins its name, an Open status value and its header with " -
		// ".
		assertEquals("CR1 - Open - header", adapter(cr).getLabel(cr));
	}

	private static IWorkbenchAdapter adapter(Object o) {
		// A non-IAdaptable object fails the cast; a null adapter fails the test, with the object's
		// class name as the message.
		IWorkbenchAdapter a = ((org.eclipse.core.runtime.IAdaptable) o).getAdapter(IWorkbenchAdapter.class);
		assertNotNull(o.getClass().getSimpleName(), a);
		return a;
	}

	@Test
	public void imageDescriptorsLoad() {
		for (String key : new String[] { "REPOSITORY", "REPOSITORY_IN", "REPOSITORY_SSL", "CR_OBJECT", "CHECKED_OUT", "REFRESH",
				"BLUE_CIRCLE", "PROPERTIES", "COMMON", "ADD_SOURCE", "CHECK_IN", "CHECK_OUT", "MERGE" }) {
			ImageDescriptor d = SolroTor_UIPlugin.getUIPlugin().getImageDescriptor(key);
			assertNotNull(key, d);
			// A key that resolved to JFace's shared missing-image descriptor would pass the null
			// check, hence this second assertion.
			assertNotSame(key, ImageDescriptor.getMissingImageDescriptor(), d);
			// With false, createImage returns null instead of a default image when the data cannot
			// be read.
			Image image = d.createImage(false);
			assertNotNull(key, image);
			// Each image holds an operating-system handle that must be released.
			image.dispose();
		}
	}

	@Test
	public void bothViewsOpen() throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// showView opens the view or brings it to the front and returns its part, so the
		// instanceof checks tie each id to its class.
		IViewPart servers = page.showView("com.solrotor.eclipse.ui.views.SolroTor_ServerView");
		IViewPart crs = page.showView("com.solrotor.eclipse.ui.views.SolroTor_CRView");
		assertTrue(servers instanceof SolroTor_ServerView);
		assertTrue(crs instanceof SolroTor_CRView);
	}
}
