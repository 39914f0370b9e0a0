package com.adventnet.wms.common;

/**
 * A service of a product: the product id its listeners register and count their stats under.
 */
public class WmsService {

    private final String prd;

    public WmsService(String prd) {
        // prd is kept as given; null is not checked here.
        this.prd = prd;
    }

    public String getPrd() {
        return prd;
    }
}
