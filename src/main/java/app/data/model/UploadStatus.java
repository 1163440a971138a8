/*
 * Upload states of stat records; value is the int passed to StatRecordDao.
 */
package app.data.model;

public enum UploadStatus {

	upload_wait(0),//等待上传
	
	upload_ing(1),//上传中
	
	upload_suc(2),//上传成功
    
	upload_fail(3);//上传失败

    public final int value;

    private UploadStatus(int value) {
        this.value = value;
    }
}
