/*
 * Forwards Aria download-task events to the SplashActivity passed to setListener. setListener must
 * run before any event, because every callback dereferences target. The fail callback drops the
 * exception and passes on only the task.
 */
package com.zw.xiyou;

import com.arialyy.aria.core.scheduler.AptNormalTaskListener;
import com.arialyy.aria.core.task.DownloadTask;

public final class SplashActivity$$DownloadListenerProxy extends AptNormalTaskListener<DownloadTask> {
	private SplashActivity target;
	@Override
	public void onTaskRunning(DownloadTask task) {target.Running(task);}
	@Override
	public void onTaskResume(DownloadTask task) {target.taskResume(task);}
	@Override
	public void onTaskComplete(DownloadTask task) {target.taskComplete(task);}
	@Override
	public void onTaskFail(DownloadTask task, Exception e) {target.taskFail(task);}
	@Override
	public void setListener(Object target) {
		this.target = (SplashActivity) target;
	}
}
