package app.data.model;

/**
 * upload_max waits until a full batch is pending, while upload_any sends whatever is due.
 */
public enum UploadMode{

	upload_any,//随意上传
	upload_max//上传，最大值
}
