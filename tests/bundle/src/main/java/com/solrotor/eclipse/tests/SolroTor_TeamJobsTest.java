/*
 * Runs the Team jobs (share, disconnect, check out, check in, forced concurrent check-in, unlock
 * and add source) and opens the project property page against the repository under the
 * scm.server.root folder. Most tests start from project(), which resets everything and shares a
 * project P with admin on Demo->main. The checkOut and concurrentEdit helpers put files into
 * checked-out or concurrently edited states through the core and wrapper calls directly. Each job
 * runs as an action delegate on workspace files, with answers queued by answerDialogs. The test
 * then reads locks.txt, info.txt and version files through repo() to see what the server stored.
 */
package com.solrotor.eclipse.tests;

import static com.solrotor.eclipse.tests.SolroTor_TestSupport.answerDialogs;
import static com.solrotor.eclipse.tests.SolroTor_TestSupport.row;
import static com.solrotor.eclipse.tests.SolroTor_TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.ui.IConfigurationWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.actions.SolroTor_AddSourceAction;
import com.solrotor.eclipse.ui.actions.SolroTor_CheckinAction;
import com.solrotor.eclipse.ui.actions.SolroTor_CheckinConcurrentAction;
import com.solrotor.eclipse.ui.actions.SolroTor_CheckoutAction;
import com.solrotor.eclipse.ui.actions.SolroTor_DisconnectAction;
import com.solrotor.eclipse.ui.actions.SolroTor_UnlockAction;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;
import scm.eclipse.wrappers.SpectrumSCM_FileWrapper;

/** J15-J21, J33: the Team jobs on a project shared with the seed server as admin on Demo->main. */
public class SolroTor_TeamJobsTest {
	static final String ADMIN = "admin@localhost:1099 (Demo->main)";
	/**
	 * Text given to row(...) to choose CR 1 in the CR wizard.
	 */
	static final String CR1 = "1 - ";

	/** J15: Team > Share Project with SolroTor; with no server defined, the no-servers page. */
	@Test
	public void shareProjectMapsItToTheProviderWithServerAndLocalRoot() throws Exception {
		SolroTor_TestSupport.reset();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("P");
		project.create(null);
		project.open(null);
		String root = project.getLocation().toOSString();
		List<List<String>> seen = answerDialogs("Finish");
		// With no server reference yet, the wizard shows the no-servers page, and Finish closes it
		// without mapping the project.
		share(project);
		assertTrue(seen.get(0).contains(SolroTor_Constants.NoServersMessage));
		assertNull(RepositoryProvider.getProvider(project));

		SolroTor_TestSupport.server("admin", "main");
		// This time the wizard takes the reference name and the project location as the local
		// root.
		answerDialogs("Finish", texts(ADMIN, root));
		share(project);
		assertEquals(SolroTor_RepositoryProvider.ID, RepositoryProvider.getProvider(project).getID());
		assertEquals(ADMIN, project.getPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME));
		assertEquals(root, project.getPersistentProperty(SolroTor_Constants.LOCAL_ROOT_QUALIFIED_NAME));
	}

	/** The sharing wizard plugin.xml registers with Team > Share Project, opened on project. */
	private static void share(IProject project) throws Exception {
		// Looks through the wizards contributed to Team > Share Project and opens each whose id
		// begins with com.solrotor; the dialog blocks until a queued answer closes it.
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.team.ui.configurationWizards")) {
			if (e.getAttribute("id").startsWith("com.solrotor")) {
				IConfigurationWizard wizard = (IConfigurationWizard) e.createExecutableExtension("class");
				wizard.init(PlatformUI.getWorkbench(), project);
				new WizardDialog(SolroTor_TestSupport.page().getWorkbenchWindow().getShell(), wizard).open();
			}
		}
	}

	/** J33: the shared project's SolroTor property page. */
	@Test
	public void propertyPageShowsServerProjectGenericUserAndLocalRoot() throws Exception {
		IProject project = project();
		List<List<String>> seen = answerDialogs("Cancel");
		PreferencesUtil.createPropertyDialogOn(SolroTor_TestSupport.page().getWorkbenchWindow().getShell(), project,
				"com.solrotor.eclipse.ui.wizards.pages.SolroTor_ResourcePropertyPage", null, null).open();
		// The dialog's texts are joined with | so the order of labels and values can be checked in
		// one string.
		String page = String.join("|", seen.get(0));
		assertTrue(page, page.contains("Server:|localhost|Project:|Demo|Generic:|main|User:|admin| |Local Root:|" + project.getLocation().toOSString()));
	}

	/** J16: Team > SolroTor > Disconnect. */
	@Test
	public void disconnectUnmapsTheProjectAndClearsItsProperties() throws Exception {
		IProject project = project();
		SolroTor_TestSupport.run(new SolroTor_DisconnectAction(), project);
		assertNull(RepositoryProvider.getProvider(project));
		assertNull(project.getPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME));
		assertNull(project.getPersistentProperty(SolroTor_Constants.LOCAL_ROOT_QUALIFIED_NAME));
	}

	/** J17: check out a common and an uncommon file under CR 1; the file out for serial edit by guest is refused. */
	@Test
	public void checkOutLocksTheFilesUnderTheCrAndRefusesTheOneOutForSerialEdit() throws Exception {
		IProject project = project();
		IFile util = project.getFile("src/Util.java"), hello = project.getFile("src/Hello.java"), readme = project.getFile("doc/readme.txt");
		// Finish the CR wizard on CR 1, then acknowledge the summary, which is at index 1.
		List<List<String>> result = answerDialogs("Finish", row(CR1), "OK");
		SolroTor_TestSupport.run(new SolroTor_CheckoutAction(), util, hello, readme);
		String text = String.join("\n", result.get(1));
		assertTrue(text, text.contains("Number of files checked out: 2"));
		assertTrue(text, text.contains("Could not checkout doc/readme.txt\nreadme.txt is out for serial edit by guest"));
		// Each row: the file, its record number and its head version; e.g. Util.java is record 2
		// at version 1, Hello.java record 1 at version 2.
		for (Object[] f : new Object[][] { { util, 2, "1" }, { hello, 1, "2" } }) {
			IFile file = (IFile) f[0];
			// The lock line ends with the file's head version and the generic.
			assertEquals("admin,1,2," + f[2] + ",main\n", repo((Integer) f[1], "locks.txt"));
			assertEquals(repo((Integer) f[1], (String) f[2]), content(file));
			assertFalse(file.isReadOnly());
			assertEquals("CHECKED_OUT", file.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME));
		}
		// readme.txt, out for serial edit by guest, stays read-only with no status property, and
		// guest's lock is untouched.
		assertTrue(readme.isReadOnly());
		assertNull(readme.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME));
		assertEquals("guest,2,1,1,main\n", repo(3, "locks.txt"));
	}

	/** J18: check in a changed file; an unchanged one gives "No differences detected"; ConcurrentCheckout starts a merge. */
	@Test
	public void checkInStoresANewVersionAndReportsUnchangedAndConcurrentFiles() throws Exception {
		IProject project = project();
		IFile util = project.getFile("src/Util.java"), hello = project.getFile("src/Hello.java");
		// Both files are checked out, but only Hello.java is changed.
		checkOut(hello, 2);
		checkOut(util, 2);
		hello.setContents(new ByteArrayInputStream("class Hello {}\n".getBytes()), true, false, null);
		List<List<String>> result = answerDialogs("OK");
		// Hello.java becomes version 3 of record 1; Util.java has no differences, and both locks
		// files end up empty.
		SolroTor_TestSupport.run(new SolroTor_CheckinAction(), hello, util);
		String text = String.join("\n", result.get(0));
		assertTrue(text, text.contains("The following files were successfully checked in: \nsrc/Hello.java"));
		assertTrue(text, text.contains("Info: src/Util.java\nNo differences detected"));
		assertEquals("class Hello {}\n", repo(1, "3"));
		assertEquals("", repo(1, "locks.txt") + repo(2, "locks.txt"));
		for (IFile file : new IFile[] { hello, util }) {
			assertTrue(file.isReadOnly());
			assertNull(file.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME));
		}

		// Guest checks in Util.java in between, so admin's check-in starts a merge instead of
		// storing a version.
		concurrentEdit(util);
		result = answerDialogs("OK", "OK");
		SolroTor_TestSupport.run(new SolroTor_CheckinAction(), util);
		text = String.join("\n", result.get(1));
		assertTrue(text, text.contains("ToDo: src/Util.java is checked out concurrently and has triggered a merge operation."));
		// The head stays at guest's version 2, and admin still holds a lock.
		assertTrue(repo(2, "info.txt").contains("head=2\n"));
		assertTrue(repo(2, "locks.txt").startsWith("admin,1,3,1,main"));
		assertEquals("CHECKED_OUT", util.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME));
		// Closing the merge editor asks to check in or unlock; Cancel keeps the file checked out.
		List<List<String>> prompt = answerDialogs("Cancel");
		SolroTor_TestSupport.page().closeAllEditors(false);
		assertTrue(prompt.toString(), prompt.get(0).contains("File Util.java is checked out for edit.\nDo you want to checkin or unlock the file ?"));

		// a file of a project shared with another server is not checked in on this one; a failed check-in stays checked out
		SolroTor_Server dev = SolroTor_TestSupport.server("admin", "dev");
		IFile devHello = SolroTor_TestSupport.sharedProject("Q", dev).getFile("src/Hello.java");
		// Q is shared with the admin reference on dev; its Hello.java is checked out there and
		// changed.
		SolroTor_FileRelated.checkoutFile(dev.getName(), devHello, "1", 2, null);
		devHello.setContents(new ByteArrayInputStream("dev's\n".getBytes()), true, false, null);
		checkOut(hello, 2);
		hello.setContents(new ByteArrayInputStream("class Hello { }\n".getBytes()), true, false, null);
		// Util.java is unlocked directly through the wrapper, so its check-in fails while the
		// workspace still marks it checked out.
		SpectrumSCM_FileWrapper.unlockFile(SolroTor_CorePlugin.getServerManager().getServer(ADMIN).getServerVector(), "src", "Util.java");
		result = answerDialogs("OK");
		SolroTor_TestSupport.run(new SolroTor_CheckinAction(), util, devHello, hello);
		text = String.join("\n", result.get(0));
		assertTrue(text, text.contains("Error checking in src/Hello.java\nProject Q is not shared with " + ADMIN));
		assertTrue(text, text.contains("Error checking in src/Util.java\nCheckinError: Util.java is not checked out by admin"));
		// Only the admin project's Hello.java is stored, as version 4; record 5 gains no version
		// 2, and Util.java stays checked out and writable.
		assertEquals("class Hello { }\n", repo(1, "4"));
		assertEquals("", repo(5, "2"));
		assertEquals("CHECKED_OUT", util.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME));
		assertFalse(util.isReadOnly());
	}

	/** J19: the forced check-in of a file checked out concurrently, after guest checked in meanwhile. */
	@Test
	public void checkInConcurrentStoresTheFileOverTheOtherUsersVersion() throws Exception {
		IProject project = project();
		IFile util = project.getFile("src/Util.java");
		// Guest's version 2 is already stored, so the forced check-in puts admin's text over it as
		// version 3.
		concurrentEdit(util);
		List<List<String>> seen = answerDialogs("OK");
		SolroTor_TestSupport.run(new SolroTor_CheckinConcurrentAction(), util);
		assertTrue(seen.get(0).contains("File Util.java successfully checked in"));
		assertEquals("admin's\n", repo(2, "3"));
		assertEquals("", repo(2, "locks.txt"));
		assertTrue(util.isReadOnly());
		assertNull(util.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME));
	}

	/** J20: unlock with each unlock preference; a file not out for edit is listed as failed. */
	@Test
	public void unlockReleasesTheLockAndHonoursTheUnlockPreference() throws Exception {
		IProject project = project();
		IFile readme = project.getFile("doc/readme.txt");
		Path user = Paths.get(System.getProperty("scm.server.root"), "localhost_1099/users/admin.txt");
		// Each round: the unlock preference, the file to unlock and that file's record number.
		for (Object[] round : new Object[][] { { "LEAVE", "src/Hello.java", 1 }, { "RESET", "src/Util.java", 2 }, { "REMOVE", "doc/logo.bin", 4 } }) {
			// Rewrites the unlock= line of admin's user file, keeping the rest.
			Files.write(user, new String(Files.readAllBytes(user)).replaceAll("unlock=.*", "unlock=" + round[0]).getBytes());
			IFile file = project.getFile((String) round[1]);
			checkOut(file, 2);
			file.setContents(new ByteArrayInputStream("changed\n".getBytes()), true, false, null);
			List<List<String>> result = answerDialogs("OK");
			// readme.txt is not out for edit, so it is listed as an error beside the unlocked
			// file.
			SolroTor_TestSupport.run(new SolroTor_UnlockAction(), file, readme);
			String text = String.join("\n", result.get(0));
			assertTrue(text, text.contains("The following files were successfully unlocked: \n" + round[1]));
			assertTrue(text, text.contains("Error unlocking doc/readme.txt\nUnlockError: readme.txt is not out for edit"));
			assertEquals("", repo((Integer) round[2], "locks.txt"));
			// Classifies the outcome: REMOVE if the file is gone, LEAVE if it is writable with the
			// local change, RESET if it is read-only with Util.java's head (record 2, version 1).
			// A leftover status property or any other state gives ?, which matches no round.
			assertEquals(round[0], !file.exists() ? "REMOVE" : file.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME) != null ? "?"
					: !file.isReadOnly() && content(file).equals("changed\n") ? "LEAVE" : file.isReadOnly() && content(file).equals(repo(2, "1")) ? "RESET" : "?");
		}
	}

	/** J21: add a new file under CR 1, common to dev; a file directly under the local root is refused. */
	@Test
	public void addSourceAddsTheFileUnderTheCrCommonToTheOtherGeneric() throws Exception {
		IProject project = project();
		IFile added = project.getFile("src/Added.java"), top = project.getFile("Top.java");
		added.create(new ByteArrayInputStream("class Added {}\n".getBytes()), true, null);
		top.create(new ByteArrayInputStream("class Top {}\n".getBytes()), true, null);
		// Finish the CR wizard on CR 1, pick dev in the next wizard, then acknowledge the result,
		// which is at index 1.
		List<List<String>> seen = answerDialogs("Finish", row(CR1), row("dev"), "OK");
		SolroTor_TestSupport.run(new SolroTor_AddSourceAction(), added);
		assertTrue(seen.get(1).contains("File Added.java successfully added to repository"));
		// The new file becomes record 6; its v1 line is stripped before the comparison, and only
		// its prefix is checked below.
		assertEquals("path=src/Added.java\nbinary=false\ngenerics=main,dev\nhead=1\n", repo(6, "info.txt").replaceAll("v1=.*\n", ""));
		assertTrue(repo(6, "info.txt").contains("v1=admin,1,"));
		assertEquals("class Added {}\n", repo(6, "1"));
		assertTrue(added.isReadOnly());

		seen = answerDialogs("Finish", row(CR1), "OK");
		SolroTor_TestSupport.run(new SolroTor_AddSourceAction(), top);
		assertTrue(seen.toString(), seen.get(1).contains("Error Adding File: File directly under root directory"));
		// repo with an empty name returns record 7's folder path, which must not exist.
		assertFalse(new File(repo(7, "")).exists());
	}

	/** A project P shared with the fresh seed server as admin on Demo->main, holding main's files. */
	private static IProject project() throws Exception {
		SolroTor_TestSupport.reset();
		SolroTor_Server server = SolroTor_TestSupport.server("admin", "main");
		return SolroTor_TestSupport.sharedProject("P", server);
	}

	/** file checked out by admin under CR 1 with prefFlag, as the check out job leaves it. */
	private static void checkOut(IFile file, int prefFlag) throws Exception {
		SolroTor_FileRelated.checkoutFile(ADMIN, file, "1", prefFlag, null);
		// Sets the status property the check-out job would set, as checkoutFile is called directly
		// here.
		file.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME, "CHECKED_OUT");
		// Lets the workspace pick up the new read-only flag and contents.
		file.refreshLocal(0, null);
	}

	/** Admin and guest check out file concurrently; guest checks in a version; admin changes the local file. */
	private static void concurrentEdit(IFile file) throws Exception {
		checkOut(file, 3);
		Vector<String> guest = new Vector<>(Arrays.asList("localhost", "1099", "guest", "Demo", "main"));
		SpectrumSCM_AuthManager.login(guest, "guest");
		// Guest works on a copy in a new temporary folder outside the workspace.
		String copy = Files.createTempDirectory("guest").resolve(file.getName()).toString();
		SpectrumSCM_FileWrapper.checkoutFile(guest, "src", copy, "2", 3);
		Files.write(Paths.get(copy), "guest's\n".getBytes());
		// The test expects this check-in to make version 2 while admin's lock remains.
		SpectrumSCM_FileWrapper.checkinFile(guest, "src", copy);
		file.setContents(new ByteArrayInputStream("admin's\n".getBytes()), true, false, null);
	}

	/** A file of the stand-in's record folder files/rec of Demo ("" if it does not exist). */
	private static String repo(int rec, String name) throws Exception {
		File f = new File(System.getProperty("scm.server.root"), "localhost_1099/projects/Demo/files/" + rec + "/" + name);
		// An empty name gives the record folder's path, a missing file the empty string, and any
		// other name the file's text.
		return name.isEmpty() ? f.getPath() : f.isFile() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	private static String content(IFile file) throws Exception {
		return new String(Files.readAllBytes(file.getLocation().toFile().toPath()));
	}
}
