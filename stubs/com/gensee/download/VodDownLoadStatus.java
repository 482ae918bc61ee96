// Stands in for the Gensee SDK (no registry serves it): only what this app calls.
package com.gensee.download;

public enum VodDownLoadStatus {
	START(1), BEGIN(2), WAIT(3), DENY(4), STOP(5), FINISH(6), FAILED(7);

	private final int status;

	VodDownLoadStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
