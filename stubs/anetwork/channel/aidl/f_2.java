// Stand-in for a callback interface of an outside networking SDK (not served by any registry):
// only what ParcelableNetworkListener calls.
package anetwork.channel.aidl;

import android.os.IBinder;
import android.os.IInterface;

public interface f_2 extends IInterface {

    class a_2 {

        /**
         * @return the callback behind the binder when it lives in this process, else null
         */
        public static f_2 a(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface("anetwork.channel.aidl.f_2");
            return local instanceof f_2 ? (f_2) local : null;
        }
    }
}
