/*
 * Shows a tree as an indented flat list in a resizable combo box. setTree walks the tree
 * depth-first with explicit stacks and stores each node as an Item. The Item carries flags telling
 * which depth levels still have siblings below, so it can act as the icon drawing the connector
 * lines, and Renderer puts that icon on each cell. The combo is editable but uses a label-only
 * Editor, and a press on that label opens the popup when the box is enabled. getSelectedTreeNode
 * maps the selection back to its node.
 */
package com.xj.anylogic.engine.presentation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Stack;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreeNode;

/**
* A ComboBox that displays it's items as tree view in popup mode
*
* @internal
*/
@SuppressWarnings({"rawtypes","unchecked"})
class JTreeComboBox extends JResizableComboBox implements MouseListener {

    private static final long serialVersionUID = 3366047976824691543L;

    public JTreeComboBox(Component resizeLimit) {
        super(resizeLimit);
        setRenderer(new Renderer());
        setEditable(true);
        Editor editor = new Editor();
        // The listener goes on the editor's single label, the same instance that setEditor
        // installs as the displayed component.
        editor.getEditorComponent().addMouseListener(this);
        setEditor(editor);
    }
/**
* Fills the combo box with items from the specified tree
* @param root A root of the tree to fill the control
*/
    public void setTree(TreeNode root) {
        // stateIndexes holds one flag per suspended ancestor enumeration, true if it had siblings
        // left after the node being descended into; iterators holds those enumerations.
        Stack stateIndexes = new Stack();
        Stack iterators = new Stack();
        TreeNode node = root;
        Enumeration iterator = null;
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        while (true) {
            boolean[] state;
            // The root gets an empty array; other nodes get the ancestor flags plus whether their
            // own enumeration has a later sibling. For root A with children B (child D) and C: A
            // [], B [true], D [true,false], C [false].
            if (iterator!=null) {
                state = new boolean[stateIndexes.size()+1];
                for (int i=0;i<stateIndexes.size();i++) state[i] = ((Boolean)stateIndexes.get(i)).booleanValue();
                state[state.length-1] = iterator.hasMoreElements();
            } else state = new boolean[0];
            model.addElement(new Item(node, state));
            // Root must not be null. A node with children suspends the current enumeration, if
            // any, and descends; for the root there is nothing to suspend.
            if (node.getChildCount()>0) {
                if (iterator!=null) {
                    iterators.push(iterator);
                    stateIndexes.push(iterator.hasMoreElements()?Boolean.TRUE:Boolean.FALSE);
                }
                iterator = node.children();
            } else {
                // At a leaf, the walk climbs until an enumeration has more elements. When none is
                // left, the finished model is installed and the method returns; this is its only
                // exit. A childless root yields a single item.
                while (iterator==null || !iterator.hasMoreElements()) {
                    if (iterators.isEmpty()) {
                        setModel(model);
                        return;
                    }
                    iterator = (Enumeration)iterators.pop();
                    stateIndexes.pop();
                }
            }
            node = (TreeNode)iterator.nextElement();
        }
    }
/**
* Returns a TreeNode associated with the selected item
* @return A TreeNode associated with the selected item
*/
    public TreeNode getSelectedTreeNode() {
        final Object obj = getSelectedItem();
        // Returns null when the selection is not an Item, for example when nothing is selected.
        return obj instanceof Item?((Item)obj).getTreeNode():null;
    }
    public void mouseClicked(MouseEvent e) {
    }
    public void mouseEntered(MouseEvent e) {
    }
    public void mouseExited(MouseEvent e) {
    }
    public void mousePressed(MouseEvent e) {
        if (isEnabled()) {
            // The press is consumed and the popup opened directly, since the label editor has no
            // input of its own.
            e.consume();
            showPopup();
        }
    }
    public void mouseReleased(MouseEvent e) {
    }
/**
* Component that acts as combo-box text editor
*/
    private static class Editor implements ComboBoxEditor {
        private final JLabel label;
        /**
         * Last item set by the combo box; the label text is rebuilt from it on every set and on
         * every getEditorComponent call.
         */
        private Object item = null;
        public Editor() {
            label = new JLabel();
            label.setBorder(new EmptyBorder(0,2,0,0));
            refreshLabel();
        }
        public void selectAll() {
        }
        public Component getEditorComponent() {
            refreshLabel();
            return label;
        }
        public void addActionListener(ActionListener l) {
        }
        public void removeActionListener(ActionListener l) {
        }
        public Object getItem() {
            return item;
        }
        public void setItem(Object anObject) {
            item = anObject;
            refreshLabel();
        }
        private void refreshLabel() {
            // Anything that is not an Item, including null, shows as empty text.
            label.setText((item instanceof Item)?((Item)item).getTreeNode().toString():"");
        }
    }
/**
* Single item, which represents a TreeNode in combo-box tree view
*/
    static class Item implements Icon {
        /**
         * One flag per depth level. The last flag tells whether this node has a later sibling;
         * earlier flags tell whether each ancestor level continues below.
         */
        private final boolean[] branches;
        private final TreeNode treeNode;
        private static final int ICON_SIZE = 16;
        public Item(TreeNode treeNode, boolean[] branches) {
            this.treeNode = treeNode;
            this.branches = branches;
        }
        public int getIconHeight() {
            return ICON_SIZE;
        }
        public int getIconWidth() {
            // Width grows 16 px per level, which gives the indentation; the root's icon is 0 wide.
            return branches.length*ICON_SIZE;
        }
        /**
         * Each level's line sits at the middle of its 16 px column. Earlier levels draw a
         * full-height line where their flag is true. The last column draws a full or half-height
         * line plus a stub to the column's right edge. For [true,false] at x=0: a full line at
         * x=8, a half line at x=24, and a stub to x=31.
         */
        public void paintIcon(Component c, Graphics g, int x, int y) {
            if (branches.length>0) {
                Color old = g.getColor();
                SystemColor sys = SystemColor.controlShadow;
                g.setColor(sys!=null?sys:Color.LIGHT_GRAY);
                int hSize = ICON_SIZE/2;
                int rightEnd = y+ICON_SIZE-1;
                final int left = x+hSize;
                x = left;
                for (int i=0;i<branches.length-1;i++) {
                    if (branches[i]) {
                        g.drawLine(x, y, x, rightEnd);
                    }
                    x += ICON_SIZE;
                }
                g.drawLine(x, y, x, branches[branches.length-1]?rightEnd:(y+hSize));
                g.drawLine(x, y+hSize, x+hSize-1, y+hSize);
                g.setColor(old);
            }
        }
/**
* Returns a TreeNode represented by the item
* @return A TreeNode represented by the item
*/
        public TreeNode getTreeNode() {
            return treeNode;
        }
    }
/**
* Default renderer, which adds item icon to the label
*/
    static class Renderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = -9105385935430074322L;
        public Renderer() {
            super();
        }
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Non-Item values are rendered by their toString text.
            if (!(value instanceof Item)) return super.getListCellRendererComponent(list, value.toString(), index, isSelected, cellHasFocus);
            Item item = (Item)value;
            Component ret = super.getListCellRendererComponent(list, item.getTreeNode().toString(), index, isSelected, cellHasFocus);
            if (ret instanceof JLabel) {
                JLabel label = (JLabel)ret;
                // The Item itself becomes the label icon, so the connector lines are drawn left of
                // the node text.
                label.setIcon(item);
                label.setBorder(BorderFactory.createEmptyBorder());
            }
            return ret;
        }
    }
}
