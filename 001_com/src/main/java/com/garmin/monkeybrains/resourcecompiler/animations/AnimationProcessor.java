package com.garmin.monkeybrains.resourcecompiler.animations;

import com.garmin.monkeybrains.resourcecompiler.ResourceException;
import com.garmin.monkeybrains.resourcecompiler.cache.CachedAnimation;
import com.garmin.monkeybrains.resourcecompiler.cache.CachedResourceContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Logic to process an animation resource.
 */
public class AnimationProcessor {
    public static final String TAG_ANIMATIONS = "animations";
    public static final String TAG_ANIMATION = "animation";

    /**
     * This method takes a manifest in which Monkey Motion files (relative to the supplied manifest) are associated
     * with part numbers (the keys) and resolves the reference for the supplied part number.
     *
     * @param partNumber The part number that was supplied within the drawable resource definition.
     * @param id         The ID property of the resource.  In this implementation of the compiler it is optional and
     *                   used only in context when reporting errors to the programmer.
     * @param manifest   The manifest that contains the part number mappings.
     * @param outputDir  The directory where the resource will be output.
     * @return The resulting cached resource.  This method will only return null if the supplied part number is null.
     * Otherwise it will throw an exception if there was a problem resolving the animation.
     * @throws ResourceException If there was an exceptional condition, details in the exception message.
     */
    public CachedAnimation processAnimation(String partNumber, String id, MMManifest manifest,
                                            File outputDir) throws ResourceException {
        CachedAnimation cachedAnimation = null;

        // A null part number is not an error; no lookup is done and null is returned.
        if (partNumber != null) {
            File mmFile = manifest.getMappings().get(partNumber);
            if (mmFile == null) {
                throw new ResourceException("A valid mapping in the Monkey Motion Manifest could not be found for part number '" + partNumber + "'.");
            }
            // The mapping can point at a path that does not exist, because the manifest never
            // checks its files.
            if (!mmFile.exists()) {
                throw new ResourceException("Could not resolve Monkey Motion file: " + mmFile.getName() + ".");
            }
            String fileName = mmFile.getName();
            int index = fileName.lastIndexOf(".");
            // The extension check is case-sensitive, so "walk.MM" is rejected and "walk.mm" is
            // accepted.
            if ((index != -1) && (fileName.substring(index).equals(".mm"))) {
                CachedResourceContext cachedContext = new CachedResourceContext(outputDir, mmFile);
                cachedAnimation = new CachedAnimation(cachedContext);
                // The cache name comes from the .mm file's path, size and modification time. If
                // that file is already cached, the .mm file is not read and cache() is not called.
                if (!cachedAnimation.exists()) {
                    try {
                        Path path = Paths.get(mmFile.getAbsolutePath());
                        cachedAnimation.cache(Files.readAllBytes(path));
                    } catch (IOException ex) {
                        throw new ResourceException("Unable to cache animation resource: " + ex.getMessage());
                    }
                }

            } else {
                throw new ResourceException("Invalid Monkey Motion file '" + fileName + "' provided in Monkey Motion Manifest"
                        + ((id != null) ? " for animation id '" + id + "'." : "."));
            }
        }

        return cachedAnimation;
    }
}
