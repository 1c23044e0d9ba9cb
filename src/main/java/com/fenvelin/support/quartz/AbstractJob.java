/*
 * Wraps a Quartz job that keeps its result as a JSON string in its job data under getResultKey(),
 * and schedules, pauses, resumes and deletes itself by a key built from getJobName() and
 * getGroupName(). While Quartz runs executeInternal, the execution context is held in a
 * thread-local so that doJob can read the previous result and store a new one. After execution the
 * changed job data is persisted because of @PersistJobDataAfterExecution, and the next run reads
 * it back through getLastResult.
 */
package com.fenvelin.support.quartz;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.ObjectUtils;

/**
 * 定时任务基类，执行结果以JSON存储在job数据中
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public abstract class AbstractJob<T, K extends Class<T>> extends QuartzJobBean {
	private static final Logger log = LoggerFactory.getLogger(AbstractJob.class);
	private final Type type;
	final Scheduler scheduler;
	final ScheduledThreadPoolExecutor executor;
	final ThreadLocal<JobExecutionContext> context = new ThreadLocal<>();

	/**
	 * The result type comes from the first type argument of the runtime class's direct generic
	 * superclass. A subclass that extends this class without type arguments makes the cast to
	 * ParameterizedType fail.
	 */
	public AbstractJob(Scheduler scheduler, ScheduledThreadPoolExecutor executor) {
		this.scheduler = scheduler;
		this.executor = executor;

		// 反射为了拿到T的Type
		this.type = ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}

	@SuppressWarnings("unchecked")
	@Override
	protected final void executeInternal(JobExecutionContext ctx) throws JobExecutionException {
		// setCurrentResult and the no-argument getLastResult reach the running job's data through
		// this thread-local.
		this.context.set(ctx);
		try {
			this.doJob(ctx);
		} catch (Exception e) {
			log.error("错误", e);
		}

		// Exceptions from doJob are only logged, so Quartz never sees the run as failed, and the
		// context is always cleared afterwards.
		this.context.set(null);
	}

	@SuppressWarnings("unused")
	private void restartJob(T result) {
		this.deleteJob();
		this.startJob(result);
	}

	public boolean checkExists() {
		JobKey jobKey = this.getJobKey();
		try {
			return this.getScheduler().checkExists(jobKey);
		} catch (SchedulerException e) {
			log.error("错误", e);
			return false;
		}
	}

	public void startJob(T result) {
		String name = getJobName();
		String group = getGroupName();

		// The job and the trigger share the same name and group, and this is the key that
		// checkExists, deleteJob, pauseJob and resumeJob look up.
		JobBuilder jobBuilder = JobBuilder.newJob(this.getClass()).withIdentity(name, group);
		// Without an initial result, no entry is stored under the result key, and parseResult
		// returns null until a run sets one.
		if (!ObjectUtils.isEmpty(result)) {
			jobBuilder.usingJobData(getResultKey(), JSON.toJSONString(result));
		}
		JobDetail jobDetail = jobBuilder.build();

		// 简单的trigger
		TriggerBuilder<Trigger> builder = TriggerBuilder.newTrigger().withIdentity(name, group).startNow();

		if (!ObjectUtils.isEmpty(this.getRepeatSecond())) {
			// A negative value leaves the trigger without a schedule, so it fires once; any other
			// value repeats forever at that many seconds.
			if (this.getRepeatSecond() < 0) { // 小于0只执行一次
			} else {
				builder.withSchedule(SimpleScheduleBuilder.repeatSecondlyForever(this.getRepeatSecond()));
			}
		}

		Trigger trigger = builder.build();

		try {
			this.getScheduler().scheduleJob(jobDetail, trigger);
			log.info("发布定时任务成功{}-{}", group, name);
		} catch (SchedulerException e) {
			log.error("发布定时任务失败{}-{}", group, name, e);
			// Unlike the other scheduler calls, which only log, a scheduling failure is rethrown,
			// for example when a job with this key already exists.
			throw new RuntimeException(e);
		}
	}

	/**
	 * 
	 * 仅在当前job执行时调用，更新存储目前执行的结果
	 * 
	 * @param data
	 */
	protected void setCurrentResult(T data) {
		// Works only on the thread running doJob; elsewhere context.get() is null and this throws
		// a NullPointerException.
		this.context.get().getJobDetail().getJobDataMap().put(this.getResultKey(), JSON.toJSONString(data));
	}

	/**
	 * 删除这个定时任务
	 */
	public void deleteJob() {
		JobKey jobKey = this.getJobKey();
		try {
			this.getScheduler().deleteJob(jobKey);
		} catch (SchedulerException e) {
			log.error("删除定时任务失败", e);
		}
	}

	/**
	 * 禁用这个定时任务
	 */
	public void pauseJob() {
		JobKey jobKey = this.getJobKey();
		try {
			this.getScheduler().pauseJob(jobKey);
		} catch (SchedulerException e) {
			log.error("暂停定时任务失败", e);
		}
	}

	/**
	 * 恢复这个定时任务
	 */
	public void resumeJob() {
		JobKey jobKey = this.getJobKey();
		try {
			this.getScheduler().resumeJob(jobKey);
		} catch (SchedulerException e) {
			log.error("继续定时任务失败", e);
		}
	}

	public JobKey getJobKey() {
		String name = getJobName();
		String group = getGroupName();
		return new JobKey(name, group);
	}

	/**
	 * 
	 * 通过context 获取上次执行的结果，由子类使用，更加方便
	 * 
	 * @param context
	 * @return
	 */
	protected T getLastResult(JobExecutionContext context) {
		return this.parseResult(context.getJobDetail());
	}

	@SuppressWarnings({ "deprecation" })
	private T parseResult(JobDetail jobDetail) {
		// Returns null when there is no job detail, when the result entry is missing or empty, or
		// when it is not a String.
		if (ObjectUtils.isEmpty(jobDetail))
			return null;

		JobDataMap jobDataMap = jobDetail.getJobDataMap();
		Object result = jobDataMap.get(getResultKey());

		if (ObjectUtils.isEmpty(result))
			return null;

		if (!(result instanceof String)) {
			log.error("job detail data 存储的数据不是string，无法解析：{}", result);
			return null;
		}

		return JSON.parseObject(result.toString(), this.getType());
	}

	/**
	 * 获取最后执行的结果
	 * 
	 * @return
	 */
	@SuppressWarnings({ "deprecation" })
	public T getLastResult() throws SchedulerException {
		// During an execution, the running job detail holds data updated by setCurrentResult but
		// not yet persisted; outside one, the stored detail is fetched from the scheduler.
		JobExecutionContext jobExecutionContext = this.context.get();
		JobDetail jobDetail;
		if (ObjectUtils.isEmpty(jobExecutionContext)) {
			jobDetail = this.scheduler.getJobDetail(this.getJobKey());
		} else {
			jobDetail = jobExecutionContext.getJobDetail();
		}

		return this.parseResult(jobDetail);
	}

	/**
	 * 失败使用默认值
	 */
	public T getLastResult(T def) {
		// The default replaces the result only on a SchedulerException; a missing result still
		// comes back as null.
		try {
			return this.getLastResult();
		} catch (SchedulerException e) {
			log.error("错误：", e);
		}
		return def;
	}

	/**
	 * 执行job
	 * 
	 * @param context
	 * @throws JobExecutionException
	 */
	@SuppressWarnings("unchecked")
	protected void doJob(JobExecutionContext context) throws JobExecutionException {
		// 默认不实现
	}

	protected abstract String getResultKey();

	protected abstract String getJobName();

	/**
	 * 任务间隔为什么秒
	 * 
	 * @return 1即一秒 负数表示不重复
	 */
	protected int getRepeatSecond() {
		return 1;
	}

	// 表示任务在逻辑上是哪一类的，一般用于标识该任务归属于某类业务
	protected String getGroupName() {
		// By default the group is the concrete class name, so instances of one subclass differ
		// only by getJobName().
		return this.getClass().getName();
	}

	private Type getType() {
		return type;
	}

	private Scheduler getScheduler() {
		return scheduler;
	}

	private ScheduledThreadPoolExecutor getExecutor() {
		return executor;
	}

	private ThreadLocal<JobExecutionContext> getContext() {
		return context;
	}
}
