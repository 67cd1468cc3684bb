package com.garmin.monkeybrains.resourcecompiler.layouts;

import com.garmin.connectiq.common.monkeyc.ResourceType;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.project.MonkeyCWriter;
import com.garmin.monkeybrains.resourcecompiler.Resource;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.resourcecompiler.drawables.IDrawable;
import com.garmin.monkeybrains.resourcecompiler.drawables.Layout;

import java.util.List;
import java.util.Map;

/**
 * A Resource based on a layout element from a resource.xml file
 */
public class LayoutResource extends Resource {

	private Layout mLayout;

	private ResourceCompilerContext mContext;

	/**
	 * Create a new LayoutResource object for the provided layout.
	 * @param aContext
	 * @param aLayout
	 * @param aScope
	 * @param fileInfo
	 */
	public LayoutResource(final ResourceCompilerContext aContext, final Layout aLayout, final Compiler2.ApplicationScope aScope, final FileInfo fileInfo)
	{
		// Layouts have no serialized form, so null is passed. The id comes from the layout and the
		// barrel from the context.
		super(ResourceType.LAYOUT, aLayout.getId(), aContext.getBarrelName(), null, aScope, fileInfo);
		mLayout = aLayout;
		mContext = aContext;
	}

	/**
	 * Get the Layout object for this resource.
	 * @return
	 */
	public Layout getLayout()
	{
		return mLayout;
	}


	@Override
	public void toRezEntry(final MonkeyCWriter writer, final Compiler2.ApplicationScope aAppScope)
	{
		// Only the scope that owns the layout emits its body. Other scopes emit a stub that
		// forwards to the same-named function under GlanceRez.Layouts.
		if (mScope == aAppScope)
		{
			writer.emitLine("function " + this.mId + "(dc as Graphics.Dc) as Array<WatchUi.Drawable> {");

			// Only write out drawable declarations if there are drawables that will be declared.
			if (!mLayout.getDrawables().isEmpty())
			{
				// initialize each drawable instance
				final MonkeyCWriter predrawWriter = new MonkeyCWriter(writer.getTabCount());
				final List<IDrawable> drawables = mLayout.getDrawables();
				for (IDrawable drawable : drawables)
				{
					// Pre-instance code is collected in a separate writer so that optimizeDraw can
					// process it before it reaches the output.
					drawable.preNewInstance(predrawWriter);
					predrawWriter.emitNewLine();
				}

				// With advanced image support, fonts are typed as FontReference; otherwise they
				// are typed as FontResource.
				String fontType = mContext.hasAdvancedImageSupport() ? "as Graphics.FontReference" : "as WatchUi.FontResource";

				// Create references to font resources that can be optimized out of draw calls
				for (final Map.Entry<String, String> resourceEntry : mLayout.getResources().entrySet())
				{
					// These font variables are written before the optimized predraw code.
					writer.emitLine(String.format("var %s = (WatchUi.loadResource(%s) %s);", resourceEntry.getKey(), resourceEntry.getValue(), fontType));
				}

				mContext.optimizeDraw(predrawWriter.toString(), aAppScope, writer);

				// create/return an array containing the new instances
				writer.emitLine("return [");

				for (int i = 0; i < drawables.size(); i++)
				{
					// Instances are comma-separated, so three drawables give "return [a, b, c]".
					if (i > 0)
					{
						writer.emit(", ");
					}

					drawables.get(i).newInstance(writer);
				}

				writer.emit("]");
			}
			else
			{
				writer.emitLine("return []");
			}

			// Appended to whichever return statement was just written, so both branches end with
			// the same cast.
			writer.emit(" as Array<WatchUi.Drawable>;");
			writer.emitLine("}");
		}
		else
		{
			writer.emitLine("function " + this.mId + "(dc as Graphics.Dc) as Array<WatchUi.Drawable> {");
			// Barrel "B" and id "Main" give "return $.B.GlanceRez.Layouts.Main(dc);". With no
			// barrel, the "B." segment is dropped.
			writer.emitLine("return "
					+ "$."
					+ ( mBarrel == null ? "" : mBarrel + "." ) + "GlanceRez" + "." + "Layouts" + "." +
					this.mId + "(dc);");
			writer.emitLine("}");
		}
	}
}
