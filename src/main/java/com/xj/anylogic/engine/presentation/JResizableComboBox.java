/*
 * Extends a Swing combo box so that its drop-down popup can be resized by dragging grips on its
 * right and bottom edges. On construction and after each UI update, the popup is found among the
 * UI's accessible children and rebuilt. Its existing children are wrapped into one center
 * component, it gets a BorderLayout subclass that marks it as configured, and grip strips are
 * added at east and south. Each grip records the popup size and the screen point on mouse press.
 * On drag or release it sets a clamped preferred size from the pointer offset and repacks, keeping
 * the popup's bottom-right corner inside the resizeLimit component.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.ObfuscatedString;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.accessibility.Accessible;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboPopup;

/*
* A variant JComboBox with an easy-resizable popup menu
*
*/
@SuppressWarnings("rawtypes")
class JResizableComboBox extends JComboBox {

    private static final long serialVersionUID = 2852623550780275969L;

    /**
     * The four grips belong to one popup instance; addResizers builds new ones only when it meets
     * a different popup.
     */
    private SEResizer rightResizer;
    private SEResizer bottomResizer;
    private SEResizer rightCornerResizer;
    private SEResizer bottomCornerResizer;
    /**
     * Component whose bottom-right corner bounds resizing. For a window or other RootPaneContainer
     * its content pane is stored instead.
     */
    private final Component resizeLimit;

    public JResizableComboBox(Component resizeLimit) {
        super();
        this.resizeLimit = resizeLimit instanceof RootPaneContainer ? ((RootPaneContainer)resizeLimit).getContentPane() : resizeLimit;
        // If the popup already uses PopupLayout, for example after an earlier updateUI call, this
        // call returns without changes.
        configureComboPopup();
    }
    /**
     * Runs at most once per popup instance. Without a popup it does nothing, and a popup already
     * using PopupLayout is skipped, so repeated calls never nest the content or add the grips
     * twice.
     */
    private void configureComboPopup() {
        JPopupMenu comboPopup = getComboPopup();
        if (comboPopup == null)
            return;
        if (comboPopup.getLayout() instanceof PopupLayout)
            return;
        // Children are captured before removeAll so they can be put back under the new layout
        // instead of being lost.
        Component[] children = comboPopup.getComponents();
        comboPopup.removeAll();
        Component single = null;
        if (children.length == 0) {
            single = new JLabel(new ObfuscatedString(new long[]{-7307358902260533814L, 3346580060789488647L, 7580107922772686265L}).toString());
        } else if (children.length == 1) {
            single = children[0];
        } else {
            // Two or more children go into one GridBagLayout panel, each with fill BOTH and weight
            // 1, so they share and stretch into the space as the popup grows.
            JPanel panel = new JPanel(new GridBagLayout());
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 1;
            constraints.weighty = 1;
            for (int i = 0; i < children.length; i++) {
                panel.add(children[i], constraints.clone());
            }
            single = panel;
        }
        // PopupLayout also serves as the marker tested at the top of this method.
        comboPopup.setLayout(new PopupLayout());
        comboPopup.add(single, BorderLayout.CENTER);
        addResizers(comboPopup);
    }
    /**
     * Scans the UI's accessible children and returns the first BasicComboPopup. It returns null
     * when the UI exposes none, and callers then skip configuration.
     */
    private BasicComboPopup getComboPopup() {
        int childCount = getUI().getAccessibleChildrenCount(this);
        for (int i = 0; i < childCount; i++) {
            Accessible child = getUI().getAccessibleChild(this, i);
            if (child instanceof BasicComboPopup) {
                return (BasicComboPopup)child;
            }
        }
        return null;
    }
    @Override
    public void updateUI() {
        super.updateUI();
        configureComboPopup();
    }
    /**
     * The east strip holds a width grip with a corner piece below it, and the south strip holds a
     * height grip with a corner piece at its east end. The two corner pieces together form the SE
     * grip. The popup must use a BorderLayout, since EAST and SOUTH constraints are passed.
     */
    public void addResizers(JPopupMenu popupMenu) {
        // Grips are reused only if they were built for this same popup; otherwise all four are
        // recreated together.
        if (rightResizer==null || rightResizer.component!=popupMenu) {
            rightResizer = new SEResizer(popupMenu, true,SEResizer.RESIZE_WIDTH);
            bottomResizer = new SEResizer(popupMenu, false,SEResizer.RESIZE_HEIGHT);
            rightCornerResizer = new SEResizer(popupMenu, true,SEResizer.RESIZE_BOTH);
            bottomCornerResizer = new SEResizer(popupMenu, false,SEResizer.RESIZE_BOTH);
        }
        JPanel panel = new JPanel(new BorderLayout(0,0));
        panel.add(rightResizer,BorderLayout.CENTER);
        panel.add(rightCornerResizer,BorderLayout.SOUTH);
        popupMenu.add(panel,BorderLayout.EAST);
        panel = new JPanel(new BorderLayout(0,0));
        panel.add(bottomResizer,BorderLayout.CENTER);
        panel.add(bottomCornerResizer,BorderLayout.EAST);
        popupMenu.add(panel,BorderLayout.SOUTH);
    }
    /**
     * A zero-gap BorderLayout whose type identifies a popup that has already been configured.
     */
    private static class PopupLayout extends BorderLayout {
        private static final long serialVersionUID = 3230214708659362376L;
        public PopupLayout() {
            super(0,0);
        }
    }

/*
* Small resize grip viewed at the SE corner
*/
    private class SEResizer extends JPanel implements MouseListener, MouseMotionListener {
        private static final long serialVersionUID = -1737993236536904725L;
        /**
         * Grip thickness in pixels, also used as the spacing of the painted dots.
         */
        private static final int thickness = 4;
        /**
         * Length of the corner grip along each edge. The east corner piece is 12-4=8 tall because
         * the south strip, 4 tall, fills the rest of the corner.
         */
        private static final int seResizeLength = 12;
        /**
         * True for pieces in the east strip, false for pieces in the south strip.
         */
        private final boolean vertical;
        /**
         * Distance from the press point to the popup's bottom-right corner, used by
         * ensurePointInBounds to cap the pointer.
         */
        private Point dragOriginRelToSECorner = new Point();
        private Point dragOrigin;
        private final JPopupMenu component;
        /**
         * A value of -1 means no drag is in progress; processDrag ignores events until
         * mousePressed sets a real width.
         */
        private int originalWidth = -1;
        private int originalHeight;
        private static final int RESIZE_WIDTH = 1;
        private static final int RESIZE_HEIGHT = 2;
        /**
         * Mode bits combine, so BOTH passes both of processDrag's mask tests.
         */
        private static final int RESIZE_BOTH = RESIZE_WIDTH | RESIZE_HEIGHT;
        private final int resizeMode;
        public SEResizer(JPopupMenu jPopupMenu, boolean vertical, int resizeMode) {
            component = jPopupMenu;
            this.vertical = vertical;
            this.resizeMode = resizeMode;
            // East pieces are 4 wide and south pieces are 4 tall. Corner pieces get a fixed length
            // (8 east, 12 south), and other pieces use -1, since BorderLayout's CENTER stretches
            // them anyway.
            setPreferredSize(new Dimension(vertical?thickness:resizeMode==RESIZE_BOTH?seResizeLength:-1, vertical?resizeMode==RESIZE_BOTH?seResizeLength-thickness:-1:thickness));
            setCursor(Cursor.getPredefinedCursor(getCursor(resizeMode)));
            addMouseListener(this);
            addMouseMotionListener(this);
        }
        /**
         * Maps the mode to the matching resize cursor; an unknown mode falls back to the default
         * cursor.
         */
        private int getCursor(int resizeMode) {
            switch (resizeMode) {
                case RESIZE_BOTH: return Cursor.SE_RESIZE_CURSOR;
                case RESIZE_WIDTH: return Cursor.E_RESIZE_CURSOR;
                case RESIZE_HEIGHT: return Cursor.S_RESIZE_CURSOR;
            }
            return Cursor.DEFAULT_CURSOR;
        }
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // A copy of the graphics is used so the color changes don't leak to other painting; it
            // is disposed in finally even if drawing throws.
            Graphics gfx = g.create();
            try {
                final int width = getWidth();
                final int height = getHeight();
                Color base = getBackground();
                if (base==null) base = Color.GRAY;
                Color light = base.brighter();
                Color dark = base.darker();
                for (int y = height-2;y>=0;y-=thickness) {
                    for (int x = width-2;x>=0;x-=thickness) {
                        // light
                        gfx.setColor(light);
                        gfx.drawRect(x-1, y-1, 2, 2);
                        // shadow
                        gfx.setColor(dark);
                        gfx.drawLine(x,y,x,y);
                    }
                }
                // extra line for shadowy frame
                if (vertical) {
                    gfx.setColor(dark);
                    gfx.drawLine(0, 0, 0, height);
                } else {
                    gfx.setColor(dark);
                    gfx.drawLine(0, 0, width-(resizeMode==RESIZE_BOTH?thickness:0), 0);
                }
            } finally {
                gfx.dispose();
            }
        }
        @Override
        public void mouseClicked(MouseEvent e) {
        }
        @Override
        public void mouseEntered(MouseEvent e) {
        }
        @Override
        public void mouseExited(MouseEvent e) {
        }
        @Override
        public void mousePressed(MouseEvent e) {
            dragOrigin = getScreenPoint(e);
            // Offset from the press point to this piece's own bottom-right corner, before the
            // corrections for neighbouring pieces below.
            dragOriginRelToSECorner.x = getWidth()-e.getX();
            dragOriginRelToSECorner.y = getHeight()-e.getY();
            // Account for the other resizers between this one and the SE corner
            if (vertical) {
                // East pieces sit above the 4 px south strip. The width-only piece also adds
                // seResizeLength, so a press 2 px above its bottom gives y offset 2+4+12=18.
                dragOriginRelToSECorner.y += thickness;
                if (resizeMode==RESIZE_WIDTH) dragOriginRelToSECorner.y += seResizeLength;
            } else {
                // The south height piece has the 12 px corner piece to its east, so its x offset
                // grows by 12.
                if (resizeMode==RESIZE_HEIGHT) dragOriginRelToSECorner.x += seResizeLength;
            }
            originalHeight = component.getHeight();
            // originalWidth is set last; a non-negative value marks the drag as started.
            originalWidth = component.getWidth();
        }
        @Override
        public void mouseReleased(MouseEvent e) {
            processDrag(e);
            // Resetting ends the drag, so later events are ignored until the next press.
            originalWidth = -1;
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            processDrag(e);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
        }
        /**
         * Each affected axis becomes original + delta, clamped to at least the minimum and 0 and
         * at most the maximum; the other axis keeps the current preferred value. For example,
         * width 200 dragged 30 px right with min 50 gives 230. The popup is repacked only when the
         * size actually changes.
         */
        private void processDrag(MouseEvent e) {
            // Make sure resize process initiated
            if (originalWidth < 0)
                return;
            Point curPoint = getScreenPoint(e);
            // Restrict the resize to the available bounds
            ensurePointInBounds(curPoint);
            // Deltas are measured from the press point, not the previous event, so repeated drag
            // events don't accumulate.
            int dx = curPoint.x-dragOrigin.x;
            int dy = curPoint.y-dragOrigin.y;
            // Calculate the new required value
            final Dimension min = component.getMinimumSize();
            final Dimension pref = component.getPreferredSize();
            final Dimension max = component.getMaximumSize();
            Dimension newSize = new Dimension(pref);
            if ((resizeMode&RESIZE_WIDTH)==RESIZE_WIDTH) newSize.width = Math.min(max.width, Math.max(0, Math.max(min.width, originalWidth + dx)));
            if ((resizeMode&RESIZE_HEIGHT)==RESIZE_HEIGHT) newSize.height = Math.min(max.height, Math.max(0, Math.max(min.height, originalHeight + dy)));
            if (!newSize.equals(pref)) {
                component.setPreferredSize(newSize);
                component.pack();
            }
        }

        /**
         * Finds the limit's bottom-right screen pixel, inside its insets for a JComponent. It then
         * subtracts the press offset so the popup corner cannot pass that pixel. For example, a
         * limit at (100,100) with inner area 800x600 and offset (2,18) caps the pointer at
         * (897,681). Only upper bounds are applied, and getLocationOnScreen requires the limit to
         * be showing.
         */
        private void ensurePointInBounds(Point curPoint) {
            // Get global point of the SE corner
            Point seCorner = resizeLimit.getLocationOnScreen();
            if (resizeLimit instanceof JComponent) {
                Rectangle innerArea = SwingUtilities.calculateInnerArea((JComponent)resizeLimit, null);
                seCorner.x += innerArea.x+innerArea.width-1;
                seCorner.y += innerArea.y+innerArea.height-1;
            } else {
                seCorner.x += resizeLimit.getWidth()-1;
                seCorner.y += resizeLimit.getHeight()-1;
            }
            seCorner.x -= dragOriginRelToSECorner.x;
            seCorner.y -= dragOriginRelToSECorner.y;
            curPoint.x = Math.min(curPoint.x, seCorner.x);
            curPoint.y = Math.min(curPoint.y, seCorner.y);
        }

        /**
         * Screen coordinates are used because the grip itself moves as the popup grows, which
         * would distort deltas measured in component coordinates.
         */
        private Point getScreenPoint(MouseEvent e) {
            Point point = e.getPoint();
            SwingUtilities.convertPointToScreen(point, this);
            return point;
        }
    }
}
