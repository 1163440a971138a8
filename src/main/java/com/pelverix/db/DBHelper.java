/*
 * Opens the SQLite database through ORMLite, and creates each entity table in TABLES when the
 * database is created or upgraded. The first instance built in the process is recorded as the
 * shared one, together with the application Context. Later instances forward getDao to it, and the
 * static accessors return it, building it from a Context if none exists yet.
 */
package com.pelverix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.core.sdk.core.Logger;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReadStyle;
import com.pelverix.model.Book;
import com.pelverix.model.BookBag;
import com.pelverix.model.BookFeed;
import com.pelverix.model.Note;
import com.pelverix.model.BookExtraInfo;
import com.pelverix.model.RechargeRecord;
import com.pelverix.model.ShortEssayRecord;
import com.pelverix.model.UpdateProgressParam;
import com.pelverix.model.User;

import java.sql.SQLException;

import tracking.StatRecord;

/**
 * 数据库。每个进程只用一个库连接：第一个建出的实例登记为共用实例，之后再 new 出的实例（Guice 的 provider）
 * 把 getDao 交给共用实例，不另开连接。
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

	private static final String tag = "DBHelper";

	private static final String DATABASE_NAME = "pelverix.db";

	/**
	 * 增加表时加一：onUpgrade 补建缺少的表
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * 各表的实体
	 */
	private static final Class<?>[] TABLES = {
			Book.class,
			User.class,
			ReadRecord.class,
			ReadStyle.class,
			RechargeRecord.class,
			BookExtraInfo.class,
			ShortEssayRecord.class,
			UpdateProgressParam.class,
			StatRecord.class,
			BookBag.class,
			BookFeed.class,
			Note.class,
	};

	/**
	 * Set only by the first constructor run; later constructions leave it unchanged.
	 */
	private static volatile DBHelper instance = null;

	private static volatile Context appContext = null;

	public DBHelper(Context context) {
		super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
		// Registration happens under the class lock, the same lock that getDBHelperInstance checks
		// under. Because the lock is reentrant, constructing inside that method's synchronized
		// block does not deadlock.
		synchronized (DBHelper.class) {
			if (appContext == null) {
				appContext = context.getApplicationContext();
			}
			if (instance == null) {
				instance = this;
			}
		}
	}

	public static DBHelper getDBHelperInstance(Context context) {
		// Double-checked: the volatile read lets later calls skip the lock. The new object
		// registers itself in its constructor, so it is not assigned here.
		if (instance == null) {
			synchronized (DBHelper.class) {
				if (instance == null) {
					new DBHelper(context);
				}
			}
		}
		return instance;
	}

	/**
	 * 用第一次建库时记下的 Context
	 */
	public static DBHelper getDBHelperInstance() {
		if (instance == null) {
			Context context = appContext;
			if (context == null) {
				throw new IllegalStateException("DBHelper has no Context yet: create it with a Context first");
			}
			return getDBHelperInstance(context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		createTables(connectionSource);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// An upgrade only adds missing tables; existing tables keep their columns and rows.
		createTables(connectionSource);
	}

	private void createTables(ConnectionSource connectionSource) {
		for (Class<?> table : TABLES) {
			try {
				TableUtils.createTableIfNotExists(connectionSource, table);
			} catch (SQLException e) {
				Logger.e(tag, "create table failed: " + table.getSimpleName(), e);
				// A failure on one table stops the loop and aborts opening the database with an
				// unchecked exception.
				throw new IllegalStateException(e);
			}
		}
	}

	@Override
	public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
		DBHelper shared = instance;
		// Non-shared instances pass DAO requests to the shared one, so the DAOs come from its
		// connection source.
		if (shared != null && shared != this) {
			return shared.getDao(clazz);
		}
		return super.getDao(clazz);
	}
}
