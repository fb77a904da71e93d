/*
 * A Swing window serves as a remote console: the user types a line, it is echoed and kept in a
 * history, and it is either handled locally (clr, dump, connect) or sent over the RemoteConsole
 * connection, with the reply appended in color. Picking a player or a command in the side lists
 * rebuilds the input line from both selections. The window position, window size and split-divider
 * ratios are written into the shared settings table as the user moves things, and they are read
 * back at construction and on each frame resize. The constructor loads settings before anything
 * else, because the layout and the text styles read from them.
 */
package etm.rcon;

import etm.ManagerListener;
import etm.util.Settings;
import etm.util.StringTable;
import etm.util.Util;
import etm.util.ui.ColorTextPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class UIConsole extends JFrame 
	implements ManagerListener, ActionListener, KeyListener, RConListener, MouseListener,
		ComponentListener
{
	/**
	 * Every console line goes through docOutput, which is this pane's document; clr and dump reach
	 * the same document through tpOutput.
	 */
	private JTextPane tpOutput = new JTextPane();
	private StyledDocument docOutput = (StyledDocument)tpOutput.getDocument();
	/**
	 * These styles are monospaced at the configured font size: blue is used for echoed commands
	 * and status lines, black for server replies and red for errors.
	 */
	public SimpleAttributeSet attCommand = new SimpleAttributeSet();
	public SimpleAttributeSet attResponse = new SimpleAttributeSet();
	public SimpleAttributeSet attError = new SimpleAttributeSet();
	
	private JTextField tfInput = new JTextField();
	private JButton bExecute = new JButton();
	private UIList uiList;
	private UICommandList uiCmdList;
	private JSplitPane spHorizontal, spVertical;

	/**
	 * Starts with room for 50 commands; historyTop is the index of the newest entry (-1 while
	 * empty), and historyIndex is the position while browsing with Up and Down.
	 */
	private String history[] = new String[50];
	private int historyTop = -1, historyIndex = -1;

	/**
	 * These hold the latest selections from the side lists; buildCommand combines them.
	 */
	private Player selectedPlayer;
	private Command selectedCommand;

	/**
	 * settings holds string values from the "rcon" settings group and is both read and written
	 * here; lang holds the "rcon" string group used for all messages.
	 */
	private Hashtable settings, lang;
	/**
	 * A null value means not connected; sendCommand then reports an error instead of sending.
	 */
	private RemoteConsole rcon;
	protected Cursor oldInputCursor, oldOutputCursor;

	public UIConsole() throws HeadlessException {
		super("Remote Console");

		// This must run first: initFrame and initColorAttribute both parse values from settings,
		// and loadSettings guarantees a fontSize entry.
		loadSettings();
		initFrame();
		initColorAttribute(attCommand, Color.BLUE);
		initColorAttribute(attResponse, Color.BLACK);
		initColorAttribute(attError, Color.RED);

		onLangChange();
	}

	/**
	 * The background is copied from the output pane. A fontSize value that is not a number makes
	 * parseInt throw NumberFormatException.
	 */
	private void initColorAttribute(SimpleAttributeSet att, Color c) {
		StyleConstants.setForeground(att, c);
		StyleConstants.setFontFamily(att, "Monospaced");
		StyleConstants.setBackground(att, tpOutput.getBackground());
		int size = Integer.parseInt((String)settings.get("fontSize"));
		StyleConstants.setFontSize(att, size);
	}

	private void initFrame() {
		addComponentListener(this);
		String value = (String)settings.get("size_width");
		// A missing width falls back to 800x700; when a width is stored, the height is expected to
		// be stored too.
		if(value == null) {
			setSize(800,700);
		} else {
			int width = Integer.parseInt(value);
			int height = Integer.parseInt((String)settings.get("size_height"));
			setSize(width,height);
		}
		value = (String)settings.get("pos_x");
		if(value == null) {
			// Centres the frame; for example, a 1920x1080 screen and an 800x700 frame give x=560
			// and y=190.
			Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
			int x = dim.width / 2 - getWidth() / 2;
			int y = dim.height / 2 - getHeight() / 2;
			setLocation(x, y);
		} else {
			int x = Integer.parseInt(value);
			int y = Integer.parseInt((String)settings.get("pos_y"));
			setLocation(x,y);
		}
		
		Container c = getContentPane();
		// The console panel holds the scrolling output with the input row below it; a horizontal
		// split puts the player list to its right, and a vertical split puts the command list
		// under both.
		JPanel pConsole = Util.createBorderPanel(0, 3);
		pConsole.setBorder(new EmptyBorder(3, 3, 3, 3));
		tpOutput.setEditable(false);
		tpOutput.setAutoscrolls(true);
		pConsole.add(new JScrollPane(tpOutput));
		JPanel pSouth = Util.createBorderPanel(5,0);
		tfInput.setFont(new Font("Monospaced",Font.PLAIN,12));
		tfInput.addKeyListener(this);
		tfInput.addMouseListener(this);
		pSouth.add(tfInput);
		bExecute.addActionListener(this);
		pSouth.add(bExecute, BorderLayout.EAST);
		pConsole.add(pSouth, BorderLayout.SOUTH);
		
		uiList = new UIList(this);
		uiList.addPlayerChangedListener(this);

		spHorizontal = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, pConsole, uiList);
		// Resizes of the split children are caught here, so divider drags get saved as ratios in
		// componentResized.
		spHorizontal.getLeftComponent().addComponentListener(this);

		uiCmdList = new UICommandList(this);
		uiCmdList.addCommandChangedListener(this);

		spVertical = new JSplitPane(JSplitPane.VERTICAL_SPLIT, spHorizontal, uiCmdList);
		spVertical.getTopComponent().addComponentListener(this);

		c.add(spVertical, BorderLayout.CENTER);

	}

	public void onLangChange() {
		lang = StringTable.getGroup("rcon");
		setTitle((String)lang.get("title"));
		bExecute.setText((String)lang.get("bExecute"));
	}

	/**
	 * Rereads the group and stores the default size "12" in it when none is set.
	 */
	private void loadSettings() {
		settings = Settings.getGroup("rcon");
		if(settings.get("fontSize") == null) 
			settings.put("fontSize", "12");
	}

	/**
	 * The connect dialog runs on every refresh; its result, which may be null, replaces rcon and
	 * is passed on to the player list.
	 */
	public void onRefresh() {
		uiCmdList.onRefresh();
		uiList.onRefresh();

		loadSettings();
		tfInput.requestFocus();

		rcon = UIConnectDialog.createDialog(this);
		if(rcon != null)
			writeConsole((String)lang.get("output_connected") + rcon.getServerName() + ':' + rcon.getPort(), attCommand);
		else
			writeConsole((String)lang.get("output_notConnected"), attCommand);
		uiList.setRemoteConsole(rcon);
	}

	public void onClosing() {
		rcon = null;
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if(src == bExecute)
			sendCommand();
	}
	
	public void mouseClicked(MouseEvent e) {
		Object src = e.getSource();
		if(src == tfInput)
			selectInputBlock();
	}

	/**
	 * Enter is detected through the key character, because '\n' has the same value as VK_ENTER.
	 * For example, after sending a and b, historyTop is 1 and historyIndex is 2: Up shows b, Up
	 * shows a, and a further Up stays on a; Down shows b, then an empty field, and the index then
	 * holds at 2.
	 */
	public void keyPressed(KeyEvent e) {
		Object src = e.getSource();
		char c = e.getKeyChar();
		int vk = e.getKeyCode();
		if(src == tfInput) {
			if( c == KeyEvent.VK_ENTER) {
				sendCommand();
			} else if( vk == KeyEvent.VK_UP) {
				// History index runs from 0 (oldest) to historyTop + 1, which means past the
				// newest entry and shows an empty field. Up stops at 0.
				historyIndex--;
				if(historyIndex < 0)
					historyIndex = 0;
				tfInput.setText(history[historyIndex]);
			} else if( vk == KeyEvent.VK_DOWN) {
				historyIndex++;
				// Down past the newest entry clears the field and holds the index at historyTop +
				// 1.
				if(historyIndex > historyTop) {
					if(historyIndex > historyTop + 1)
						historyIndex = historyTop + 1;
					tfInput.setText("");
				} else
					tfInput.setText(history[historyIndex]);
			}
		}
	}

	public void componentMoved(ComponentEvent e) {
		Object src = e.getSource();
		// Only the normal state is saved, so a maximized or iconified position does not overwrite
		// the stored one.
		if(src == this && getExtendedState() == JFrame.NORMAL) {
			//remember the new UIConsole location
			settings.put("pos_x", ""+getLocation().x);
			settings.put("pos_y", ""+getLocation().y);
		}
	}

	public void componentResized(ComponentEvent e) {
		Object src = e.getSource();
		if(src == this) {
			//resize split panes
			String value = (String)settings.get("horizontal_divider");
			if(value == null)
				spHorizontal.setDividerLocation(0.6);
			else
				spHorizontal.setDividerLocation(Float.parseFloat(value));
			value = (String)settings.get("vertical_divider");
			if(value == null)
				spVertical.setDividerLocation(0.7);
			else
				spVertical.setDividerLocation(Float.parseFloat(value));
			if(getExtendedState() == JFrame.NORMAL) {
				//remember the new UIConsole size
				settings.put("size_width", ""+getSize().width);
				settings.put("size_height", ""+getSize().height);
			}
		} else if(src == spHorizontal.getLeftComponent()) {
			//remember the new UIList size
			float percent = (float)spHorizontal.getDividerLocation() / (float)(spHorizontal.getSize().width - spHorizontal.getDividerSize());
			settings.put("horizontal_divider", ""+percent);
		} else if(src == spVertical.getTopComponent()) {
			//remember the new UICommandList size
			float percent = (float)spVertical.getDividerLocation() / (float)(spVertical.getSize().height - spVertical.getDividerSize());
			settings.put("vertical_divider", ""+percent);
		}
	}

	/**
	 * A new command or player selection immediately overwrites whatever is in the input field.
	 */
	public void commandChanged(Command c) {
		selectedCommand = c;
		buildCommand();
	}

	public void playerChanged(Player p) {
		selectedPlayer = p;
		buildCommand();
	}

	//selects the quoted or bracketed block around the caret
	public void selectInputBlock() {
		int i;
		int j;
		char delim = (char)0;
		int pos = tfInput.getCaretPosition();
		String text = tfInput.getText();
		i = j = pos;
		for(; i>=0; i--) {
			// A caret at the end has no character under it, so i is clamped and the loop moves on
			// to the previous character.
			if(i >= text.length()) {
				i = text.length();
			} else {
				char c = text.charAt(i);
				switch(c) {
					case '(':
						delim = ')';
						break;
					case '<':
						delim = '>';
						break;
					case '"':
						delim = '"';
						i++;
						break;
					case '[':
						delim = ']';
						break;
					case '{':
						delim = '}';
						break;
				}
				if(delim != (char)0)
					break;
			}
		}
		// With no opening delimiter before the caret, the selection is left unchanged.
		if(delim == (char)0) {
			return;
		}
		// When the caret is on the last character or past it, the selection runs to the end of the
		// text.
		if(pos >= text.length() - 1)
			j = text.length();
		else {
			j = text.indexOf(delim, pos);
			if(delim == '"')
				j--;
		}
		tfInput.setSelectionStart(i);
		tfInput.setSelectionEnd(j+1);
	}

	public void buildCommand() {
		if(selectedCommand == null)
			return;
		String cmd;
		// The player-specific form is used whenever a player is selected; the caret goes to 0 so
		// the start of the command is visible.
		if(selectedPlayer != null)
			cmd = selectedCommand.buildCommand(selectedPlayer);
		else
			cmd = selectedCommand.buildCommand();
		tfInput.setText(cmd);
		tfInput.setCaretPosition(0);
	}

	private void sendCommand() {
		tfInput.requestFocus();
		String cmd = tfInput.getText().trim();
		String response;
		// Blank or whitespace-only input does nothing; otherwise the command is echoed and stored
		// before it is tried locally or remotely.
		if(cmd == null || cmd.length() <= 0) 
			return;
		tfInput.setText("");
		writeConsole('/' + cmd, attCommand);
		historyTop++;
		// The history grows as needed, so it keeps every command of the session.
		if(historyTop >= history.length)
			history = Arrays.copyOf(history, history.length * 2);
		// Resetting the browse position just past the newest entry makes the next Up show the
		// command just sent.
		historyIndex = historyTop + 1;
		history[historyTop] = cmd;
		
		if(executeCommand(cmd))
			return;

		SimpleAttributeSet att;
		if(rcon == null) {
			response = (String)lang.get("output_notConnected");
			att = attError;
			writeConsole(response, att);
		} else {
			//try to send the command to the remote server
			try {
				// The send blocks this thread; finally restores the cursors even if sendCommand
				// throws.
				setWaitCursor(true);
				response = rcon.sendCommand(cmd);
			} finally {
				setWaitCursor(false);
			}
			// A null reply counts as a send failure; an empty reply is replaced by the server's
			// response header, and any other reply passes through ColorTextPane.colorFilter before
			// it is shown.
			if(response == null) {
				response = (String)lang.get("output_sendError");
				att = attError;
				writeConsole(response, att);
			} else {
				att = attResponse;
				if(response.length() <= 0)
					response = rcon.getResponseHeader();
				else
					response = ColorTextPane.colorFilter(response);
				writeConsole(response, att);
			}
		}
	}

	/**
	 * Returns true when the command was handled here, including when it ended in an error message,
	 * and false when it should go to the server.
	 */
	public boolean executeCommand(String cmd) {
		//client commands: only the first word names one, so a server command such as dumpuser is sent
		String word = cmd.split(" ")[0];
		if(word.equals("clr")) {
			Document doc = tpOutput.getDocument();
			try {
				doc.remove(0,doc.getLength());
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
			return true;
		} else if(word.equals("dump")) {
			// The filename is everything after the first space, so it may contain spaces; an
			// existing file is deleted before the whole console text is written.
			int i = cmd.indexOf(' ');
			if(i < 0) {
				writeConsole((String)lang.get("output_dump_missingArg"), attError);
			} else {
				String filename = cmd.substring(i+1);
				File f = new File(filename);
				if(f.exists())
					f.delete();
				Document doc = tpOutput.getDocument();
				String text = "";
				try {
					text = doc.getText(0, doc.getLength());
				} catch (BadLocationException e) {
					e.printStackTrace();
				}
				try {
					FileWriter out = new FileWriter(filename);
					out.write(text);
					out.close();
					writeConsole((String)lang.get("output_dump_ok"), attCommand);
				} catch (IOException e) {
					e.printStackTrace();
					writeConsole((String)lang.get("output_dump_error"), attError);
				}
			}
			return true;
		} else if(word.equals("connect")) {
			int i = cmd.indexOf(' ');
			if(i < 0) {
				//connect with dialog
				RemoteConsole rc = UIConnectDialog.createDialog(this);
				if(rc != null) {
					rcon = rc;
					uiList.setRemoteConsole(rcon);
				}
				if(rcon != null)
					writeConsole((String)lang.get("output_connected") + rcon.getServerName() + ':' + rcon.getPort(), attCommand);
				else
					writeConsole((String)lang.get("output_notConnected"), attCommand);
			} else {
				// Splitting on space or colon turns connect host:1234 "pw" into four parts; the
				// last part loses its first and last character, so pw is the password, and any
				// other count of parts is rejected.
				String params[] = cmd.split("[ :]");
				if(params.length != 4) {
					writeConsole((String)lang.get("output_connect_badArgs"), attError);
					return true;
				}
				String host = params[1];
				int port;
				try {
					port = Integer.parseInt(params[2]);
				} catch (NumberFormatException e) {
					writeConsole((String)lang.get("output_connect_badArgs"), attError);
					return true;
				}
				String pass = params[3].substring(1, params[3].length()-1);
				try {
					rcon = new RemoteConsole(host, port, pass);
				} catch (UnknownHostException e) {
					writeConsole((String)lang.get("output_connect_error"), attError);
					return true;
				}
				uiList.setRemoteConsole(rcon);
				String s = (String)lang.get("output_connect_ok");
				s += rcon.getServerName() + ':' + rcon.getPort();
				writeConsole(s, attCommand);
			}
			return true;
		}
		return false;
	}

	public void writeConsole(String text, SimpleAttributeSet att) {
		// The caret moves to the end first so the scrolling view follows new output; a newline is
		// added so each call ends its own line.
		tpOutput.setCaretPosition(docOutput.getLength());
		if(!text.endsWith("\n"))
			text += '\n';
		try {
			docOutput.insertString(docOutput.getLength(), text, att);
		} catch (BadLocationException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Calls must come in pairs: true saves the current field and pane cursors, and false restores
	 * them, while the frame itself goes back to the default cursor.
	 */
	public void setWaitCursor(boolean on) {
		if(on) {
			oldInputCursor = tfInput.getCursor();
			oldOutputCursor = tpOutput.getCursor();
			tfInput.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			tpOutput.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
		} else {
			tfInput.setCursor(oldInputCursor);
			tpOutput.setCursor(oldOutputCursor);
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}
	
	/**
	 * These empty bodies exist only to satisfy the listener interfaces.
	 */
	public void keyReleased(KeyEvent e) {}
	public void keyTyped(KeyEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
	public void componentHidden(ComponentEvent e) {}
	public void componentShown(ComponentEvent e) {}

}
