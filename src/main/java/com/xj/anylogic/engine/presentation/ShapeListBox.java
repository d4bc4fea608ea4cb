package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.License;
import com.xj.anylogic.engine.internal.Messages;

import java.awt.Color;
import java.awt.Font;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * List box.
 *
 */
public class ShapeListBox extends ShapeControl implements ListSelectionListener {
    private static final long serialVersionUID = -4899073828843781821L;

    /**
     * The list always starts with a DefaultListModel, and setItems replaces it through
     * setListData, so getModel() never returns null.
     */
    private JList jlistbox = new JList(new DefaultListModel());
    private JScrollPane jscrollpane;

    /**
     * The last array passed to setItems, kept as given. It stays null until items are set, and
     * valueChanged ignores selection events while it is null.
     */
    private String[] texts;

    /**
     * A dynamic variable that contains the value of the selected
     * list item, or <code>null</code> if no item is selected.
     * Do not use this field to set the value of the list box.
     * @see #values
     * @see #setValue
     */
    public String value;

    /**
     * An array of strings that contains the values of the selected
     * list items, or an empty array if no item is selected.
     * Do not use this field to set the values of the list box.
     * @see #value
     * @see #setValues
     *
     */
    public String[] values;

    public ShapeListBox(Presentable presentable, boolean ispublic, int x, int y, int width, int height,
                      Color fillColor, Color lineColor, Font font, String[] items, boolean multipleSelection) {
        super(presentable, ispublic, x, y, width, height);
        initBackground(jlistbox, fillColor);
        initForeground(jlistbox, lineColor);
        jlistbox.setFont(font);
        // Single mode allows one item. Any other mode allows several disjoint ranges, which is why
        // executeAction and setItems only test for "not SINGLE_SELECTION".
        jlistbox.setSelectionMode(multipleSelection ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
        // Items are set before the listener is attached, so filling the list here fires no action.
        setItems(items);
        // Attached last, so selection changes made during construction reach no listener.
        jlistbox.getSelectionModel().addListSelectionListener(this);
        // Editions where getProEditionPart() is 0 reject this control after it is fully built. The
        // stack trace is cut to its outermost frame only.
        if (((License)this.presentable.getEngine().getVMethods()).getProEditionPart() == 0){
            final RuntimeException e = new RuntimeException(String.format(Messages.objectIsPro, getClass().getSimpleName()));
            StackTraceElement[] trace = e.getStackTrace();
            if (trace.length > 0)
                e.setStackTrace(new StackTraceElement[]{trace[trace.length - 1]});
            throw e;
        }
    }

    /**
     * <p>This method is called when the selection in the list box changes.</p>
     * <p>In the body of this method, access the following fields to get the current value:</p>
     * <ul>
     * <li> If the list box is in single selection mode, read the value of the
     * dynamic <code>{@link #value}</code> variable to get the value of the selected item.</li>
     * <li> If the list box is in multiple selection mode, read the values of the
     * dynamic <code>{@link #values}</code> array variable.</li>
     * </ul>
     * @see #value
     * @see #values
     */
    public void action() {
        // Passes the fields filled by executeAction, not a fresh read of the list.
        presentable.executeShapeControlAction(id, index, value, values);
    }

    @Override
    public JComponent getJComponent() {
        // Double-checked lazy creation: the scroll pane is built at most once, even if several
        // threads ask for it.
        if (jscrollpane == null) {
            synchronized (this) {
                if (jscrollpane == null) {
                    jscrollpane = new JScrollPane(jlistbox) {
                        private static final long serialVersionUID = -1328308201573315929L;

                        @Override
                        public void setEnabled(boolean enabled) {
                            // Also enables or disables the list inside the viewport, so turning
                            // off the control turns off its list too.
                            super.setEnabled(enabled);
                            getViewport().getView().setEnabled(enabled);
                        }
                    };
                    // A transparent list would still show the pane's own background, so the pane
                    // is made transparent to match.
                    if (!jlistbox.isOpaque())
                        jscrollpane.setOpaque(jlistbox.isOpaque());
                    jscrollpane.setBackground(jlistbox.getBackground());
                }
            }
        }
        return jscrollpane;
    }

    @Override
    public void setValueToDefault() {
        // The default comes from the presentable as a string. setValue(String) selects it without
        // running the action.
        setValue(presentable.getShapeControlDefaultValueString(id, index));
    }

    /**
     * Selects a specified item in the list box.
     * @param value item to select.
     * @see #setValue(String, boolean)
     */
    public void setValue(String value) {
        setValue(value, false);
    }

    /**
     * Selects a specified item in the list box.
     * @param value item to select.
     * @param action <code>true</code> or <code>false</code>, which indicates,
     * respectively, whether the {@link #action()} method should run after
     * the item is selected.
     * @see #setValue(String)
     */
    public void setValue(String value, boolean action) {
        // The flags are raised around the change so the selection events fired inside are marked
        // as programmatic, and the action runs only when asked. Both are always cleared at the
        // end.
        omitActionCall = !action;
        programmaticChange = true;

        // A value that is not in the list leaves the selection unchanged. null clears it.
        if (value != null)
            jlistbox.setSelectedValue(value, true);
        else
            jlistbox.clearSelection();
        programmaticChange = false;
        omitActionCall = false;
    }

    /**
     * Selects specified items in a list box.
     * @param values items to select.
     * @see #setValues(String[], boolean)
     */
    public void setValues(String[] values) {
        setValues(values, false);
    }

    /**
     * Selects specified items in a list box.
     * @param values items to select.
     * @param action <code>true</code> or <code>false</code>, which indicates,
     * respectively, whether the {@link #action()} method should run after
     * the items are selected.
     * @see #setValues(String[])
     */
    public void setValues(String[] values, boolean action) {
        omitActionCall = !action;
        programmaticChange = true;

        // Marking the change as adjusting makes valueChanged skip the events from clearSelection
        // and each addSelectionInterval. Only the final setValueIsAdjusting(false) delivers one
        // event.
        jlistbox.setValueIsAdjusting(true);
        jlistbox.clearSelection();
        if (values != null && values.length > 0) {
            ListModel model = jlistbox.getModel();
            // Each value selects only its first matching row. A value with no match is skipped. A
            // null element in values throws NullPointerException. Duplicates select the same row
            // again.
            for (String value : values) {
                int llen = model.getSize();
                for (int i = 0; i < llen; i++) {
                    if (value.equals(model.getElementAt(i))) {
                        jlistbox.addSelectionInterval(i, i);
                        break;
                    }
                }
            }
        }
        // Ends the adjusting batch and fires the single closing event while the flags are still
        // set.
        jlistbox.setValueIsAdjusting(false);
        programmaticChange = false;
        omitActionCall = false;
    }

    /**
     * Returns a selected item from a list box or <code>null</code>
     * if no value is selected.
     * @return selected item.
     * @see #getValues
     */
    public String getValue() {
        return (String) jlistbox.getSelectedValue();
    }

    /**
     * Returns an array of selected items in a list box.
     * This array is empty if no values are selected.
     * @return array of selected items.
     * @see #getValue
     */
    public String[] getValues() {
        ListSelectionModel selectionModel = jlistbox.getSelectionModel();
        ListModel model = jlistbox.getModel();
        // Both are -1 when nothing is selected.
        int min = selectionModel.getMinSelectionIndex();
        int max = selectionModel.getMaxSelectionIndex();
        if (min >= 0 && max >= 0) {
            // The buffer is sized for the whole span from min to max and trimmed to the count of
            // selected rows. For example, rows 2 and 5 selected give a 4-slot buffer and a
            // 2-element result.
            String[] selectedNames = new String[1 + (max - min)];
            int i = 0;
            for (int index = min; index <= max; index++) {
                if (selectionModel.isSelectedIndex(index)) {
                    selectedNames[i++] = (String) model.getElementAt(index);
                }
            }
            String[] result = new String[i];
            System.arraycopy(selectedNames, 0, result, 0, i);
            return result;
        } else {
            return new String[0];
        }
    }

    ShapeListBox(Presentable presentable, int id, int index) {
        super(presentable, id, index);
        // Same set-up as the public constructor, but every setting is read from the presentable by
        // id and index.
        initBackground(jlistbox, presentable.getShapeFillColor(id, index));
        initForeground(jlistbox, presentable.getShapeLineColor(id, index));
        jlistbox.setFont(presentable.getShapeFont(id, index));
        jlistbox.setSelectionMode(presentable.getShapeControlMultipleSelectionMode(id, index) ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
        setItems(presentable.getShapeControlTexts(id, index));
        // The default is applied before the listener is attached, so it triggers no action.
        setValueToDefault();
        jlistbox.getSelectionModel().addListSelectionListener(this);
        if (((License)this.presentable.getEngine().getVMethods()).getProEditionPart() == 0){
            final RuntimeException e = new RuntimeException(String.format(Messages.objectIsPro, getClass().getSimpleName()));
            StackTraceElement[] trace = e.getStackTrace();
            if (trace.length > 0)
                e.setStackTrace(new StackTraceElement[]{trace[trace.length - 1]});
            throw e;
        }
    }

    @Override
    void executeAction() {
        // Fills the public value/values fields just before the action runs, so action() can read
        // them.
        value = getValue();
        if (jlistbox.getSelectionMode() != ListSelectionModel.SINGLE_SELECTION) {
            values = getValues();
        } else {
            if (value != null) {
                // In single mode, values mirrors value as a 0- or 1-element array. The existing
                // array is reused when its length already fits.
                if (values == null || values.length != 1) values = new String[1];
                values[0] = value;
            } else {
                if (values == null || values.length != 0) values = new String[0];
            }
        }
        super.executeAction();
    }

    /**
     * Returns the items of this list box, or <code>null</code> if no values have been set.
     * @return items of the list.
     * @see #setItems(String[])
     * @see #setItems(String[], boolean)
     */
    public String[] getItems() {
        return texts;
    }

    /**
     * Sets the list box items.
     * @param items items of the list.
     * @see #setItems(String[], boolean)
     * @see #getItems()
     */
    public void setItems(String[] items) {
        setItems(items, false);
    }

    /**
     * Sets the list box items. If the action argument is true, the action method will be executed if
     * proper items are selected after change.
     * @param items items of the list.
     * @param action if <code>true</code>, the action method will be executed
     * @see #setItems(String[])
     * @see #getItems()
     */
    public void setItems(String[] items, boolean action) {
        // programmaticChange stays set until the very end, so it also covers the action started
        // below. omitActionCall is cleared before that call.
        programmaticChange = true;
        omitActionCall = true;

        // Remembers the old selection by value, because indices lose their meaning once the data
        // is replaced.
        Object[] selectedValues = jlistbox.getSelectedValues();
        // Clears the selection before new data is set, so no stale index refers to the new list.
        jlistbox.setSelectedIndex(-1);
        jlistbox.setListData(items != null ? items : new String[0]);

        // No action is due if nothing was selected before. If the new list is null or empty, the
        // old selection is gone, and action keeps the caller's value.
        if (selectedValues.length == 0) action = false;
        else if (items == null || items.length == 0)
            {/* selection does not change */
            } else if (jlistbox.getSelectionMode() != ListSelectionModel.SINGLE_SELECTION &&
                selectedValues.length != 1) {
            // Multi-select case with more than one old value: every new item equal to an old value
            // is selected again. Items equal to several old values are added only once.
            int[] indices = new int[items.length];
            int k = 0;
            for (int i = 0; i < items.length; i++) {
                String item = items[i];
                for (int j = 0; j < selectedValues.length; j++) {
                    if (item != null && item.equals(selectedValues[j])) {
                        indices[k++] = i;
                        break;
                    }
                }
            }
            if (k != 0) {
                int[] indices2 = new int[k];
                // k never exceeds items.length, so the min() leaves the copy length at k.
                System.arraycopy(indices, 0, indices2, 0, Math.min(indices.length, k));
                jlistbox.setSelectedIndices(indices2);
                // The action is dropped when the same values, in the same order, are selected
                // again after the change.
                if (action && Arrays.equals(jlistbox.getSelectedValues(), selectedValues)) action = false;
            }
        } else {
            // Single value case: only the first new item equal to it is selected again. The action
            // is dropped when that selection is fully restored.
            for (int i = 0; i < items.length; i++) {
                String item = items[i];
                if (item != null && item.equals(selectedValues[0])) {
                    jlistbox.setSelectedIndex(i);
                    if (action && selectedValues.length == 1) action = false;
                    break;
                }
            }
        }
        // Stored after the selection is restored. Until the first call, texts is null, so
        // valueChanged ignores the events fired above.
        texts = items;
        omitActionCall = false;

        // Runs while programmaticChange is still true.
        if (action) startExecutingAction();

        programmaticChange = false;
    }

    @Override
    public void valueChanged(ListSelectionEvent ev) {
        // Intermediate events from a drag, or from a setValues batch, are skipped. Only the final
        // event starts the action.
        if (!ev.getValueIsAdjusting()) {
            if (texts != null)
                startExecutingAction();
        }
    }
}
