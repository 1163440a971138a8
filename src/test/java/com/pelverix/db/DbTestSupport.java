package com.pelverix.db;

import android.content.Context;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The DAOs keep helper and Dao objects in statics, which outlive Robolectric's per-test database:
 * a test that needs an empty database clears them first. The injector provides DBHelper the way GuiceModule does.
 */
public final class DbTestSupport {

	public static void reset() throws Exception {
		set(DBHelper.class, "instance", null);
		set(DBHelper.class, "appContext", null);
		set(ReadRecordDao.class, "instance", null);
		set(ReadStyleDao.class, "instance", null);
		set(StatRecordDao.class, "dao", null);
		set(BookExtraInfoDao.class, "dao", null);
		((Map<?, ?>) field(ShortEssayRecordDao.class, "AllMap").get(null)).clear();
	}

	static Injector injector(final Context context) {
		return Guice.createInjector(new AbstractModule() {
			@Override
			protected void configure() {
				bind(Context.class).toInstance(context);
			}

			@Provides
			@Singleton
			DBHelper dbHelper(Context c) {
				return new DBHelper(c);
			}
		});
	}

	private static void set(Class<?> owner, String name, Object value) throws Exception {
		field(owner, name).set(null, value);
	}

	private static Field field(Class<?> owner, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
