package com.pelverix.model;

import bookdata.Land;

/**
 * Pairs an image string with a Land target; both public fields start null.
 */
public class ImageLand {
    public String img;
    public Land land;
}
