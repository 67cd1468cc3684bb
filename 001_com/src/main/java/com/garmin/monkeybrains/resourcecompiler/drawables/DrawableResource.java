/*
 * Holds one drawable as a compiled resource and writes its generated class. Only a DrawableList
 * produces output. In its own application scope, toRezEntry emits a WatchUi.Drawable subclass that
 * loads the list's bitmaps and runs the list's draw code through the context's optimizer. In any
 * other scope it emits a thin subclass of the glance class with the same id.
 */
package com.garmin.monkeybrains.resourcecompiler.drawables;

import com.garmin.connectiq.common.monkeyc.ResourceType;
import com.garmin.connectiq.common.resources.ResourceReference;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.project.MonkeyCWriter;
import com.garmin.monkeybrains.resourcecompiler.Resource;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class DrawableResource extends Resource {
	private BasicDrawable mDrawable;
	private ResourceCompilerContext mContext;

	/**
	 * Example: a reference in barrel module B with resource id logo gives "resource_cmp_B_logo";
	 * without a module it gives "resource_cmp_logo".
	 */
	public static String getLauncherIconLabel(ResourceReference launcherIconReference) {
		String entryIcon = null;

		if(launcherIconReference.getBarrelModule() != null) {
			entryIcon = "resource_cmp_" + launcherIconReference.getBarrelModule().getName()+ "_" +  launcherIconReference.getResourceId().getName();
		} else {
			entryIcon = "resource_cmp_" + launcherIconReference.getResourceId().getName();
		}
		
		return entryIcon;
	}
	
	public DrawableResource(ResourceCompilerContext aContext, String aId, BasicDrawable aDrawable, Compiler2.ApplicationScope aScope, FileInfo info) {
		// The resource's barrel comes from the context, not from the drawable.
		super(ResourceType.DRAWABLE, aId, aContext.getBarrelName(), null, aScope, info);
		
		mDrawable = aDrawable;
		mContext = aContext;
	}

	public BasicDrawable getDrawable() {
		return mDrawable;
	}

	@Override
	public void toRezEntry(MonkeyCWriter writer, Compiler2.ApplicationScope aAppScope) {
		if(mDrawable instanceof DrawableList) {
			DrawableList drawableList = (DrawableList)mDrawable;
			if(mScope == aAppScope) {
				List<Bitmap> bitmaps = new ArrayList<Bitmap>();
				// Only direct Bitmap children are collected; bitmaps inside nested lists get no
				// field or load call here.
				for(IBasicDrawable drawable : drawableList.getDrawables()) {
					if(drawable instanceof Bitmap) {
						bitmaps.add((Bitmap) drawable);
					}
				}
				
				writer.emitNewLine();
				writer.emitLine("class " + mId + " extends WatchUi.Drawable {");
				writer.emitNewLine();
				
				String imageType;
				
				if(mContext.hasAdvancedImageSupport()) {
					imageType = " as Graphics.BitmapReference";
				} else {
					imageType = " as WatchUi.BitmapResource";
				}				
				
				if(!bitmaps.isEmpty()) {
					String id = bitmaps.get(0).getId();
					// Only the part after the last dot names the field, so id "a.b.logo" becomes
					// image_logo; the same trim is repeated for the later fields and for the load
					// calls.
					if(id.contains(".")) {
						id = id.substring(id.lastIndexOf(".") + 1);
					}
					// All image fields go on one declaration line, comma separated, ended by the
					// single semicolon emitted after the loop.
					writer.emitLine("(:initialized) var image_" + id + imageType);
					for(int i = 1; i < bitmaps.size(); i++) {
						id = bitmaps.get(i).getId();
						if(id.contains(".")) {
							id = id.substring(id.lastIndexOf(".") + 1);
						}						
						writer.emit(", image_" + id + imageType);
						
					}
					writer.emit(";");
					writer.emitNewLine();
				}
				
				writer.emitLine("function initialize() {");
				
				writer.emitLine("Drawable.initialize({});");
				
				for(Bitmap bitmap : bitmaps) {
					String id = bitmap.getId();
					String barrel = bitmap.getBarrel();
					if(id.contains(".")) {
						id = id.substring(id.lastIndexOf(".") + 1);
					}
					// With barrel B and id logo this loads $.B.Rez.Drawables.logo; without a
					// barrel it loads $.Rez.Drawables.logo.
					writer.emitLine("image_" + id + " = (WatchUi.loadResource($." + (barrel == null?"":barrel + ".") + "Rez" + "." + "Drawables" + "." + id + ")" + imageType + ");");
				}
				
				writer.emitLine("}");
	
				writer.emitLine("function draw(dc as Graphics.Dc) as Void {");
				
				writer.emitLine("if (self has :isVisible) {");
				writer.emitLine("if (!self.isVisible) {");
				writer.emitLine("return;");
				writer.emitLine("}");
				writer.emitLine("}");
				
				writer.emitNewLine();
				
				// Drawing code goes to a separate writer at the current indentation, so
				// optimizeDraw can process the whole body before it reaches the output; the root
				// area is the full dc.
				MonkeyCWriter predrawWriter = new MonkeyCWriter(writer.getTabCount());
				mDrawable.draw(predrawWriter, "0", "0", "dc.getWidth()", "dc.getHeight()");
				mContext.optimizeDraw(predrawWriter.toString(), aAppScope, writer);
				writer.emitLine("}");
				
				writer.emitLine("}");
			} else {
				writer.emitLine("class " + mId + " extends " + (mBarrel==null?"":mBarrel+".") + "GlanceRez" + "." + "Drawables" + "." + mId +
						" {");
				
				writer.emitLine("function initialize() {");
				
				writer.emitLine((mBarrel==null?"":mBarrel+".") + "GlanceRez" + "." + "Drawables" + "." + mId + ".initialize();");
				
				writer.emitLine("}");
				
				writer.emitLine("}");
			}
		}
	}
}
