/*
 * Holds one product entry of a product manifest as fields set once by the constructor and
 * afterwards only read through getters. getSignature picks between the two stored signatures by
 * signing algorithm.
 */
package com.garmin.connectiq.common.manifest;

import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.signing.SigningUtils;

import java.util.List;

/**
 * One iq:product entry of a product manifest: a part number with its program file, minimum
 * firmware, signatures and platform version.
 */
public class Product
{
    private final String mPartNumber;
    private final String mFilename;
    private final String mId;
    private final List<String> mLanguages;
    private final int mMinFirmwareVersion;
    /**
     * Stored as given. Neither this constructor nor the getters copy the two signature arrays or
     * the language list, so a caller that changes them changes this product.
     */
    private final byte[] mSignature;
    private final byte[] mSignature2;
    private final ConnectIQVersion mConnectIqVersion;

    public Product(String partNumber, String filename, String id, List<String> languages, int minFirmwareVersion,
            byte[] signature, byte[] signature2, ConnectIQVersion connectIqVersion)
    {
        mPartNumber = partNumber;
        mFilename = filename;
        mId = id;
        mLanguages = languages;
        mMinFirmwareVersion = minFirmwareVersion;
        mSignature = signature;
        mSignature2 = signature2;
        mConnectIqVersion = connectIqVersion;
    }

    public String getPartNumber()
    {
        return mPartNumber;
    }

    public String getFilename()
    {
        return mFilename;
    }

    public String getId()
    {
        return mId;
    }

    public List<String> getLanguages()
    {
        return mLanguages;
    }

    public int getMinFirmwareVersion()
    {
        return mMinFirmwareVersion;
    }

    /**
     * The SHA-1 signature is the manifest's sig attribute, the SHA-256 one its sig2.
     */
    public byte[] getSignature(SigningUtils.SignatureType type)
    {
        // Any type other than CIQ_SHA256_ALGORITHM, null included, falls back to the first
        // signature.
        return type == SigningUtils.SignatureType.CIQ_SHA256_ALGORITHM ? mSignature2 : mSignature;
    }

    public ConnectIQVersion getConnectIqVersion()
    {
        return mConnectIqVersion;
    }
}
