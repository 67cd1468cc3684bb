package com.garmin.monkeybrains.resourcecompiler.json;

import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.serialization.MonkeyType;
import com.garmin.monkeybrains.serialization.Serializer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Data derived from a jsonData record in the resource.xml file.
 * This contains the decoded JSON as a MonkeyType.
 */
public class JsonResourceData {

	/**
	 * The id of this resource as a string.
	 */
	private String mId;

	/**
	 * The decoded JSON content.
	 */
	private MonkeyType<?> mDataObject;

	/**
	 * The ResourceCompilerContext to log errors to.
	 */
	private ResourceCompilerContext mContext;

	/**
	 * Construct a JsonResourceData instance
	 * @param id the resource id string
	 * @param dataObject a MonkeyType containing the parsed JSON data
	 * @param context a context for logging Errors and Warnings
	 */
	public JsonResourceData(final String id, final MonkeyType<?> dataObject, final ResourceCompilerContext context) {
		mId = id;
		mDataObject = dataObject;
		mContext = context;
	}

	/**
	 * Convert the data object into a byte array. The monkeytype is serialized.
	 * @return The serialized MonkeyType in a byte array.
	 */
	public byte[] toByteArray() {
		// Get the JSON data object as a byte array.
		byte[] jsonBytes = null;
		try
		{
			jsonBytes = Serializer.serialize(mDataObject);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Failed to serialize JSON record " + mId + ": " + e.getMessage(), e);
		}

		// Build the complete record.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(4 + jsonBytes.length);
		DataOutputStream ouputStream = new DataOutputStream(baos);
		try
		{
			// A record is a 4-byte big-endian length followed by the payload, so a 10-byte payload
			// gives a 14-byte record.
			ouputStream.writeInt(jsonBytes.length);
			ouputStream.write(jsonBytes);
		}
		catch (Exception ex)
		{
			// Write failures are reported to the context, and whatever reached the buffer is still
			// returned.
			mContext.error("Failed to serialize JSON record " + mId);
		}
		byte[] resourceRecordBytes = baos.toByteArray();

		// Large records only raise a warning and are still returned. The size includes the 4-byte
		// prefix, so an 8189-byte payload already trips it.
		if (resourceRecordBytes.length > 8192)
		{
			mContext.warning("The serialized form of the <jsonData> record " + mId + " is large (> 8kb).");
		}
		return resourceRecordBytes;
	}

	public String getId() {
		return mId;
	}
}
