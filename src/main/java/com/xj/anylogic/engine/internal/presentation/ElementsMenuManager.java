package com.xj.anylogic.engine.internal.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.presentation.Presentation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

/**
 * A menu of a model's elements: one item for each element, in the order of their labels; choosing
 * one invokes it.
 */
public abstract class ElementsMenuManager<T> {

	private final String title;
	/** Elements by label and key */
	private final Map<String, T> elements = new TreeMap<String, T>();

	public ElementsMenuManager(String title, Presentation presentation, Presentable presentable) {
		this.title = title;
	}

	protected void addElement(T element, String label, String key) {
		// The TreeMap sorts by label, then by key. The same label with different keys keeps both
		// elements, while the same label and key replaces the element. A label must not hold '\0',
		// which marks where it ends.
		elements.put(label + '\0' + key, element);
	}

	/**
	 * Runs when the element is chosen in the menu.
	 */
	public abstract void invoke(T element);

	/**
	 * Fills the menu (a JMenu or a JPopupMenu) with the items of the elements.
	 */
	public void populateWithMenuItems(JComponent menu) {
		// The menu is cleared first, so filling it again doesn't add items twice.
		menu.removeAll();
		menu.setToolTipText(title);
		for (Map.Entry<String, T> entry : elements.entrySet()) {
			final T element = entry.getValue();
			// The item shows the key text up to the '\0', which is the label.
			JMenuItem item = new JMenuItem(entry.getKey().substring(0, entry.getKey().indexOf('\0')));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					invoke(element);
				}
			});
			menu.add(item);
		}
	}
}
