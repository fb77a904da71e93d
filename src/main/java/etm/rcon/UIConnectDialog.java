/*
 * A modal dialog that asks for host, port and password and tries to build a RemoteConsole from
 * them. createDialog blocks inside setVisible until the dialog hides itself, either after a
 * successful connect or on Cancel, and then returns the console, or null when none was created.
 * loadSettings prefills the fields from the rcon settings group, and a successful connect writes
 * them back according to the Remember check box. validateFields fills the host, port and password
 * fields that connect then passes to RemoteConsole.
 */
package etm.rcon;

import etm.util.Settings;
import etm.util.StringTable;
import etm.util.Util;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.UnknownHostException;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;

public class UIConnectDialog extends JDialog implements KeyListener, ActionListener {
	private RemoteConsole	rcon;
	
	private JLabel			lbHost = new JLabel();
	private JLabel			lbPort = new JLabel();
	private JLabel			lbPassword = new JLabel();
	private JTextField		tfHost = new JTextField("192.168.0.101");
	private JTextField		tfPort = new JTextField("27960");
	private JPasswordField	pfPassword = new JPasswordField();
	private JButton			bConnect = new JButton();
	private JButton			bCancel = new JButton();
	private JCheckBox		cbRemember = new JCheckBox();
	
	/**
	 * Filled by validateFields and read by connect. They hold the last attempted values, not the
	 * stored settings.
	 */
	private String		host;
	private String		password;
	private int			port;
	
	private Hashtable	lang;
	private Hashtable	settings;



	/**
	 * This works because the dialog is modal: setVisible(true) returns only after the dialog is
	 * hidden, by which time rcon is either set or still null, as after Cancel or closing the
	 * window.
	 */
	public static RemoteConsole createDialog(JFrame owner) {
		UIConnectDialog dlg = new UIConnectDialog(owner);
		dlg.setVisible(true);
		return dlg.rcon;
	}


	protected UIConnectDialog(JFrame owner) {
		super(owner);

		// The size must be set before centering, which reads getWidth and getHeight.
		setSize(250, 160);
		setModal(true);
		
		// center on the owner, or on the screen when there is none
		int x, y;
		try {
			// For an owner at (100, 100) sized 800 by 600, x = 100 + 400 - 125 = 375 and y = 100 +
			// 300 - 80 = 320.
			x = owner.getLocation().x + (owner.getWidth() / 2 - getWidth() / 2);
			y = owner.getLocation().y + (owner.getHeight() / 2 - getHeight() / 2);
		} catch (NullPointerException e) {
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			x = (d.width / 2 - getWidth() / 2);
			y = (d.height / 2 - getHeight() / 2);
		}
		setLocation(x, y);
		
		initDialog();
		onLangChange();
		// Runs last so the stored values replace the initial text the fields were given at
		// declaration.
		loadSettings();
	}


	private void initDialog() {
		Container c = getContentPane();
		c.setLayout(new BorderLayout());

		JPanel pContent = Util.createBorderPanel(0, 5);
		pContent.setBorder(new EmptyBorder(3, 3, 3, 3));
		
		JPanel pInput = Util.createBorderPanel(5, 3);

		JPanel pLabel = Util.createGridPanel(3, 1, 0, 3);
		pLabel.add(lbHost);
		pLabel.add(lbPort);
		pLabel.add(lbPassword);
		pInput.add(pLabel, BorderLayout.WEST);
		
		JPanel pInfo = Util.createGridPanel(3, 1, 0, 3);
		tfHost.addKeyListener(this);
		pInfo.add(tfHost);
		tfPort.addKeyListener(this);
		pInfo.add(tfPort);
		pfPassword.addKeyListener(this);
		pInfo.add(pfPassword);
		pInput.add(pInfo);
		
		pInput.add(cbRemember, BorderLayout.SOUTH);
		pContent.add(pInput, BorderLayout.NORTH);
		
		JPanel pSouth = new JPanel(new BorderLayout());
		
		JPanel pButtons = Util.createGridPanel(1, 2, 5, 0);
		bConnect.addActionListener(this);
		pButtons.add(bConnect);
		bCancel.addActionListener(this);
		pButtons.add(bCancel);
		pSouth.add(pButtons, BorderLayout.EAST);
		
		pContent.add(pSouth, BorderLayout.SOUTH);
		
		c.add(pContent);
	}


	private void onLangChange() {
		lang = StringTable.getGroup("rcon");
		
		setTitle((String)lang.get("conDlg_title"));
		lbHost.setText((String)lang.get("conDlg_lbHost"));
		lbPort.setText((String)lang.get("conDlg_lbPort"));
		lbPassword.setText((String)lang.get("conDlg_lbPassword"));
		cbRemember.setText((String)lang.get("conDlg_cbRemember"));
		bConnect.setText((String)lang.get("conDlg_bConnect"));
		bCancel.setText((String)lang.get("conDlg_bCancel"));
	}


	private void loadSettings() {
		settings = Settings.getGroup("rcon");
		String value = (String)settings.get("con_host");
		// A missing key is written back with its default, so after this method the group holds all
		// four keys.
		if (value == null) settings.put("con_host", value = "127.0.0.1");
		tfHost.setText(value);
		value = (String)settings.get("con_port");
		if (value == null) settings.put("con_port", value = "27960");
		tfPort.setText(value);
		value = (String)settings.get("con_password");
		if (value == null) settings.put("con_password", value = "");
		try {
			// Inserting at offset 0 of the still-empty field makes the stored password its whole
			// content.
			pfPassword.getDocument().insertString(0, value, null);
		} catch (BadLocationException x) {}
		value = (String)settings.get("con_remember");
		if (value == null) settings.put("con_remember", value = "0");
		// The flag is stored as the text 1 or 0.
		cbRemember.setSelected(value.equals("1"));
	}


	public void keyPressed(KeyEvent e) {
		char c = e.getKeyChar();
		// Enter in any of the three fields goes through the Connect button, the same path as a
		// click.
		if (c == '\n') bConnect.doClick();
	}
	

	public void keyReleased(KeyEvent e) {}
	public void keyTyped(KeyEvent e) {}
	

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == bConnect) {
			if (connect()) {
				setVisible(false);
				// Host, port and password are stored only when Remember is checked. Otherwise the
				// stored password is cleared and the stored host and port stay unchanged.
				if (cbRemember.isSelected()) {
					settings.put("con_host", tfHost.getText());
					settings.put("con_port", tfPort.getText());
					settings.put("con_password", new String(pfPassword.getPassword()));
				} else
					settings.put("con_password", "");
				settings.put("con_remember", cbRemember.isSelected() ? "1" : "0");
			}
		} else if (src == bCancel) {
			// Cancel hides the dialog without a console, so createDialog returns null.
			rcon = null;
			setVisible(false);
		}
	}


	private boolean connect() {
		// On invalid input the dialog stays open, and validateFields has already moved focus to
		// the failing field where it can.
		if (!validateFields()) {
			JOptionPane.showMessageDialog(
				this, 
				(String)lang.get("conDlg_erMsValidateFields"), 
				(String)lang.get("conDlg_erTlValidateFields"),
				JOptionPane.ERROR_MESSAGE 
			);
			return false;
		}

		try {
			// Only UnknownHostException is caught here. On success the console is kept for
			// createDialog, and the caller hides the dialog.
			RemoteConsole rcon = new RemoteConsole(host, port, password);
			this.rcon = rcon;
			return true;
		} catch (UnknownHostException exp) {
			JOptionPane.showMessageDialog(
				this, 
				(String)lang.get("conDlg_erMsUnknownHost"), 
				(String)lang.get("conDlg_erTlUnknownHost"),
				JOptionPane.ERROR_MESSAGE 
			);
			return false;
		}
	}


	/**
	 * Checks host, then port, then password, and stops at the first failure: an empty field, or a
	 * port that Integer.parseInt rejects, such as 27a, whose text is then selected for retyping.
	 */
	private boolean validateFields() {
		
		host = tfHost.getText();
		if (host.length() <= 0) {
			tfHost.requestFocus();
			return false;
		}
		
		String sPort = tfPort.getText();
		if (sPort.length() <= 0) {
			tfPort.requestFocus();
			return false;
		}
		try {
			port = Integer.parseInt(sPort);
		} catch (NumberFormatException exp) {
			tfPort.requestFocus();
			tfPort.setSelectionStart(0);
			tfPort.setSelectionEnd(sPort.length());
			return false;
		}

		password = new String(pfPassword.getPassword());
		// An empty password fails without moving focus.
		if (password.length() <= 0) return false;

		return true;
	}
}
