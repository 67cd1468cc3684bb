/*
 * Builds a layout from XML: the base class validates the layout's own x, y, width and height
 * attributes, then each child element the context accepts is turned into an IDrawable. The layout
 * itself emits no instance code; it only gathers its children's resources.
 */
package com.garmin.monkeybrains.resourcecompiler.drawables;

import com.garmin.monkeybrains.compiler2.project.MonkeyCWriter;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Layout extends Drawable implements IDrawable {
	public static final String TAG_LAYOUTS = "layouts";
	public static final String TAG = "layout";
	private static final Set<String> VALID_ATTRIBUTES = new HashSet<>(Arrays.asList("x", "y", "width", "height"));

	protected List<IDrawable> mDrawables = new ArrayList<IDrawable>();

	public Layout(ResourceCompilerContext context, Map<String, String> attributes, NodeList childNodes) {
		super(context, attributes, childNodes, VALID_ATTRIBUTES);

		for (int i = 0; i < childNodes.getLength(); i++) {
			if(childNodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			Element e = (Element) childNodes.item(i);

			context.setPosition(e);

			// Unsupported elements, and children for which fromXml returns null, are left out of
			// the layout.
			if (context.validateDrawableSupport(e.getNodeName())) {
				IDrawable drawable = fromXml(context, e);

				if (drawable != null) {
					mDrawables.add(drawable);
				}
			}

			context.clearPosition();
		}
	}
	
	@Override
	public void preNewInstance(MonkeyCWriter writer) {
	}

	@Override
	public Map<String, String> getResources() {
		// Child maps are merged in child order, so a key found in two children keeps the later
		// child's value; null maps are skipped.
		Map<String, String> resources = new HashMap<String, String>();

		for (IDrawable drawable : mDrawables) {
			Map<String, String> childResources = drawable.getResources();
			if (childResources != null) {
				resources.putAll(childResources);
			}
		}

		return resources;
	}

	@Override
	public void newInstance(MonkeyCWriter writer) {
	}

	public List<IDrawable> getDrawables() {
		return mDrawables;
	}
}
