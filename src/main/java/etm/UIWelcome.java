/*
 * Builds the welcome tab: a logo, a language chooser, a look-and-feel chooser, a read-only readme
 * text area and a launch button. The panel registers with the manager, so language changes and tab
 * refreshes reach it. Picking a language reloads the string table and broadcasts the change.
 * Picking a look and feel stores it in the lnf settings group and reapplies it to the frame. The
 * look-and-feel combo box is rebuilt from settings on each refresh and language change.
 */
package etm;

import etm.quicklaunch.LaunchDialog;
import etm.util.Settings;
import etm.util.StringTable;
import etm.util.Util;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class UIWelcome
                extends JPanel
                implements ManagerListener, ActionListener, ItemListener
{

  private ManagerBase base;
  private JLabel lbLang, lbLnf;
  private JComboBox cbLang, cbLnf;
  private JTextArea taInfo;
  private JScrollPane spInfo;
  private JButton bLaunch;
  private JPanel pLnf;
  private Hashtable lang;
  private TitledBorder bOption;

  public UIWelcome(ManagerBase base)
  {
    lbLang = new JLabel();
    lbLnf = new JLabel();
    cbLang = new JComboBox();
    taInfo = new JTextArea();
    spInfo = new JScrollPane(taInfo);
    bLaunch = new JButton();

    base.addManagerListener(this);
    setLayout(new BorderLayout());

    this.base = base;
    taInfo.setFont(new Font("Monospaced", Font.PLAIN, 12));
    taInfo.setEditable(false);

    Vector list;
    String currLang;
    JPanel border;
    Insets inset;

    JPanel ico = new JPanel();
    ico.setLayout(new BorderLayout());
    JLabel img = new JLabel();
    img.setIcon(new ImageIcon(Util.loadImage("logo.png")));
    ico.add(img, BorderLayout.WEST);

    JPanel north = new JPanel();
    north.setLayout(new GridLayout(2, 2));
    // set the options up
    bOption = new TitledBorder("");
    north.setBorder(bOption);

    lbLang.setBorder(new EmptyBorder(0, 3, 3, 3));
    lbLang.setIcon(new ImageIcon(Util.loadImage("lang.gif")));
    north.add(lbLang);

    list = StringTable.getLangList();
    currLang = (String) (Settings.getGroup("global")).get("lang");
    // Items are added before the item listener is attached, so the selection events fired while
    // the box fills do not reload the language.
    for (int i = 0; i < list.size(); i++)
    {
      cbLang.addItem(list.get(i));
      if (list.get(i).equals(currLang)) cbLang.setSelectedIndex(i);
    }

    cbLang.addItemListener(this);
    border = new JPanel();
    border.setLayout(new BorderLayout());
    border.setBorder(new EmptyBorder(0, 3, 3, 3));
    border.add(cbLang);
    north.add(border);

    lbLnf.setBorder(new EmptyBorder(0, 3, 3, 3));
    lbLnf.setIcon(new ImageIcon(Util.loadImage("lnf.gif")));
    north.add(lbLnf);

    pLnf = new JPanel();
    pLnf.setLayout(new BorderLayout());
    pLnf.setBorder(new EmptyBorder(0, 3, 3, 3));
    createLnF();

    north.add(pLnf);

    ico.add(north, BorderLayout.CENTER);
    add(ico, BorderLayout.NORTH);

    border = new JPanel();
    border.setLayout(new BorderLayout());
    border.setBorder(new EmptyBorder(3, 0, 0, 0));
    // Only the left margin changes; the other insets keep the text area's defaults.
    inset = taInfo.getMargin();
    inset.left = 5;
    taInfo.setMargin(inset);
    taInfo.setLineWrap(true);
    border.add(spInfo);
    add(border, BorderLayout.CENTER);

    border = new JPanel();
    border.setLayout(new BorderLayout());
    border.setBorder(new EmptyBorder(3, 3, 3, 3));
    border.add(bLaunch);
    bLaunch.addActionListener(this);
    add(border, BorderLayout.SOUTH);

    // set the language
    onLangChange();

    setVisible(true);
  }

  private void loadSettings()
  { // do any settings loading here
  }

// LANGUAGE LISTENER
  public void onLangChange()
  {
    lang = StringTable.getGroup("welcome");
    lbLang.setText((String) lang.get("lbLang"));
    lbLnf.setText((String) lang.get("lbLnf"));
    taInfo.setText((String) lang.get("readme"));
    taInfo.setCaretPosition(0);

    bLaunch.setText((String) lang.get("bConnect"));
    bOption.setTitle((String) lang.get("tlOption"));
    createLnF();
  }

// MANAGER LISTENER
  public void onRefresh()
  {
    loadSettings();
    createLnF();
  }

  public void onClosing()
  {
  }

// ACTION LISTENER
  public void actionPerformed(ActionEvent e)
  {
    // Only the launch button uses this listener, so any action opens the launch dialog over the
    // manager frame.
    LaunchDialog.createDialog(base);
  }

// ITEM LISTENER
  public void itemStateChanged(ItemEvent e)
  {
    Hashtable s;

    if (e.getSource() == cbLang)
    {
      // The table is loaded before firing, so every listener reads the new strings; the choice is
      // then stored in the global group so it is saved at exit.
      StringTable.loadTable((String) cbLang.getSelectedItem());
      base.fireOnLangChange();
      (Settings.getGroup("global")).remove("lang");
      (Settings.getGroup("global")).put("lang", (String) cbLang.getSelectedItem());
    }
    if (e.getSource() == cbLnf)
    {
      s = Settings.getGroup("lnf");
      s.remove("LookAndFeel");
      int i = cbLnf.getSelectedIndex();
      // Indices 0 and 1 store the item text, and later indices store a number one lower, so index
      // 3 is saved as "2"; createLnF reverses this mapping.
      if (i < 2)
      {
        s.put("LookAndFeel", cbLnf.getSelectedItem());
      }
      else
      {
        s.put("LookAndFeel", (i - 1) + "");
      }
      base.setLookAndFeel();
    }
  }

  /**
   * Replaces the combo box with a fresh one built from the current look-and-feel list and the
   * saved setting, so the shown selection follows settings.
   */
  private void createLnF()
  {
    if (cbLnf != null)
    {
      pLnf.remove(cbLnf);
    }

    Hashtable s = Settings.getGroup("lnf");
    String lnf = (String) s.get("LookAndFeel");
    int selectedIndex;
    try
    {
      // A numeric setting n selects index n+1, so "2" gives 3; a non-numeric setting selects 0 if
      // it is "System" and 1 otherwise.
      selectedIndex = Integer.parseInt(lnf) + 1;
    }
    catch (NumberFormatException e)
    {
      if (lnf.equals("System"))
      {
        selectedIndex = 0;
      }
      else
      {
        selectedIndex = 1;
      }
    }

    cbLnf = new JComboBox();
    Vector list = Util.getLookAndFeelList();
    for (int i = 0; i < list.size(); i++)
    {
      cbLnf.addItem(list.get(i));
      if (i == selectedIndex)
      {
        cbLnf.setSelectedIndex(i);
      }
    }

    // The listener is attached after filling, so setting the initial selection does not trigger a
    // look-and-feel change.
    cbLnf.addItemListener(this);
    pLnf.add(cbLnf);
  }
}
