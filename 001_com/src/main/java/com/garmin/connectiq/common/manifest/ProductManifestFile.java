package com.garmin.connectiq.common.manifest;

import java.util.List;

/**
 * An app manifest that lists its products by part number, as packaged in an .iq file.
 */
public class ProductManifestFile extends AppManifestFile
{
    private List<Product> mProducts;

    public List<Product> getProducts()
    {
        return mProducts;
    }

    public void setProducts(List<Product> products)
    {
        mProducts = products;
    }
}
