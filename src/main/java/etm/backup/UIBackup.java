/*
 * A Swing panel that shows the pk3 files in a backup folder and in the etmain subfolder of an ET
 * path, and moves them between the two folders. Files move one at a time by double click, all at
 * once through the arrow buttons with a progress dialog, or by rotation through the last Checker.
 * Both paths are kept in settings: "bckfolder" in this module's group and "etpath" in the global
 * group. Text field edits are committed only on focus loss through a dirty flag, which
 * programmatic edits suppress with ignoreChange. After every change the refresh buttons are
 * clicked in code to reload the sorted vectors that back both lists, so list rows and vector
 * indices stay aligned.
 */
package etm.backup;

import etm.ManagerBase;
import etm.ModuleBase;
import etm.util.Settings;
import etm.util.StringTable;
import etm.util.Util;
import etm.util.et.checker.Checker;
import etm.util.ui.ProgressDialog;
import etm.util.ui.SwingWorker;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class UIBackup extends ModuleBase
  implements ActionListener, MouseListener, FocusListener, DocumentListener {
  private JLabel        lbBckFolder  = new JLabel();
  private JLabel        lbETFolder   = new JLabel();
  private JLabel        lbBackUp     = new JLabel();
  private JLabel        lbEtmain     = new JLabel();
  private JTextField    tfBckFolder  = new JTextField();
  private JTextField    tfETFolder   = new JTextField();
  private JList         lBackUp      = new JList();
  private JList         lEtmain      = new JList();
  private JScrollPane   spBackUp     = new JScrollPane(lBackUp);
  private JScrollPane   spEtmain     = new JScrollPane(lEtmain);
  private JButton       bBackUp      = new JButton();
  private JButton       bEtmain      = new JButton();
  private JButton       bToBck       = new JButton();
  private JButton       bToET        = new JButton();
  private JButton       bRotation    = new JButton();
  private JButton       bBrowseEt    = new JButton("...");
  private JButton       bBrowseBck   = new JButton("...");
  /**
   * Sorted file names shown in the backup list; null after a listing that returned null, which
   * setLabelText and refreshArrows treat as empty.
   */
  private Vector        mBackUp      = new Vector();
  private Vector        mEtmain      = new Vector();
  private TitledBorder  bOption      = new TitledBorder("");
  /**
   * Set by user edits to either path field and cleared by focusLost, so a path is applied only
   * once per edit.
   */
  private boolean       textFieldChanged = false;
  /**
   * Raised around setText calls made by the code, so the document listener does not mistake them
   * for user edits.
   */
  private boolean       ignoreChange = false;
  Checker checker;
  /**
   * Progress dialog of the current move-all run; FileMoving updates it and uses it as owner of its
   * error dialogs.
   */
  private ProgressDialog dlg;
  /**
   * Read by the FileMoving constructor: true moves backup to etmain, false the reverse; set in the
   * worker just before that constructor runs.
   */
  boolean direction;
  /**
   * Creates the UI.
   * @param name Key for this module.
   * @param frame Frame to use as main window.
   */
  public UIBackup(String name, JFrame frame) {
    super(name, frame);
    // Unlike the ManagerBase constructor, this one calls initPanel itself.
    initPanel();
  }

  /**
   * Creates the UI.
   * @param name Key for this module.
   * @param man Manager containing this module.
   */
  public UIBackup(String name, ManagerBase man) {
    super(name, man);
  }

  /**
   * Initialize the resources.
   */
  public void initPanel() {
    super.initPanel();
    setLayout(new BorderLayout());

    //////////////////////////
    // Option group           //
    //////////////////////////
    JPanel p = new JPanel();
      p.setLayout(new BorderLayout());
      p.setBorder(bOption);
      JPanel pLb = new JPanel();
        pLb.setBorder(new EmptyBorder(0, 3, 3, 3));
        // The two-row grids in the label, field and button columns line up the ET row above the
        // backup row.
        pLb.setLayout(new GridLayout(2, 1));
        lbETFolder.setIcon(new ImageIcon(Util.loadImage("folder.gif")));
        pLb.add(lbETFolder);
        lbBckFolder.setIcon(new ImageIcon(Util.loadImage("folder.gif")));
        pLb.add(lbBckFolder);
      p.add(pLb, BorderLayout.WEST);
      JPanel pPath = new JPanel();
        pPath.setBorder(new EmptyBorder(0, 3, 3, 3));
        pPath.setLayout(new GridLayout(2, 1));
        tfETFolder.addFocusListener(this);
        tfETFolder.getDocument().addDocumentListener(this);
        pPath.add(tfETFolder);
        tfBckFolder.addFocusListener(this);
        tfBckFolder.getDocument().addDocumentListener(this);
        pPath.add(tfBckFolder);
      p.add(pPath, BorderLayout.CENTER);
      JPanel pBtBr = new JPanel();
        pBtBr.setBorder(new EmptyBorder(0, 3, 3, 3));
        pBtBr.setLayout(new GridLayout(2, 1));
        bBrowseEt.addActionListener(this);
        pBtBr.add(bBrowseEt);
        bBrowseBck.addActionListener(this);
        pBtBr.add(bBrowseBck);
      p.add(pBtBr, BorderLayout.EAST);
    add(p, BorderLayout.NORTH);

    //////////////////////////
    // List View              //
    //////////////////////////
    p = new JPanel();
    p.setLayout(new GridLayout(1, 3));
    p.setBorder(new EmptyBorder(3, 3, 0, 3));
    JPanel pLeft = new JPanel();
      pLeft.setLayout(new BorderLayout());
      lBackUp.addMouseListener(this);
      pLeft.add(lbBackUp, BorderLayout.NORTH );
      pLeft.add(spBackUp, BorderLayout.CENTER);
      bBackUp.addActionListener(this);
      pLeft.add(bBackUp, BorderLayout.SOUTH);
    p.add(pLeft);

    JPanel pMid = new JPanel();
      // Empty panels in rows 1, 3 and 5 act as spacers, so the two arrows sit in rows 2 and 4.
      pMid.setLayout(new GridLayout(5, 1));
      pMid.setBorder(new EmptyBorder(5, 5, 5, 5));
      pMid.add(new JPanel());
      bToET.addActionListener(this);
      bToET.setIcon(new ImageIcon(Util.loadImage("arrow_right.gif")));
      pMid.add(bToET);
      pMid.add(new JPanel());
      bToBck.addActionListener(this);
      bToBck.setIcon(new ImageIcon(Util.loadImage("arrow_left.gif")));
      pMid.add(bToBck);
      pMid.add(new JPanel());
    p.add(pMid);

    JPanel pRight = new JPanel();
      pRight.setLayout(new BorderLayout());
      lEtmain.addMouseListener(this);
      pRight.add(lbEtmain, BorderLayout.NORTH );
      pRight.add(spEtmain, BorderLayout.CENTER);
      bEtmain.addActionListener(this);
      pRight.add(bEtmain, BorderLayout.SOUTH);
    p.add(pRight);
    add(p, BorderLayout.CENTER);

    //////////////////////////
    // Rotation               //
    //////////////////////////
    p = new JPanel();
    p.setLayout(new BorderLayout());
    p.setBorder(new EmptyBorder(3, 3, 3, 3));
      bRotation.addActionListener(this);
      p.add(bRotation, BorderLayout.CENTER);
    add(p, BorderLayout.SOUTH);

    // Starting value is the working directory; loadSettings may replace it later.
    tfETFolder.setText(new File("").getAbsolutePath());
    // Both vectors are still empty here, so both arrows start disabled.
    refreshArrows();
    onLangChange();
    setVisible(true);
  }

  /**
   * Update the language for this UI.
   */
  public void onLangChange() {
    super.onLangChange();
    lbBckFolder.     setText((String) lang.get("bckFolder"));
    lbETFolder.      setText((String) lang.get("etpath"));
    setLabelText();
    bBackUp.     setText((String) lang.get("refresh"));
    bEtmain.     setText((String) lang.get("refresh"));
    bRotation.setText((String) lang.get("rotation"));
    bOption. setTitle((String) lang.get("tlOption"));
  }

  private void setLabelText() {
    String lb = (String)lang.get("mapInBck");
    // A null vector counts as 0 files, e.g. three listed files give "label (3)".
    String count = mBackUp == null ? "0" : mBackUp.size() + "";
    lbBackUp.setText(lb+" ("+count+")");
    lb = (String)lang.get("mapInEt");
    count = mEtmain == null ? "0" : mEtmain.size() + "";
    lbEtmain.setText(lb+" ("+count+")");
  }

  /**
   * Load all settings of this module.
   */
  protected void loadSettings() {
    super.loadSettings();
    tfETFolder.setText((String) Settings.getGroup("global").get("etpath"));
    // Default backup folder is "backup" under the working directory, e.g. /home/u/et gives
    // /home/u/et/backup.
    if (!settings.containsKey("bckfolder"))
      settings.put("bckfolder", new File("").getAbsoluteFile() + File.separator + "backup");
    tfBckFolder.setText((String)settings.get("bckfolder"));
  }

  /**
   * Refreshes the backup folder and both file lists.
   */
  public void onRefresh() {
    super.onRefresh();
    File folder = new File((String)settings.get("bckfolder"));
    // mkdir creates only the last level, so the parent must already exist.
    if (!folder.exists()) folder.mkdir();
    tfBckFolder.setText((String) settings.get("bckfolder"));
    // doClick fires actionPerformed, which reloads each list from disk and refreshes labels and
    // arrows.
    bBackUp.doClick();
    bEtmain.doClick();
  }

  /**
   * Callback when the user pushes a button.
   * @param ev Context about this event.
   */
  public void actionPerformed(ActionEvent ev) {
    // The two arrow branches only start a move-all run; they fall through to the end of the method
    // without returning.
    if (ev.getSource() == bToET        ) { moveAllToEt();
    } else if (ev.getSource() == bToBck) { moveAllToBck();
    } else if (ev.getSource() == bRotation) { rotation(); return; }
    else if (ev.getSource() == bBackUp    ) {
      // A null result is taken as a missing folder: an error is shown and an empty list is
      // displayed instead.
      mBackUp = Checker.listPk3Files(tfBckFolder.getText());
      if (mBackUp != null) {
        java.util.Collections.sort(mBackUp);
        lBackUp.setListData(mBackUp); }
      else {
        javax.swing.JOptionPane.showMessageDialog(this, (String)lang.get("erMsBckMiss"), (String)lang.get("erTlBckMiss"), JOptionPane.ERROR_MESSAGE);
        lBackUp.setListData(new Vector()); }
      setLabelText();
      refreshArrows();
      return;
    } else if (ev.getSource() == bEtmain  ) {
      // The ET list always reads the etmain subfolder of the ET path field.
      mEtmain = Checker.listPk3Files(tfETFolder.getText() + File.separator + "etmain");
      if (mEtmain != null) {
        java.util.Collections.sort(mEtmain);
        lEtmain.setListData(mEtmain); }
      else {
        javax.swing.JOptionPane.showMessageDialog(this, (String)lang.get("erMsEtMiss"), (String)lang.get("erTlEtMiss"), JOptionPane.ERROR_MESSAGE);
        lEtmain.setListData(new Vector()); }
      setLabelText();
      refreshArrows();
      return;
    } else if (ev.getSource() == bBrowseEt   ) {
      JFileChooser browse = new JFileChooser(new File(tfETFolder.getText()));
      browse.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      int returnVal = browse.showOpenDialog(parent);
      if (returnVal == JFileChooser.APPROVE_OPTION) {
        // The flag stays raised during setText so the chosen path is applied right away, not again
        // on focus loss.
        ignoreChange = true;
        tfETFolder.setText(browse.getSelectedFile().getAbsolutePath());
        ignoreChange = false;
        setEtPath();
      }
    } else if (ev.getSource() == bBrowseBck   ) {
      JFileChooser browse = new JFileChooser(new File(tfBckFolder.getText()));
      browse.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      int returnVal = browse.showOpenDialog(parent);
      if (returnVal == JFileChooser.APPROVE_OPTION) {
        ignoreChange = true;
        tfBckFolder.setText(browse.getSelectedFile().getAbsolutePath());
        ignoreChange = false;
        setBackupPath();
      }
    }
  }

  /**
   * Callback when the user double clicked in the list view.
   * @param ev Context of this event.
   */
  public void mouseClicked(MouseEvent ev) {
    // Only double clicks on a row move a file; both lists are then reloaded from disk.
    if (ev.getClickCount() != 2 || ((JList) ev.getSource()).getSelectedIndex() < 0) return;
    // The selected row indexes straight into the vector because the list was last filled from that
    // sorted vector.
    if (ev.getSource() == lBackUp) {
      moveBckToEt(lBackUp.getSelectedIndex());
      // Both lists are reloaded because a move changes both folders.
      bBackUp.doClick();
      bEtmain.doClick();
    } else if (ev.getSource() == lEtmain) {
      moveEtToBck(lEtmain.getSelectedIndex());
      bBackUp.doClick();
      bEtmain.doClick();
    }
  }

  public void insertUpdate(DocumentEvent ev) {
    // Only user edits mark the field dirty; edits wrapped in ignoreChange do not.
    if (!ignoreChange) textFieldChanged = true;
  }

  public void removeUpdate(DocumentEvent ev) {
    if (!ignoreChange) textFieldChanged = true;
  }

  /**
   * Left empty: this event reports attribute changes, not text edits.
   */
  public void changedUpdate(DocumentEvent ev) {
  }

  /**
   * Callback when the ET path or Backup folder was changed.
   * @param ev Context of this event.
   */
  public void focusLost(FocusEvent ev) {
    if (!textFieldChanged) return;
    // The flag is cleared before the path is applied, so a second focus loss without new edits
    // does nothing.
    textFieldChanged = false;
    if (ev.getSource() == tfBckFolder) { setBackupPath(); }
    else if (ev.getSource() == tfETFolder) { setEtPath(); }
  }

  private void setBackupPath() {
    // The old value is taken out first so it can be passed to Checker.updateFolder with the new
    // one.
    String old = (String)settings.remove("bckfolder");
    String bckpath = tfBckFolder.getText();
    // Only one trailing separator is removed, e.g. "/games/bck/" becomes "/games/bck".
    if (bckpath.endsWith(File.separator)) {
      bckpath = bckpath.substring(0, bckpath.length()-1);
      ignoreChange = true;
      tfBckFolder.setText(bckpath);
      ignoreChange = false;
    }
    File folder = new File(bckpath);
    // Unlike onRefresh, mkdirs also creates missing parent folders.
    if (!folder.exists()) folder.mkdirs();
    settings.put("bckfolder", bckpath);
    Checker.updateFolder(old, bckpath);
    bBackUp.doClick();
  }

  private void setEtPath() {
    Hashtable global = Settings.getGroup("global");
    String etpath = tfETFolder.getText();
    if (etpath.endsWith(File.separator)) {
      etpath = etpath.substring(0, etpath.length()-1);
      ignoreChange = true;
      tfETFolder.setText(etpath);
      ignoreChange = false;
    }
    String old = (String) global.get("etpath");
    File etmain = new File(etpath + File.separator + "etmain");
    // Without an etmain subfolder the path is rejected and the field shows the stored path again.
    if (!etmain.exists()) {
      javax.swing.JOptionPane.showMessageDialog(parent,
              (String)StringTable.getGroup("rotation").get("erMsEtmain"),
              (String)StringTable.getGroup("rotation").get("erTlEtmain"),
              JOptionPane.ERROR_MESSAGE);
      ignoreChange = true;
      tfETFolder.setText(old);
      ignoreChange = false;
      return;
    }

    global.remove("etpath");
    global.put("etpath", etpath);
    // The Checker is told about the etmain folders, not the ET roots, e.g. "/et" and "/et2" become
    // "/et/etmain" and "/et2/etmain".
    old+=File.separator+"etmain";
    String newFolder = etpath+File.separator+"etmain";
    Checker.updateFolder(old, newFolder);
    bEtmain.doClick();
  }

  private void rotation() {
    // Rotation needs a Checker from an earlier check; without one an error is shown and nothing
    // moves.
    checker = Checker.getLastChecker();
    if(checker == null)  {
      javax.swing.JOptionPane.showMessageDialog(this, (String)lang.get("erMsRotation"), (String)lang.get("erTlRotation"), JOptionPane.ERROR_MESSAGE);
      return; }
    if (!checker.loadServerList()) {
      javax.swing.JOptionPane.showMessageDialog(this, (String)lang.get("erMsReadSv"), (String)lang.get("erTlReadSv"), JOptionPane.ERROR_MESSAGE);
      return; }
    ProgressDialog pDialog = null;
    // Only a campaign gets a progress dialog; otherwise null is handed to the checker.
    if(checker.isCampaign())
      pDialog = new ProgressDialog(parent, (String)lang.get("tLocalList"));

    checker.setProgressDialog(pDialog);
    if(checker.isCampaign()) {
      final SwingWorker worker = new SwingWorker() {
        public Object construct() {
          // The worker closes the dialog itself once loading ends, which lets display return.
          boolean loaded = checker.loadLocalList();
          checker.getProgressDialog().dispose();
          return (loaded) ? new Boolean(true) : null; } };
        worker.start();
        pDialog.display();
        // get returns null when loading failed, since construct returns null in that case.
        if(worker.get() == null) {
          System.err.println("Unable to load the local list"); return; } }
    else 
      if(!checker.loadLocalList()) {
        System.err.println("Unable to load the local list");  return; }
    // Files move only after both the server list and the local list loaded.
    checker.moveBckToMain();
    bBackUp.doClick();
    bEtmain.doClick();
  }

  private boolean moveBckToEt(int index){
    return moveBckToEt(index, parent);
  }

  /**
   * owner is the parent window for single moves and the progress dialog during move-all runs.
   */
  private boolean moveBckToEt(int index, Container owner){
    File move;
    try {
      move = new File(tfBckFolder.getText()+File.separator+mBackUp.get(index));
    } catch (NullPointerException ex) {
      // A null vector ends here with true and nothing moved.
      return true;
    }
    // The target is checked first because renameTo's behavior on an existing target depends on the
    // platform.
    if (new File(tfETFolder.getText()+File.separator+"etmain"+File.separator+move.getName()).exists()) {
      javax.swing.JOptionPane.showMessageDialog(owner, (String)lang.get("erDestExist"), move.getName(), JOptionPane.ERROR_MESSAGE);
      return false;
    }
    if (!move.renameTo(new File(tfETFolder.getText()+File.separator+"etmain"+File.separator+move.getName()))) {
      javax.swing.JOptionPane.showMessageDialog(owner, (String)lang.get("erMove"), move.getName(), JOptionPane.ERROR_MESSAGE);
      return false;
    }
    // The name is added to the other vector before it is removed, since both steps use the same
    // index; this keeps the vectors in step with the disk while FileMoving walks them.
    mEtmain.add(mBackUp.get(index));
    mBackUp.remove(index);
    refreshArrows();
    return true;
  }

  private boolean moveEtToBck(int index){
    return moveEtToBck(index, parent);
  }

  private boolean moveEtToBck(int index, Container owner){
    File move;
    try {
      move = new File(tfETFolder.getText()+File.separator+"etmain"+File.separator+mEtmain.get(index));
    } catch (NullPointerException ex) {
      return true;
    }
    if (new File(tfBckFolder.getText()+File.separator+move.getName()).exists()) {
      javax.swing.JOptionPane.showMessageDialog(owner, (String)lang.get("erDestExist"), move.getName(), JOptionPane.ERROR_MESSAGE);
      return false;
    }
    File folder = new File(tfBckFolder.getText());
    // A missing backup folder is created (one level) so the rename has a target.
    if (!folder.exists()) folder.mkdir();
    if (!move.renameTo(new File(tfBckFolder.getText()+File.separator+move.getName()))) {
      javax.swing.JOptionPane.showMessageDialog(owner, (String)lang.get("erMove"), move.getName(), JOptionPane.ERROR_MESSAGE);
      return false;
    }
    mBackUp.add(mEtmain.get(index));
    mEtmain.remove(index);
    refreshArrows();
    return true;
  }

  private void refreshArrows() {
    // An arrow is enabled only when its source list has files, e.g. an empty backup list disables
    // the right arrow.
    if (mBackUp != null && mBackUp.size() != 0) bToET. setEnabled(true);
    else bToET. setEnabled(false);
    if (mEtmain != null && mEtmain.size() != 0) bToBck. setEnabled(true);
    else bToBck. setEnabled(false);
  }

  private void moveAllToEt(){    
    dlg = new ProgressDialog(parent,(String) lang.get("movingEt"));
    final SwingWorker worker = new SwingWorker() {
      public Object construct() {
           // Set inside construct, right before FileMoving reads it.
           direction =true;
        return new FileMoving();
      }
      };
      worker.start();
      // The dialog is shown after the worker starts; FileMoving marks it completed at the end.
      dlg.display();
  }

  private void moveAllToBck(){
    dlg = new ProgressDialog(parent,(String) lang.get("movingBck"));
    final SwingWorker worker = new SwingWorker() {
      public Object construct() {
           direction=false;
        return new FileMoving();
      }
      };
      worker.start();
      dlg.display();
  }
  
  
 /**
  * Moves all files of one list to the other folder, in the direction set by
  * {@code direction} (true: backup to etmain).
  */
 public class FileMoving{
   
      
      /**
       * Moves one file on the event thread, where the lists read the vectors it changes.
       */
      private boolean moveOnEventThread(final boolean toEt, final int index) {
        // A one-element array lets the Runnable hand its result back to this thread.
        final boolean[] moved = new boolean[1];
        try {
          // invokeAndWait blocks until the move ends and cannot be called from the event thread,
          // so FileMoving must be built on another thread.
          SwingUtilities.invokeAndWait(new Runnable() { public void run() {
            moved[0] = toEt ? moveBckToEt(index, dlg) : moveEtToBck(index, dlg); } });
        } catch (Exception ex) { ex.printStackTrace(); }
        return moved[0];
      }

      public FileMoving(){
        if(direction){
          int i = 0;
        int k = 0;
        // The bar runs from 0 to the starting list size; k counts attempts, not successes.
        dlg.initPBar( 0,mBackUp.size());
        dlg.setPBarValue(k);
        // A successful move removes entry i, so the next file slides into i and i stays put; only
        // a skipped failure advances i. Example: with [a,b,c], a moves, b fails and is skipped, c
        // moves: the loop ends with [b], i = 1, k = 3.
        while(mBackUp.size()>i){
          try {
          dlg.setStatus( (String) lang.get("stats") + mBackUp.get(i));
          }
          catch (Exception ex) {}
        if(!  moveOnEventThread(true, i))
        {
          // Declining, or closing the confirm dialog, stops the whole run.
          if(JOptionPane.showConfirmDialog(dlg,"Continue anyway?")==JOptionPane.YES_OPTION){
          i++;
          // The cancel flag is read here, after a failed move the user chose to skip.
          if(dlg.isCancelled()){
            break;
          }}
          else{
            break;
          }
                   
        } 
        k++;
          dlg.setPBarValue(k);
        }
      }
      else{
        int i = 0;
        int k = 0;
        dlg.initPBar( 0,mEtmain.size());
        dlg.setPBarValue(k);
        // Same walk as above, from the etmain list into the backup folder.
        while(mEtmain.size()>i){
          try {
          dlg.setStatus((String) lang.get("stats")  + mEtmain.get(i));
          }
          catch (Exception ex) {}
        if(!  moveOnEventThread(false, i))
        {
          if(JOptionPane.showConfirmDialog(dlg,(String) lang.get("continue"))==JOptionPane.YES_OPTION)
          {
          i++;
          if(dlg.isCancelled()){
            break;
          }}
          else
          {
            break;
          }
        }
        k++;
        dlg.setPBarValue(k);
        }
      }
       // The reload is queued on the event thread, where it runs after this constructor returns.
       SwingUtilities.invokeLater(new Runnable() { public void run() {
         bBackUp.doClick();
         bEtmain.doClick(); } });
       java.awt.Toolkit.getDefaultToolkit().beep();
       dlg.setStatus((String) lang.get("complete"));
       // Marks the run finished in the progress dialog, after the status shows the completion
       // text.
       dlg.taskIsCompleted();
    }
       
   
      
 }

  public void mouseEntered (MouseEvent ev) { }
  public void mouseExited  (MouseEvent ev) { }
  public void mousePressed (MouseEvent ev) { }
  public void mouseReleased(MouseEvent ev) { }

  public void focusGained  (FocusEvent ev) { }
}
