/*
 * Lets each build variant supply its app type and its channel, both read with a Context.
 */
package runtime;

import android.content.Context;

/**
 * 运行时配置：由具体渠道包提供的应用类型与渠道
 */
public interface AppTypeProvider {

    int getAppType(Context context);

    String getChannel(Context context);
}
