package tracking;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable upload envelope pairing one StatBase with a batch of StatRecord items; the setters
 * store the given references directly.
 */
public class StatUpload implements Serializable {
	private static final long serialVersionUID = 1L;
	private StatBase base;
	private List<StatRecord> records;

	public void setBase(StatBase abInfo) {
		this.base = abInfo;
	}

	public void setRecords(List<StatRecord> records) {
		this.records = records;
	}


}
