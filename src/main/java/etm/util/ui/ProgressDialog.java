package etm.util.ui;

import etm.util.StringTable;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * is a simple progress bar dialog with a cancel button.
 * Each time the program does its thing, have it call a
 * method in here to adjust the progress, when it's done
 * call taskIsCompleted()
 */
public class ProgressDialog extends JDialog implements ActionListener {

	private JProgressBar pBar = new JProgressBar();
	private JLabel lbStatus = new JLabel("Status");
	JButton bCancel = new JButton("Cancel");
	boolean taskCancelled = false;
	/** Set by dispose() and taskIsCompleted(): display() then no longer opens the dialog. */
	private volatile boolean finished = false;
	Hashtable lang;

	public ProgressDialog(JFrame owner, String title, String status) {
		this(owner, title);
		lbStatus.setText(status);
	}
	public ProgressDialog(JFrame owner, String title) {
		super(owner);
		
		setTitle(title);
		setSize(400, 100);
		
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// Centering uses the 400x100 size, so setSize must come first.
		int x = dim.width/2 - getWidth()/2;
		int y = dim.height/2 - getHeight()/2;
		setLocation(x, y);
		
		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		JPanel panel = new JPanel();
		BorderLayout b = new BorderLayout();
		b.setHgap(3);
		b.setVgap(3);
		panel.setLayout(b);
		panel.setBorder(new EmptyBorder(3,3,3,3));
				
		panel.add(lbStatus, BorderLayout.NORTH);
		panel.add(pBar, BorderLayout.CENTER);
		
		bCancel.addActionListener(this);
		panel.add(bCancel, BorderLayout.SOUTH);
		
		c.add(panel);
		
		// Must run before the listeners below, which read lang.
		onLangChange();
		
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// After taskIsCompleted the button says "close", so closing the window then does
				// not count as a cancel.
				if(bCancel.getText().equals((String)lang.get("close"))) return;
				taskCancelled = true;
			}
		});
	}
	
	private void onLangChange() {
		lang = StringTable.getGroup("progress");
		bCancel.setText((String)lang.get("cancel"));
	}

	/** Shows the dialog modally */
	public void display() {
		// Modal setVisible blocks the caller until the dialog is disposed, so run the task on
		// another thread. A worker that ends first has already disposed or completed the dialog,
		// which would then open here and stay until the user closed it.
		if(finished) return;
		setModal(true);
		setVisible(true);
	}

	/**
	 * Off the event thread the dispose is queued, not waited for: the event thread may be waiting
	 * for this worker (SwingWorker.get()) once display() has returned.
	 */
	public void dispose() {
		finished = true;
		if(SwingUtilities.isEventDispatchThread())
			super.dispose();
		else
			SwingUtilities.invokeLater(new Runnable() {
				public void run() { ProgressDialog.super.dispose(); }
			});
	}

	public void actionPerformed(ActionEvent e) {
		// The button label doubles as the completion flag.
		if(bCancel.getText().equals((String)lang.get("close"))) {
			dispose();
		} else if(JOptionPane.showConfirmDialog(this, (String)lang.get("msgCancel"))==JOptionPane.YES_OPTION){
			taskCancelled = true;
			dispose();
		}
	}

	/** Update the string in the status bar */
	public void setStatus(String status) {
		lbStatus.setText(status);
	}
	
	/** Check to see if the user pressed cancel */
	public boolean isCancelled() {
		// The dialog does not stop the task. The worker must poll this.
		return taskCancelled;
	}
	
	/** Call this when the task is complete, to change the cancel to a close button */
	public void taskIsCompleted() {
		finished = true;
		bCancel.setText((String)lang.get("close"));
	}
	
	/** Update the progress in the bar */
	public void setPBarValue(int value) {
		pBar.setValue(value);
	}
	
	/** Sets the range of the progress bar */
	public void initPBar(int min, int max) {
		pBar.setMinimum(min);
		pBar.setMaximum(max);
	}
}
