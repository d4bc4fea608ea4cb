/*
 * Lists the view areas the drawn object reports as menu entries and navigates the owner's panel to
 * whichever entry is invoked.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.presentation.ElementsMenuManager;

import java.util.HashMap;
import java.util.Map;

class ViewAreaMenuManager extends ElementsMenuManager<ViewArea>
{
	ViewAreaMenuManager(final Presentation presentation, final Presentable drawn)
	{
		super(Messages.ToolBar_selectViewAreaToShow, presentation, drawn);
		final Map<String, ViewArea> viewAreas = new HashMap<String, ViewArea>();
		// The map is filled by the drawn object, and entries are added in HashMap iteration order,
		// which is unspecified.
		drawn.getViewAreas(viewAreas);
		for (final Map.Entry<String, ViewArea> entry : viewAreas.entrySet())
		{
			final ViewArea viewArea = entry.getValue();
			// A view area with a null title is labelled with its map key instead.
			addElement(viewArea, viewArea.title != null ? viewArea.title : entry.getKey(),  entry.getKey());
		}//for
	}

	@Override
	public void invoke(final ViewArea viewArea)
	{
		// Needs the view area's owner to be set, which restoreOwner does after deserialization.
		viewArea.navigateTo();
	}
}
