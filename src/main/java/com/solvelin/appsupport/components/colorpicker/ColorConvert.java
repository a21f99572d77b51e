/*
 * Converts colors between ARGB1 and ARGB255 by scaling each channel by 255. Going to ARGB255 the
 * result is rounded, so 0.5 becomes 128 (127.5 rounds up), and 128 maps back to about 0.502.
 */
package com.solvelin.appsupport.components.colorpicker;

public class ColorConvert
{

    static ARGB255 getARGB255(ARGB1 f)
    {
        return new ARGB255(
                Math.round(255 * f.red),
                Math.round(255 * f.green),
                Math.round(255 * f.blue),
                Math.round(255 * f.alpha)
        );
    }

    static ARGB1 getARGB1(ARGB255 i)
    {
        return new ARGB1(
                i.red / 255f,
                i.green / 255f,
                i.blue / 255f,
                i.alpha / 255f
        );
    }

}
