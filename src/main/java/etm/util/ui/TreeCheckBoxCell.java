/*
 * A tree cell that shows each node as a check box ticked when its row is in the tree's selection
 * model. Ticking the editor box adds or removes that row's path, ends editing, then gives every
 * descendant the same state and rechecks each ancestor, where a parent stays selected only when
 * all its children are. Nodes must be Pk3TreeNode instances for this cascade.
 */
package etm.util.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class TreeCheckBoxCell extends AbstractCellEditor 
	implements TreeCellEditor, TreeCellRenderer, ActionListener
{
	protected JCheckBox renderer = new JCheckBox();
	protected JCheckBox editor = new JCheckBox();
	protected JTree tree;
	protected int editingRow;

	public TreeCheckBoxCell() {
		editor.addActionListener(this);
	}

	public Component getTreeCellEditorComponent(JTree tree, Object value, 
	boolean isSelected, boolean expanded, boolean leaf, int row) {
		// The row and the tree are kept because actionPerformed needs them after the click to find
		// the edited path.
		editingRow = row;
		this.tree = tree;
		formatCheckBox(editor, tree, value, isSelected, expanded, leaf, row, true);
		return editor;
	}
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, 
		boolean expanded, boolean leaf, int row, boolean hasFocus) {
		formatCheckBox(renderer, tree, value, selected, expanded, leaf, row, hasFocus);
		return renderer;
	}
	public Object getCellEditorValue() {
		return editor.getText();
	}
	/**
	 * Returning false leaves the tree's own selection alone when editing starts, so selection
	 * changes only through actionPerformed.
	 */
	public boolean shouldSelectCell(EventObject e) { 
		return false; 
	}
	protected void formatCheckBox(JCheckBox cb, JTree tree, Object value, boolean selected,
		boolean expanded, boolean leaf, int row, boolean hasFocus) {
	
		cb.setSelected(selected);
		cb.setText(value.toString());
		cb.setForeground(tree.getForeground());
		cb.setBackground(tree.getBackground());
	
	}
	public void actionPerformed(ActionEvent e) {
		boolean isSelected = editor.isSelected();
		TreeSelectionModel model = tree.getSelectionModel();

		TreePath path = tree.getPathForRow(editingRow);
		if(isSelected)
			model.addSelectionPath(path);
		else
			model.removeSelectionPath(path);
		
		stopCellEditing();
		
		Pk3TreeNode node = (Pk3TreeNode)path.getLastPathComponent();
		// Descendants are set first and ancestors are rechecked afterwards, from this node upward,
		// so each parent sees its children's new state.
		setChildSelect(node, isSelected);
		setParentSelect(node);
	}
	
	protected void setChildSelect(Pk3TreeNode root, boolean selected) {
		TreeSelectionModel model = tree.getSelectionModel();
		if(selected)
			model.addSelectionPath(new TreePath(root.getPath()));
		else 
			model.removeSelectionPath(new TreePath(root.getPath()));
		if(root.isLeaf()) 
			return;
		for(int i = 0; i < root.getChildCount(); i++) {
			setChildSelect((Pk3TreeNode)root.getChildAt(i), selected);
		}
	}
	
	protected void setParentSelect(Pk3TreeNode node) {
		if(node.isRoot()) return;
		TreeSelectionModel model = tree.getSelectionModel();
		Pk3TreeNode parent = (Pk3TreeNode)node.getParent();
		boolean selected = true;
		Pk3TreeNode child;
		// For example, with three children where the second is unselected, the loop stops there
		// and the parent is removed from the selection; the same check then repeats for each
		// ancestor up to the root.
		for(int i = 0; i < parent.getChildCount(); i++) {
			child = (Pk3TreeNode)parent.getChildAt(i);
			selected = model.isPathSelected(new TreePath(child.getPath()));
			if(!selected) break;
		}
		if(selected) {
			model.addSelectionPath(new TreePath(parent.getPath()));
		} else {
			model.removeSelectionPath(new TreePath(parent.getPath()));
		}
		setParentSelect(parent);
	}
}
