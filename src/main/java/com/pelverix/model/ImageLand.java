/*
 * Plain pair of an image string and a LandInfo, both public fields.
 */
package com.pelverix.model;

import com.pelverix.model.LandInfo;

public class ImageLand {
    public String img;
    public LandInfo land;
}
