/*
 * Exercises the revision jobs on src/Hello.java, whose repository record holds versions 1 and 2,
 * with 2 as the head. Each test builds a fresh shared project through hello(), queues dialog
 * answers with answerDialogs, runs one action delegate on the file, and checks the editor, the
 * compare input or the files under the scm.server.root folder. Expected texts come from repo(),
 * which reads a version straight from that folder. The tests therefore compare against what the
 * server stores, not against what the plug-in reports.
 */
package com.solrotor.eclipse.tests;

import static com.solrotor.eclipse.tests.SolroTor_TestSupport.answerDialogs;
import static com.solrotor.eclipse.tests.SolroTor_TestSupport.page;
import static com.solrotor.eclipse.tests.SolroTor_TestSupport.row;
import static com.solrotor.eclipse.tests.SolroTor_TestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;
import org.junit.Test;

import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.actions.SolroTor_CompareWithHeadAction;
import com.solrotor.eclipse.ui.actions.SolroTor_CompareWithVerAction;
import com.solrotor.eclipse.ui.actions.SolroTor_MergeAction;
import com.solrotor.eclipse.ui.actions.SolroTor_OpenHeadAction;
import com.solrotor.eclipse.ui.actions.SolroTor_ReplaceHeadAction;
import com.solrotor.eclipse.ui.actions.SolroTor_ReplaceVersionAction;
import com.solrotor.eclipse.ui.misc.SolroTor_CompareEditorInput;
import com.solrotor.eclipse.ui.misc.SolroTor_RemoteFileEditorInput;

/** J22-J27: open head, compare with head / a version, replace with head / a version, merge. */
public class SolroTor_RevisionJobsTest {

	/** A fresh seed, admin on Demo->main, a shared project; its src/Hello.java (record 1, versions 1 and 2). */
	private static IFile hello() throws Exception {
		SolroTor_TestSupport.reset();
		// Closes editors left by an earlier test without saving, so getActiveEditor and the editor
		// count below refer only to this test.
		page().closeAllEditors(false);
		IProject project = SolroTor_TestSupport.sharedProject("Revisions", SolroTor_TestSupport.server("admin", "main"));
		return project.getFile("src/Hello.java");
	}

	/** Version v of the stand-in's file record rec. */
	private static String repo(int rec, int v) throws Exception {
		// The layout is files/<record>/<version>; e.g. repo(1, 2) reads files/1/2, the head of
		// Hello.java.
		return read(new File(System.getProperty("scm.server.root"), "localhost_1099/projects/Demo/files/" + rec + "/" + v));
	}

	private static String read(File f) throws Exception {
		// Decodes with the platform default charset, as read(InputStream) does, so both sides of a
		// comparison are decoded alike.
		return new String(Files.readAllBytes(f.toPath()));
	}

	private static String read(InputStream in) throws Exception {
		// try-with-resources closes the stream the compare input handed out, even when reading
		// fails.
		try (InputStream i = in) {
			return new String(i.readAllBytes());
		}
	}

	/** Writes text into the workspace file outside Eclipse, leaving its read-only flag as it was. */
	private static void write(IFile file, String text) throws Exception {
		File f = file.getLocation().toFile();
		// Checked-in files are read-only, so write access is granted just for the write and the
		// earlier flag is restored afterwards.
		boolean readOnly = file.isReadOnly();
		f.setWritable(true);
		Files.write(f.toPath(), text.getBytes());
		f.setWritable(!readOnly);
		// Without the refresh, the workspace keeps the old timestamp and treats the file as out of
		// sync; depth 0 refreshes only this file.
		file.refreshLocal(0, null);
	}

	private static SolroTor_CompareEditorInput compareInput() {
		return (SolroTor_CompareEditorInput) page().getActiveEditor().getEditorInput();
	}

	@Test
	public void openHeadOpensTheHeadRevisionReadOnly() throws Exception {
		IFile hello = hello();
		// A local change, so the test proves the editor shows the repository head and not the
		// workspace copy.
		write(hello, "local edit\n");
		run(new SolroTor_OpenHeadAction(), hello);
		IEditorPart editor = page().getActiveEditor();
		assertTrue(editor.getEditorInput() instanceof SolroTor_RemoteFileEditorInput);
		assertEquals("(Repository) - File: Hello.java  Version: 2  Path: src/Hello.java", editor.getTitleToolTip());
		StyledText text = (StyledText) editor.getAdapter(Control.class);
		assertEquals(repo(1, 2), text.getText());
		assertFalse(text.getEditable());
	}

	@Test
	public void compareWithHeadReportsNoDifferencesOrShowsThem() throws Exception {
		IFile hello = hello();
		SolroTor_CompareWithHeadAction action = new SolroTor_CompareWithHeadAction(); // one delegate, as the workbench keeps it

		// an identical file: no differences, no editor
		List<List<String>> seen = answerDialogs("OK");
		// Util.java matches its head, so the job shows only the no-differences message, answered
		// with OK, and opens no editor.
		run(action, hello.getProject().getFile("src/Util.java"));
		assertTrue(seen.toString(), seen.get(0).contains("There are no differences between the selected inputs."));
		assertEquals(0, page().getEditorReferences().length);

		write(hello, "local edit\n");
		// The same delegate runs on the changed file; this time a compare editor opens and becomes
		// active.
		run(action, hello);
		SolroTor_CompareEditorInput input = compareInput();
		assertEquals(hello, input.getFile());
		assertNotNull(input.getCompareResult());
		assertEquals(repo(1, 2), read(input.getRightStream()));
		assertTrue(input.getCompareConfiguration().getRightLabel(null).contains("Version: 2"));
	}

	@Test
	public void compareWithVersionComparesWithTheChosenVersion() throws Exception {
		IFile hello = hello();
		// The version wizard is finished on the row labelled 1, so the right side becomes version
		// 1 instead of the head.
		answerDialogs("Finish", row("1"));
		run(new SolroTor_CompareWithVerAction(), hello);
		SolroTor_CompareEditorInput input = compareInput();
		assertNotNull(input.getCompareResult());
		assertEquals(repo(1, 1), read(input.getRightStream()));
		assertTrue(input.getCompareConfiguration().getRightLabel(null).contains("Version: 1"));
	}

	@Test
	public void replaceWithHeadWritesTheHeadRevisionReadOnly() throws Exception {
		IFile hello = hello();
		// Setting the local copy to version 1 makes the replacement with version 2 visible in the
		// content.
		write(hello, repo(1, 1));
		List<List<String>> seen = answerDialogs("OK");
		run(new SolroTor_ReplaceHeadAction(), hello);
		assertEquals(repo(1, 2), read(hello.getLocation().toFile()));
		assertTrue(hello.isReadOnly());
		assertTrue(seen.toString(), seen.get(0).contains("File Hello.java successfully replaced with the head revision"));
	}

	@Test
	public void replaceWithVersionWritesTheChosenVersion() throws Exception {
		IFile hello = hello();
		// Answers in order: finish the version wizard on row 1, then acknowledge the result, so
		// seen.get(1) is the result message.
		List<List<String>> seen = answerDialogs("Finish", row("1"), "OK");
		run(new SolroTor_ReplaceVersionAction(), hello);
		assertEquals(repo(1, 1), read(hello.getLocation().toFile()));
		assertTrue(hello.isReadOnly());
		assertTrue(seen.toString(), seen.get(1).contains("File Hello.java successfully replaced with version 1"));
	}

	@Test
	public void mergeChecksInTheMergedRepositoryCopyOnClose() throws Exception {
		IFile hello = hello();
		write(hello, "merged\n");
		answerDialogs("Finish", row("1 "));
		run(new SolroTor_MergeAction(), hello);
		IEditorPart editor = page().getActiveEditor();
		SolroTor_CompareEditorInput input = compareInput();
		// The merge checks out the repository copy, so record 1's locks.txt now holds admin's lock
		// line.
		assertTrue(input.isRightCheckedOut());
		File rec = new File(System.getProperty("scm.server.root"), "localhost_1099/projects/Demo/files/1");
		assertEquals("admin,1,2,2,main\n", read(new File(rec, "locks.txt")));

		// the user copies the workspace changes into the repository copy, saves, closes and checks in
		SolroTor_TestSupport.pressTool("Copy All Non-Conflicting Changes from Left to Right");
		editor.doSave(null);
		List<List<String>> seen = answerDialogs("Checkin", "OK");
		// Closing asks whether to check in or unlock; the queued Checkin answer stores the saved
		// right side, and OK acknowledges the result.
		page().closeEditor(editor, false);
		assertTrue(seen.toString(), seen.get(0).contains("File Hello.java is checked out for edit.\nDo you want to checkin or unlock the file ?"));
		assertTrue(seen.toString(), seen.get(1).contains("File Hello.java successfully checked in"));
		// The merged text becomes version 3 and the lock is released. The workspace file holds the
		// same text, is read-only and has no status property.
		assertEquals("merged\n", repo(1, 3));
		assertEquals("", read(new File(rec, "locks.txt")));
		assertEquals("merged\n", read(hello.getLocation().toFile()));
		assertTrue(hello.isReadOnly());
		assertNull(hello.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME));
	}
}
