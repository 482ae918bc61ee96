// Stands in for the Gensee SDK (no registry serves it): a recording that VodDownLoader knows.
package com.gensee.download;

public class VodDownLoadEntity {
	final String downLoadId;
	volatile int nStatus;
	volatile int nPercent;
	volatile long nLength;

	VodDownLoadEntity(String downLoadId) {
		this.downLoadId = downLoadId;
	}

	public String getDownLoadId() {
		return downLoadId;
	}

	public int getnStatus() {
		return nStatus;
	}

	public int getnPercent() {
		return nPercent;
	}

	public long getnLength() {
		return nLength;
	}

	public String getVodSubject() {
		return downLoadId;
	}

	public String getNickName() {
		return downLoadId;
	}
}
