package com.garmin.connectiq.common.manifest;

/**
 * The exception thrown when there is a problem in the manifest.
 *
 */
public class ManifestException extends Exception {
   private static final long serialVersionUID = -4092801697115604587L;

   /**
    * Constructor.
    *
    * @param msg
    */
   public ManifestException(String msg) {
      super(msg);
   }

   /**
    * Constructor.
    *
    * @param ex
    */
   public ManifestException(Exception ex) {
      // The message becomes the cause's toString(), which includes its class name.
      super(ex);
   }
}
