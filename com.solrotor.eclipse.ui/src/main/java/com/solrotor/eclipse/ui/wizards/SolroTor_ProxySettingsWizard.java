/*
 * Edits the proxy settings of one named server in a single-page wizard and saves them through
 * SpectrumSCM_AuthManager.setProxyPrefs. The constructor unpacks the current values from a
 * three-element vector. addPages centres the dialog and seeds SolroTor_ProxySettingsPage with
 * those values. performFinish reads the page back, compares it with the stored values and writes
 * only when something changed. The saved vector keeps the order the constructor reads: host, port,
 * use-proxy flag.
 */
package com.solrotor.eclipse.ui.wizards;

import com.solrotor.eclipse.ui.wizards.pages.SolroTor_ProxySettingsPage;

import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.TeamException;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

public class SolroTor_ProxySettingsWizard extends Wizard {

    private SolroTor_ProxySettingsPage page;

    private String serverName = null;

    private String proxyHost = null;

    private String proxyPort = null;

    private boolean useProxy;

    public SolroTor_ProxySettingsWizard(String name, Vector vals) {
        super();
        setWindowTitle("SolroTor Proxy Settings");
        serverName = name;

        // A null vector leaves host and port null and the flag false; otherwise index 0 and 1 must
        // be Strings and index 2 a Boolean.
        if (vals != null) {
            proxyHost = (String) vals.get(0);
            proxyPort = (String) vals.get(1);
            useProxy = ((Boolean) vals.get(2)).booleanValue();
        }
    }

    public void addPages() {
        Shell parent = (Shell) getShell().getParent();
        Rectangle rect = parent.getBounds();
        // Positions the 420 by 290 shell relative to the parent's centre; for a parent at x=100
        // with width 800 the left edge is 100 + 400 - 150 = 350.
        int x = rect.x + (rect.width / 2) - 150;
        int y = rect.y + (rect.height / 2) - 135;

        getShell().setBounds(x, y, 420, 290);

        page = new SolroTor_ProxySettingsPage(proxyHost, proxyPort, useProxy);
        addPage(page);
    }

    public boolean performFinish() {

        try {
            String newHost = page.getProxyHost();

            // Returning false keeps the wizard open, and no message is shown for a blank host or
            // port.
            if (newHost == null || newHost.length() == 0) {
                return false;
            }

            String newPort = page.getProxyPort();

            if (newPort == null || newPort.length() == 0) {
                return false;
            }

            boolean newUseProxy = page.getUseProxy();

            // Unchanged input finishes without saving, so the port check below is skipped in that
            // case.
            if (newHost.equals(proxyHost) && newPort.equals(proxyPort) && newUseProxy == useProxy) {
                return true;
            }

            try {
                // The port is parsed only to reject non-numeric text such as "80a"; the number is
                // discarded and the port is stored as the original String.
                Integer.valueOf(newPort).intValue();
            }
            catch (NumberFormatException e) {
                throw new Exception("Invalid proxy port.");
            }

            Vector vals = new Vector();
            vals.add(newHost);
            vals.add(newPort);
            vals.add(new Boolean(newUseProxy));
            SpectrumSCM_AuthManager.setProxyPrefs(serverName, vals);
            
            return true;
        }
        catch (TeamException te) {
            ErrorDialog.openError(getContainer().getShell(), "Error", null, te.getStatus());
            return false;
        }
        catch (Exception e) {
            ErrorDialog.openError(getContainer().getShell(), "Error", null, new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE,
                                                                                      "Failed to save proxy settings: \n" + e.getMessage(), e));
            return false;
        }
    }
}
