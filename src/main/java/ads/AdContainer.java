/*
 * Wraps a single SecondaryTitle under the field name ad and exposes it read-only.
 */
package ads;

import com.pelverix.model.SecondaryTitle;

import java.io.Serializable;

public class AdContainer implements Serializable {

    private static final long serialVersionUID = 1L;
    private SecondaryTitle ad;

    public SecondaryTitle getAd() {
        return ad;
    }
}
