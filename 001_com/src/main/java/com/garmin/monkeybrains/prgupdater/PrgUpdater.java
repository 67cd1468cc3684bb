package com.garmin.monkeybrains.prgupdater;

import com.garmin.connectiq.common.apps.ExecutableUtils;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.prgreader.PrgReader;
import com.garmin.connectiq.common.prgreader.PrgSection;
import com.garmin.connectiq.common.prgreader.resourceblock.Resource;
import com.garmin.connectiq.common.prgreader.resourceblock.ResourceBlock;
import com.garmin.connectiq.common.prgreader.resourceblock.StringResource;
import com.garmin.connectiq.common.signing.DeveloperSignature;
import com.garmin.connectiq.common.signing.SigningUtils;
import com.garmin.monkeybrains.resourcecompiler.animations.AnimationProcessor;
import com.garmin.monkeybrains.resourcecompiler.animations.MMManifest;
import com.garmin.monkeybrains.resourcecompiler.cache.CachedAnimation;
import com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.ConnectIQBufferedImage;
import com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.bitmapprocessing.BitmapProcessor;
import com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.bitmapprocessing.IConnectIQBufferedImage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Contains methods pertaining to the updating of a previously assembled PRG file. This includes
 * replacing the resources contained in the resource block (strings, bitmaps, animations) within
 * a PRG file.
 */
public class PrgUpdater {

    /**
     * Holds every section of the PRG. The replace methods change sections inside this map, and
     * write() serializes whatever it holds at that time.
     */
    private final PrgReader mReader;
    private final Map<PrgReader.PrgSectionType, PrgSection> mPrgBlocks;
    private Device mDevice;
    private PrivateKey mDeveloperKey;

    /**
     * Filled by each constructor call, so every PrgUpdater has its own list. getSpecialPalette
     * hands out this list itself, not a copy.
     */
    private final List<Device.Color> PALETTE_FENIX3=new ArrayList<Device.Color>();

    /**
     * Constructor.
     *
     * @param   updaterConfig   The configuration object.
     */
    public PrgUpdater(PrgUpdaterConfiguration updaterConfig) throws Exception {
        this(updaterConfig.getPrgFile(), updaterConfig.getDevice(), updaterConfig.getStringsSymbolId(), updaterConfig.getDeveloperKey());
    }
    /**
     * Constructor.
     *
     * @param   prgFileToUpdate     The previously assembled PRG file to be updated.
     */
    public PrgUpdater(InputStream prgFileToUpdate, Device device, int stringsSymbolId, PrivateKey developerKey) throws Exception {

    	// Palette substituted for the device palette on devices that need one
    	PALETTE_FENIX3.add(new Device.Color(0xFFFFFFFF));
    	PALETTE_FENIX3.add(new Device.Color(0xFFAAAAAA));
    	PALETTE_FENIX3.add(new Device.Color(0xFF555555));
    	PALETTE_FENIX3.add(new Device.Color(0xFF000000));
    	PALETTE_FENIX3.add(new Device.Color(0xFFFF0000));
    	PALETTE_FENIX3.add(new Device.Color(0xFFAA0000));
    	PALETTE_FENIX3.add(new Device.Color(0xFFFF5500));
    	PALETTE_FENIX3.add(new Device.Color(0xFFFF00FF));
    	PALETTE_FENIX3.add(new Device.Color(0xFFFFAA00));
    	PALETTE_FENIX3.add(new Device.Color(0xFF5500AA));
    	PALETTE_FENIX3.add(new Device.Color(0xFF00FF00));
    	PALETTE_FENIX3.add(new Device.Color(0xFF00AA00));
    	PALETTE_FENIX3.add(new Device.Color(0xFF00AAFF));
    	PALETTE_FENIX3.add(new Device.Color(0xFF0000FF));

    	mDevice=device;
    	mDeveloperKey = developerKey;
    	
    	// The device may be null. In that case the palette override is skipped.
    	if (null!=mDevice) {
	    	List<Device.Color> palette = getSpecialPalette(mDevice.getId());
	        if (null != palette) {
	        	// This changes the Device object passed in, so anyone else holding that instance
	        	// sees the new palette too.
	        	mDevice.setPalette(palette);
	        }
    	}

        // Set up the reader
        DataInputStream prgInputStream = new DataInputStream(prgFileToUpdate);
        mReader = new PrgReader(prgInputStream);
        // Every section type is parsed so that write() can emit all of them again, not only the
        // resources.
        mReader.parse(Arrays.asList(PrgReader.PrgSectionType.values()));
        mPrgBlocks = mReader.getParsedSections();
    }

    /**
     * Replace an image file in the resources section with a new image file.
     *
     * @param   imageResourceId         The resource id of the image to replace.
     * @param   replacementImage        The new image to replace the existing one.
     *
     * @throws  Exception               If any errors occur during the replacement operation.
     */
    public void replaceImageResource(int imageResourceId, InputStream replacementImage) throws Exception {

        PrgSection section = mPrgBlocks.get(PrgReader.PrgSectionType.RESOURCES);
        // If there is no resource section, this returns without doing anything and reports
        // nothing.
        if(section != null && section instanceof ResourceBlock) {
        	
        	BitmapProcessor bp=new BitmapProcessor();
        	
           	IConnectIQBufferedImage img=new ConnectIQBufferedImage(replacementImage, null);
        	EnumSet<BitmapProcessor.ProcessingOptions> procOptions=BitmapProcessor.ProcessingOptions.noOpts();
        	
        	// Auto-palettizing is requested only for 16-bit-per-pixel devices.
        	if (mDevice != null && mDevice.getBitsPerPixel() == 16)
        	{
        		procOptions.add(BitmapProcessor.ProcessingOptions.AUTO_PALETTIZE);
        	}
        	
        	byte[] rezData=bp.processImage(mDevice, img, BitmapProcessor.DEFAULT_DITHERING, null, procOptions, 1.0, null);
        	
        	ResourceBlock rezBlock = (ResourceBlock)section;
            // The whole section map is passed along with the new data, so the block can see every
            // other section during the update.
            rezBlock.updateDrawableResource(imageResourceId, rezData, mPrgBlocks);
        }
    }

    /**
     * Replaces a string in the resources section with a new string.
     *
     * @param   languageSymbolId            The string's language id.
     * @param   stringSymbolId              The id of the string to replace.
     * @param   replacementString           The new string to replace the existing one with.
     *
     * @throws  Exception                   If any errors occur during the replacement operation.
     */
    public void replaceStringResource(int languageSymbolId, int stringSymbolId,
                                      String replacementString) throws Exception {

        PrgSection section = mPrgBlocks.get(PrgReader.PrgSectionType.RESOURCES);
        if(section != null && section instanceof ResourceBlock) {

            // The stored length is in UTF-8 bytes, not characters. For example, "café" is 4
            // characters but 5 bytes.
            byte[] rezData = replacementString.getBytes("UTF-8");
            ResourceBlock rezBlock = (ResourceBlock)section;
            rezBlock.updateStringResource(languageSymbolId, stringSymbolId, rezData, mPrgBlocks);
        }
    }

    /**
     * Replaces an animation file in the resources section with an updated manifest file.
     *
     * @param   animationResourceId         The resource id of the animation to replace.
     * @param   parent                      The directory the temporary manifest file is created in.
     * @param   replacementMMM              The new animation to replace the existing one.
     *
     * @throws  Exception                   If any errors occur during the replacement operation.
     */
    public void replaceAnimationResource(int animationResourceId, String parent, InputStream replacementMMM)
            throws Exception {

        // Support must hold for every part number. If the part number map is empty, the result
        // stays true.
        boolean hasAnimationSupport = false;
        if(mDevice != null) {
            hasAnimationSupport = true;
            for(String partNumber : mDevice.getPartNumbers().keySet()) {
                hasAnimationSupport &= mDevice.getConnectIQVersion(partNumber).hasAnimationSupport();
            }
        }
        // With a null device nothing is processed, and the resource is replaced with this empty
        // array.
        byte[] bytes = new byte[0];
        if (hasAnimationSupport) {
            AnimationProcessor ap = new AnimationProcessor();
            MMManifest mmm = new MMManifest();

            // The manifest is read from a File, so the stream is copied to disk first.
            // The file is deleted once the animation has been processed.
            File tempFile = File.createTempFile("mmmanifest", null, new File(parent));
            try {
                FileUtils.copyInputStreamToFile(replacementMMM, tempFile);
                mmm.read(tempFile);
                CachedAnimation cachedAnimation = ap.processAnimation(
                        mDevice.getWorldwidePartNumber(), null, mmm, null);
                bytes = cachedAnimation.getCachedBytes();
            } finally {
                tempFile.delete();
            }
        } else if (mDevice != null) {
            throw new Exception("Animations are not supported by all part numbers for device '"
                    + mDevice.getId() + "'.");
        }

        PrgSection section = mPrgBlocks.get(PrgReader.PrgSectionType.RESOURCES);
        if(section != null && section instanceof ResourceBlock) {
            ResourceBlock rezBlock = (ResourceBlock)section;
            rezBlock.updateDrawableResource(animationResourceId, bytes, mPrgBlocks);
        }
    }

    /**
     * Write the byte contents of the PRG file to the specified output stream.
     *
     * @param   output             The stream to write the bytes of the PRG file too.
     *
     * @throws  Exception          If any errors occur during writing.
     */
    public void write(OutputStream output) throws Exception {

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream(byteStream);

        // The old signatures no longer match the changed contents, so they are dropped before the
        // new ones are computed. They stay removed from the map after write() returns.
        mPrgBlocks.remove(PrgReader.PrgSectionType.DEVELOPER_SIGNATURE);
        mPrgBlocks.remove(PrgReader.PrgSectionType.APP_STORE_SIGNATURE);

        // Write a copy of the blocks
        PrgReader.writeBytes(new LinkedHashMap<PrgReader.PrgSectionType,
                PrgSection>(mPrgBlocks), outputStream);

        // The terminator is written here but left out of the signed bytes. With N bytes of
        // sections and a T-byte terminator, the first N bytes are signed.
        outputStream.write(ExecutableUtils.TERMINATOR);

        // Get the PRG file bytes without the terminator for signing
        byte[] prgByteArrayNoTerm = new byte[byteStream.toByteArray().length
                - ExecutableUtils.TERMINATOR.length];
        System.arraycopy(byteStream.toByteArray(), 0, prgByteArrayNoTerm, 0,
                byteStream.toByteArray().length - ExecutableUtils.TERMINATOR.length);

        // Sign prg file bytes without the terminator for signing
        byte[] sig1Bytes = SigningUtils.computeSignatureForBytes(prgByteArrayNoTerm, mDeveloperKey);
        // Two signatures are made over the same bytes: the default one and a SHA-256 one.
        byte[] sig2Bytes = SigningUtils.computeSha256SignatureForBytes(prgByteArrayNoTerm,
                mDeveloperKey);

        // The key must be an RSA CRT private key, or this cast throws ClassCastException.
        RSAPrivateCrtKey key = (RSAPrivateCrtKey)mDeveloperKey;
        // BigInteger.toByteArray is signed big-endian. A 2048-bit modulus has its top bit set, so
        // it gives 257 bytes with a leading zero.
        DeveloperSignature signature = new DeveloperSignature(sig1Bytes, key.getModulus().toByteArray(),
                key.getPublicExponent().intValue(), sig2Bytes);
        // This takes the full bytes, terminator included, together with the new signature.
        byte[] signedPrgFileBytes = SigningUtils.signPrgFile(byteStream.toByteArray(), signature);

        DataOutputStream daos = new DataOutputStream(output);
        // The caller keeps ownership of output. It is neither flushed nor closed here.
        daos.write(signedPrgFileBytes);
    }

    /**
     * Get the resource data for the specified drawable resource.
     *
     * @param   drawableSymbolId    The symbol id of the drawable resource to retrieve.
     *
     * @return  The specified resource; null if the resource could not be found.
     */
    public Resource getDrawableResource(int drawableSymbolId) {

        Resource resource = null;
        PrgSection section = mPrgBlocks.get(PrgReader.PrgSectionType.RESOURCES);
        if (section != null && section instanceof ResourceBlock) {

            ResourceBlock rezBlock = (ResourceBlock)section;
            Map<Integer, Resource> resourceEntries =
                    rezBlock.getResourceBlockProcessor().getResourceEntries();
            // Reads from the same block the replace methods update, so it reflects earlier
            // replacements. Returns null for an unknown id.
            resource = resourceEntries.get(drawableSymbolId);
        }

        return resource;
    }

    /**
     * Get the resource data for the specified string resource.
     *
     * @param   languageSymbolId    The language id of the string to be retrieved.
     * @param   stringSymbolId      The symbol id of the string resource to retrieve.
     *
     * @return  The specified resource; null if the resource could not be found.
     */
    public Resource getStringResource(int languageSymbolId, int stringSymbolId) {

        StringResource resource = null;
        PrgSection section = mPrgBlocks.get(PrgReader.PrgSectionType.RESOURCES);
        if(section != null && section instanceof ResourceBlock) {

            ResourceBlock rezBlock = (ResourceBlock)section;
            Map<Integer,Map<Integer,StringResource>> stringResourceEntries =
                    rezBlock.getResourceBlockProcessor().getStringResourceEntries();
            // Checking the language first means an unknown language yields null rather than an
            // exception.
            if (stringResourceEntries.containsKey(languageSymbolId)) {
                Map<Integer, StringResource> resourceEntries =
                            stringResourceEntries.get(languageSymbolId);
                resource = resourceEntries.get(stringSymbolId);
            }
        }

        return resource;
    }
    
    private List<Device.Color> getSpecialPalette(String pId)
    {
    	List<Device.Color> ret=null;
    	// Device ids are matched without regard to case. Any other id gets no override.
    	if (pId.equalsIgnoreCase("fenixchronos"))
    	{
    		ret=PALETTE_FENIX3;
    	}
    	return ret;
    }
}
