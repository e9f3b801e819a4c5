/*
 * Passes a byte buffer through Filter.transform, then hands that same array to CamRenderer, in
 * that order.
 */
package com.evvovex.illuminus;

import javax.inject.Inject;

public class Bus
{
    private final CamRenderer camRenderer;
    private final Filter filter;

    @Inject
    public Bus(CamRenderer camRenderer, Filter filter)
    {
        this.camRenderer = camRenderer;
        this.filter = filter;
    }

    public void setBuffer(byte[] buffer)
    {
        filter.transform(buffer);
        camRenderer.setBuffer(buffer);
    }


}
