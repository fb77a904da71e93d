/*
 * Builds Swing trees of Pk3TreeNode for display: a rotation of linked campaign blocks with their
 * maps, the files a checker found grouped by folder, type and key, and stats sessions with their
 * named maps. createPk3Tree picks the groupings from bit flags and sends each file through
 * addFileToTree. That method reuses an existing child with a matching label instead of adding a
 * duplicate. The finished tree is sorted once at the end.
 */
package etm.util.ui;

import etm.util.StringTable;
import etm.util.et.ETFile;
import etm.util.et.checker.CampaignChecker;
import etm.util.et.checker.Checker;
import etm.util.et.script.CampaignBlock;
import etm.util.et.stats.Map;
import etm.util.et.stats.Session;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TreeCollection {

	/*
	Rotation
	----Campaign block
	--------Map
	*/
	public static Pk3TreeNode createRotationTree(CampaignBlock rotation) {
		Pk3TreeNode top = new Pk3TreeNode("Rotation");
		CampaignBlock pt = rotation;
		// The do-while always adds the first block, so rotation must not be null; the chain ends
		// when getNextBlock returns null.
		do {
			Pk3TreeNode block = new Pk3TreeNode(pt);
			Vector maps = pt.getMaps();
			for(int i = 0; i < maps.size(); i++) {
				block.add(new Pk3TreeNode(maps.get(i)));
			}
			top.add(block);
		} while((pt = (CampaignBlock)pt.getNextBlock()) != null);
		return top;
	}
	
	/*
	Pk3
	----Folder -- only when grouping by folders
	--------Maps / Rotations / Configs / Demos / Others
	------------key -- only when grouping by key
	----------------File
	----------------File
	----Folder
	*/
	
	public static int GROUP_FOLDERS = 0x1;
	public static int GROUP_KEY = 0x2;
	public static int GROUP_NAMES = 0x4;
	
	public static Pk3TreeNode createPk3Tree(CampaignChecker checker, int group) {
		Pk3TreeNode top = new Pk3TreeNode("Pk3");
		
		Hashtable maps;
		Hashtable rotation;
		Hashtable configs;
		Hashtable others;
		// GROUP_NAMES turns on GROUP_KEY as well, because short-name grouping only shows through
		// key nodes; the checker's grouped tables replace its plain ones.
		if((GROUP_NAMES & group) > 0) {
			group |= GROUP_KEY;
			maps = checker.groupMaps();
			rotation = checker.groupCampaigns();
			configs = checker.groupConfigs();
			others = checker.groupOthers();
		} else {
			maps = checker.getMaps();
			rotation = checker.getCampaigns();
			configs = checker.getConfigs();
			others = checker.getOthers();
		}
		
		if((GROUP_FOLDERS & group) > 0) {
			// Folder nodes are added here in folderList order; addFileToTree finds one later when
			// its label equals a file's parent path.
			for(int i = 0; i < Checker.folderList.size(); i++) {
				String folder = (String)Checker.folderList.get(i);
				top.add(new Pk3TreeNode(folder));
			}
		}
		
		addHashToTree(maps, top, "Maps", group);
		addHashToTree(rotation, top, "Rotations", group);
		addHashToTree(configs, top, "Configs", group);
		// Configs come both as a table and as a list; both end up under one "Configs" node because
		// that node is reused by its label.
		addVectorToTree(checker.getConfigList(), top, "Configs", group);
		addVectorToTree(checker.getDemoList(), top, "Demos", group);
		addHashToTree(others, top, "Others", group);
		
		top.sort();
		return top;
	}
	
	private static void addHashToTree(Hashtable table, Pk3TreeNode top, String type, int group) {
		Enumeration keys = table.keys();
		Enumeration values = table.elements();
		while(keys.hasMoreElements()) {
			// the key
			String key = (String)keys.nextElement();
			// the pk3 list for that key
			Vector pk3List = (Vector)values.nextElement();
			for(int i = 0; i < pk3List.size(); i++) {
				addFileToTree(top, type, group, (ETFile)pk3List.get(i), key);
			}
		}	
	}
	
	private static void addVectorToTree(Vector list, Pk3TreeNode top, String type, int group) {
		for(int i = 0; i < list.size(); i++) {
			ETFile f = (ETFile)list.get(i);
			String key = f.getName();
			// The key is the file name up to its last dot, so "a.cfg" gives "a"; the name must
			// contain a dot.
			key = key.substring(0, key.lastIndexOf('.'));
			if((GROUP_NAMES & group) > 0) {
				key = CampaignChecker.getShortName(key);
			}
			addFileToTree(top, type, group, f, key);
		}
	}

	private static void addFileToTree(Pk3TreeNode top, String type, int group, ETFile file, String key) {
		Pk3TreeNode folderNode;
		if((GROUP_FOLDERS & group) > 0) {
			folderNode = new Pk3TreeNode(file.getAbsoluteFile().getParent());
			// getNonChildIndex uses indexOf, and Pk3TreeNode equality compares user objects as
			// strings, so a new node matches an existing child with the same label.
			int index = top.getNonChildIndex(folderNode);
			if(index < 0) top.add(folderNode);
			else folderNode = (Pk3TreeNode)top.getChildAt(index);
		} else folderNode = top;
		
		Pk3TreeNode typeNode = new Pk3TreeNode(type);
		int index = folderNode.getNonChildIndex(typeNode);
		if(index < 0) folderNode.add(typeNode);
		else typeNode = (Pk3TreeNode)folderNode.getChildAt(index);
		
		Pk3TreeNode keyNode;
		if((GROUP_KEY & group) > 0) {
			keyNode = new Pk3TreeNode(key);
			index = typeNode.getNonChildIndex(keyNode);
			if(index < 0) typeNode.add(keyNode);
			else keyNode = (Pk3TreeNode)typeNode.getChildAt(index);
		} else keyNode = typeNode;
		
		Pk3TreeNode leaf = new Pk3TreeNode(file);
		// A file whose label already appears under the key node is not added a second time.
		index = keyNode.getNonChildIndex(leaf);
		if(index < 0) keyNode.add(leaf);
	}
	
	public static Pk3TreeNode createSessionTree(Vector sessions) {
		Hashtable lang = StringTable.getGroup("stats");
		Pk3TreeNode root = new Pk3TreeNode((String)lang.get("tSession_root"));
		for(int i = 0; i < sessions.size(); i++) {
			Pk3TreeNode s = new Pk3TreeNode(sessions.get(i));
			Vector maps = ((Session)sessions.get(i)).getMaps();
			for(int j = 0; j < maps.size(); j++) {
				// Maps with an empty name are left out of the session tree.
				if(!((Map)maps.get(j)).getMapName().equals(""))
					s.add(new Pk3TreeNode(maps.get(j)));
			}
			root.add(s);
		}
		return root;
	}
}
