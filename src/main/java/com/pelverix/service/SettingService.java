/*
 * Background service that stores books, read records and reading styles in the local database, and
 * runs the app's startup work. Other screens call the static post methods, which wrap data in an
 * Event tagged with one of the integer codes below and send it through a MessageSender.
 * doExecuteEvent then picks the DAO work to do by comparing the event's code. At creation the
 * service starts the config loading tasks, fills in the device id and device key, and records
 * installed packages. It also queues a job that fetches missing book covers on a fixed pool of
 * four threads. Static fields cache the device id, device key, language, device type, app type and
 * server time, so the static getters can be called from anywhere once the application instance
 * exists.
 */
package com.pelverix.service;

import common.DateUtil2;
import common.DensityUtil;
import common.FileUtil;
import toolkit.HttpClient;
import toolkit.HttpRequest;
import common.NetworkUtil;
import common.StringUtil;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import exceptions.NetworkException;

import services.BookService;

import push.PushHandler;

import runtime.AppTypeProvider;

import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.BaseService;
import com.core.sdk.core.DoWhatEvent;
import com.core.sdk.core.Event;
import com.core.sdk.core.EventType;
import com.core.sdk.core.Logger;
import com.core.sdk.core.MessageSender;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReadStyle;
import com.pelverix.db.BookDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.db.ReadStyleDao;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.Book;
import com.pelverix.model.ServerType;
import com.pelverix.model.User;
import com.pelverix.task.BookDownloadHelper;
import com.pelverix.task.BookSyncUtil;
import com.pelverix.task.ConfigInfoLoadTask;
import com.pelverix.task.DeviceIdValidator;
import com.pelverix.task.LoadChapterCountTask;
import com.pelverix.task.LoadScreenInfoListTask;
import com.pelverix.task.OtherConfigLoadTask;
import com.pelverix.task.ReadRecordAllListLoadTask;
import com.pelverix.task.RemoteLoadTask;
import com.pelverix.task.specialbook.SpecialBookUtil;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.AnalyticsUtil;
import com.pelverix.util.old.CharUtil;
import com.pelverix.util.old.IdUtil;
import com.umeng.commonsdk.statistics.common.DeviceConfig;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Response;

import tracking.AppPage;

public class SettingService extends BaseService {

    /**
     * Used as the log tag when saving a book fails.
     */
    private final String className = getClass().getSimpleName();

    /**
     * Every code below takes the next value from this counter in the order the fields are
     * declared, so eventCodeD is 170, eventCodeE is 171, and so on. Inserting or reordering a
     * field shifts every later code. The counter must be declared above the fields, because static
     * initialisers run top to bottom and a counter placed later would still be null when they run.
     */
    private static final AtomicInteger eventCodeCounter = new AtomicInteger(170);

    public static final int eventCodeD = eventCodeCounter.getAndIncrement();

    public static final int eventCodeE = eventCodeCounter.getAndIncrement();

    public static final int eventCodeF = eventCodeCounter.getAndIncrement();

    public static final int eventCodeG = eventCodeCounter.getAndIncrement();

    public static final int eventCodeH = eventCodeCounter.getAndIncrement();

    public static final int eventCodeI = eventCodeCounter.getAndIncrement();

    public static final int eventCodeJ = eventCodeCounter.getAndIncrement();

    /**
     * This code and the next two are private, so only the post methods of this class can send
     * them. doExecuteEvent maps them to the book, read-record and read-style saves.
     */
    private static final int bookSaveCode = eventCodeCounter.getAndIncrement();

    private static final int readRecordSaveCode = eventCodeCounter.getAndIncrement();

    private static final int readStyleSaveCode = eventCodeCounter.getAndIncrement();

    public static final int eventCodeK = eventCodeCounter.getAndIncrement();

    public static final int eventCodeL = eventCodeCounter.getAndIncrement();
    
    /**
     * Handled in doExecuteEvent by readRecordDao.saveListToSDCard; posted by postSaveListToSdCard.
     */
    private static final int saveListToSdCardCode = eventCodeCounter.getAndIncrement();
    
    public static final int eventCodeM = eventCodeCounter.getAndIncrement();
    public static final int eventCodeN = eventCodeCounter.getAndIncrement();
    public static final int eventCodeOo = eventCodeCounter.getAndIncrement();
    public static final int eventCodeP = eventCodeCounter.getAndIncrement();
    public static final int eventCodeQ = eventCodeCounter.getAndIncrement();
    public static final int eventCodeRr = eventCodeCounter.getAndIncrement();
    public static final int eventCodeS = eventCodeCounter.getAndIncrement();
    public static final int eventCodeT = eventCodeCounter.getAndIncrement();
    public static final int eventCodeU = eventCodeCounter.getAndIncrement();
    public static final int eventCodeV = eventCodeCounter.getAndIncrement();
    public static final int eventCodeW = eventCodeCounter.getAndIncrement();
    public static final int eventCodeX = eventCodeCounter.getAndIncrement();
    public static final int eventCodeY = eventCodeCounter.getAndIncrement();
    public static final int eventCodeZ = eventCodeCounter.getAndIncrement();

    public static final int eventCodeUpperA = eventCodeCounter.getAndIncrement();
    public static final int eventCodeUpperB = eventCodeCounter.getAndIncrement();
    public static final int eventCodeUpperC = eventCodeCounter.getAndIncrement();
    public static final int eventCodeUpperD = eventCodeCounter.getAndIncrement();
    public static final int eventCodeUpperE = eventCodeCounter.getAndIncrement();
    public static final int eventCodeUpperF = eventCodeCounter.getAndIncrement();
    public static final int eventCodeUpperG = eventCodeCounter.getAndIncrement();
    public static final int eventCodeUpperH = eventCodeCounter.getAndIncrement();
    public static final int eventCodeUpperI = eventCodeCounter.getAndIncrement();
    public static final int eventCodeUpperJ = eventCodeCounter.getAndIncrement();
    public static final int eventCodeUpperK = eventCodeCounter.getAndIncrement();
    public static final int eventCodeUpperL = eventCodeCounter.getAndIncrement();
    public static final int eventCodeUpperM = eventCodeCounter.getAndIncrement();
    public static final int eventCodeUpperN = eventCodeCounter.getAndIncrement();
    /**
     * Handled in doExecuteEvent, which reads msgId and handType from the event extras.
     * postPushHandled fills in those two extras.
     */
    public static final int pushMessageCode = eventCodeCounter.getAndIncrement();
    public static final int eventCodeUpperP = eventCodeCounter.getAndIncrement();
    public static final int eventCodeUpperQ = eventCodeCounter.getAndIncrement();
    /**
     * Handled in doExecuteEvent as the book-id sync for a user. postSpecialBookSync sends it with
     * uid and pwd extras.
     */
    public static final int eventCodeUpperR = eventCodeCounter.getAndIncrement();
    public static final int eventCodeUpperS = eventCodeCounter.getAndIncrement();
    public static final int eventCodeUpperT = eventCodeCounter.getAndIncrement();
    public static final int eventCodeUpperU = eventCodeCounter.getAndIncrement();
    public static final int eventCodeUpperV = eventCodeCounter.getAndIncrement();
    public static final int eventCodeUpperW = eventCodeCounter.getAndIncrement();
    public static final int eventCodeUpperX = eventCodeCounter.getAndIncrement();
    public static final int eventCodeUpperY = eventCodeCounter.getAndIncrement();
    public static final int eventCodeUpperZ = eventCodeCounter.getAndIncrement();
    public static final int eventCodeAa = eventCodeCounter.getAndIncrement();
    public static final int eventCodeAb = eventCodeCounter.getAndIncrement();
    public static final int eventCodeAc = eventCodeCounter.getAndIncrement();
    public static final int eventCodeAd = eventCodeCounter.getAndIncrement();
    public static final int eventCodeAe = eventCodeCounter.getAndIncrement();
    public static final int eventCodeAf = eventCodeCounter.getAndIncrement();
    public static final int eventCodeAg = eventCodeCounter.getAndIncrement();
    public static final int eventCodeAh = eventCodeCounter.getAndIncrement();
    public static final int eventCodeAi = eventCodeCounter.getAndIncrement();
    public static final int eventCodeAj = eventCodeCounter.getAndIncrement();
    public static final int eventCodeAk = eventCodeCounter.getAndIncrement();
    public static final int eventCodeAl = eventCodeCounter.getAndIncrement();
    public static final int eventCodeAm = eventCodeCounter.getAndIncrement();
    public static final int eventCodeAn = eventCodeCounter.getAndIncrement();
    public static final int eventCodeAo = eventCodeCounter.getAndIncrement();
    public static final int eventCodeAp = eventCodeCounter.getAndIncrement();
    public static final int eventCodeAq = eventCodeCounter.getAndIncrement();
    public static final int eventCodeAr = eventCodeCounter.getAndIncrement();
    public static final int eventCodeAs = eventCodeCounter.getAndIncrement();
    public static final int eventCodeAt = eventCodeCounter.getAndIncrement();
    public static final int eventCodeAu = eventCodeCounter.getAndIncrement();
    // Codes named by the screens, after the counted ones so that no earlier code moves.
    public static final int eventCodeRefreshGroup = eventCodeCounter.getAndIncrement();
    // 书架（BookShelfFragment.executeEvent）收的事件
    public static final int eventCodeReloadShelf = eventCodeCounter.getAndIncrement();
    public static final int eventCodeSkinChanged = eventCodeCounter.getAndIncrement();
    public static final int eventCodeReadRecord = eventCodeCounter.getAndIncrement();
    public static final int eventCodeCoverChanged = eventCodeCounter.getAndIncrement();
    public static final int eventCodeWifiStart = eventCodeCounter.getAndIncrement();
    public static final int openFolderEvent = eventCodeCounter.getAndIncrement();
    public static final int eventCodeUnreadCount = eventCodeCounter.getAndIncrement();
    public static final int eventCodeRemoveOverlay = eventCodeCounter.getAndIncrement();
    public static final int eventCodeOnlineUpdates = eventCodeCounter.getAndIncrement();
    /** 一章已下载到本地（data 为章节id） */
    public static final int eventCodeChapterDownloaded = eventCodeCounter.getAndIncrement();
    // 阅读界面（BookReadingActivityNew）收的事件与消息
    /** 朗读停止（如通知栏上点了停止） */
    public static final int EVENT_SPEECH_STOP = eventCodeCounter.getAndIncrement();
    /** 阅读设置改了（data 为新的 ReadStyle） */
    public static final int EVENT_READ_STYLE_CHANGED = eventCodeCounter.getAndIncrement();
    /** 用户登录了 */
    public static final int EVENT_LOGIN_SUCCESS = eventCodeCounter.getAndIncrement();
    /** 朗读定时到了（arg1 为定的分钟数） */
    public static final int eventCodeA = eventCodeCounter.getAndIncrement();
    /** 关闭打开书时的加载层 */
    public static final int eventCodeB = eventCodeCounter.getAndIncrement();

    /**
     * Handler message of the launcher screen: go on to the next screen.
     */
    public static final int MSG_JUMP = 1517872;

    /**
     * The four fields below are filled in by Guice field injection. They are only non-null after
     * injection has run for this service instance.
     */
    @Inject
    BookDao bookDao;

    @Inject
    ReadRecordDao readRecordDao;

    @Inject
    ReadStyleDao readStyleDao;

    @Inject
    BookService bookService;

    /**
     * Every Event built by the post methods uses this type, keyed by this class's name, so the
     * events are routed back to this service.
     */
    public static final EventType logger = new EventType(SettingService.class.getName());

    /**
     * A DoWhat code, kept separate from the counter-based event codes. onCreate submits it, and
     * doExecuteDoWhat maps it to cacheBookFiles.
     */
    private static final int bookDefaultUploadCode = 1517871;

    /**
     * Filled in by initDeviceId. It is static and volatile, so any thread calling getAppDeviceId
     * sees the latest value.
     */
    private static volatile String deviceId = null;

    /**
     * Holds the id from DeviceConfig once it has been fetched. It stays empty after a failed
     * fetch, so the next call tries again.
     */
    private static volatile StringBuilder deviceIdBuffer = new StringBuilder();

    @Override
    public void onCreate() {
        super.onCreate();
        // The cover caching is queued as a DoWhat here, rather than called inline, so it runs
        // through doExecuteDoWhat after the base service has been created.
        submitDoWhat(new DoWhatEvent(bookDefaultUploadCode));
    }

    /**
     * Names the cover threads POOL-COVER#1, POOL-COVER#2 and so on. The counter is shared by all
     * threads this factory creates.
     */
    private static final ThreadFactory coverThreadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable arg0) {
            return new Thread(arg0, "POOL-COVER#" + counter.getAndIncrement());
        }
    };

    /**
     * Core and maximum size are both 4, and the queue is unbounded. At most four covers download
     * at once; further CoverDownloadTasks wait in the queue instead of being rejected.
     */
    private static final ThreadPoolExecutor coverExecutor = new ThreadPoolExecutor(4, 4, 10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), coverThreadFactory);

    /**
     * getSyncedTimeMillis reads this. While it is empty, the device clock is used as is.
     */
    private static final AtomicReference<String> serverTimeString = new AtomicReference<String>();

    /**
     * Null until collectAppPackages first runs. getAppPackageCount reports 0 until then.
     */
    private static List<String> installedAppPackages = null;

    @Override
    protected void doCreate() {
        // Startup order: the config tasks start first, then the device id and device key are
        // filled in, then the installed packages are scanned. Static getters called before
        // doCreate still fill in the id and key lazily.
        startStartupTasks(this);
        initDeviceId();
        getDeviceKey();
        collectAppPackages(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int retCode = super.onStartCommand(intent, 1, startId);
        return retCode;
    }

    @Override
    protected void doExecuteEvent(final Event event) {
        super.doExecuteEvent(event);
        // A null event is ignored after the base class has seen it.
        if (event == null) {
            return;
        }
        // Saving a book keeps the group it already has in the database. If the stored book has a
        // group id greater than 0, that id overwrites the incoming one. Otherwise the incoming
        // book's group is kept. For example, stored group 3 and incoming group 0 saves with group
        // 3. Afterwards the group that was saved is reported through
        // SupperActivity.notifyGroupChanged.
        if (event.getWhat() == bookSaveCode) {
            try {
                Book book = (Book) event.getData();
                if (book != null) {
                    Book oldBook = bookDao.getBook(book.getBookID());
                    int savedGroupID = 0;
                    if (oldBook != null) {
                        savedGroupID = oldBook.getGroupId();
                    }
                    if (savedGroupID > 0) {
                        book.setGroupId(savedGroupID);
                    }
                    bookDao.saveBook(book);
                    SupperActivity.notifyGroupChanged(book.getGroupId());
                }
            } catch (Exception e) {
                Logger.e(className, "Book Save Exception:", e);
            }
        } else if (event.getWhat() == readRecordSaveCode) {
            try {
                ReadRecord readRecord = (ReadRecord) event.getData();
                readRecordDao.saveReadRecord(readRecord);
                // After the record is stored, the shelf is told through
                // BookShelfFragment.sendBookIndexEvent.
                BookShelfFragment.sendBookIndexEvent(null, -1, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (event.getWhat() == readStyleSaveCode) {
            try {
                ReadStyle readStyle = (ReadStyle) event.getData();
                readStyleDao.saveReadStyle(readStyle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if (event.getWhat() == saveListToSdCardCode) {
            try {
            	readRecordDao.saveListToSDCard();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (event.getWhat() == pushMessageCode) {
            try {
                HashMap<String, String> extra = event.getExtra();
                // Any exception here, including missing extras, is caught and ignored, so a bad
                // push report does not stop event handling.
                PushHandler.reportHandled(extra.get("msgId"), extra.get("handType"));
            } catch (Exception e) {

            }
        } else if (event.getWhat() == eventCodeUpperR) {
            // The stored book ids are cleared first, so after this event they hold only the
            // current user's books. If uid or pwd is empty, or the load throws, the list stays
            // empty.
            BookSyncUtil.clearBookIds();
            String uid = (String) event.getExtra().get("uid");
            String pwd = (String) event.getExtra().get("pwd");
            if (StringUtil.isNotEmpty(uid)&&StringUtil.isNotEmpty(pwd)) {
                List<Book> list = null;
                try {
                    // The third argument, 1, is passed to loadUserBooks as is.
                    list = bookService.loadUserBooks(uid, pwd,1);
                } catch (Exception e) {

                }
                if (list != null && list.size() > 0) {
                    for (Book book : list) {
                        BookSyncUtil.addBookId(book.getBookID());
                    }
                }
            }
        }
    }

    @Override
    protected void doExecuteDoWhat(DoWhatEvent event) {
        super.doExecuteDoWhat(event);
        // The only DoWhat code handled here is the one submitted from onCreate. Other codes go
        // only to the base class.
        if (event.getWhat() == bookDefaultUploadCode) {
            try {
                cacheBookFiles();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void doDestroy() {

    }
    
    /**
     * Returns the cached id unless DeviceIdValidator rejects it. In that case the id is rebuilt by
     * initDeviceId before it is returned.
     */
    public static String getAppDeviceId(){
    	if(!DeviceIdValidator.isInvalid(deviceId)){
    		return deviceId;
    	}else{
    		initDeviceId();
    		return deviceId;
    	}
    }
    
    /**
     * The first successful call stores the DeviceConfig id in the buffer, and later calls return
     * the buffer. If that call throws, "err" is returned and nothing is stored.
     */
    public static String getDeviceIdCached(){
    	String str="err";
    	if(deviceIdBuffer.length()>0){
    		str=deviceIdBuffer.toString();
    	}else{
    		try{
    			str=DeviceConfig.getDeviceId(SupperApplication.getInstance());
    			deviceIdBuffer.append(str);
    		}catch(Exception e){
    			
    		}
    	}
    	return str;
    }

    /**
     * A saved id is reused if it is non-empty and passes DeviceIdValidator. Otherwise IdUtil
     * creates a new id, which is saved so that later runs reuse it.
     */
    private static void initDeviceId() {
        deviceId = AccountUtils.getSavedDeviceId();
        if (StringUtil.isEmpty(deviceId) || DeviceIdValidator.isInvalid(deviceId)) {
            deviceId = IdUtil.createDeviceId();
            AccountUtils.saveDeviceId(deviceId);
        }
    }

    public static String getVersionName() {
        return "5.53.1";
    }

    /**
     * Removes the dots and parses the rest as a number, so "5.53.1" becomes "5531" and then 5531.
     * A version part with more than one digit changes the scale, so codes are only comparable
     * between names with the same digit layout.
     */
    public static int getVersionCode() {
        String versionName = getVersionName();
        versionName = versionName.replace(".", "");
        return Integer.parseInt(versionName);
    }

    /**
     * 反回應用版本
     */
    public static String getAppVersion() {
        return "5.53.1";
    }

    /**
     * The Book object itself is carried as the event data, and the save happens later in
     * doExecuteEvent.
     */
    public static void postBookSave(Book book, MessageSender sender) {
        Event evt = new Event(logger, bookSaveCode);
        evt.setData(book);
        sender.sendEvent(evt);
    }

    public static void postReadRecordSave(ReadRecord readRecord, MessageSender sender) {
        // The record is stamped with the user who is logged in now, before it is queued.
        readRecord.setUserId(SupperApplication.getLoginUserId());

        Event evt = new Event(logger, readRecordSaveCode);
        evt.setData(readRecord);
        sender.sendEvent(evt);
    }

    public static void postPushHandled(String msgId, String hadType, MessageSender sender) {
        Event evt = new Event(logger, pushMessageCode);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("msgId", msgId);
        map.put("handType", hadType);
        evt.setExtra(map);
        sender.sendEvent(evt);
    }

    /**
     * Builds a read record for the book and queues it for saving, after updating the in-memory
     * record list through ReadRecordAllListLoadTask.
     */
    public static void postReadProgress(String bookID, int currentChapterIndex, int chapterCount) {
        String userId = SupperApplication.getLoginUserId();

        ReadRecord readRecord = ReadRecord.create(bookID);

        readRecord.setUserId(userId);
        // The chapter index is stored before the clamping below, so the record keeps the raw index
        // while only the progress uses the adjusted values.
        readRecord.setChapterIndex(currentChapterIndex);

        // A negative index is treated as 1, and the chapter count is raised to at least the index,
        // so progress stays between 0 and 100. For example, index 5 of 20 gives 25.0. Index 30 of
        // 20 raises the count to 30 and gives 100. Index -1 with count 0 becomes 1 of 1 and gives
        // 100.
        if (currentChapterIndex < 0)
            currentChapterIndex = 1;

        if (chapterCount < currentChapterIndex)
            chapterCount = currentChapterIndex;

        float rate = chapterCount > 0 ? 100.0f * currentChapterIndex / chapterCount : 0f;

        readRecord.setProgress(rate);

        ReadRecordAllListLoadTask.updateRecord(bookID, readRecord);

        // The default sender is used, so this method can be called without a MessageSender.
        postReadRecordSave(readRecord, BaseApplication.getDefaultMessageSender());
    }

    public static void postReadStyleSave(ReadStyle rs, MessageSender sender) {
        Event evt = new Event(logger, readStyleSaveCode);
        evt.setData(rs);
        sender.sendEvent(evt);
    }

    public static void postSaveListToSdCard(MessageSender sender){
    	Event evt = new Event(logger, saveListToSdCardCode);
        sender.sendEvent(evt);
    }
    
    /**
     * SpecialBookUtil is reset before the sync event is sent, so its state is cleared even before
     * the user's book ids are reloaded.
     */
    public static void postSpecialBookSync(final MessageSender sender, String uid, String pwd) {
        SpecialBookUtil.reset();
        Event e = new Event(logger, SettingService.eventCodeUpperR);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("uid", uid);
        map.put("pwd", pwd);
        e.setExtra(map);
        sender.sendEvent(e);
    }

    /**
     * Looks for downloaded books whose cover file is missing or empty, or whose file key is null
     * or 10 characters or fewer after trimming. It fetches fresh data for those books in one
     * request and hands each book to the cover pool.
     */
    private void cacheBookFiles() {
        List<Book> list = null;
        try {
            list = bookDao.getBookListByDownload();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (list == null || list.size() == 0)
            return;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            Book book = list.get(i);
            String coverPath = AnalyticsUtil.getCoverPath(book);
            File coverFile = new File(coverPath);
            String key = CharUtil.getFileKey(book.getBookURL());
            // A book is picked if any one of the four checks fails.
            if (!coverFile.exists() || coverFile.length() <= 0 || key == null || key.trim().length() <= 10) {
                sb.append(book.getBookID());
                // Ids are joined with ":::" into the single string that loadBooksByIds takes.
                if (i < list.size() - 1)
                    sb.append(":::");
            }
        }
        // When no book needs work, this returns before the Wi-Fi check and the network request.
        if (sb.length() == 0)
            return;
        // 只有WiFi下才下载图片
        if (!NetworkUtil.isWifi(this))
            return;
        List<Book> batchBooks = null;
        try {
            // A failed request leaves batchBooks null, and no task is queued.
            batchBooks = bookService.loadBooksByIds(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (batchBooks != null && batchBooks.size() != 0) {
            for (Book b : batchBooks) {
                // The tasks only use the fresh Book objects returned by the server, not the
                // database copies.
                coverExecutor.execute(new CoverDownloadTask(b));
            }
        }
    }

    /**
     * 同步时间 返回与服务器同步后的当前时间 (毫秒数)
     */
    public static long getSyncedTimeMillis() {
        // Uses the stored server time only when the device clock is more than 4 hours (14,400,000
        // ms) away from it. For example, with the device at 10:00 and the server string at 15:00,
        // the 5-hour gap returns the parsed server time. A 1-hour gap returns the device time. The
        // stored server time is returned as parsed and is not moved forward by the time that has
        // passed since.
        String serTime = serverTimeString.get();
        if (StringUtil.isEmpty(serTime))
            return System.currentTimeMillis();

        long curTime = System.currentTimeMillis();
        long servTime = 0L;
        try {
            servTime = DateUtil2.getMillonsByDateStr(serTime, "yyyy-MM-dd HH:mm:ss");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A parse failure leaves 0, which is replaced by the current time. The gap is then zero,
        // and the device time is returned.
        if (servTime <= 0) {
            servTime = System.currentTimeMillis();
        }
        long minus = Math.abs(curTime - servTime);
        if (minus > 4 * 3600 * 1000) {
            return servTime;
        } else {
            return curTime;
        }

    }

    /**
     * 收集已安装的应用包名
     */
    private static void collectAppPackages(Context context) {
        // Passing 0 asks the package manager for the basic PackageInfo of each installed package.
        List<PackageInfo> list = context.getPackageManager().getInstalledPackages(0);
        if (installedAppPackages == null) {
            installedAppPackages = new ArrayList<String>();
        }
        // The list is cleared before refilling, so calling this again replaces the earlier result.
        installedAppPackages.clear();
        for (PackageInfo packageInfo : list) {
            String pkgName = packageInfo.packageName;
            // Keeps packages whose name starts with "com.pelverix", ignoring case. Names shorter
            // than the prefix are skipped before substring could throw. The check has no dot after
            // the prefix, so "com.pelverixfoo" matches as well as "com.pelverix.foo".
            if (pkgName.length() >= "com.pelverix".length()) {
                pkgName = pkgName.substring(0, "com.pelverix".length());
                if (pkgName.equalsIgnoreCase("com.pelverix")) {
                    installedAppPackages.add(packageInfo.packageName);
                }
            }
        }
    }
    
    /**
     * 获取 包名以 com.pelverix 开头的应用数量
     */
    public static int getAppPackageCount() {
        return installedAppPackages == null ? 0 : installedAppPackages.size();
    }

    /**
     * 初始化配置信息
     */
    private static void startStartupTasks(Context context) {
        // 加载配置
        new ConfigInfoLoadTask(context) {

            @Override
            protected boolean isOpened() {
                return false;
            }

        }.execute();

        // The remote config load runs between the config task and the screen-info task, and uses
        // the same context.
        loadRemoteConfig(context);

        // 加载第2屏信息
        new LoadScreenInfoListTask(context) {

            @Override
            protected boolean isOpened() {
                return false;
            }

        }.execute();

        // 加载其它配置信息
        if (getVersionCode() < 511) {
            new OtherConfigLoadTask(context) {
                @Override
                protected boolean isOpened() {
                    return false;
                }
            }.execute();
        }

        // 加载每本书章节数
        new LoadChapterCountTask(context) {
        }.execute();
    }

    private static void loadRemoteConfig(final Context context) {
        // The second constructor argument is passed to RemoteLoadTask as is.
        new RemoteLoadTask(context, true) {
            @Override
            protected void onSuccess(final Object t) throws Exception {
                // The result is cast to User, so a result of another type ends in a
                // ClassCastException inside onSuccess.
                handleUser((User) t);
            }

            protected void handleUser(User t) throws Exception {
                // The base class's success handling always runs first. handleResult is only called
                // for a non-null user when the task reports ServerType.Server.
                super.onSuccess(t);
                if (t != null && getServerType() != null && getServerType() == ServerType.Server) {
                    handleResult(t, AppPage.background, null, RemoteLoadTask.buildExtra(getTaskContext(), t), null);
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                if (!(e instanceof NetworkException)) {
                }
            }
        }.execute();
    }


    /**
     * The key is only set up while it is null. Once initDeviceKey has stored "", later calls
     * return "" without trying again.
     */
    public static String getDeviceKey() {
        if (deviceKey == null) {
            initDeviceKey();
        }
        return deviceKey;
    }

    /**
     * Tries the saved key first, then the device MAC from DeviceConfig. Only the MAC is written
     * back through AccountUtils. If neither passes IdUtil.isValid, the key becomes "".
     */
    public static void initDeviceKey() {
        String dk = AccountUtils.getSavedDeviceKey();
        if (IdUtil.isValid(dk)) {
            deviceKey = dk;
            return;
        }
        dk = DeviceConfig.getMac(SupperApplication.getInstance());
        if (IdUtil.isValid(dk)) {
            deviceKey = dk;
            AccountUtils.saveDeviceKey(dk);
            return;
        }
        deviceKey = "";
    }

    /**
     * A value of 0 or more in appType is returned as is. The runtime config path and the
     * missing-context path never write to appType, so they are worked out again on each call. Only
     * the R.string.app_type path caches its result, using 0 when the string does not parse as an
     * integer.
     */
    public static int getAppType() {
        if (appType.get() >= 0) {
            return appType.get();
        } else {
            Context context = SupperApplication.getInstance();
            if (context == null)
                return 0;
            AppTypeProvider runtimeConfig = SupperApplication.getRunTimeConfig();
            if (runtimeConfig != null) {
                return runtimeConfig.getAppType(context);
            } else {
                int result = 0;
                String type = context.getResources().getString(R.string.app_type);
                try {
                    result = Integer.parseInt(type);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                appType.set(result);
                return result;
            }
        }
    }

    /**
     * Set to -1 so that "not yet read" differs from a real type of 0.
     */
    private static final AtomicInteger appType = new AtomicInteger(-1);

    private static volatile String deviceKey = null;

    private static volatile String deviceType = null;
    private static volatile String language = null;

    /**
     * Caches the default locale's language code, for example "en". If it comes back empty, it is
     * looked up again on the next call.
     */
    public static String getLanguage() {
        if (StringUtil.isEmpty(language)) {
            Locale l = Locale.getDefault();
            if (l != null)
                language = l.getLanguage();
        }
        return language;
    }

    /**
     * Caches "AndroidPad" for tablets and "Android" otherwise. If the tablet check throws, the
     * device counts as a phone.
     */
    public static String getDeviceType() {
        if (StringUtil.isEmpty(deviceType)) {
            boolean flag = false;
            try {
                flag = DensityUtil.isTablet(SupperApplication.getInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
            deviceType = flag ? "AndroidPad" : "Android";
        }
        return deviceType;
    }

    /**
     * Runs on the cover pool. It downloads the cover when it is missing, then starts the book
     * download when the book's file key is empty.
     */
    private static class CoverDownloadTask implements Runnable {
        Book book = null;

        private CoverDownloadTask(Book book) {
            this.book = book;
        }

        @Override
        public void run() {
            String imgPath = AnalyticsUtil.getCoverPath(book);
            File coverFile = new File(imgPath);
            // An existing file of 10 bytes or more counts as a usable cover, and no request is
            // made.
            if (!coverFile.exists() || coverFile.length() < 10) {
                // 下载图片
                Response response = null;
                try {
                    response = (Response) HttpClient.execute(HttpClient.buildRequest(book.getGenericBookCoverURL(), HttpRequest.HttpMethod.GET, null, null), null);
                    if (response != null && response.isSuccessful()) {
                        InputStream is = response.body().byteStream();
                        // The body is written to a temporary path first and only renamed onto the
                        // cover path when that file is non-empty. A failed or empty download
                        // therefore never replaces the cover path with a partial file.
                        String nfn = imgPath + "_tmp_abc101";
                        FileUtil.saveFileForInputStream(nfn, is);
                        File file = new File(nfn);
                        if (file.exists() && file.length() > 0) {
                            File newFile = new File(imgPath);
                            file.renameTo(newFile);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (response != null) {
                        // Closing the response in finally releases the connection even when saving
                        // the body throws.
                        response.close();
                    }
                }
            }
            String key = CharUtil.getFileKey(book.getBookURL());
            // This check is stricter than the one in cacheBookFiles. A key of 1 to 10 characters
            // got the book queued there, but does not trigger a download here.
            if (key == null || key.trim().length() == 0) {
                try {
                    BookDownloadHelper.download(book);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
