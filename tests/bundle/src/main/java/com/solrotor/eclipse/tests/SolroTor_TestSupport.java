package com.solrotor.eclipse.tests;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.core.containers.SolroTor_Server;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;
import scm.eclipse.wrappers.SpectrumSCM_FileWrapper;
import scm.eclipse.wrappers.SpectrumSCM_TreeWrapper;

/** Helpers shared by the in-workbench tests. */
public class SolroTor_TestSupport {

	/** Replaces the stand-in's server root (-Dscm.server.root) by a fresh copy of the seed (-Dsolrotor.seed). */
	public static void freshServer() throws IOException {
		Path root = Paths.get(System.getProperty("scm.server.root"));
		Path seed = Paths.get(System.getProperty("solrotor.seed"));
		if (Files.exists(root)) {
			try (Stream<Path> s = Files.walk(root)) {
				s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		try (Stream<Path> s = Files.walk(seed)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				Files.copy(p, root.resolve(seed.relativize(p).toString()));
			}
		}
	}

	/** A clean start for a job test: no projects, no server references, no sessions, a fresh seed server; error dialogs open as for a user. */
	public static void reset() throws Exception {
		ErrorDialog.AUTOMATED_MODE = false; // the harness would log them instead
		for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (RepositoryProvider.isShared(p)) RepositoryProvider.unmap(p); // a shared project refuses deletion
			p.delete(true, true, null);
		}
		SolroTor_ServerManager manager = SolroTor_CorePlugin.getServerManager();
		for (SolroTor_Server s : manager.getServerRoots()) manager.removeServer(s);
		SpectrumSCM_AuthManager.shutdown();
		freshServer();
	}

	/** The seed server's reference for user (password = user name) on Demo->generic, added through the server manager and logged in. */
	public static SolroTor_Server server(String user, String generic) throws Exception {
		java.util.Vector<String> values = new java.util.Vector<>(Arrays.asList("localhost", "1099", user, "Demo", generic));
		SolroTor_ServerManager manager = SolroTor_CorePlugin.getServerManager();
		manager.addServer(values, user);
		String name = user + "@localhost:1099 (Demo->" + generic + ")";
		manager.login(name, user);
		return manager.getServer(name);
	}

	/** A project shared with SolroTor on server, its local root the project folder, holding the generic's files as extracted. */
	public static IProject sharedProject(String name, SolroTor_Server server) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		java.util.Vector sv = server.getServerVector();
		for (Object dir : SpectrumSCM_TreeWrapper.getMembers(sv)) {
			for (Object f : SpectrumSCM_TreeWrapper.getAllFiles(sv, (String) ((java.util.Vector) dir).get(1), true)) {
				java.util.Vector file = (java.util.Vector) f;
				SpectrumSCM_FileWrapper.writeFile(sv, (String) file.get(0),
						project.getLocation().append((String) file.get(0)).append((String) file.get(1)).toOSString());
			}
		}
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		SolroTor_CorePlugin.getServerManager().shareProject(project, server.getName(), project.getLocation().toOSString(), null);
		return project;
	}

	/** Runs a Team menu action as the workbench does: active part, selection, run. */
	public static void run(IObjectActionDelegate delegate, Object... selection) {
		IAction action = new Action() {};
		delegate.setActivePart(action, page().getActivePart());
		delegate.selectionChanged(action, new StructuredSelection(selection));
		delegate.run(action);
	}

	/** Runs a view popup action as the workbench does: the view (shown), selection, run. */
	public static void run(IViewActionDelegate delegate, String viewId, Object... selection) throws Exception {
		IAction action = new Action() {};
		delegate.init(showView(viewId));
		delegate.selectionChanged(action, new StructuredSelection(selection));
		delegate.run(action);
	}

	public static IViewPart showView(String viewId) throws Exception {
		return page().showView(viewId);
	}

	public static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** For a step of answerDialogs: sets the dialog's Combos and check boxes in order to choices (an item, "true" or "false"; null leaves one). */
	public static Consumer<Shell> choose(String... choices) {
		return shell -> {
			List<Control> controls = new ArrayList<>();
			collect(shell, controls);
			int j = 0;
			for (Control c : controls) {
				if (!(c instanceof Combo || c instanceof Button && (c.getStyle() & SWT.CHECK) != 0)) continue;
				String choice = j < choices.length ? choices[j] : null;
				j++;
				if (choice == null) continue;
				if (c instanceof Combo) ((Combo) c).setText(choice);
				else ((Button) c).setSelection(Boolean.parseBoolean(choice));
				c.notifyListeners(SWT.Selection, new Event());
			}
		};
	}

	/** Selects, as a click does, the first row of the shell's tables whose text starts with text (added to a multiple selection). */
	public static Consumer<Shell> row(String text) {
		return shell -> {
			List<Control> controls = new ArrayList<>();
			collect(shell, controls);
			for (Control c : controls) {
				if (!(c instanceof Table)) continue;
				for (TableItem item : ((Table) c).getItems()) {
					if (!item.getText().startsWith(text)) continue;
					click((Table) c, item);
					return;
				}
			}
		};
	}

	/** Selects item in table, added to a multiple selection, as a click does. */
	private static void click(Table table, TableItem item) {
		table.select(table.indexOf(item));
		Event e = new Event();
		e.item = item;
		table.notifyListeners(SWT.Selection, e);
	}

	/** Presses the visible tool bar button with the tool tip text tip in the active workbench window. */
	public static void pressTool(String tip) {
		List<Control> controls = new ArrayList<>();
		collect(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), controls);
		for (Control c : controls) {
			if (!(c instanceof ToolBar)) continue;
			for (ToolItem item : ((ToolBar) c).getItems()) {
				if (tip.equals(item.getToolTipText())) {
					item.notifyListeners(SWT.Selection, new Event());
					return;
				}
			}
		}
		throw new IllegalStateException("no tool " + tip);
	}

	/**
	 * Answers the next dialogs in turn (call it before the code that opens them). A step is a button label, followed by
	 * the rows (Integers) to select in the dialog's first table as a click does, by a String[] of texts (see texts)
	 * for its editable Text fields in order (null leaves one; a Table takes a text too: its row so labelled is selected),
	 * and by Consumer<Shell>s acting on the dialog first (e.g. row(text), choose(choices)).
	 * A step is taken on the first new dialog holding its button whose own button press is not still running. Returns
	 * per step taken the texts of the dialog's labels, fields and table rows. When no step is taken for 20 s, the
	 * dialogs that come in the next 20 s are closed, so that a test fails instead of hanging.
	 */
	public static List<List<String>> answerDialogs(Object... steps) {
		Display display = Display.getCurrent();
		List<Shell> done = new ArrayList<>(Arrays.asList(display.getShells()));
		List<List<String>> seen = new ArrayList<>();
		display.timerExec(200, new Runnable() {
			int step = 0, tries = 100;

			public void run() {
				if (step >= steps.length || --tries < -100) return;
				display.timerExec(200, this); // before pressing: a button may open a modal dialog
				if (tries < 0) {
					for (Shell shell : display.getShells()) if (!done.contains(shell)) shell.close();
					return;
				}
				for (Shell shell : display.getShells()) {
					if (done.contains(shell) || !shell.isVisible()) continue;
					List<Control> controls = new ArrayList<>();
					collect(shell, controls);
					Button button = null;
					for (Control c : controls) {
						if (c instanceof Button && ((Button) c).getText().replace("&", "").equals(steps[step])) button = (Button) c;
					}
					if (button == null) continue;
					List<Integer> rows = new ArrayList<>();
					String[] texts = {};
					while (++step < steps.length && !(steps[step] instanceof String)) {
						if (steps[step] instanceof Integer) rows.add((Integer) steps[step]);
						else if (steps[step] instanceof Consumer) ((Consumer<Shell>) steps[step]).accept(shell);
						else texts = (String[]) steps[step];
					}
					List<String> shown = new ArrayList<>();
					Table first = null;
					int i = 0;
					for (Control c : controls) {
						String text = i < texts.length ? texts[i] : null;
						if (c instanceof Label) shown.add(((Label) c).getText());
						if (c instanceof Text) shown.add(((Text) c).getText());
						if (c instanceof Text && ((Text) c).getEditable()) {
							if (text != null) ((Text) c).setText(text);
							i++;
						}
						if (c instanceof Table) {
							if (first == null) first = (Table) c;
							for (TableItem item : ((Table) c).getItems()) {
								shown.add(item.getText());
								if (item.getText().equals(text)) click((Table) c, item);
							}
							i++;
						}
					}
					if (!rows.isEmpty()) {
						first.setSelection(rows.stream().mapToInt(Integer::intValue).toArray());
						first.notifyListeners(SWT.Selection, new Event());
					}
					seen.add(shown);
					tries = 100;
					done.add(shell);
					button.notifyListeners(SWT.Selection, new Event());
					done.remove(shell);
					return;
				}
			}
		});
		return seen;
	}

	/** The texts of a step of answerDialogs. */
	public static String[] texts(String... texts) {
		return texts;
	}

	/** Shows the context menu of control as a right click does and selects its item labelled label. */
	public static void pressMenuItem(Control control, String label) {
		Menu menu = control.getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem item : menu.getItems()) {
			if (item.getText().replace("&", "").equals(label)) {
				item.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no menu item " + label);
	}

	private static void collect(Control c, List<Control> into) {
		if (!c.isVisible()) return;
		into.add(c);
		if (c instanceof Composite) {
			for (Control child : ((Composite) c).getChildren()) collect(child, into);
		}
	}
}
