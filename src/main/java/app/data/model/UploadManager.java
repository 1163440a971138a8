/*
 * Queues purchase, error and stat-record uploads on one shared fixed thread pool. Purchase records
 * and error reports are sent directly by their tasks. Stat records may first be stored in the
 * database; each RecordUploadTask then uploads waiting rows and retries failed ones. Inserts and
 * batch status changes are made under db_lock. Rows are marked in progress before they are sent,
 * deleted on success, or marked failed with a higher attempt count and a fresh time.
 */
package app.data.model;

import api.DeviceTokenUploader;
import common.GsonUtil;
import common.LogUtils;
import common.NetworkUtil;
import common.StringUtil;
import com.core.sdk.core.Logger;
import com.core.sdk.task.TaskService;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.StatRecordDao;
import com.pelverix.model.AppConfig;
import com.pelverix.model.ErrorReport;
import com.pelverix.model.UploadConfig;
import com.pelverix.util.AccountUtils;
import tracking.StatRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class UploadManager implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final ExecutorService executor=Executors.newFixedThreadPool(getMaxPoolSize());
	
	private static final Object db_lock=new Object();
	
	private static final AtomicLong aIndex = new AtomicLong(0L);
	
	private static final DeviceTokenUploader uploader=new DeviceTokenUploader();
	
	/**
	 * Core pool size times 1, or times 3 in debug mode, plus one; a core size of 4 gives 5
	 * threads, or 13 in debug.
	 */
	private static int getMaxPoolSize() {
		int v=1;
		if(AppConfig.isDebugModel()) {
			v=3;
		}
		return TaskService.getCorePoolSize()*v+1;
	}
	
	public static void submit(PurchaseRecord purchaseRecord){
		if(executor!=null && purchaseRecord!=null){
			executor.submit(new RecordSendTask(purchaseRecord));
		}
	}
	
	/**
	 * Debug-only logging that skips targets containing "APP_DEBUG" and logs one specific page and
	 * target pair as JSON; exceptions are swallowed so logging cannot stop the task from being
	 * queued.
	 */
	private static void filterPrint(StatRecord temp) {
		try {
			if(temp!=null && AppConfig.isDebugModel()) {
				String target=temp.getTarget();
				if(StringUtil.isNotEmpty(target)) {
					if(target.contains("APP_DEBUG")) {
						return;
					}
				}
				
				String page=temp.getPage();
				if("单章购买".equals(page)) {
					if("购买章节数_item".equals(target)) {
						Logger.e("FILTER_单章购买", "filterPrint(),sr="+GsonUtil.getGson().toJson(temp));
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Drops null and invalid records silently. The upload_max mode sends only full batches, while
	 * addToDB2 is identical except that it uses upload_any.
	 */
	public static void addToDB(StatRecord temp){
		if(temp==null || executor==null){
			return;
		}
		if(temp.isTempValid()==false){
			return;
		}
		try{
			filterPrint(temp);
			executor.submit(new RecordUploadTask(temp,UploadMode.upload_max));
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void addToDB2(StatRecord temp){
		if(temp==null || executor==null){
			return;
		}
		if(temp.isTempValid()==false){
			return;
		}
		try{
			filterPrint(temp);
			executor.submit(new RecordUploadTask(temp,UploadMode.upload_any));
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void uploadErrToServer(ErrorReport errRecord,String bookID){
		if(errRecord==null || executor==null){
			return;
		}
		try{
			executor.submit(new ErrorReportTask(errRecord,bookID));
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void submitForStatRecord(){
		if(executor==null){
			return;
		}
		try{
			executor.submit(new RecordUploadTask(null,UploadMode.upload_any));
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 上传任务
	 *
	 */
	private static class RecordUploadTask implements Runnable{
		
		private final UploadMode mode;
		
		private StatRecord temp;
		
		private RecordUploadTask(StatRecord temp,UploadMode mode){
			this.temp=temp;
			this.mode=mode;
		}
		
		@Override
		public void run() {
		    aIndex.incrementAndGet();

			// Stays true if the network check throws, so the upload is still attempted.
			boolean available=true;
			try{
				available=NetworkUtil.isAvailable(SupperApplication.getInstance());
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			UploadConfig oUploadConfig=AccountUtils.getUploadConfig();
			
			try{
				// The record is stored only when getA18() returns 1; otherwise the task only
				// uploads rows already stored.
				if(temp!=null && oUploadConfig.getA18()==1){
					synchronized (db_lock) {
						StatRecordDao.create(temp);
					}
				}
				// Cleanup always runs in upload_any mode; in upload_max mode it runs only when the
				// current millisecond count ends in 0, about one call in ten.
				long currentTimeMillis5hourMod10=System.currentTimeMillis();
				if(mode==UploadMode.upload_any || currentTimeMillis5hourMod10%10==0){
					StatRecordDao.deleteInvalidIds();
					StatRecordDao.deleteInvalidIdsOnDataTooLarge(oUploadConfig.getA17());
				}
			}catch (Exception e) {
				e.printStackTrace();
			}finally{
				// Runs in finally, so upload follows even a failed insert: waiting rows first,
				// then failed rows by attempt count 1 to 3.
				if(available){
					//上传所有失败+新增的记录
					uploadToServer(mode);
					retryToServer();
				}
			}
		}
	}

	private static class ErrorReportTask implements Runnable{
		private final ErrorReport report;
		private final String bookId;

		public ErrorReportTask(ErrorReport report,String bookId){
			this.report = report;
			this.bookId = bookId;
		}

		@Override
		public void run() {
			try {
				DeviceTokenUploader oDeviceTokenUploader = DeviceTokenUploader.getInstance();
				oDeviceTokenUploader.uploadErrorReport(report,bookId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	//消费数据
	private static class RecordSendTask implements Runnable{
		
		private PurchaseRecord purchaseRecord;
		
		private RecordSendTask(PurchaseRecord purchaseRecord){
			this.purchaseRecord=purchaseRecord;
		}
		
		@Override
		public void run() {
			try {
				uploader.uploadPurchaseRecord(purchaseRecord);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
    private static void uploadToServer(UploadMode mode){
    	runChild(UploadStatus.upload_wait, 0,mode);
    }
    
    private static void retryToServer(){
    	for(int currentTouchTemp=1;currentTouchTemp<=3;currentTouchTemp++){
    		runChild(UploadStatus.upload_fail, currentTouchTemp,UploadMode.upload_any);
    	}
    }
    
    /**
     * Loops over batches. fStatus records the exit: -1 no rows, -2 a partial batch in upload_max,
     * -3 all rows still backing off, -5 ten rounds, -7 two upload exceptions, -6 any other
     * exception. A -4 left by a failed upload stays unless a later exit overwrites it. Callers
     * ignore the returned "[fStatus|sucSize],..." text.
     */
    private static String runChild(UploadStatus uploadStatus,int currentTouch,UploadMode mode){
    	int fStatus=0;
    	int sucSize=0;
    	int timestamp=0;
    	int lastTemp=0;
    	boolean dbg=AppConfig.isDebugModel();
    	/*等待一段时间才能上传*/
    	long md=dbg?(1*60*1000L):(10*60*1000L);
    	long last5md=(dbg?2*60*1000L:3600*1000L);
    	long last15md=dbg?(3*60*1000L):(60*60*24*1000L);
		int statusInt=uploadStatus.value;
		UploadConfig oUploadConfig=AccountUtils.getUploadConfig();
		
		// Debug mode always uses a batch of 1, and a value of zero or less from getA16() becomes
		// 1.
		long maxCnt=dbg?1:oUploadConfig.getA16();
		if(maxCnt<=0){
			maxCnt=1;
		}
		boolean isOn=true;
		int try_count=0;	
		while(isOn){
			try {
				List<String> targetIds = new ArrayList<String>();
				List<String> removeTargetIds = new ArrayList<String>();
				List<StatRecord> allRecordList = new ArrayList<StatRecord>();
				synchronized (db_lock) {
					List<StatRecord> recordList5 = StatRecordDao.getWaitUploadList(statusInt, currentTouch);
					if(recordList5!=null && recordList5.size()>0){
						if(mode==UploadMode.upload_max && recordList5.size()<maxCnt){
							fStatus=-2;
							break;
						}
						long currentTimeMillis=System.currentTimeMillis();
						// The first row's submit count sets the wait for all rows: count 1 waits
						// 10 minutes, count 2 one hour and count 3 one day (1, 2 and 3 minutes in
						// debug). Rows past count 3 are deleted instead of sent.
						lastTemp=recordList5.get(0).getTempSubmitCount();
						for(StatRecord oTP:recordList5){
							long temp=Math.abs(currentTimeMillis-oTP.getTempSubmitTime());
							if(lastTemp==1 && temp<md){
								continue;
							}
							if(lastTemp==2 && temp<last5md){
								continue;
							}
							if(lastTemp==3 && temp<last15md){
								continue;
							}
							if(lastTemp>3){
								removeTargetIds.add(oTP.getTempRid());
								continue;
							}
							targetIds.add(oTP.getTempRid());
							allRecordList.add(oTP);
							if(targetIds.size()>=maxCnt){
								break;
							}
						}
						if(targetIds.size()>0){
							StatRecordDao.updateStatusByIds(UploadStatus.upload_ing.value, targetIds);
						}	
						if(removeTargetIds.size()>0){
							StatRecordDao.deleteByIds(removeTargetIds);
						}
					}else{
						fStatus=-1;
						break;
					}
				}
				if(allRecordList.size()<=0){
					fStatus=-3;
					break;
				}
				
				boolean ret=false;
				Map<String,String> extra_map=new HashMap<>();
				try {
					ret = uploader.uploadStatRecords(allRecordList);
				}catch (Exception e){
					try_count++;
					extra_map.put("err_msg",e.getMessage());
				}
				timestamp++;
				// On success the rows are deleted; in upload_max the loop stops once fewer than
				// maxCnt rows of this status remain.
				if(ret){
					synchronized (db_lock) {
						sucSize=sucSize+targetIds.size();
						StatRecordDao.deleteByIds(targetIds);
						if(mode==UploadMode.upload_max){
							int afterCount=(int) StatRecordDao.getCountByStatus(statusInt);
							if(afterCount<maxCnt){
								break;
							}
						}
					}
				}else{
					// Failure, whether a false result or an exception, marks the rows upload_fail
					// with count lastTemp+1 and the current time, so the next retry pass picks
					// them up after its wait.
					fStatus=-4;
					synchronized (db_lock) {
						StatRecordDao.updateStatusByIds(UploadStatus.upload_fail.value, targetIds,lastTemp+1,System.currentTimeMillis());
					}
				}
				if(timestamp>=10){
					fStatus=-5;
					break;
					
				}	
				//失败2次就不试了
				if(try_count>=2){
					fStatus=-7;
					break;
				}
			} catch (Exception e) {
				LogUtils.getStackTrace(e);
				fStatus=-6;
				break;
			}
		}
		StringBuilder sb=new StringBuilder();
		sb.append("[").append(fStatus).append("|").append(sucSize).append("]");
		sb.append(",UPLOAD_STATUS=").append(uploadStatus.value);
		sb.append(",UPLOAD_MODE=").append(mode.name());
		return sb.toString();
	}
    
}
