/*
 * Wraps a list of configuration entries typed only as Object, leaving their interpretation to
 * callers.
 */
package ads;

import java.io.Serializable;
import java.util.List;

public class ConfigResponse implements Serializable {


    private static final long serialVersionUID = 1L;

    private List<Object> configs;

    public List<Object> getConfigs() {
        return configs;
    }
}
