/*
 * Checks and parses a VM reply that describes one resource as space-separated hexadecimal fields,
 * the first picking the kind and the rest giving its measurements. The base constructor runs
 * responseValid before any field here is set, and only a reply that passed it and is not the error
 * code reaches the parsing in this constructor. Validation fixes the token count per kind, so the
 * details classes can index tokens without their own bounds checks. A reply such as "1 10 c 4"
 * yields FONT with height 16, ascent 12 and a third value of 4.
 */
package com.garmin.connectiq.common.communication.channels.app.debug.responses;

/**
 * A response to {@link com.garmin.connectiq.common.communication.channels.app.debug.commands.GetResourceDetails GetResourceDetails}.
 */
public class GetResourceDetailsResponse extends Response {
    
    private final ResourceType mType;
    private final ResourceDetails mDetails;
    
    /**
     * The wire code of each kind is its declaration position, so BITMAP is 0, FONT is 1 and
     * ANIMATION is 2; reordering or inserting constants changes which replies map to which kind.
     */
    public enum ResourceType {
        BITMAP,
        FONT,
        ANIMATION;
        
        private final int mValue;
        
        private ResourceType() {
            mValue = ordinal();
        }
        
        /**
         * Parses the token as hexadecimal and returns the constant whose code matches, so "2"
         * gives ANIMATION and "3" gives null; a non-hex token throws NumberFormatException, which
         * callers turn into an invalid reply.
         */
        private static ResourceType fromString(String stringValue) {
            int value = Integer.parseInt(stringValue, 16);
            for (ResourceType type : values()) {
                if (value == type.mValue) {
                    return type;
                }
            }
            return null;
        }
    }
    
    public abstract static class ResourceDetails {
        /**
         * Accepts 4 tokens for bitmaps and fonts and 6 for animations; the parsed numbers are
         * discarded, since only a thrown NumberFormatException matters. An empty reply or a
         * doubled space yields an empty token, which fails to parse.
         */
        public static boolean responseValid(String rawResponse) throws NumberFormatException {
            String[] splitResponse = rawResponse.split(" ");
            ResourceType type = ResourceType.fromString(splitResponse[0]);
            if (type == null) {
                return false;
            }
            
            switch (type) {
                case BITMAP:
                case FONT:
                    if (splitResponse.length != 4) return false;
                    
                    Integer.parseInt(splitResponse[1], 16);
                    Integer.parseInt(splitResponse[2], 16);
                    Integer.parseInt(splitResponse[3], 16);
                    break;
                case ANIMATION:
                    if (splitResponse.length != 6) return false;
                    
                    Integer.parseInt(splitResponse[1], 16);
                    Integer.parseInt(splitResponse[2], 16);
                    Integer.parseInt(splitResponse[3], 16);
                    Integer.parseInt(splitResponse[4], 16);
                    Integer.parseInt(splitResponse[5], 16);
                    break;
                default:
                    return false;
            }
            
            return true;
        }
    }
    
    public static class BitmapResourceDetails extends ResourceDetails {
        
        private final int mHeight;
        private final int mWidth;
        private final int mBpp;
        
        /**
         * Reads tokens 1 to 3 in order as height, width and bits per pixel, so "0 20 10 8" gives
         * 32, 16 and 8.
         */
        private BitmapResourceDetails(String responseString) {
            String[] splitResponse = responseString.split(" ");
            mHeight = Integer.parseInt(splitResponse[1], 16);
            mWidth = Integer.parseInt(splitResponse[2], 16);
            mBpp = Integer.parseInt(splitResponse[3], 16);
        }
        
        public int getHeight() {
            return mHeight;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getBpp() {
            return mBpp;
        }
    }
    
    public static class FontResourceDetails extends ResourceDetails {
        
        private final int mHeight;
        private final int mAscent;
        private final int mDecent;
        
        private FontResourceDetails(String responseString) {
            String[] splitResponse = responseString.split(" ");
            mHeight = Integer.parseInt(splitResponse[1], 16);
            mAscent = Integer.parseInt(splitResponse[2], 16);
            mDecent = Integer.parseInt(splitResponse[3], 16);
        }
        
        public int getHeight() {
            return mHeight;
        }
        
        public int getAscent() {
            return mAscent;
        }
        
        public int getDecent() {
            return mDecent;
        }
    }
    
    public static class AnimationResourceDetails extends ResourceDetails {
        
        private final int mHeight;
        private final int mWidth;
        private final int mBpp;
        private final int mFrameCount;
        private final int mMsPerFrame;
        
        /**
         * Reads tokens 1 to 5 as hexadecimal, so "2 40 40 8 a 64" gives a 64 by 64 animation at 8
         * bits per pixel with 10 frames of 100 ms each.
         */
        private AnimationResourceDetails(String responseString) {
            String[] splitResponse = responseString.split(" ");
            mHeight = Integer.parseInt(splitResponse[1], 16);
            mWidth = Integer.parseInt(splitResponse[2], 16);
            mBpp = Integer.parseInt(splitResponse[3], 16);
            mFrameCount = Integer.parseInt(splitResponse[4], 16);
            mMsPerFrame = Integer.parseInt(splitResponse[5], 16);
        }
        
        public int getHeight() {
            return mHeight;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getBpp() {
            return mBpp;
        }

        public int getFrameCount() {
            return mFrameCount;
        }
        
        public int getMsPerFrame() {
            return mMsPerFrame;
        }
    }
    
    public GetResourceDetailsResponse(String rawResponse) {
        super(rawResponse);
        if (succeeded()) {
            // The first space exists here because a succeeded reply has already been validated to
            // hold 4 or 6 tokens.
            mType = ResourceType.fromString(rawResponse.substring(0, rawResponse.indexOf(" ")));
            if (mType != null) {
                switch (mType) {
                    case BITMAP:
                        mDetails = new BitmapResourceDetails(rawResponse);
                        break;
                    case FONT:
                        mDetails = new FontResourceDetails(rawResponse);
                        break;
                    case ANIMATION:
                        mDetails = new AnimationResourceDetails(rawResponse);
                        break;
                    default:
                        mDetails = null;
                }
            } else {
                mDetails = null;
            }
        } else {
            // Both the error code and an invalid reply leave type and details null.
            mType = null;
            mDetails = null;
        }
    }
    
    @Override
    protected boolean responseValid(String rawResponse) {
        if (rawResponse.equals(ERROR_RESPONSE)) {
            return true;
        } else {
            try {
                // A non-hex token, in the kind or in any field, surfaces here as
                // NumberFormatException and makes the reply invalid.
                return ResourceDetails.responseValid(rawResponse);
            } catch (NumberFormatException ex) {
                return false;
            }
        }
    }
    
    /**
     * @return the {@link ResourceType resource type} of the responded-to resource id, or null.
     */
    public ResourceType getResourceType() {
        return mType;
    }
    
    /**
     * @return the {@link ResourceDetails details} of the responded-to resource id, or null.
     */
    public ResourceDetails getResourceDetails() {
        return mDetails;
    }
    
}
