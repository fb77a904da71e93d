package etm.util.ui;

import etm.util.et.ETFile;

import java.util.Collections;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class Pk3TreeNode extends DefaultMutableTreeNode implements Comparable {

	public Pk3TreeNode() {
		super();
	}

	public Pk3TreeNode(Object userObject) {
		super(userObject);
	}

	public Pk3TreeNode(Object userObject, boolean allowsChildren) {
		super(userObject, allowsChildren);
	}

	/**
	 * Collects the files of all leaves below this node into list, depth first, in child order. A
	 * leaf that holds no file, such as an empty folder's label, adds nothing.
	 */
	public void getLeafObject(Vector list) {
		if(isLeaf()) {
			if(getUserObject() instanceof ETFile) list.add(getUserObject());
		} else {
			for(int i = 0; i < children.size(); i++) {
				((Pk3TreeNode)children.get(i)).getLeafObject(list);
			}
		}
	}
	
	/**
	 * Recursively sorts the children, except that the children of
	 * a node whose first child is named "Maps" keep their order.
	 */
	public void sort() {
		if(!isLeaf() && children!=null) {
			for(int i = 0; i < children.size(); i++) {
				((Pk3TreeNode)children.get(i)).sort();
			}
			// isLeaf() is false only when there is at least one child, so get(0) exists here.
			String title = ((Pk3TreeNode)children.get(0)).getUserObject()+"";
			if(title.equals("Maps")) return;
			Collections.sort(children);
		}
	}
	
	/**
	 * checks if a child already exists in a vector of children
	 * @param aChild	the child to search
	 * @return the index of the child if it is found, -1 if not
	 */
	public int getNonChildIndex(TreeNode aChild) {
		if (aChild == null) {
			    throw new IllegalArgumentException("Argument is null.");
		}

		if (children == null) {
		    return -1;
		} else {
    		return children.indexOf(aChild);
		}
	}
	
	/**
	 * Nodes are equal when their user objects print the same, so indexOf in getNonChildIndex finds
	 * an existing node with the same label.
	 */
	public boolean equals(Object obj) {
		if(obj instanceof Pk3TreeNode) {
			String compareString = ((Pk3TreeNode)obj).getUserObject()+"";
			return compareString.equals(getUserObject()+"");
		}
		return super.equals(obj);
	}
	
	/**
	 * Comparator for trees
	 * Compares the user objects as strings. When two strings only differ
	 * in a leading number (or else in a number before the extension),
	 * they are ordered by that number.
	 */
	public int compareTo(Object o) {
		if(o instanceof Pk3TreeNode) {
			String thatString = ((Pk3TreeNode)o).getUserObject()+"";
			String thisString = getUserObject()+"";
			// Names that match apart from their number sort by that number, so "2map" precedes
			// "10map" and "map2.pk3" precedes "map10.pk3".
			if(getCompareString(thatString).equals(getCompareString(thisString))) {
				int thisNumber = getNumber(thisString, true);
				if(thisNumber >= 0 || getNumber(thatString, true) >= 0) {
					// A side with no number gets -1 and sorts first.
					int thatNumber = getNumber(thatString, true);
					if(thisNumber < thatNumber) return -1;
					if(thisNumber > thatNumber) return 1;
					return 0;
				} else {
					thisNumber = getNumber(thisString, false);
					if(thisNumber >= 0) {
						int thatNumber = getNumber(thatString, false);
						if(thisNumber < thatNumber) return -1;
						if(thisNumber > thatNumber) return 1;
						return 0;
					}
				}
			}
			return thisString.compareTo(thatString);
		}
		// Anything that is not a Pk3TreeNode compares as equal.
		return 0;
	}
	
	public String getCompareString(String str) {
		if(getNumber(str, true) >= 0) {
			int i = 0;
			char c = str.charAt(i);
			while(Character.isDigit(c)) {
				i++;
				if(i >= str.length()) break;
				c = str.charAt(i);
			}
			return str.substring(i);
		} else if(getNumber(str, false) >= 0) {
			// A name starting with '.' keeps it, because only i > 0 splits off the extension. The
			// extension is put back after the digits are dropped.
			int i = str.lastIndexOf('.');
			String ext = "";
			if(i > 0) {
				ext = str.substring(i);
				str = str.substring(0,i);
			}
			i = str.length()-1;
			char c = str.charAt(i);
			while(Character.isDigit(c)) {
				i--;
				if(i < 0) break;
				c = str.charAt(i);
			}
			return str.substring(0,i+1) + ext;
		} else {
			return str;
		}
	}
	
	/**
	 * Returns the digits read from the start (forward) or just before the last '.' (backward), or
	 * -1 when there are none. An empty string throws, and so does a digit run beyond int range.
	 */
	public int getNumber(String str, boolean forward) {
		int inc = 1;
		int i = 0;
		if(!forward) {
			inc = -1;
			int j = str.lastIndexOf('.');
			if(j > 0)
				str = str.substring(0,j);
			i = str.length()-1;
		}
		char c = str.charAt(i);
		String snum = "";
		while(Character.isDigit(c)) {
			i+=inc;
			if(i >= str.length() || i <= 0) break;
			if(forward) {
				snum += c;
			} else {
				snum = c + snum;
			}
			c = str.charAt(i);
		}
		return snum.length()>0?Integer.parseInt(snum):-1;
	}

}
