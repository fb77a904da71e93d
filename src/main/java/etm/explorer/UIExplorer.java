package etm.explorer;

import etm.ManagerBase;
import etm.ManagerListener;
import etm.ModuleBase;
import etm.util.Util;
import etm.util.et.ConfigFile;
import etm.util.et.DemoFile;
import etm.util.et.ETFile;
import etm.util.et.Pk3File;
import etm.util.et.checker.CampaignChecker;
import etm.util.et.checker.Checker;
import etm.util.et.checker.Pk3Filter;
import etm.util.ui.Pk3TreeNode;
import etm.util.ui.ProgressDialog;
import etm.util.ui.SwingWorker;
import etm.util.ui.TreeCollection;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Explorer panel: the pk3 tree on the left and the information tabs on the right.
 */
public class UIExplorer extends ModuleBase implements ActionListener,MouseListener,ChangeListener,KeyListener
{
	/**
	 * The grouping and startup boxes are restored from settings by loadSettings; a missing key
	 * counts as checked.
	 */
	private JCheckBox cGroupFolder	 = new JCheckBox();	
	private JCheckBox cGroupKey		 = new JCheckBox();
	private JCheckBox cGroupName	 = new JCheckBox();
	private JCheckBox cLoadList		 = new JCheckBox();
	private JCheckBox cOpenMapList   = new JCheckBox();
	private JLabel    lbSearch       = new JLabel();
	private JTextField    tfSearch   = new JTextField();
	private JButton bSearch          = new JButton();

	private JTabbedPane 	  tabs= new JTabbedPane();
	private JPanel pTree 	  = new JPanel();
	private JSplitPane 		  spSplit;
	private JTree 			  Pk3List;
	
	private TitledBorder bIndexOption = new TitledBorder("");
	private TitledBorder bStartupOption = new TitledBorder("");
	
	private JScrollPane spTree;
	
	private JPopupMenu mTreeMenu  = new JPopupMenu();
	private JMenuItem miAdd       = new JMenuItem();
	private JMenuItem miRemove    = new JMenuItem();
	private JMenuItem miRefresh   = new JMenuItem();
	private JMenuItem miMapList   = new JMenuItem();
	private JMenu     miMove           = new JMenu();	
	
	ProgressDialog dlg;	
	CampaignChecker checker;
	
	

	/**
	 * Constructor
	 */
	public UIExplorer(String name, JFrame frame)
	{
		super(name,frame);	
		initPanel();
	}
	
	/**
	 * Unlike the frame constructor, this one does not call initPanel, so the panel is left unbuilt
	 * here.
	 */
	public UIExplorer(String name, ManagerBase mDlg)
	{
		super(name,mDlg);	
	}	

	/**
	 * Creates the main panel and add all the navigation panels
	 */
	public void initPanel()
	{
		super.initPanel();

		setLayout(new BorderLayout());
		

		// top panel : grouping options and startup options 
		//--------------------------------------------------------------------------
		JPanel north = new JPanel();
		// Two equal columns: grouping options on the left, startup options on the right.
		GridLayout gl = new GridLayout(1,2);
		gl.setHgap(5);
		north.setLayout(gl);
		
		// group options
		JPanel northWest = new JPanel();
		northWest.setLayout(new GridLayout(3, 1));
		northWest.setBorder(bIndexOption);
		
		cGroupFolder.addActionListener(this);
		northWest.add(cGroupFolder);

		cGroupKey.addActionListener(this);
		northWest.add(cGroupKey);
		
		cGroupName.addActionListener(this);
		northWest.add(cGroupName);
		north.add(northWest);
		
		// load options
		JPanel northEast = new JPanel();
		northEast.setLayout(new GridLayout(3, 1));
		northEast.setBorder(bStartupOption);
		
		cLoadList.addActionListener(this);
		northEast.add(cLoadList);

		cOpenMapList.addActionListener(this);
		northEast.add(cOpenMapList);
		north.add(northEast);
		

		add(north,BorderLayout.NORTH);

		
		// center : Pk3 tree and tabpanes with menu
		//--------------------------------------------------------------------------
		JPanel center = new JPanel();
		center.setLayout(new BorderLayout());
		center.setBorder(new EmptyBorder(3,3,3,3));
		
		// tabs with panels
		JPanel east = new JPanel();
		east.setLayout(new BorderLayout());
		

		// create tab for each tab panels
		tabs.addChangeListener(this);
		east.add(tabs);

		// left panel
		JPanel west = new JPanel();
		west.setLayout(new BorderLayout());

		// pk3 tree
		pTree = new JPanel();
		pTree.setLayout(new BorderLayout());

		west.add(pTree, BorderLayout.CENTER);
		
		JPanel search = new JPanel();
		search.setLayout(new BorderLayout());
		search.setBorder(new EmptyBorder(3,3,3,3));
		
		search.add(lbSearch, BorderLayout.NORTH);
		
		tfSearch.addKeyListener(this);
		search.add(tfSearch, BorderLayout.CENTER);
		
		bSearch.addActionListener(this);
		bSearch.setIcon(new ImageIcon(Util.loadImage("search.gif")));
		search.add(bSearch, BorderLayout.SOUTH);

		west.add(search, BorderLayout.SOUTH);	


		// splitpane between tree and tabs
		spSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, west, east);
		
		center.add(spSplit);

		add(center);
		
		// popup menu
		miAdd.addActionListener(this);
		mTreeMenu.add(miAdd);
		miRemove.addActionListener(this);
		mTreeMenu.add(miRemove);
		mTreeMenu.addSeparator();
		mTreeMenu.add(miMove);
		miMapList.addActionListener(this);
		mTreeMenu.add(miMapList);
		mTreeMenu.addSeparator();
		miRefresh.addActionListener(this);
		mTreeMenu.add(miRefresh);

		setVisible(true);
		
		onLangChange();
	}

	public void onLangChange()
	{
		super.onLangChange();
		
		bIndexOption.setTitle((String)lang.get("bIndexOption"));
		bStartupOption.setTitle((String)lang.get("bStartupOption"));
		
		cGroupFolder.setText((String)lang.get("cGroupFolder"));
		cGroupKey.setText((String)lang.get("cGroupKey"));
		cGroupName.setText((String)lang.get("cGroupName"));
		
		cLoadList.setText((String)lang.get("cLoadList"));
		cOpenMapList.setText((String)lang.get("cOpenMapList"));
		
		lbSearch.setText((String)lang.get("lbSearch"));
		bSearch.setText((String)lang.get("bSearch"));
		
		miAdd.setText((String)lang.get("miAdd"));
		miRemove.setText((String)lang.get("miRemove"));
		miRefresh.setText((String)lang.get("miRefresh"));
		miMapList.setText((String)lang.get("miMapList"));
		miMove.setText((String)lang.get("miMove"));
		
		int index = getMapListTabIndex();
		if (index >= 0)
			tabs.setTitleAt(index, (String)lang.get("gen_title")) ;
	
		// Every tab component is cast to ManagerListener, so only components implementing it may
		// be added as tabs.
		for (int i=0; i<tabs.getTabCount(); i++)
			((ManagerListener)tabs.getComponentAt(i)).onLangChange();
	}

	/**
	 * Load custom program option
	 */
	protected void loadSettings()
	{
		super.loadSettings();
		
		setCheckBoxSetting( "startupLoadList", cLoadList );
		setCheckBoxSetting( "startupOpenMapList", cOpenMapList );
		setCheckBoxSetting( "groupFolder", cGroupFolder );
		setCheckBoxSetting( "groupKey", cGroupKey );
		setCheckBoxSetting( "groupName", cGroupName );
		
		// Removal reads the folder from the first level under the hidden root, which holds folders
		// only when grouping by folder.
		miRemove.setEnabled( cGroupFolder.isSelected() );
		// Name grouping only applies inside key grouping; createTree also ignores it while
		// disabled.
		cGroupName.setEnabled( cGroupKey.isSelected() );
	}
	
	/**
	 * Check a CheckBox according to it key inside the properties
	 */
	private void setCheckBoxSetting(String setting , JCheckBox cb)
	{
		String value = (String)settings.get(setting);
		if (value==null)
		{
			// A missing setting defaults to checked and is written back; any stored value other
			// than "1" means unchecked.
			value = "1";
			settings.put( setting, "1" );
		}
			
		cb.setSelected( value.equals("1") );
	}
	

	public void onRefresh()
	{
		super.onRefresh();

		// open a dialog and launch a thread for the
		// initialization of the first list
		// note : this is long, so we use another thread and a dialog
		
		if (cLoadList.isSelected())
			loadDatInTree();
		else
		{
			// Without a startup load the checker starts empty, but it must exist before the map
			// list tab below receives it.
			checker = new CampaignChecker();
			createTree();
		}
		
		// open map list panel
		if ( cOpenMapList.isSelected() && getMapListTabIndex()<0 )
		{
			tabs.addTab((String)lang.get("gen_title"), new UIMapList(this, checker));
			tabs.setSelectedIndex(tabs.getTabCount()-1);
		}
		
		tfSearch.requestFocusInWindow();
		
		// getSelectedComponent returns null when there are no tabs; that case is skipped.
		try
		{((ManagerListener)tabs.getSelectedComponent()).onRefresh(); }
		catch (NullPointerException ex) {}
		
		// auto divide tree and component at 33%
		spSplit.setDividerLocation(0.33);
	}

	public void onClosing()
	{
		super.onClosing();

		for (int i=0; i<tabs.getTabCount(); i++)
			((ManagerListener)tabs.getComponentAt(i)).onClosing();
	}

	/**
	 * Load the local pk3 list and rebuild the tree.
	 * The loading is executed inside a thread.
	 * The dialog displays a default messages
	 */
	private void loadDatInTree()
	{
		Util.getFrame(this).setCursor( new Cursor(Cursor.WAIT_CURSOR) );
			
		try 
		{
			// A new checker replaces the old one, so an open map list tab is pointed at it below.
			checker = new CampaignChecker();
			
			// create a dialog showing the loading progress
			dlg = new ProgressDialog(parent, (String)lang.get("tLocalList"));
			// The dialog and checker must be assigned before the worker starts, because the worker
			// loads the checker and disposes the dialog.
			checker.setProgressDialog(dlg);

			// create the thread to execute the task
			SwingWorker worker = new LocalListLoader(this);
			worker.start();
			dlg.display();

			// once task is over, create tree
			createTree();
		} 
		finally
		{ Util.getFrame(this).setCursor( new Cursor(Cursor.DEFAULT_CURSOR) ); }


		int index = getMapListTabIndex();
		if ( index>=0 )
			((UIMapList)tabs.getComponentAt(index)).setCampaignChecker(checker);
	}

	/**
	 * Create the JTree found in the left panel
	 * according to the grouping options found in the top panel.
	 */
	private void createTree()
	{		
		int grouping = 0;
		
		// create tree with current checkbox options
		if (cGroupFolder.isSelected()) grouping |= TreeCollection.GROUP_FOLDERS;
		if (cGroupKey.isSelected()) grouping |= TreeCollection.GROUP_KEY;
		// Name grouping is applied only while key grouping is on, since that is when the box is
		// enabled.
		if (cGroupName.isSelected() && cGroupName.isEnabled()) 
			grouping |= TreeCollection.GROUP_NAMES;
		
		
		// sets group options and add to panel
		Pk3TreeNode nodes = TreeCollection.createPk3Tree(checker, grouping);

		// create the tree			
		Pk3List = new JTree(nodes);
		Pk3List.addMouseListener(this);
		Pk3List.setRootVisible(false);
		Pk3List.setScrollsOnExpand(true);

		// create scrollpane to contain the tree
		spTree = new JScrollPane(Pk3List);
		
		// The old tree is dropped and rebuilt, so the current selection and expansion are lost on
		// every regroup or reload.
		pTree.removeAll();
		pTree.add(spTree);
		pTree.updateUI();
	}
	
	/**
	 * @return JTabbedPane containing all pk3 information panels
	 */
	public JTabbedPane getTabs() 
	{ return tabs; }

	public void actionPerformed(ActionEvent e) 
	{
		if (e.getSource() == cGroupFolder)
		{
			settings.remove("groupFolder");
			settings.put("groupFolder", (cGroupFolder.isSelected()? "1" : "0"));
			miRemove.setEnabled( cGroupFolder.isSelected() );
			
			createTree();
		}
		
		else if (e.getSource() == cGroupKey)
		{
			settings.remove("groupKey");
			settings.put("groupKey", (cGroupKey.isSelected()? "1" : "0"));
			if (cGroupKey.isSelected())
				cGroupName.setEnabled(true);				
			else
				cGroupName.setEnabled(false);

			createTree();
		}
		
		else if (e.getSource() == cGroupName)
		{
			settings.put("groupName", (cGroupName.isSelected()? "1" : "0"));
			createTree();
		}
		
		else if (e.getSource() == cLoadList)
		{ settings.put("startupLoadList", (cLoadList.isSelected()? "1" : "0")); }
		
		else if (e.getSource() == cOpenMapList)
		{ settings.put("startupOpenMapList", (cOpenMapList.isSelected()? "1" : "0")); }
		
		else if (e.getSource() == miAdd)
		{
			JFileChooser browse = new JFileChooser(new File("")); 
			browse.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			
			int returnVal = browse.showOpenDialog(parent);
		    if (returnVal != JFileChooser.APPROVE_OPTION) 
		    	return;
		    
		    String folder = browse.getSelectedFile().getAbsolutePath();
		    if (! Checker.addFolder(folder) )
		    {
		    	JOptionPane.showMessageDialog(this, (String)lang.get("erMsAdd"), (String)lang.get("erTlAdd"), JOptionPane.ERROR_MESSAGE);
		    	return;
		    }
		    
		    // The checker is saved to pk3.dat before reloading, so the reload reads the updated
		    // folder list.
		    checker.saveToFile("pk3.dat");
		    loadDatInTree();
		}
		
		else if (e.getSource() == miRemove)
		{
			String folder = null;
			// Element 0 is the hidden root; element 1 is the top-level node, a folder when
			// grouping by folder. No selection ends here.
			try
			{ folder = "" + Pk3List.getSelectionPath().getPath()[1]; }
			catch (NullPointerException ex)
			{ return; }
			
			// folder protected?
			if ( Checker.isProtectedFolder(folder) )
			{
				JOptionPane.showMessageDialog(this, (String)lang.get("erMsRemovePro"), (String)lang.get("erTlRemove"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// error while deleting entry
			if (! Checker.removeFolder(folder) )
			{
		    	JOptionPane.showMessageDialog(this, (String)lang.get("erMsRemove"), (String)lang.get("erTlRemove"), JOptionPane.ERROR_MESSAGE);
		    	return;
		    }
		    
			// update list and reload tree
		    checker.saveToFile("pk3.dat");
		    loadDatInTree();
		}
		
		else if (e.getSource() == miMapList)
		{
			UIMapList tab = null;
			int index = getMapListTabIndex();
			if (index<0)
			{
				tab = new UIMapList(this, checker);
				tabs.addTab((String)lang.get("gen_title"), tab);
				tabs.setSelectedIndex(tabs.getTabCount()-1);
			}
			else
			{
				tab = (UIMapList)tabs.getComponentAt(index);
				tabs.setSelectedIndex(index);
			}
			
			// showMenu enables this item only when the selected node holds an ETFile, so a
			// selection exists when it fires.
			Pk3TreeNode node = (Pk3TreeNode)Pk3List.getSelectionPath().getLastPathComponent();
			Object data = node.getUserObject();
			if (data instanceof ETFile)
				tab.addFile((ETFile)data);
		}
		
		else if (e.getSource()==bSearch)					
			search();
		
		else if (e.getSource() == miRefresh)	
			loadDatInTree();
	}
	
		public void mousePressed(MouseEvent e)
		{
			// Popup menus are detected on both press and release because platforms differ in which
			// event reports the popup trigger.
			if (e.getSource()==Pk3List && e.isPopupTrigger())
			{ showMenu(e.getX(), e.getY()); return; }
		}
		
		public void mouseReleased(MouseEvent e)
		{
			if (e.getSource()==Pk3List && e.isPopupTrigger())
			{ showMenu(e.getX(), e.getY()); return; }
		}		

		public void mouseEntered(MouseEvent e) {}
		
		public void mouseExited(MouseEvent e) {}
		
		public void mouseClicked(MouseEvent e)
		{
			// update menu
			if (e.getSource() == tabs)
			{	
				try
				{((ManagerListener)tabs.getSelectedComponent()).onRefresh(); }
				catch (NullPointerException ex) {}

				return;
			}
			
			// detect if the JTree has been double clicked
			if (e.getSource()==Pk3List && e.getClickCount()==2)
			{
				Pk3TreeNode node;
				int depth;
				try
				{
					node = (Pk3TreeNode)Pk3List.getSelectionPath().getLastPathComponent();
					depth = Pk3List.getSelectionPath().getPath().length;
				}
				catch(NullPointerException ex) {return; }
				
				// we want the child node
				if (node==null || !node.isLeaf())
					return;
				
				// node could be a fake leaf...
				if ( cGroupFolder.isSelected() && depth==2 )
					return;

					
				ETFile file = (ETFile)node.getUserObject();	

				// check if the Pk3/Cfg info is not already exist
				for (int i=0; i<tabs.getTabCount(); i++)
				{
					Component c = tabs.getComponentAt(i);

					// search if same file
					ETFile f = null;
					if (c instanceof UIPk3Info)
						f = ((UIPk3Info)c).getPk3Info();
					else if (c instanceof UIConfigInfo)
						f = ((UIConfigInfo)c).getFile();
					else if (c instanceof UIDemoInfo)
						f = ((UIDemoInfo)c).getFile();
					
					// A file already open in a tab is reselected instead of opening a second tab
					// for it.
					if ( f!= null && f.equals(file) )
					{	
						tabs.setSelectedIndex(i);
						try
						{((ManagerListener)tabs.getSelectedComponent()).onRefresh(); }
						catch (NullPointerException ex) {}
						return;
					}
				}
				
				// create new tab.
				// if Pk3 file
				if (file instanceof Pk3File)
					tabs.addTab( file+"", new UIPk3Info(this, (Pk3File)file) );
				
				// else is config file
				else if (file instanceof ConfigFile)
					tabs.addTab( file+"", new UIConfigInfo(this, (ConfigFile)file) );
				
				// else is demo file
				else if (file instanceof DemoFile)
					tabs.addTab( file+"", new UIDemoInfo(this, (DemoFile)file) );
				
				
				// select the new created tab
				tabs.setSelectedIndex(tabs.getTabCount()-1);
				try
				{((ManagerListener)tabs.getSelectedComponent()).onRefresh(); }
				catch (NullPointerException ex) {}
			}
		}

	public void stateChanged(ChangeEvent e)
	{
		if (e.getSource() == tabs)
		{	
			// update menu
			try
			{((ManagerListener)tabs.getSelectedComponent()).onRefresh(); }
			catch (NullPointerException ex) {}
		}
	}
	
		public void keyPressed(KeyEvent e)
		{
			// Enter in the search field runs the same search as the button.
			if ( e.getKeyCode()==KeyEvent.VK_ENTER )
			bSearch.doClick();
		}

		public void keyReleased(KeyEvent e){}

		public void keyTyped(KeyEvent e){}

	/**
	 * Show the context menu for the Pk3 JTree list.
	 */
	private void showMenu(int x, int y)
	{
		String selectedFolder;
		// No selection leaves selectedFolder null and disables the Move menu.
		try
		{ selectedFolder = "" + Pk3List.getSelectionPath().getPath()[1]; }
		catch (NullPointerException ex)
		{ selectedFolder = null; }
		
		// selection is above a folder
		if (selectedFolder != null)
		{
			// The Move menu is rebuilt on every popup so it lists the current folders, minus the
			// selected one.
			miMove.removeAll();
			for (int i=0; i<Checker.folderList.size(); i++)
			{
				String folder = (String)Checker.folderList.get(i);
				// create folder entry only if not current
				if ( !folder.equals(selectedFolder) )
				{
					JMenuItem miFolder = new JMenuItem(folder);
					miFolder.setActionCommand(folder);
					miFolder.addActionListener(new java.awt.event.ActionListener()
					{
						public void actionPerformed(ActionEvent e) 
						{ moveSelectionTo(e.getActionCommand()); }
					});
					
					miMove.add(miFolder);
				}
			}
			
			miMove.setEnabled(true);
		}
		// selection is not in a specific folder
		else
		{ miMove.setEnabled(false); }
		
		TreePath p = Pk3List.getSelectionPath();
		if (p!=null)
		{
			Pk3TreeNode node = (Pk3TreeNode)p.getLastPathComponent();
			miMapList.setEnabled(node.getUserObject() instanceof ETFile);
		}
		else
		{ miMapList.setEnabled(false); }

		mTreeMenu.show(Pk3List, x, y);
	}

	/**
	 * Move the selected Pk3 File to another folder.
	 * Ask confirmation, and ask for overwrite if file already exist
	 * @param folder destination folder
	 */
	private void moveSelectionTo(String folder)
	{
		// count number of file to move
		Object[] sel = Pk3List.getSelectionPath().getPath();
		Pk3TreeNode selLeaf = (Pk3TreeNode)sel[sel.length-1];
		Vector moveList = new Vector();
		
		// if selected leaf isn't a Pk3, search in folder for Pk3
		if (! (selLeaf.getUserObject() instanceof ETFile) )
			selLeaf.getLeafObject(moveList);
		// else only add the selected Pk3
		else
			moveList.add(selLeaf.getUserObject());
		
		String msg = (String)lang.get("msMsMvComfirm");
		// The message holds a '#' placeholder replaced by the count, e.g. "Move # files?" with 3
		// files gives "Move 3 files?".
		int index = msg.indexOf('#');
		String formatedMsg = msg.substring(0, index);
		formatedMsg += moveList.size() + msg.substring(index+1);
		
		// confirm the move
		int result = JOptionPane.showConfirmDialog(parent, formatedMsg, (String)lang.get("msTlMvComfirm"), JOptionPane.YES_NO_OPTION);
		if (result != JOptionPane.YES_OPTION)
			return;
		
		// iterate through all pk3 in list
		boolean yesToAll = false;
		for (int i=0; i<moveList.size(); i++)
		{
			ETFile pk3 = (ETFile)moveList.get(i);
			// ignore system files. they are lock
			if ( Pk3Filter.isSystemPk3(pk3) )
				continue;
			
			// test if file exist; a file already in that folder stays where it is
			File dest = new File( folder + File.separator + pk3.getName() );
			if ( dest.getAbsoluteFile().equals(pk3.getAbsoluteFile()) )
				continue;
			if ( dest.exists() )
			{
				if (!yesToAll)
				{
					// ask for confirmation
					String[] options = {"Yes",(String)lang.get("msOp1YesToAll"),"No","Cancel"};
					result = JOptionPane.showOptionDialog(parent, (String)lang.get("msMsOverwrite") + dest, 
									(String)lang.get("msTlOverwrite"), JOptionPane.YES_NO_OPTION, 
									JOptionPane.QUESTION_MESSAGE, null, options, options[2]);
					
					// Option indexes follow the options array: 0 Yes, 1 Yes to all, 2 No, 3
					// Cancel; Yes and Yes to all go on to delete the existing file. Closing the
					// prompt counts as Cancel.
					if (result==1)
						yesToAll = true;
					else if (result==2)
						continue;
					else if (result==3 || result==JOptionPane.CLOSED_OPTION)
						break;
				}

				// else, trying to remove
				if (! dest.delete() )
				{
					// error occurs, display it and go to next pk3
					System.err.println("Unable to delete : " + dest);
					continue;
				}
			}
			
			// go! move or rename file
			File move = new File(pk3.getAbsolutePath());
			if (! move.renameTo(dest) )
				// system error
				System.err.println("Unable to move : " + move);
			
		}

		// reload tree
		miRefresh.doClick();
	}

	/**
	 * Return map list panel tab index. If not found, return -1
	 * @return tab index, -1 if not found
	 */
	private int getMapListTabIndex()
	{
		// Only the first map list tab is returned; the callers never add a second one.
		for (int i=0; i<tabs.getTabCount(); i++)
			if (tabs.getComponentAt(i) instanceof UIMapList)
				return i;

		return -1;
	}

	/**
	 * Search a node in the tree, the string to look for is in
	 * the tfSearch. 
	 * If not found, it displays a message. Else, the node is selected
	 * and is scrolled into view.
	 */
	private void search()
	{
		// Matching is case-insensitive; an empty text matches every node, since indexOf of an
		// empty string returns 0.
		String s = tfSearch.getText().toLowerCase();
		Pk3TreeNode r = null; 
		
		// search current selected node and it parents
		TreePath select = Pk3List.getSelectionPath();
		if (select != null)
		{
			// The selected node and its ancestors are ignored so the search moves past the current
			// match instead of returning it again.
			Pk3TreeNode start = (Pk3TreeNode)select.getLastPathComponent();
			Vector ignore = new Vector();
			TreeNode[] path = start.getPath();
			for (int i=0; i<path.length; i++)
				ignore.add(path[i]);

			r = searchParent(start,0,s, ignore);
		}
		
		// if none found, search the whole list
		if (r==null)
		{
			Pk3TreeNode root = (Pk3TreeNode)Pk3List.getModel().getRoot();
			Vector ignore = new Vector();
			ignore.add(root);

			// The fallback ignores only the hidden root, so the search wraps around and can return
			// to the selected node.
			r = searchChild(root, 0, s, ignore); 
		}
		
		// no result?
		if (r == null)
		{
			JOptionPane.showMessageDialog(this, (String)lang.get("erMsSearch"), (String)lang.get("erTlSearch"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// found, so display. [node > tree]
		else
		{
			// select node
			TreeNode[] path = r.getPath();
			// The node is selected and then scrolled so it is visible even inside a collapsed
			// branch.
			Pk3List.setSelectionPath(new TreePath(path));

			// put node on top
			Pk3List.scrollPathToVisible(new TreePath(r.getPath()));
		}
	}

	/**
	 * Uses recursivity to find text string from a node.
	 * If not found and is not root, look from parent.
	 * If nothing was found. root look for text in all his child nodes.
	 * Recursion flood avoided by passing all past ignored children.
	 * @param node current JTree node to analyse
	 * @param startIndex index to start search from sub nodes
	 * @param match String to look for into full path
	 * @param ignore all past dealt child node
	 * @return JTree current TreeNode that has the string to look in it path, null if none found
	 */
	private Pk3TreeNode searchParent(Pk3TreeNode node, int startIndex, String match, Vector ignore)
	{
		// search all children
		Pk3TreeNode r = searchChild(node, startIndex, match, ignore);
		if (r != null)
			return r;
		
		// if root, nothing found
		if (node.isRoot())
			return null;
		
		// else, continue with parent
		Pk3TreeNode parent = (Pk3TreeNode)node.getParent();
		// Searching the parent from i+1 skips the subtree just searched and continues with the
		// next siblings.
		int i = parent.getIndex(node);

		// Recursion depth grows with the depth of the selected node, and ends at the root.
		return searchParent(parent, i+1, match, ignore);
	}
	
	/**
	 * Recursive method that search for a match in one tree node.
	 * If match is found, node is returned. If not, each child node
	 * will be checked for the same string to match.
	 * @param node current JTree node to check is path must contain the specified string
	 * @param startIndex the index in the child list to look for
	 * @param match String to match in a node path
	 * @param ignore child/parent that have already be search if no match were found
	 * @return node match match, null else
	 */
	private Pk3TreeNode searchChild(Pk3TreeNode node, int startIndex, String match, Vector ignore)
	{
		// The node is tested before its children, giving a depth-first, pre-order search.
		if ( new String(""+node).toLowerCase().indexOf(match) >= 0 )
		{
			// test if node has already be checked
			boolean found = false;
			for (int i=0; i<ignore.size() && !found; i++)
			{
				// Ignored nodes are compared by identity, not by equals, so distinct nodes with
				// the same text are not skipped.
				if ( ignore.get(i) == node )
					found = true;
			}
			
			if (!found)
				return node;
		}
		
		// else, continue with all the children
		for (int i=startIndex; i<node.getChildCount(); i++)
		{
			Pk3TreeNode n = (Pk3TreeNode)node.getChildAt(i);
			Pk3TreeNode r = searchChild(n, 0, match, ignore);
			if (r != null)
				return r;
		}
		
		return null;
	}
}
