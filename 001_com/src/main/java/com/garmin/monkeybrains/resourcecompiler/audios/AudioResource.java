/*
 * Holds one compiled audio resource and checks, once the API namespace is known, that its
 * container format exists and is available on the target device. The constructor records the
 * format chosen by AudioProcessor, along with the device's SDK version and supported API
 * annotations for the context's part number. validateWithNamespace looks up the format's namespace
 * constant and requires its numeric value to match the enum code stored in the resource data. It
 * reports an unsupported-format error when the constant is missing or SDK-excluded for that
 * device.
 */
package com.garmin.monkeybrains.resourcecompiler.audios;

import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.monkeyc.ResourceType;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Compiler2Context;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.ir.PropertiesHandler;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.resourcecompiler.Resource;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.resourcecompiler.cache.CachedAudio;

import java.util.Properties;
import java.util.Set;

public class AudioResource extends Resource
{
  public static final String TAG_AUDIOS = "audios";
  public static final String TAG_AUDIO  = "audio";

  private final AudioProcessor.AudioFormatType mFormatType;
  private final FileInfo            mFileInfo;
  private final ConnectIQVersion    mDeviceVersion;
  private final Set<String>         mSupportedAPIAnnotations;
  private final Device              mDevice;
  private final String              mPartNumber;

  public AudioResource(ResourceCompilerContext context,
                       String id,
                       AudioProcessor.AudioFormatType formatType,
                       CachedAudio cachedAudio,
                       FileInfo info)
  {
    super(ResourceType.AUDIO, id, context.getBarrelName(), cachedAudio, Compiler2.ApplicationScope.APPLICATION, info);
    mFormatType = formatType;
    mFileInfo = info;
    mDevice = context.getDevice();
    mPartNumber = context.getPartNumber();

    // With no device, both stay null and are passed to the exclusion check as they are.
    if (mDevice != null)
    {
      mDeviceVersion = mDevice.getConnectIQVersion(mPartNumber);
      mSupportedAPIAnnotations = mDevice.getSupportedAPIAnnotations(mPartNumber);
    }
    else
    {
      mDeviceVersion = null;
      mSupportedAPIAnnotations = null;
    }
  }

  /**
   * Does nothing when no format was detected. A value mismatch, or a constant without a numeric
   * value, throws CompilerException. An unsupported format only adds an error against the
   * resource's file info.
   */
  public void validateWithNamespace(Compiler2Context context, Namespace namespace) throws CompilerException
  {
    if (mFormatType != null)
    {
      Properties props = null;
      // A result that is not a Variabledef, including null, is treated as the format being absent
      // from this device's API.
      Type result = namespace.find(mFormatType.getId());
      if (result instanceof Variabledef)
      {
        Variabledef variabledef = (Variabledef)result;
        props = variabledef.getProperties();
        Integer value = variabledef.getNumericConstantValue();
        if (value == null) {
          throw new CompilerException("Unable to validate 'Toybox.Audio.<ContainerFormat id>' value");
        } else if (value != mFormatType.getValue()) {
          throw new CompilerException("Unexpected 'Toybox.Audio.<ContainerFormat id>' value found during audio resource validation");
        }

        if (PropertiesHandler.isSdkExcluded(props, mDeviceVersion, mSupportedAPIAnnotations))
        {
          ConnectIQVersion version = PropertiesHandler.getMinSdkAnnotation(Compiler2.BuildType.API, props);
          // If the worldwide part number's version meets the format's minimum SDK version, the
          // exclusion comes from this particular part number, so the message names it. Otherwise
          // the device as a whole lacks support and no suffix is added.
          boolean hasWWSupport = mDevice.getConnectIQVersion(mDevice.getWorldwidePartNumber()).greaterThanOrEqualTo(version);
          String partNumberStr = "";

          if (hasWWSupport)
          {
            if (mPartNumber != null && !mPartNumber.isEmpty())
            {
              partNumberStr = String.format(" with part number '%s'", mPartNumber);
            }
          }

          // Example: an OGG resource 'beep' on device 'dev' with part number 'p1' yields "Audio
          // container format 'ogg' of resource 'beep' is not supported by device 'dev' with part
          // number 'p1'."
          String message = String.format(AudioProcessor.UNSUPPORTED_CONTAINER_FORMAT,
                                         mFormatType.toString().toLowerCase(),
                                         mId,
                                         context.getDevice().getId(),
                                         partNumberStr);
          context.addError(mFileInfo, message);
        }
      }
      else
      {
        // Uses an empty suffix, since without a namespace entry there is no minimum SDK version to
        // compare with the worldwide part.
        String message = String.format(AudioProcessor.UNSUPPORTED_CONTAINER_FORMAT,
                                       mFormatType.toString().toLowerCase(),
                                       mId,
                                       context.getDevice().getId(),
                                       "");
        context.addError(mFileInfo, message);
      }

    }
  }
}
