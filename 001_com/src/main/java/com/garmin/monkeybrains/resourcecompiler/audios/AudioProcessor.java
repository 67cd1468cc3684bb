/*
 * Turns an audio file into a compiled audio resource for the current device. processAudio sniffs
 * the file header, trying Ogg Opus before WAV. On a recognised format, writeAudioResource wraps
 * the raw file bytes in a small header, and the result is stored in the resource cache unless an
 * entry already exists. The chosen AudioFormatType and the cache entry go to AudioResource, which
 * later checks the format against the device's API namespace. Without a device, no detection or
 * caching happens and both are passed on as null.
 */
package com.garmin.monkeybrains.resourcecompiler.audios;

import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.resourcecompiler.ResourceException;
import com.garmin.monkeybrains.resourcecompiler.cache.CachedAudio;
import com.garmin.monkeybrains.resourcecompiler.cache.CachedResourceContext;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

public class AudioProcessor
{
  public static final String UNSUPPORTED_CONTAINER_FORMAT =
      "Audio container format '%s' of resource '%s' is not supported by device '%s'%s.";

  private static final int MINIMUM_OGG_OPUS_HEADER_SIZE = 36;
  private static final String OGGS_SIGNATURE = "OggS";
  private static final String OPUSHEAD_SIGNATURE = "OpusHead";

  private static final int MINIMUM_WAV_HEADER_SIZE = 44;
  private static final String RIFF_SIGNATURE = "RIFF";
  private static final String WAVE_SIGNATURE = "WAVE";

  /**
   * Each container pairs the numeric code written into the resource data with the namespace
   * constant that AudioResource compares that code against, so the two must agree.
   */
  public enum AudioFormatType
  {
    WAV(0, NamespaceId.AUDIO_CONTAINER_WAV),
    OGG(1, NamespaceId.AUDIO_CONTAINER_OGG);
    private final int mValue;
    private final NamespaceId mId;

    AudioFormatType(int value, NamespaceId id)
    {
      mValue = value;
      mId = id;
    }

    public int getValue()
    {
      return mValue;
    }

    public NamespaceId getId()
    {
      return mId;
    }
  }

  /**
   * Takes a single read of up to 64 bytes, so OpusHead counts only if it lies within those bytes.
   * Fewer than 36 bytes read, including an empty file, means not Ogg Opus.
   */
  private static boolean isValidOggOpusFile(File file) throws IOException
  {
    try (FileInputStream fis = new FileInputStream(file))
    {
      byte[] header = new byte[64];
      int bytesRead = fis.read(header);

      if (bytesRead < MINIMUM_OGG_OPUS_HEADER_SIZE)
      {
        return false;
      }

      // OggS must sit at offset 0, and the bytes are turned into text using the platform default
      // charset.
      String oggsHeader = new String(header, 0, OGGS_SIGNATURE.length());
      if (!oggsHeader.contains(OGGS_SIGNATURE))
      {
        return false;
      }

      // OpusHead may appear at any offset within the bytes read, not at a fixed position.
      String opusHeader = new String(header, 0, bytesRead);
      return opusHeader.contains(OPUSHEAD_SIGNATURE);
    }
  }

  /**
   * Needs the full 44 bytes from one read, with RIFF at offset 0 and WAVE at offset 8. Bytes 4 to
   * 7 hold the RIFF chunk size and are not checked.
   */
  private static boolean isValidWavFile(File file) throws IOException
  {
    try (FileInputStream fis = new FileInputStream(file))
    {
      byte[] header = new byte[MINIMUM_WAV_HEADER_SIZE];
      int bytesRead = fis.read(header);

      if (bytesRead < MINIMUM_WAV_HEADER_SIZE)
      {
        return false;
      }

      String riffHeader = new String(header, 0, RIFF_SIGNATURE.length());
      if (!riffHeader.contains(RIFF_SIGNATURE))
      {
        return false;
      }

      String waveHeader = new String(header, 8, WAVE_SIGNATURE.length());
      return waveHeader.contains(WAVE_SIGNATURE);
    }
  }

  private final ResourceCompilerContext mContext;
  private final String                  mId;

  public AudioProcessor(ResourceCompilerContext context, String id)
  {
    mContext = context;
    mId = id;
  }

  /**
   * When the device is null, both the format and the cache entry stay null. They also stay null
   * when the file matches neither format, after an error is reported to the context. Read and
   * cache failures are rethrown as ResourceException carrying only the original message.
   */
  public AudioResource processAudio(File file) throws Exception
  {
    CachedAudio cachedAudio = null;
    AudioFormatType formatType = null;
    Device device = mContext.getDevice();

    if (device != null)
    {
      try
      {
        // Ogg Opus is tried first, so a file is classed as WAV only after it fails the Opus check.
        if (isValidOggOpusFile(file))
        {
          formatType = AudioFormatType.OGG;
        }
        else if (isValidWavFile(file))
        {
          formatType = AudioFormatType.WAV;
        }
        else
        {
          String format = "Unable to validate audio file '%s' for resource '%s'.";
          mContext.error(String.format(format, file.getAbsoluteFile(), mId));
        }
      }
      catch (Exception ex)
      {
        throw new ResourceException("Unable to read audio resource: " + ex.getMessage());
      }

      if (formatType != null)
      {
        try
        {
          CachedResourceContext cachedContext = new CachedResourceContext(mContext.getOutputDir(), file);
          cachedAudio = new CachedAudio(cachedContext);
          // The cache entry is built from the output directory and the source file, so an existing
          // entry skips rereading and rewriting the audio.
          if (!cachedAudio.exists())
          {
            byte[] rezBytes = writeAudioResource(file, formatType);
            cachedAudio.cache(rezBytes);
          }
        }
        catch (Exception ex)
        {
          throw new ResourceException("Unable to cache audio resource: " + ex.getMessage());
        }
      }
    }

    return new AudioResource(mContext, mId, formatType, cachedAudio, mContext.getFileInfo());
  }

  /**
   * Layout, big-endian: a 4-byte marker, a 1-byte format code, a 4-byte payload length, then the
   * file bytes unchanged. A 1000-byte WAV gives 4 + 1 + 4 + 1000 = 1009 bytes, with code 0 and
   * length 1000.
   */
  private byte[] writeAudioResource(File file, AudioFormatType formatType) throws IOException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    byte[] fileBytes = Files.readAllBytes(file.toPath());

    // audio resource marker
    dos.writeInt(0xC001BEA7);
    dos.writeByte(formatType.getValue());
    dos.writeInt(fileBytes.length);
    dos.write(fileBytes);

    return baos.toByteArray();
  }
}
