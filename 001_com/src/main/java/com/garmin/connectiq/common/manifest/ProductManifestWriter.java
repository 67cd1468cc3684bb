package com.garmin.connectiq.common.manifest;

import com.garmin.connectiq.common.signing.SigningUtils;
import com.garmin.connectiq.common.utilities.CommonUtils;

import java.io.OutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Provides methods for writing CIQ application manifests as XML files.
 */
public class ProductManifestWriter
    extends AppManifestWriter
{
    /**
     * Construct an instance.
     *
     * @param manifestStream OutputStream for the manifest XML file to be written.
     */
    public ProductManifestWriter(OutputStream manifestStream)
    {
        super(manifestStream);
    }
    
    /**
     * Writes products and associated part numbers to the manifest.xml file.
     * This adds the iq:products node as a child node of the iq:application node.
     * 
     * @param manifest Reference to the ProductManifestFile object describing the information to write.
     * @param manifestDom Reference to the manifest Document object.
     */
    @Override
    protected void writeProducts(
        ManifestFile manifest,
        Document manifestDom)
    {
        // iq:products is always written, even when empty, because the reader rejects a manifest
        // without it. It is attached to the first iq:application element, which must already be in
        // manifestDom.
        Element productsElement = manifestDom.createElement("iq:products");

        ProductManifestFile manifestFile = (ProductManifestFile)manifest;
        if (manifestFile.getProducts() != null)
        {
            for (Product product : manifestFile.getProducts())
            {
                Element productElement = manifestDom.createElement("iq:product");
                productElement.setAttribute("partNumber", product.getPartNumber());
                
                if (product.getFilename() != null)
                {
                    productElement.setAttribute("filename",  product.getFilename());
                }

                // A minimum of 0, the reader's default for an absent attribute, is not written.
                if (product.getMinFirmwareVersion() > 0)
                {
                    productElement.setAttribute("minFirmwareVersion", Integer.toString(product.getMinFirmwareVersion()));
                }
                
                // sigFormat is written once, and only when at least one of sig or sig2 is present.
                boolean hasSignature = false;
                
                byte[] signature = product.getSignature(SigningUtils.SignatureType.CIQ_SHA1_ALGORITHM);

                if (signature != null)
                {
                    hasSignature = true;
                    productElement.setAttribute("sig",  CommonUtils.byteArrayToHexString(signature));
                }

                signature = product.getSignature(SigningUtils.SignatureType.CIQ_SHA256_ALGORITHM);
                
                if (signature != null)
                {
                    hasSignature = true;
                    productElement.setAttribute("sig2",  CommonUtils.byteArrayToHexString(signature));
                }

                if (hasSignature)
                {
                    productElement.setAttribute("sigFormat", "rsa-4096");
                }

                if (product.getConnectIqVersion() != null)
                {
                    productElement.setAttribute("connectIqVersion", product.getConnectIqVersion().toString());
                }
                
                productsElement.appendChild(productElement);
            }
        }

        ((Element)manifestDom.getElementsByTagName("iq:application").item(0)).appendChild(productsElement);
    }
}
