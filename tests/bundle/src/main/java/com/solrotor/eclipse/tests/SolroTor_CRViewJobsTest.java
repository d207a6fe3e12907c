/*
 * Drives the CR view's actions end to end against the file-backed server, answering each dialog
 * with scripted replies and then checking both what the dialogs showed and what was written to the
 * stored CR text files. Every test calls reset() first and the @After hook resets again, so each
 * test sees the Demo project's CRs 1 and 2 as seeded, and new CRs get the numbers 3 and 4. File
 * checks go through crFile, which builds its path from the scm.server.root system property, so
 * that property must be set before any test runs.
 */
package com.solrotor.eclipse.tests;

import static com.solrotor.eclipse.tests.SolroTor_TestSupport.answerDialogs;
import static com.solrotor.eclipse.tests.SolroTor_TestSupport.choose;
import static com.solrotor.eclipse.tests.SolroTor_TestSupport.reset;
import static com.solrotor.eclipse.tests.SolroTor_TestSupport.run;
import static com.solrotor.eclipse.tests.SolroTor_TestSupport.server;
import static com.solrotor.eclipse.tests.SolroTor_TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.PropertyDialogAction;
import org.junit.After;
import org.junit.Test;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.actions.SolroTor_AddNoteAction;
import com.solrotor.eclipse.ui.actions.SolroTor_CRReportAction;
import com.solrotor.eclipse.ui.actions.SolroTor_CreateCRAction;
import com.solrotor.eclipse.ui.actions.SolroTor_ProgressCRAction;

import scm.eclipse.wrappers.SpectrumSCM_CRWrapper;

/** J10-J14: the jobs of the SolroTor CR view. */
public class SolroTor_CRViewJobsTest {
	/**
	 * View id passed both to showView and to run, so every action in these tests is run against
	 * the CR view.
	 */
	static final String VIEW = "com.solrotor.eclipse.ui.views.SolroTor_CRView";

	/** Leaves no server references or sessions behind for the other test classes. */
	@After
	public void cleanUp() throws Exception {
		reset();
	}

	/** The stored CR file of the stand-in's Demo project. */
	private static Path crFile(int number) {
		// The server folder is named host_port, localhost_1099, matching the localhost:1099 the
		// view shows in each server label.
		return Path.of(System.getProperty("scm.server.root"), "localhost_1099/projects/Demo/crs/" + number + ".txt");
	}

	private static String cr(int number) throws Exception {
		// Reads the whole stored record so tests can match its key=value lines and its history
		// lines, such as currentPhase=Development followed by assignee=admin.
		return Files.readString(crFile(number));
	}

	private static SolroTor_CR crOf(SolroTor_Server server, int number) throws Exception {
		// Linear search over the server's CRs; an absent number fails the test here with an
		// AssertionError instead of returning null and failing later with a NullPointerException.
		for (Object o : server.getCRs()) if (((SolroTor_CR) o).getNumber() == number) return (SolroTor_CR) o;
		throw new AssertionError("no CR " + number);
	}

	/** J10: each server lists the CRs assigned to its user, highest number first; the CR property page shows its fields. */
	@Test
	public void crViewListsTheUsersCRsAndThePropertyPageShowsOne() throws Exception {
		reset();
		// Two entries on the same generic; only admin has CRs assigned, so guest's node is
		// expected to have no children.
		server("admin", "main");
		server("guest", "main");
		// refresh and expandAll make the CR children exist as TreeItems before their texts are
		// read.
		TreeViewer viewer = (TreeViewer) SolroTor_TestSupport.showView(VIEW).getSite().getSelectionProvider();
		viewer.refresh();
		viewer.expandAll();
		TreeItem[] servers = viewer.getTree().getItems();
		assertEquals("admin@localhost:1099 (Demo->main)", servers[0].getText());
		assertEquals("guest@localhost:1099 (Demo->main)", servers[1].getText());
		// Each label reads number - current phase - header; CR 2 comes before CR 1 because the
		// list is highest number first.
		assertEquals(Arrays.asList("2 - Open - Write the readme", "1 - Development - Print a greeting"),
				Arrays.stream(servers[0].getItems()).map(TreeItem::getText).toList());
		assertEquals(0, servers[1].getItems().length);

		// The selection holds the model object of the second child (CR 1), not the TreeItem.
		viewer.setSelection(new StructuredSelection(servers[0].getItems()[1].getData()));
		// The property dialog is cancelled; its collected texts must hold the CR's fields, each
		// attribute label and value, and the description with its newline kept.
		List<List<String>> page = answerDialogs("Cancel");
		new PropertyDialogAction(SolroTor_TestSupport.page().getWorkbenchWindow(), viewer).run();
		assertTrue(page.toString(), page.get(0).containsAll(Arrays.asList("Print a greeting", "Demo", "main", "admin", "Open", "Development",
				"Priority:", "High", "Component:", "core", "Hello should greet the user by name.\nUse Util for the text.")));
	}

	/** J11: a CR is created with the chosen phases and attributes; a blank header is refused; guest may not create. */
	@Test
	public void createCRStoresItsPhasesAndAttributes() throws Exception {
		reset();
		SolroTor_Server guest = server("guest", "main");
		List<List<String>> refused = answerDialogs("OK");
		// guest has no create permission, so one refusal is shown and no file for CR 3 is written.
		run(new SolroTor_CreateCRAction(), VIEW, guest);
		assertTrue(refused.toString(), refused.get(0).contains("User guest does not have permissions to create self-assigned change requests"));
		assertFalse(Files.exists(crFile(3)));

		SolroTor_Server admin = server("admin", "main");
		// Answers in dialog order: the wizard finished with a blank header, its error
		// acknowledged; then the wizard again with create phase, current phase, Priority and
		// Component chosen and header and description typed, and the success message acknowledged.
		// So index 1 of seen is the header error and index 3 the success message.
		List<List<String>> seen = answerDialogs("Finish", texts("  "), "OK",
				"Finish", choose("Development", "Review", "Medium", "tests"), texts("Add a farewell", "Say goodbye too."), "OK");
		run(new SolroTor_CreateCRAction(), VIEW, admin);
		assertTrue(seen.toString(), seen.get(1).contains("Header cannot be empty"));
		assertTrue(seen.toString(), seen.get(3).contains("CR creation successful"));
		SolroTor_CR cr = crOf(admin, 3);
		assertEquals("Add a farewell", cr.header);
		assertEquals("Say goodbye too.", cr.description);
		assertEquals("Development", cr.createPhase);
		assertEquals("Review", cr.currentPhase);
		HashMap<String, String> attribs = new HashMap<>();
		attribs.put("Priority", "Medium");
		attribs.put("Component", "tests");
		assertEquals(attribs, cr.attribs);

		// an attribute with no values to pick from, and not editable, is left empty (a refusal is logged, not waiting for an answer)
		Files.writeString(crFile(3).getParent().resolveSibling("attributes.txt"), "Severity=\n", StandardOpenOption.APPEND);
		// crFile(3).getParent() is the crs folder, so the append above writes the project's
		// attributes.txt with a Severity attribute that has no values; the flag is cleared right
		// after the run so later tests get normal dialogs.
		ErrorDialog.AUTOMATED_MODE = true;
		answerDialogs("Finish", texts("Rate the greeting"), "OK");
		run(new SolroTor_CreateCRAction(), VIEW, admin);
		ErrorDialog.AUTOMATED_MODE = false;
		// The next CR is number 4; Severity is stored with an empty value rather than left out.
		assertEquals("", crOf(admin, 4).attribs.get("Severity"));
	}

	/** J12: a CR progressed to its next phase, another assigned to guest in a chosen phase. */
	@Test
	public void progressCRAndAssignCRToAnotherUser() throws Exception {
		reset();
		SolroTor_Server admin = server("admin", "main");
		List<List<String>> progressed = answerDialogs("Progress", texts("Started"), "OK");
		run(new SolroTor_ProgressCRAction(), VIEW, crOf(admin, 2));
		assertTrue(progressed.toString(), progressed.get(1).contains("CR 2 successfully progressed"));
		// The check relies on currentPhase being stored directly before assignee.
		assertTrue(cr(2), cr(2).contains("currentPhase=Development\nassignee=admin\n"));
		assertTrue(cr(2), cr(2).contains("admin: Progressed to Development: Started"));

		// The chosen values lead to CR 1 being assigned to guest in phase Review, as the stored
		// record and its history line confirm below.
		List<List<String>> assigned = answerDialogs("Progress", choose("true", "guest", "Review"), texts("Please review"), "OK");
		run(new SolroTor_ProgressCRAction(), VIEW, crOf(admin, 1));
		assertTrue(assigned.toString(), assigned.get(1).contains("CR 1 successfully assigned"));
		assertTrue(cr(1), cr(1).contains("currentPhase=Review\nassignee=guest\n"));
		assertTrue(cr(1), cr(1).contains("admin: Assigned to guest in phase Review: Please review"));
	}

	/** J13: a note is stored on the CR and shows in its report; a blank note adds nothing. */
	@Test
	public void addNoteStoresTheNoteAndABlankNoteNothing() throws Exception {
		reset();
		SolroTor_Server admin = server("admin", "main");
		String before = cr(2);
		// Only the Add Note answer is scripted for a whitespace-only note, and the record must
		// stay byte for byte the same.
		answerDialogs("Add Note", texts("   "));
		run(new SolroTor_AddNoteAction(), VIEW, crOf(admin, 2));
		assertEquals(before, cr(2));

		List<List<String>> done = answerDialogs("Add Note", texts("Mention mvn verify"), "OK");
		run(new SolroTor_AddNoteAction(), VIEW, crOf(admin, 2));
		assertTrue(done.toString(), done.get(1).contains("CR 2 successfully annotated"));
		assertTrue(cr(2), cr(2).contains("admin: Mention mvn verify"));
		// runReport takes the server vector and a Vector of project name and CR number as strings;
		// the note shows as an HTML list item.
		String report = SpectrumSCM_CRWrapper.runReport(admin.getServerVector(), new Vector<>(Arrays.asList("Demo", "2")));
		assertTrue(report, report.contains("admin: Mention mvn verify</li>"));
	}

	/** J14: without a viewer the report is refused; "Set Report Viewer" saves one, which then gets the CR's HTML page. */
	@Test
	public void crReportGoesToTheViewerSetInTheView() throws Exception {
		reset();
		SolroTor_Server admin = server("admin", "main");
		List<List<String>> refused = answerDialogs("OK");
		// With no Custom_Report_Viewer preference set, the action refuses with a message.
		run(new SolroTor_CRReportAction(), VIEW, crOf(admin, 1));
		assertTrue(refused.toString(), refused.get(0).contains("No report viewer has been specified"));

		Path dir = Files.createTempDirectory("report viewer"); // a space in the viewer's path
		Path viewer = dir.resolve("viewer.sh"), page = dir.resolve("page.html");
		// The script copies the report file it gets as first argument to page.html, so the test
		// can read what the viewer received.
		Files.writeString(viewer, "#!/bin/sh\ncp \"$1\" \"" + page + "\"\n");
		// The script is launched as a program, so it must be executable.
		viewer.toFile().setExecutable(true);
		TreeViewer tree = (TreeViewer) SolroTor_TestSupport.showView(VIEW).getSite().getSelectionProvider();
		answerDialogs("Finish", texts(viewer.toString()));
		// The menu item opens a wizard, finished after typing the script path, which is saved as
		// the Custom_Report_Viewer preference.
		SolroTor_TestSupport.pressMenuItem(tree.getTree(), "Set Report Viewer");
		assertEquals(viewer.toString(), SolroTor_CorePlugin.getServerManager().getPreferences().get("Custom_Report_Viewer"));

		ErrorDialog.AUTOMATED_MODE = true; // a viewer that fails to start is logged, not waiting for an answer
		run(new SolroTor_CRReportAction(), VIEW, crOf(admin, 1));
		ErrorDialog.AUTOMATED_MODE = false;
		String html = "";
		// The viewer runs as a separate process, so this polls up to 100 times 50 ms apart (about
		// 5 s), pumping the SWT event queue each turn, until page.html ends with the closing html
		// tag and newline.
		for (int i = 0; i < 100 && !html.endsWith("</html>\n"); i++) {
			while (Display.getCurrent().readAndDispatch());
			Thread.sleep(50);
			if (Files.exists(page)) html = Files.readString(page);
		}
		assertTrue(html, html.contains("<h1>Change Request 1 (Demo)</h1>"));
		assertTrue(html, html.contains("<tr><th>Header</th><td>Print a greeting</td></tr>"));
		// CR 1's seeded history holds its assignment to admin in Development.
		assertTrue(html, html.contains("admin: Assigned to admin in phase Development</li>"));
	}
}
