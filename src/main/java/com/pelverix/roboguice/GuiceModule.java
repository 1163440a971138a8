/*
 * Declares the Guice bindings for the app's database helper and service objects. The configure
 * method is empty, so every binding comes from one of the @Provides methods. Each of those methods
 * is marked @Singleton, so the injector calls it at most once and then hands out the same
 * instance.
 */
package com.pelverix.roboguice;

import android.content.Context;

import services.BookCommentService;
import services.BookPacketService;
import services.BookService;
import api.DeviceTokenUploader;
import services.ShortEssayService;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.pelverix.db.DBHelper;

import java.io.Serializable;

public class GuiceModule extends AbstractModule implements Serializable {
	
	private static final long serialVersionUID = 1L;

	@Override
	protected void configure() {
		
	}

	/**
	 * 数据库操作类
	 */
	@Provides
	@Singleton
	DBHelper dbHelper(Context context) {
		// The Context argument is not bound in this module, so it has to come from another module
		// in the same injector. Without that binding, the injector fails when it first needs a
		// DBHelper.
		return new DBHelper(context);
	}

	/**
	 * 用戶服务
	 */
	@Provides
	@Singleton
	DeviceTokenUploader userService() {
		return new DeviceTokenUploader();
	}

	/**
	 * 书籍服务
	 */
	@Provides
	@Singleton
	BookService bookService() {
		return new BookService();
	}

	/**
	 * 书籍评论服务
	 */
	@Provides
	@Singleton
	BookCommentService bookCommentService(){
		return new BookCommentService();
	}
	
	/***
	 * 送书数据服务
	 */
	@Provides
	@Singleton
	BookPacketService bookPacketService(){
		return new BookPacketService();
	}

	/***
	 * 短文章服务
	 */
	@Provides
	@Singleton
	ShortEssayService shortEssayService(){
		return new ShortEssayService();
	}

}
