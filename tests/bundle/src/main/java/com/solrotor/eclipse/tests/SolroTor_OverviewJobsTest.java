/*
 * Exercises the Team overview actions on a workspace project named Overview, shared with admin's
 * server on generic main: each test edits, deletes, creates or checks out local files, runs an
 * action with scripted dialog answers, and then compares the local files with the head content
 * fetched by repository(). setUp resets state, closes all editors and opens the Project Explorer
 * before sharing the project, and tearDown resets again, so no test sees another's files, locks or
 * editors. Checkouts go through checkout(), which both locks the file on the server and sets the
 * checked-out status property that the tests later expect to see cleared, kept or shown as a
 * decoration.
 */
package com.solrotor.eclipse.tests;

import static com.solrotor.eclipse.tests.SolroTor_TestSupport.answerDialogs;
import static com.solrotor.eclipse.tests.SolroTor_TestSupport.reset;
import static com.solrotor.eclipse.tests.SolroTor_TestSupport.run;
import static com.solrotor.eclipse.tests.SolroTor_TestSupport.server;
import static com.solrotor.eclipse.tests.SolroTor_TestSupport.sharedProject;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.actions.SolroTor_ShowAllCheckedOutAction;
import com.solrotor.eclipse.ui.actions.SolroTor_ShowIncomingAction;
import com.solrotor.eclipse.ui.actions.SolroTor_ShowOutOfSyncAction;
import com.solrotor.eclipse.ui.actions.SolroTor_ShowOutgoingAction;
import com.solrotor.eclipse.ui.actions.SolroTor_WorkspaceSync;
import com.solrotor.eclipse.ui.misc.SolroTor_CompareEditorInput;
import com.solrotor.eclipse.ui.misc.SolroTor_Decorator;

import scm.eclipse.wrappers.SpectrumSCM_FileWrapper;
import scm.eclipse.wrappers.SpectrumSCM_TreeWrapper;

/** J28-J32, J34, J35: the Team > SolroTor overview dialogs, the move/delete guard and the checked-out decoration. */
public class SolroTor_OverviewJobsTest {
	/**
	 * Rebuilt in setUp for every test.
	 */
	SolroTor_Server server;
	IProject project;
	IFile hello, util, readme;

	@Before
	public void setUp() throws Exception {
		reset();
		// Closing without saving keeps compare editors from an earlier test out of
		// compareEditorFiles.
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		SolroTor_TestSupport.showView("org.eclipse.ui.navigator.ProjectExplorer");
		server = server("admin", "main");
		// After sharing, the repository's src/Hello.java, src/Util.java and doc/readme.txt exist
		// locally.
		project = sharedProject("Overview", server);
		hello = project.getFile("src/Hello.java");
		util = project.getFile("src/Util.java");
		readme = project.getFile("doc/readme.txt");
	}

	@After
	public void tearDown() throws Exception {
		reset();
	}

	@Test
	public void showAllCheckedOutChecksInOneFileAndUnlocksTheOther() throws Exception {
		checkout(hello);
		checkout(util);
		edit(hello, "class Hello {}\n");
		// Answers for three runs: the first presses Check In with no row chosen and gets No files
		// selected; the second checks in row 0, src/Hello.java; the third unlocks row 0, which is
		// then src/Util.java since the checked-in file has left the list.
		List<List<String>> seen = answerDialogs("Check In", "OK", "Check In", 0, "OK", "Unlock", 0, "OK");
		run(new SolroTor_ShowAllCheckedOutAction(), project); // no file selected
		run(new SolroTor_ShowAllCheckedOutAction(), project);
		run(new SolroTor_ShowAllCheckedOutAction(), project);
		assertTrue(seen.get(0).containsAll(List.of("src/Hello.java", "src/Util.java")));
		assertTrue(seen.get(1).contains("No files selected"));
		// Only the last text of the third dialog is compared, and it must be src/Util.java.
		assertEquals(List.of("src/Util.java"), seen.get(4).subList(seen.get(4).size() - 1, seen.get(4).size()));
		assertTrue(seen.get(3).toString(), seen.get(3).toString().contains("successfully checked in: \nsrc/Hello.java"));
		assertTrue(seen.get(5).toString(), seen.get(5).toString().contains("successfully unlocked: \nsrc/Util.java"));
		// The check-in adds version 3 to Hello.java; versions are listed newest first.
		assertEquals(List.of("3", "2", "1"), SpectrumSCM_FileWrapper.getFileVersions(server.getServerVector(), "src", "Hello.java"));
		assertEquals("class Hello {}\n", repository("src", "Hello.java"));
		// The unlock empties the locks.txt of record folder 2, which the test takes to be
		// Util.java's.
		assertEquals("", Files.readString(Paths.get(System.getProperty("scm.server.root"), "localhost_1099/projects/Demo/files/2/locks.txt")));
		for (IFile f : new IFile[] { hello, util }) {
			assertEquals(f == hello, f.isReadOnly()); // unlocked with the seed's unlock preference LEAVE, Util.java stays writable
			assertNull(f.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME));
		}

		// from a folder (the project selected with it is not examined), with the unlock preference REMOVE: both files unlocked and removed
		java.nio.file.Path user = Paths.get(System.getProperty("scm.server.root"), "localhost_1099/users/admin.txt");
		// Switches admin's unlock preference in the user file that the next run reads.
		Files.writeString(user, Files.readString(user).replace("unlock=LEAVE", "unlock=REMOVE"));
		// The LEAVE unlock left Util.java writable, so it is made read-only again before the new
		// checkout.
		util.setReadOnly(true);
		checkout(hello);
		checkout(util);
		// Rows 0 and 1 are both chosen, so one Unlock covers both files.
		seen = answerDialogs("Unlock", 0, 1, "OK");
		run(new SolroTor_ShowAllCheckedOutAction(), project.getFolder("src"), project);
		assertTrue(seen.toString(), seen.get(1).toString().contains("successfully unlocked: \nsrc/Hello.java\nsrc/Util.java"));
		// With REMOVE, unlocking also deletes the local copies.
		assertFalse(hello.exists() || util.exists());
		assertEquals("", Files.readString(Paths.get(System.getProperty("scm.server.root"), "localhost_1099/projects/Demo/files/1/locks.txt")));
	}

	@Test
	public void showIncomingExtractsTheRepositoryFilesMissingLocally() throws Exception {
		util.delete(true, null);
		readme.delete(true, null);
		// The first run extracts both missing files; the second run only shows the no-incoming
		// message, taken by the final OK.
		List<List<String>> seen = answerDialogs("Extract", 0, 1, "OK", "OK");
		run(new SolroTor_ShowIncomingAction(), project);
		run(new SolroTor_ShowIncomingAction(), project); // nothing incoming any more
		assertTrue(seen.get(0).containsAll(List.of("doc/readme.txt", "src/Util.java")));
		assertTrue(seen.get(1).toString(), seen.get(1).toString().contains("Number of files extracted: 2"));
		assertTrue(seen.get(2).contains("There are no incoming files for the selected resource "));
		for (IFile f : new IFile[] { util, readme }) {
			assertTrue(f.exists());
			// Extracted files come back read-only.
			assertTrue(f.isReadOnly());
			assertEquals(repository(f.getParent().getName(), f.getName()), content(f));
		}

		// only the selected folders of the project are examined, not another project's folder
		IProject other = ResourcesPlugin.getWorkspace().getRoot().getProject("Other");
		// A second project with its own src folder, named like the shared project's folder.
		other.create(null);
		other.open(null);
		other.getFolder("src").create(true, true, null);
		util.delete(true, null);
		readme.delete(true, null);
		seen = answerDialogs("Extract", 0, "OK");
		// Only the shared project's doc folder is mapped to the repository, so readme.txt is
		// listed and the other project's src does not bring in src/Util.java.
		run(new SolroTor_ShowIncomingAction(), project.getFolder("doc"), other.getFolder("src"));
		assertEquals(seen.toString(), List.of("doc/readme.txt"), seen.get(0).subList(seen.get(0).size() - 1, seen.get(0).size()));
		assertFalse(seen.toString(), seen.get(0).contains("src/Util.java"));
		assertTrue(readme.exists());
	}

	@Test
	public void showOutgoingAddsTheLocalFilesUnderACR() throws Exception {
		IFile a = project.getFile("src/New.java"), b = project.getFile("doc/new.txt");
		a.create(new ByteArrayInputStream("class New {}\n".getBytes()), true, null);
		b.create(new ByteArrayInputStream("new\n".getBytes()), true, null);
		// Rows 1 and 2 are the two new files; the add wizard is finished with entry 0 picked, then
		// the result is acknowledged.
		List<List<String>> seen = answerDialogs("Add Source", 1, 2, "Finish", 0, "OK"); // row 0: .settings/org.eclipse.core.resources.prefs
		run(new SolroTor_ShowOutgoingAction(), project);
		assertTrue(seen.get(0).containsAll(List.of("doc/new.txt", "src/New.java")));
		assertTrue(seen.get(2).toString(), seen.get(2).toString().contains("Number of files successfully added: 2"));
		assertEquals("class New {}\n", repository("src", "New.java"));
		assertEquals("new\n", repository("doc", "new.txt"));
		// Added files become read-only locally.
		assertTrue(a.isReadOnly() && b.isReadOnly());
	}

	@Test
	public void showOutOfSyncExtractsAndComparesAChangedFile() throws Exception {
		edit(hello, "changed\n");
		edit(readme, "changed too\n");
		// Extracting both changed files overwrites the local edits with the head content; after
		// the later edit only Hello.java is out of sync, so Compare With Head on row 0 opens one
		// compare editor for it.
		List<List<String>> seen = answerDialogs("Extract", 0, 1, "OK", "Compare With Head", 0);
		run(new SolroTor_ShowOutOfSyncAction(), project);
		assertTrue(seen.get(0).containsAll(List.of("doc/readme.txt", "src/Hello.java")));
		assertTrue(seen.get(1).toString(), seen.get(1).toString().contains("Number of files extracted: 2"));
		assertEquals(repository("src", "Hello.java"), content(hello));
		assertEquals(repository("doc", "readme.txt"), content(readme));
		edit(hello, "changed again\n");
		run(new SolroTor_ShowOutOfSyncAction(), project);
		assertEquals(List.of(hello), compareEditorFiles());
	}

	@Test
	public void workspaceSyncListsEveryKindOfDifferenceAndEachButtonDoesItsOperation() throws Exception {
		IFile logo = project.getFile("doc/logo.bin"), added = project.getFile("src/New.java");
		checkout(util);
		checkout(logo);
		readme.delete(true, null);
		added.create(new ByteArrayInputStream("class New {}\n".getBytes()), true, null);
		edit(hello, "changed\n");
		edit(util, "class Util {}\n");
		edit(logo, "logo 2\n");
		// rows: Extract doc/readme.txt, Add Source .settings/org.eclipse.core.resources.prefs and src/New.java, Check-in
		// doc/logo.bin and src/Util.java, Merge src/Hello.java; the dialog comes again after each operation, less the files
		// done; unlocked, doc/logo.bin comes back as Merge; Compare and Merge end the run
		List<List<String>> seen = answerDialogs("Extract", 0, "OK", "Add Source", 1, "Finish", 0, "OK", "Check In", 2, "OK",
				"Unlock", 1, "OK", "Force Load", 1, "Finish", 0, "OK", "Compare", 1, "OK", "Merge", 1, "Finish", 0, "OK");
		// One run steps through all the answers above; each Finish is the wizard of the operation
		// before it and each OK its result message.
		run(new SolroTor_WorkspaceSync(), project);
		// The six rows are the entries whose text starts with a space, the six files named in the
		// comment above.
		assertEquals(6, seen.get(0).stream().filter(t -> t.startsWith(" ")).count());
		assertEquals(repository("doc", "readme.txt"), content(readme));
		assertEquals("class New {}\n", repository("src", "New.java"));
		assertEquals("class Util {}\n", repository("src", "Util.java"));
		assertNull(util.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME));
		// Counting one entry per dialog: Extract and its result are 0 and 1, Add Source with
		// wizard and result 2 to 4, Check In 5 and 6, so the Unlock result is 8.
		assertTrue(seen.get(8).toString(), seen.get(8).toString().contains("doc/logo.bin successfully unlocked"));
		assertEquals("logo 2\n", repository("doc", "logo.bin")); // force-loaded
		// Compare ended the first run with one compare editor on Hello.java.
		assertEquals(List.of(hello), compareEditorFiles());
		// The second run takes the Merge answers, opening another compare editor on Hello.java and
		// leaving it checked out, with a lock line in its record starting admin,1,.
		run(new SolroTor_WorkspaceSync(), project);
		assertEquals(List.of(hello, hello), compareEditorFiles());
		assertEquals(SolroTor_Constants.CHECKED_OUT_TAG, hello.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME));
		assertTrue(Files.readString(Paths.get(System.getProperty("scm.server.root"), "localhost_1099/projects/Demo/files/1/locks.txt")).startsWith("admin,1,"));
	}

	@Test
	public void checkedOutFilesAndTheirFoldersCannotBeMovedOrDeleted() throws Exception {
		checkout(hello);
		// Both the checked-out file and its folder must refuse deletion; either message is
		// accepted for either resource.
		for (IResource r : new IResource[] { hello, hello.getParent() }) {
			try {
				r.delete(true, null);
				fail();
			} catch (CoreException e) {
				assertTrue(e.getStatus().toString(), e.getStatus().toString().contains("checked out files under it and cannot be deleted")
						|| e.getStatus().toString().contains("File Hello.java is checked out for edit and cannot be deleted"));
			}
		}
		try {
			hello.move(new Path("Hello2.java"), true, null);
			fail();
		} catch (CoreException e) {
			assertTrue(e.getStatus().toString(), e.getStatus().toString().contains("File Hello.java is checked out for edit and cannot be moved"));
		}
		assertTrue(hello.exists());
		// Util.java is not checked out, so it deletes normally.
		util.delete(true, null);
		assertFalse(util.exists());
	}

	@Test
	public void checkedOutFilesAreDecoratedAndDerivedFilesLoseTheStatus() throws Exception {
		checkout(hello);
		// decorated() then polls, since the lightweight decoration text may not be ready at once.
		SolroTor_Decorator.getDecorator().refresh(hello);
		assertEquals("Hello.java [Checked Out]", decorated(hello, true));
		edit(hello, "class Hello {}\n");
		SolroTor_FileRelated.checkinFile(server.getName(), hello, false, null);
		// The test clears the status property itself after the direct check-in, before refreshing
		// the decorator.
		hello.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME, null);
		SolroTor_Decorator.getDecorator().refresh(hello);
		assertEquals("Hello.java", decorated(hello, false));
		checkout(util);
		// Marking the file derived must drop its checked-out status property.
		util.setDerived(true, null);
		assertNull(util.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME));
	}

	private void checkout(IFile f) throws Exception {
		// Locks the file on the server with fixed arguments, then sets the checked-out tag and
		// refreshes the file alone (depth 0) so the workspace sees the change made on disk.
		SolroTor_FileRelated.checkoutFile(server.getName(), f, "1", 2, null);
		f.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME, SolroTor_Constants.CHECKED_OUT_TAG);
		f.refreshLocal(0, null);
	}

	private static void edit(IFile f, String text) throws Exception {
		// Files that are not checked out are kept read-only, and setContents would fail on them.
		f.setReadOnly(false);
		f.setContents(new ByteArrayInputStream(text.getBytes()), true, false, null);
	}

	private static String content(IFile f) throws Exception {
		// Reads straight from disk, not through the workspace, so the bytes an action wrote are
		// seen even without a refresh.
		return Files.readString(f.getLocation().toFile().toPath());
	}

	private String repository(String dir, String name) throws Exception {
		// createTempFile writes the head content of dir/name to a temporary file whose path is the
		// Vector's first element.
		Vector temp = SpectrumSCM_FileWrapper.createTempFile(server.getServerVector(), dir, name, null);
		return Files.readString(Paths.get((String) temp.get(0)));
	}

	private static List<IFile> compareEditorFiles() throws Exception {
		List<IFile> files = new java.util.ArrayList<>();
		for (IEditorReference e : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences()) {
			// Only compare editors are kept, each reported by the file it compares.
			if (e.getEditorInput() instanceof SolroTor_CompareEditorInput) files.add(((SolroTor_CompareEditorInput) e.getEditorInput()).getFile());
		}
		return files;
	}

	/** The file's label as the workbench decorates it, once the lightweight decoration has (or has not) the text. */
	private static String decorated(IFile f, boolean checkedOut) {
		String text = null;
		// Up to 100 tries 50 ms apart (about 5 s), pumping the UI queue between them; the last
		// text is returned even if it never matched, so the caller's assertEquals shows what was
		// seen.
		for (int i = 0; i < 100; i++) {
			text = PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator().decorateText(f.getName(), f);
			if (text.contains(SolroTor_Constants.CHECKED_OUT_TEXT) == checkedOut) break;
			while (Display.getCurrent().readAndDispatch());
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt stops the polling and returns the text as it stands.
				break;
			}
		}
		return text;
	}
}
