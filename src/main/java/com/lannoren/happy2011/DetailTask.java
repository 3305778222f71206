package com.lannoren.happy2011;

/*
 * Runs a request of the detail screen on a background thread:
 * the login, a comment or the download.
 */

/*package*/ final class DetailTask implements Runnable
{
	static final int LOGIN = 0;
	static final int COMMENT = 1;
	static final int DOWNLOAD = 2;

	private OSLWDetail detail;
	private final int task;

	/*package*/ DetailTask(OSLWDetail detail, int task)
	{
		this.detail = detail;
		this.task = task;
	}

	@Override
	public final void run()
	{
		switch (task)
		{
		case LOGIN:
			this.detail.checkLogin();
			break;
		case COMMENT:
			this.detail.sendComment();
			break;
		default:
			this.detail.download();
		}
	}
}
