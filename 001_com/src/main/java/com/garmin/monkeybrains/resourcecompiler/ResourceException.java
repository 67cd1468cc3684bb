package com.garmin.monkeybrains.resourcecompiler;

/**
 * A general resource exception.
 */
public class ResourceException extends Exception{
    /**
     * A fixed serial version keeps serialized instances compatible across builds.
     */
    private static final long serialVersionUID = -5254671074421299949L;

    /**
     * Creates a new ResourceException to describe the issue at hand.
     * @param message A message describing what issue has occurred.
     */
    public ResourceException(String message){
        super(message);
    }
}
