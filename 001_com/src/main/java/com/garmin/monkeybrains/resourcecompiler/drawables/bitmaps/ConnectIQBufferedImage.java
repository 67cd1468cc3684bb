package com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps;

import com.garmin.connectiq.common.compression.ImageCompressor;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.resourcecompiler.ResourceException;
import com.garmin.monkeybrains.resourcecompiler.Utils;
import com.garmin.monkeybrains.resourcecompiler.cache.CachedImage;
import com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.bitmapprocessing.BitmapProcessor;
import com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.bitmapprocessing.BitmapProcessor.C3;
import com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.bitmapprocessing.BitmapProcessor.Dithering;
import com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.bitmapprocessing.BitmapProcessor.ImageScale;
import com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.bitmapprocessing.BitmapProcessor.ProcessingOptions;
import com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.bitmapprocessing.IConnectIQBufferedImage;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.EnumSet;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgent;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.TranscodingHints;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.util.SVGConstants;
import org.apache.batik.util.XMLResourceDescriptor;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class intended as a wrapper around BufferedImage from Java stdlib.
 * It provides an implementation and interface of its methods and functions.
 * This wrapper is able to control all manipulation when processing image.
 * 
 */
public class ConnectIQBufferedImage implements IConnectIQBufferedImage {

	private final static String ATTR_OFFSET = "offset";
	private final static String ELEMENT_STOP = "stop";

	private BufferedImage mImage;

	/**
	 * Process an input image to match the target device icon specification.
	 *
	 * @param context		The compilation context
	 * @param processor		The BitmapProcessor
	 * @param img			The icon image
	 * @param dithering		The requested dithering
	 * @param userColors	The requested user colors
	 * @param processingOptions The processing options
	 * @param iconFormat 	The icon format
	 * @param scale 		The requested scale
	 * @param filename 		The original file
	 * 
	 * @throws Exception If an error occured
	 */
	public static CachedImage processIconImage(
			ResourceCompilerContext context,
			BitmapProcessor processor,
			IConnectIQBufferedImage img,
			Dithering dithering,
			C3[] userColors,
			EnumSet<ProcessingOptions> processingOptions,
			ImageCompressor.Format iconFormat,
			ImageScale scale,
			File filename) throws Exception {

		CachedImage result;

		// grab the target device
		Device device = context.getDevice();
		// With no device this returns null. With no launcher icon it throws.
		if( device == null )
			return null;

		// grab the launcher icon information
		Device.Icon icon = device.getLauncherIcon();
		if( icon != null ) {

			// rescale image file to match the icon size on the target device
			int w = img.getWidth();
			int h = img.getHeight();
			int iw = icon.getWidth();
			int ih = icon.getHeight();

			// A mismatched icon is scaled to the device size with a warning. The requested scale
			// is replaced so processImage sees the icon size.
			if ((w != iw) || (h != ih)) {
				String msg = "The launcher icon (%dx%d) isn't compatible with the "
						+ "specified launcher icon size of the device '%s' (%dx%d).";
				context.warning(String.format(msg, w, h,
						Utils.sanitizeDeviceId(device.getId()), iw, ih)
						+ " The image will be scaled to the target size.");
				img.scale(icon.getWidth(), icon.getHeight());
				scale = new ImageScale(icon.getWidth(), icon.getHeight());
			}

			// process the image to match the target device
			result = processor.processImage(context.getDevice(), img, dithering, userColors, 
					processingOptions, 1.0, iconFormat, scale, context.getOutputDir(), filename);

		} else {
			// invalid configuration (this should not happen!)
			String msg = "Invalid device configuration launcher icon resolution. Update the device with the Connect IQ SDK Manager and try again.";
			throw new ResourceException(msg);
		}

		return result;
	}

	/**
	 * Process an input image to match the target device icon specification.
	 * 
	 * @param context       The compilation context
	 * @param processor     The BitmapProcessor
	 * @param img           The icon image
	 * @param dithering     The requested dithering
	 * @param userColors    The requested user colors
	 * @param processingOptions The processing options
	 * @param iconFormat    The icon format
	 * @param palettBoostFactor The palette multiplier
	 * @param scale         The requested scale
	 * @param filename      The original file
	 * 
	 * @throws Exception If an error occurred
	 */
	public static CachedImage processComplicationIconImage(
			ResourceCompilerContext context,
			BitmapProcessor processor,
			IConnectIQBufferedImage img,
			Dithering dithering,
			C3[] userColors,
			EnumSet<ProcessingOptions> processingOptions,
			ImageCompressor.Format iconFormat,
			double palettBoostFactor,
			ImageScale scale,
			File filename) throws Exception {

		// grab the target device
		Device device = context.getDevice();
		if( device == null )
			return null;

		// grab the complication icon information
		Device.Icon icon = device.getComplicationIcon();
		if( icon != null ) {
			int iw = icon.getWidth();
			int ih = icon.getHeight();

			// rescale image file to match the icon size on the target device
			if ((iw != img.getWidth()) || (ih != img.getHeight())) {
				img.scale(iw, ih);
				scale = new ImageScale(iw, ih);
			}

			// process the image to match the target device
			return processor.processImage(device, img, dithering,
					userColors, processingOptions, palettBoostFactor, iconFormat, scale, context.getOutputDir(), filename);

		} else {
			// invalid configuration (this should not happen!)
			String msg = "Invalid device configuration complication icon resolution. Update the device with the Connect IQ SDK Manager and try again.";
			throw new ResourceException(msg);
		}
	}

	public ConnectIQBufferedImage(
			InputStream is,
			ImageScale imageScale) throws IOException {
		// ImageIO.read returns null when no registered reader recognizes the format.
		mImage = ImageIO.read(is);
		if (imageScale != null) {
			mImage = imageScale.apply(mImage);
		}
	}

	public ConnectIQBufferedImage(
			String filePath,
			ImageScale imageScale) throws IOException, ResourceException {
		// The extension match is case-sensitive, so ".SVG" goes to ImageIO.
		if (FilenameUtils.getExtension(filePath).equals("svg")) {
			mImage = rasterize(filePath, imageScale);
		} else {
			try (InputStream is = new FileInputStream(new File(filePath))) {		
				mImage = ImageIO.read(is);
				// A null image is left for the caller to report.
				if (imageScale != null && mImage != null) {
					mImage = imageScale.apply(mImage);
				}
			}
		}
	}

	public ConnectIQBufferedImage(BufferedImage image) {
		mImage = image;
	}

	public BufferedImage getImage() {
		return mImage;
	}

	@Override
	public void scale(int width, int height) throws IllegalArgumentException {
		ImageScale scale = new ImageScale(width, height);
		// This replaces the held image. The previous raster is not kept.
		mImage = scale.apply(mImage);
	}

	@Override
	public int getWidth() {
		return mImage.getWidth();
	}

	@Override
	public int getHeight() {
		return mImage.getHeight();
	}

	@Override
	public int getRGB(int x, int y) {
		return mImage.getRGB(x, y);
	}

	@Override
	public ColorModel getColorModel() {
		return mImage.getColorModel();
	}

	/**
	 * Rasterize an SVG image to a buffered image using batik library.
	 * 
	 * @param fp
	 *            File path to the image
	 * @return A rasterized image.
	 * @throws IOException
	 *             If an error occured reading the file
	 * @throws ResourceException
	 *             If an error occured converting the SVG file
	 */
	public static BufferedImage rasterize(String fp, ImageScale imageScale) throws IOException, ResourceException {
		File inputFile = new File(fp);
		Float width = null;
		Float height = null;

		try (InputStream is = new FileInputStream(inputFile)) {
			// get original width and height
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The first parse only reads the declared size. External DTDs and entities are not
			// loaded.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setFeature("http://xml.org/sax/features/validation", false);
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();
			String viewboxStr = root.getAttribute("viewBox");
			if (!viewboxStr.isEmpty()) {
				// viewBox is "min-x min-y width height", so "0 0 24 32" gives 24 by 32.
				// Comma-separated or short lists throw and end as a ResourceException.
				String[] parts = viewboxStr.split("\\s+");
				width = Float.parseFloat(parts[2]);
				height = Float.parseFloat(parts[3]);
			}

			// An explicit width overrides the viewBox. A non-numeric value such as "24px" resets
			// width to null, which discards the viewBox width too.
			if (root.hasAttribute("width")) {
                try {
                    width = Float.parseFloat(root.getAttribute("width"));
                } catch (NumberFormatException ex) {
                    width = null;
                }
            }
            if (root.hasAttribute("height")) {
                try {
                    height = Float.parseFloat(root.getAttribute("height"));
                } catch (NumberFormatException ex) {
                    height = null;
                }
            }

		} catch (Exception e){
			throw new ResourceException("Couldn't convert SVG: " + e.getMessage());
		}


		// Create a CSS style block to smooth the edges of the image slightly
		String css = "svg {" +
				"shape-rendering: geometricPrecision;" +
				"text-rendering:  geometricPrecision;" +
				"color-rendering: optimizeQuality;" +
				"image-rendering: optimizeQuality;" +
				"}";
		// create temporary file for css reference
		File cssFile = File.createTempFile("batik-default-override-", ".css");
		FileUtils.writeStringToFile(cssFile, css, Charset.defaultCharset());

		// transcode the image to be passed out, used a pointer so we can use in inner class
		BufferedImage[] imagePointer = new BufferedImage[1];
		try(InputStream is = new FileInputStream(inputFile)) {

			// create transcoding hints
			TranscodingHints transcoderHints = new TranscodingHints();
			transcoderHints.put(ImageTranscoder.KEY_XML_PARSER_VALIDATING, Boolean.FALSE);
			transcoderHints.put(ImageTranscoder.KEY_DOM_IMPLEMENTATION, SVGDOMImplementation.getDOMImplementation());
			transcoderHints.put(ImageTranscoder.KEY_DOCUMENT_ELEMENT_NAMESPACE_URI, SVGConstants.SVG_NAMESPACE_URI);
			transcoderHints.put(ImageTranscoder.KEY_DOCUMENT_ELEMENT, SVGConstants.SVG_SVG_TAG);
			transcoderHints.put(ImageTranscoder.KEY_USER_STYLESHEET_URI, cssFile.toURI().toString());

			ImageTranscoder t = new ImageTranscoder() {

				@Override
				public BufferedImage createImage(int w, int h) {
					// ARGB keeps the SVG's transparency in the raster.
					return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				}

				@Override
				public void writeImage(BufferedImage image, TranscoderOutput out)
						throws TranscoderException {
					imagePointer[0] = image;
				}
			};

			// intermediate document for patching, process first document
			Document doc;
			Document patchedDoc;
			{
				SAXSVGDocumentFactory f = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
				doc = f.createDocument(inputFile.toURI().toURL().toString(), is);
				NodeList stops = doc.getElementsByTagName(ELEMENT_STOP);
				for (int i = 0; i < stops.getLength(); i++) {
					Node stop = stops.item(i);
					if (stop instanceof Element) {
						Element stopElem = (Element) stop;
						// Every gradient stop without an offset is given an explicit offset of
						// "0".
						if(!stopElem.hasAttribute(ATTR_OFFSET)){
							stopElem.setAttribute(ATTR_OFFSET, "0");
						}
					}
				}

				// copy the patched document into a new document
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = factory.newDocumentBuilder();
                Document newDoc = db.newDocument();

                // Import the root element (and its children) into the new document
                Node importedRoot = newDoc.importNode(doc.getDocumentElement(), true);
                newDoc.appendChild(importedRoot);

				patchedDoc = newDoc;
			}

			// create agent to surpress console warnings for errors in transcoding
			UserAgent agent = new UserAgentAdapter() {
				@Override
				public void displayError(Exception ex) {
					// Throwing turns Batik errors into failures, which the catch below rewraps as
					// a ResourceException.
					throw new RuntimeException(ex);
				}
			};

			DocumentLoader loader = new DocumentLoader(agent);
			BridgeContext ctx = new BridgeContext(agent, loader);
			ctx.setDynamic(true);

			GVTBuilder builder = new GVTBuilder();
			// The built tree is used only for the bounds fallback when scaling is requested but a
			// size is unknown.
			GraphicsNode root = builder.build(ctx, doc);

			builder.build(ctx, doc);

			if (imageScale != null) {

				if (width == null) {
					width = (float) root.getPrimitiveBounds().getWidth();
				}

				if (height == null) {
					height = (float) root.getPrimitiveBounds().getHeight();
				}

				// intValue truncates, so 24.7 becomes 24 before scaling.
				Device.Resolution scaledDimensions = imageScale.getScaledDimension(width.intValue(), height.intValue());
				width = (float) scaledDimensions.getWidth();
				height = (float) scaledDimensions.getHeight();
				transcoderHints.put(ImageTranscoder.KEY_WIDTH, width);
				transcoderHints.put(ImageTranscoder.KEY_HEIGHT, height);

			} else {

				// Without a scale, only the known dimensions are hinted. A missing one is left to
				// the transcoder.
				if (width != null) {
					transcoderHints.put(ImageTranscoder.KEY_WIDTH, width);
				}

				if (height != null) {
					transcoderHints.put(ImageTranscoder.KEY_HEIGHT, height);
				}
			}

			TranscoderInput input = new TranscoderInput(patchedDoc);
			t.setTranscodingHints(transcoderHints);
			t.transcode(input, null);

		} catch(Exception e){
			throw new ResourceException("Couldn't convert SVG: " + e.getMessage());
		} finally {
			// The temporary stylesheet is removed whether or not transcoding succeeds.
			cssFile.delete();
		}

		return imagePointer[0];
	}

}
