/*
 * Drives each job of the Servers view against the repository under the scm.server.root folder:
 * adding, logging in and off, removing references, browsing, opening and extracting repository
 * files, and proxy settings. Each test calls reset() and adds the references it needs through the
 * server manager or server(...). It then takes the view's refreshed tree from viewer() and presses
 * a menu item, sends an SWT event or runs an action delegate on an item's data. Dialogs are
 * answered from the answers queued by answerDialogs, whose returned list holds the texts of each
 * dialog seen, in order. Results are read from tree labels, the saved state file, the login status
 * and the files on disk.
 */
package com.solrotor.eclipse.tests;

import static com.solrotor.eclipse.tests.SolroTor_TestSupport.answerDialogs;
import static com.solrotor.eclipse.tests.SolroTor_TestSupport.texts;
import static com.solrotor.eclipse.tests.SolroTor_TestSupport.page;
import static com.solrotor.eclipse.tests.SolroTor_TestSupport.reset;
import static com.solrotor.eclipse.tests.SolroTor_TestSupport.run;
import static com.solrotor.eclipse.tests.SolroTor_TestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.action.SubStatusLineManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.junit.AfterClass;
import org.junit.Test;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.actions.SolroTor_ExtractAction;
import com.solrotor.eclipse.ui.actions.SolroTor_ExtractAsAction;
import com.solrotor.eclipse.ui.actions.SolroTor_LoginAction;
import com.solrotor.eclipse.ui.actions.SolroTor_LogoffAction;
import com.solrotor.eclipse.ui.actions.SolroTor_OpenRepFileAction;
import com.solrotor.eclipse.ui.actions.SolroTor_ProxySettingsAction;
import com.solrotor.eclipse.ui.actions.SolroTor_RemoveServerAction;
import com.solrotor.eclipse.ui.misc.SolroTor_ImageOverlay;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;
import scm.eclipse.wrappers.SpectrumSCM_FileWrapper;

/** J1-J9: the jobs of the SolroTor Servers view, against a fresh copy of the seed server. */
public class SolroTor_ServerViewJobsTest {
	static final String VIEW = "com.solrotor.eclipse.ui.views.SolroTor_ServerView";
	/**
	 * Tree labels of the two references, made of user, host, port, project and generic.
	 */
	static final String ADMIN = "admin@localhost:1099 (Demo->main)", GUEST = "guest@localhost:1099 (Demo->main)";

	/** Leaves no server reference, session or project behind for the other classes. */
	@AfterClass
	public static void cleanUp() throws Exception {
		reset();
	}

	@Test
	public void j1AddRepositoryReference() throws Exception {
		reset();
		TreeViewer viewer = viewer();
		// a wrong password: refused with the stand-in's message, nothing added
		List<List<String>> seen = answerDialogs("Finish", texts(null, null, "Demo", "main", "admin", "wrong"), "OK", "Cancel");
		SolroTor_TestSupport.pressMenuItem(viewer.getTree(), "New Repository Reference ...");
		assertTrue(seen.toString(), seen.get(1).contains("Invalid password for user admin"));
		// The refused login must leave the manager with no server root.
		assertEquals(0, manager().getServerRoots().length);
		answerDialogs("Finish", texts(null, null, "Demo", "main", "admin", "admin"));
		SolroTor_TestSupport.pressMenuItem(viewer.getTree(), "New Repository Reference ...");
		// Runs the pending display events so the tree holds the new item before it is read.
		flush();
		assertEquals(Arrays.asList(ADMIN), labels(viewer.getTree().getItems()));
		assertTrue(state().contains(ADMIN));
		// The test expects a session to be open once the reference is added.
		assertTrue(SpectrumSCM_AuthManager.getLoginStatus("admin@localhost:1099"));
	}

	@Test
	public void j2LogIn() throws Exception {
		reset();
		// Both references are added logged off, so browsing or logging in goes through the login
		// wizard.
		manager().addServer(values("admin"), "admin");
		manager().addServer(values("guest"), "guest");
		TreeViewer viewer = viewer();
		// browsing a logged-off server asks to log in
		answerDialogs("Yes", "Finish", texts("admin"));
		expand(item(viewer, ADMIN));
		flush();
		assertTrue(SpectrumSCM_AuthManager.getLoginStatus("admin@localhost:1099"));
		// The second expand runs while logged in, and the test expects the folders to be listed.
		expand(item(viewer, ADMIN));
		assertEquals(Arrays.asList("doc", "src"), labels(item(viewer, ADMIN).getItems()));
		answerDialogs("Finish", texts("guest"));
		run(new SolroTor_LoginAction(), VIEW, item(viewer, GUEST).getData());
		assertTrue(SpectrumSCM_AuthManager.getLoginStatus("guest@localhost:1099"));
		// already logged in: the information message
		List<List<String>> seen = answerDialogs("OK");
		// Logging in again only shows the information message, answered with OK.
		run(new SolroTor_LoginAction(), VIEW, item(viewer, ADMIN).getData());
		assertTrue(seen.toString(), seen.get(0).contains("User admin is already logged in to admin@localhost:1099"));
	}

	@Test
	public void j3LogOff() throws Exception {
		reset();
		server("admin", "main");
		TreeViewer viewer = viewer();
		viewer.expandAll();
		Object server = item(viewer, ADMIN).getData();
		// assertSame compares by identity, so the plug-in must hand out one descriptor per key.
		assertSame(image("REPOSITORY_IN"), adapter(server).getImageDescriptor(server));
		// Yes confirms the logoff and OK acknowledges the success message, which is therefore at
		// index 1.
		List<List<String>> seen = answerDialogs("Yes", "OK");
		run(new SolroTor_LogoffAction(), VIEW, server);
		flush();
		assertTrue(seen.toString(), seen.get(1).contains("Logoff successful"));
		assertFalse(SpectrumSCM_AuthManager.getLoginStatus("admin@localhost:1099"));
		TreeItem item = item(viewer, ADMIN);
		// After the logoff the item is collapsed, keeps its label and shows the REPOSITORY image
		// again.
		assertFalse(item.getExpanded());
		assertEquals(ADMIN, item.getText());
		assertSame(image("REPOSITORY"), adapter(item.getData()).getImageDescriptor(item.getData()));
	}

	@Test
	public void j4RemoveReference() throws Exception {
		reset();
		server("admin", "main");
		manager().addServer(values("guest"), "guest");
		TreeViewer viewer = viewer();
		answerDialogs("Yes");
		run(new SolroTor_RemoveServerAction(), VIEW, item(viewer, ADMIN).getData());
		flush();
		assertEquals(Arrays.asList(GUEST), labels(viewer.getTree().getItems()));
		// The state file is rewritten without the removed reference, and that reference's session
		// is closed.
		assertFalse(state().contains(ADMIN));
		assertTrue(state().contains(GUEST));
		assertFalse(SpectrumSCM_AuthManager.getLoginStatus("admin@localhost:1099"));
	}

	@Test
	public void j5Browse() throws Exception {
		reset();
		SolroTor_Server server = server("admin", "main");
		TreeViewer viewer = viewer();
		viewer.expandAll();
		assertEquals(Arrays.asList("doc", "src"), labels(item(viewer, ADMIN).getItems()));
		// File labels carry the head version in brackets after two spaces; e.g. Hello.java is at
		// version 2.
		assertEquals(Arrays.asList("logo.bin  [1]", "readme.txt  [1]"), labels(item(viewer, ADMIN, "doc").getItems()));
		assertEquals(Arrays.asList("Hello.java  [2]", "Util.java  [1]"), labels(item(viewer, ADMIN, "src").getItems()));
		Object hello = item(viewer, ADMIN, "src", "Hello.java  [2]").getData();
		Object util = item(viewer, ADMIN, "src", "Util.java  [1]").getData();
		// Util.java, marked COMMON, gets the editor registry's icon for its name with the COMMON
		// overlay; assertEquals compares the two overlays with equals.
		assertEquals(new SolroTor_ImageOverlay(page().getWorkbenchWindow().getWorkbench().getEditorRegistry().getImageDescriptor("Util.java"),
				image("COMMON")), adapter(util).getImageDescriptor(util));
		// Hello.java carries no COMMON mark, so its descriptor is not an overlay.
		assertFalse(adapter(hello).getImageDescriptor(hello) instanceof SolroTor_ImageOverlay);
		viewer.setSelection(new StructuredSelection(util));
		// Selecting a file writes its name, version and status into the workbench window's status
		// line.
		assertEquals("Util.java - Version 1 [COMMON] ", statusLine(SolroTor_TestSupport.showView(VIEW)));
		// F5 shows what another client added meanwhile
		Path added = Files.createTempDirectory("j5").resolve("New.java");
		Files.write(added, "class New {}\n".getBytes());
		// The file is added through the wrapper, outside the view, so the tree does not show it
		// until refreshed.
		SpectrumSCM_FileWrapper.addSource(server.getServerVector(), "src", added.toString(), "1", null);
		Event f5 = new Event();
		f5.keyCode = SWT.F5;
		// A KeyDown event with keyCode F5, as pressing the key sends, refreshes the tree.
		viewer.getTree().notifyListeners(SWT.KeyDown, f5);
		assertEquals(Arrays.asList("Hello.java  [2]", "New.java  [1]", "Util.java  [1]"), labels(item(viewer, ADMIN, "src").getItems()));
	}

	@Test
	public void j6OpenRepositoryFile() throws Exception {
		reset();
		server("admin", "main");
		TreeViewer viewer = viewer();
		viewer.expandAll();
		Event doubleClick = new Event();
		doubleClick.item = item(viewer, ADMIN, "src", "Hello.java  [2]");
		// DefaultSelection is the event SWT sends on a double-click; here it opens the repository
		// file in a read-only editor.
		viewer.getTree().notifyListeners(SWT.DefaultSelection, doubleClick);
		// seed("1/2") is record 1, version 2: Hello.java's head.
		assertReadOnlyEditor("Hello.java", seed("1/2"));
		run(new SolroTor_OpenRepFileAction(), VIEW, item(viewer, ADMIN, "doc", "readme.txt  [1]").getData());
		assertReadOnlyEditor("readme.txt", seed("3/1"));
		// Closes without saving so no editor carries over to later tests.
		page().closeAllEditors(false);
	}

	@Test
	public void j7ExtractIntoProject() throws Exception {
		reset();
		IProject project = SolroTor_TestSupport.sharedProject("P", server("admin", "main"));
		File hello = file(project, "src/Hello.java"), util = file(project, "src/Util.java");
		File readme = file(project, "doc/readme.txt"), logo = file(project, "doc/logo.bin");
		// Hello.java is made writable with local edits and must be left alone; readme.txt stays
		// read-only with stale text and must be overwritten.
		hello.setWritable(true);
		Files.write(hello.toPath(), "edited".getBytes());
		readme.setWritable(true);
		Files.write(readme.toPath(), "stale".getBytes());
		readme.setWritable(false);
		TreeViewer viewer = viewer();
		viewer.expandAll();
		// the server: an existing read-only file is asked about, a writable one (local edits) is left alone
		List<List<String>> seen = answerDialogs("Finish", texts("P"), "No", "Yes To All", "OK");
		run(new SolroTor_ExtractAction(), VIEW, item(viewer, ADMIN).getData());
		assertTrue(seen.toString(), seen.get(1).toString().contains("doc/logo.bin exists ... Overwrite ??"));
		assertTrue(seen.toString(), seen.get(3).contains("Total number of files: 4\n2 files were successfully extracted \n"
				+ "1 file could not be extracted \n1 file was not overwritten \n\nThe following files could not be extracted: \n"
				+ "src/Hello.java - File exists and is writable \n\nThe following files were not overwritten: \ndoc/logo.bin\n"));
		// The writable file still holds its local edit.
		assertEquals("edited", new String(Files.readAllBytes(hello.toPath())));
		assertExtracted(project, "doc/readme.txt", seed("3/1"));
		// a directory, then a single file
		logo.delete();
		// With logo.bin gone, extracting doc asks only about readme.txt (Yes), so the summary is
		// at index 2.
		seen = answerDialogs("Finish", texts("P"), "Yes", "OK");
		run(new SolroTor_ExtractAction(), VIEW, item(viewer, ADMIN, "doc").getData());
		assertTrue(seen.toString(), seen.get(2).contains("Total number of files: 2\n2 files were successfully extracted \n"));
		assertExtracted(project, "doc/logo.bin", seed("4/1"));
		util.delete();
		// With Util.java gone, extracting it raises no overwrite question, so the summary is at
		// index 1.
		seen = answerDialogs("Finish", texts("P"), "OK");
		run(new SolroTor_ExtractAction(), VIEW, item(viewer, ADMIN, "src", "Util.java  [1]").getData());
		assertTrue(seen.toString(), seen.get(1).contains("Total number of files: 1\nFile successfully extracted \n"));
		assertExtracted(project, "src/Util.java", seed("2/1"));
	}

	@Test
	public void j8ExtractAsProject() throws Exception {
		reset();
		server("admin", "main");
		TreeViewer viewer = viewer();
		viewer.expandAll();
		List<List<String>> seen = answerDialogs("OK");
		// Extract As Project on src creates a workspace project named after that directory, with
		// only the summary dialog to answer.
		run(new SolroTor_ExtractAsAction(), VIEW, item(viewer, ADMIN, "src").getData());
		assertTrue(seen.toString(), seen.get(0).contains("Total number of files: 2\n2 files were successfully extracted \n"));
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("src");
		assertTrue(project.isOpen());
		assertEquals("com.solrotor.eclipse.core.repositoryprovider", RepositoryProvider.getProvider(project).getID());
		// The localroot property holds the parent folder of the project's location.
		assertEquals(project.getLocation().removeLastSegments(1).toOSString(),
				project.getPersistentProperty(new QualifiedName("com.solrotor.eclipse.core", "localroot")));
		assertExtracted(project, "Hello.java", seed("1/2"));
		assertExtracted(project, "Util.java", seed("2/1"));
		// a project of that name exists: refused
		seen = answerDialogs("OK");
		// A second run finds project src already present and only reports that.
		run(new SolroTor_ExtractAsAction(), VIEW, item(viewer, ADMIN, "src").getData());
		assertTrue(seen.toString(), seen.get(0).contains("A project named src already exists in the workspace"));
	}

	@Test
	public void j9ProxySettings() throws Exception {
		reset();
		server("admin", "main");
		Object server = item(viewer(), ADMIN).getData();
		// a non-numeric port is refused; then saved by the stand-in
		List<List<String>> seen = answerDialogs("Finish", texts("proxy.example", "80x"), "OK", "Finish", texts(null, "8080"));
		run(new SolroTor_ProxySettingsAction(), VIEW, server);
		// The first dialog's texts include localhost and 1102.
		assertTrue(seen.toString(), seen.get(0).containsAll(Arrays.asList("localhost", "1102")));
		assertTrue(seen.toString(), seen.get(1).toString().contains("Invalid proxy port."));
		// The saved preferences keep the host from the first attempt and the valid port.
		assertEquals(Arrays.asList("proxy.example", "8080", false), SpectrumSCM_AuthManager.getProxyPrefs("admin@localhost:1099"));
		// shown again next time
		seen = answerDialogs("Cancel");
		run(new SolroTor_ProxySettingsAction(), VIEW, server);
		// Reopening shows the saved values; Cancel leaves them unchanged.
		assertTrue(seen.toString(), seen.get(0).containsAll(Arrays.asList("proxy.example", "8080")));
	}

	private static SolroTor_ServerManager manager() {
		return SolroTor_CorePlugin.getServerManager();
	}

	private static Vector<String> values(String user) {
		return new Vector<>(Arrays.asList("localhost", "1099", user, "Demo", "main"));
	}

	/**
	 * Reads the state file the manager writes into the core plug-in's state location.
	 */
	private static String state() throws Exception {
		return new String(Files.readAllBytes(SolroTor_CorePlugin.getCorePlugin().getStateLocation().append(".SolroTorState").toFile().toPath()));
	}

	/** The view's tree, refreshed as F5 does. */
	private static TreeViewer viewer() throws Exception {
		TreeViewer viewer = (TreeViewer) SolroTor_TestSupport.showView(VIEW).getSite().getSelectionProvider();
		// Rebuilding the items from the model makes them reflect references and logins changed
		// outside the view.
		viewer.refresh();
		return viewer;
	}

	private static void flush() {
		// readAndDispatch returns false once the event queue is empty, so the loop runs every
		// pending event; Display.getCurrent() is non-null only on the display thread.
		while (Display.getCurrent().readAndDispatch()) {}
	}

	/**
	 * Walks the tree one label per level, starting at the roots; only items already created by
	 * expansion can be found. With duplicate labels the last match wins, and a missing label fails
	 * the test with the labels present.
	 */
	private static TreeItem item(TreeViewer viewer, String... path) {
		TreeItem[] items = viewer.getTree().getItems();
		TreeItem found = null;
		for (String label : path) {
			found = null;
			for (TreeItem item : items) if (item.getText().equals(label)) found = item;
			assertTrue(label + " in " + labels(items), found != null);
			items = found.getItems();
		}
		return found;
	}

	/** Expands the item as a click on its arrow does. */
	private static void expand(TreeItem item) {
		Event e = new Event();
		e.item = item;
		// The Expand event makes the viewer create the item's children; setExpanded alone sends no
		// such event.
		item.getParent().notifyListeners(SWT.Expand, e);
		item.setExpanded(true);
	}

	private static List<String> labels(TreeItem[] items) {
		List<String> labels = new ArrayList<>();
		for (TreeItem item : items) labels.add(item.getText());
		return labels;
	}

	private static IWorkbenchAdapter adapter(Object o) {
		return ((org.eclipse.core.runtime.IAdaptable) o).getAdapter(IWorkbenchAdapter.class);
	}

	private static ImageDescriptor image(String key) {
		return SolroTor_UIPlugin.getUIPlugin().getImageDescriptor(key);
	}

	/** The message the workbench window's status line shows. */
	private static String statusLine(IViewPart view) {
		Object manager = view.getViewSite().getActionBars().getStatusLineManager();
		while (manager instanceof SubStatusLineManager) manager = ((SubStatusLineManager) manager).getParent();
		for (Control c : ((Composite) ((StatusLineManager) manager).getControl()).getChildren()) {
			// The first CLabel child is taken as the message; null when there is none.
			if (c instanceof CLabel) return ((CLabel) c).getText();
		}
		return null;
	}

	private static Path seed(String record) {
		// record is <record>/<version>; e.g. "3/1" is readme.txt's version 1.
		return Paths.get(System.getProperty("scm.server.root"), "localhost_1099/projects/Demo/files", record);
	}

	private static File file(IProject project, String path) {
		return project.getFile(path).getLocation().toFile();
	}

	private static void assertExtracted(IProject project, String path, Path head) throws Exception {
		IFile file = project.getFile(path);
		assertTrue(path, file.exists());
		// Extracted files must be read-only.
		assertTrue(path, file.getResourceAttributes().isReadOnly());
		// Compares bytes, so the binary logo.bin is checked without any charset.
		assertTrue(path, Arrays.equals(Files.readAllBytes(head), Files.readAllBytes(file.getLocation().toFile().toPath())));
	}

	private static void assertReadOnlyEditor(String name, Path head) throws Exception {
		IEditorPart editor = page().getActiveEditor();
		StyledText text = (StyledText) editor.getAdapter(Control.class);
		assertEquals(name, editor.getEditorInput().getName());
		assertFalse(text.getEditable());
		assertEquals(new String(Files.readAllBytes(head)), text.getText());
	}
}
