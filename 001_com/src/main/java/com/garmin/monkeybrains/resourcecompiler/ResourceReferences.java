package com.garmin.monkeybrains.resourcecompiler;

import com.garmin.connectiq.common.monkeyc.ResourceType;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.resourcecompiler.strings.StringResource;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds a list of all resource references used in a project
 *
 */
public class ResourceReferences {
    /**
     * Maps each fully qualified resource id to every source location that references it.
     */
    private final HashMap<NamespaceId, Set<FileInfo>> mReferences;

    public ResourceReferences() {
        mReferences = new HashMap<NamespaceId, Set<FileInfo>>();
    }

    public HashMap<NamespaceId, Set<FileInfo>> getReferences() {
        return mReferences;
    }

    /**
     * If this references a resource inside a barrel, the barrelName should have the module name of the barrel.
     *  Otherwise it should be null.
     *
     * @param barrelName the barrel module name or null
     * @param resourceModule the resource module name
     * @param resourceId the resource id
     * @param fileInfo the file info of where the reference is from
     */
    public void addReference(String barrelName, String resourceModule, String resourceId, FileInfo fileInfo) {
        // Locations are held in a set, so the same location added twice is kept once.
        NamespaceId fullId = getFullId(barrelName, resourceModule, resourceId);

        if(mReferences.containsKey(fullId)) {
            mReferences.get(fullId).add(fileInfo);
        } else {
            mReferences.put(fullId, new HashSet<FileInfo>(Collections.singletonList(fileInfo)));
        }
    }

    /**
     * Removes any resource references that are being declared in the resource xml and reports
     * an error for every remaining reference.
     *
     * @param resources the resources that are being declared in the resource xml
     * @param resourceReferences the collected resource references
     * @param context context used to report errors
     */
    public static void checkResourceReferences(List<Resource> resources, ResourceReferences resourceReferences, ResourceCompilerContext context) {
        // The map is modified in place. After this call, only references to undeclared resources
        // remain in it.
        HashMap<NamespaceId, Set<FileInfo>> references = resourceReferences.getReferences();

        // remove defined resources from list of references
        for (Resource r : resources) {
            String barrelModule = r.getBarrelModule();
            String resourceModule = null;
            ResourceType type = r.getType();
            NamespaceId id;

            switch (type) {
                // A string resource holds many ids, so each one is removed under Strings, or under
                // the barrel's Strings module.
                case STRING: {
                    NamespaceId stringsModuleId;
                    if(barrelModule != null) {
                        stringsModuleId = NamespaceId.parse(barrelModule, Resource.STRINGS_MODULE);
                    } else {
                        stringsModuleId = NamespaceId.parse(Resource.STRINGS_MODULE);
                    }

                    for(String stringId : ((StringResource) r).getStrings().keySet()) {
                        references.remove(NamespaceId.get(stringsModuleId, stringId));
                    }
                    continue;
                }
                // Drawables and bitmaps share the Drawables module, so a reference to either
                // resolves against the same id.
                case DRAWABLE: resourceModule = Resource.DRAWABLES_MODULE; break;
                case LAYOUT: resourceModule = Resource.LAYOUTS_MODULE; break;
                case BITMAP: resourceModule = Resource.DRAWABLES_MODULE; break;
                case JSON: resourceModule = Resource.JSON_DATA_MODULE; break;
                case FONT: resourceModule = Resource.FONTS_MODULE; break;
                case MENU: resourceModule = Resource.MENUS_MODULE; break;
                // Other types are skipped, so references into their modules are never removed
                // here.
                default: continue;
            }

            id = ResourceReferences.getFullId(barrelModule, resourceModule, r.getId());
            references.remove(id);
        }

        // report errors for the remaining resource references
        for(Map.Entry<NamespaceId, Set<FileInfo>> entry : references.entrySet()) {
            // One error is reported per referencing location, not one per missing resource.
            String errorMessage = String.format("An undefined resource reference was detected during resource processing: @%s.", entry.getKey());
            for(FileInfo info : entry.getValue()) {
                context.error(info, errorMessage);
            }
        }
    }

    public static NamespaceId getFullId(String barrelName, String resourceModule, String id) {
        // Local resources use a two-part id such as Drawables.icon. Barrel resources are prefixed
        // with the barrel name, as in Lib.Drawables.icon.
        if(barrelName == null) {
            return NamespaceId.parse(resourceModule, id);
        }

        return NamespaceId.parse(barrelName, resourceModule, id);
    }
}
