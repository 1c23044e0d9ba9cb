/*
 * Runs the job classes against the Quartz scheduler that Spring Boot auto-configures, each job
 * built with that Scheduler and a 3-thread executor that counts submitted callables. Each test
 * starts a job, polls with await until the expected state appears, then checks counters, stored
 * results or captured log output. After each test the count, once and failing jobs are deleted so
 * a later startJob under the same name does not clash. The static counters are never reset, so
 * each assertion on them relies on only its own test driving that job.
 */
package com.fenvelin.support.quartz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

import com.fenvelin.support.quartz.AbstractConcurrentJob.TaskResult;

/**
 * 在spring-boot-starter-quartz的内存调度器上运行各个job
 */
@SpringBootTest(classes = JobsTest.App.class)
@ExtendWith(OutputCaptureExtension.class)
class JobsTest {

	/**
	 * Auto-configuration supplies the Scheduler, and the imported job classes become beans whose
	 * constructors receive it and the executor below.
	 */
	@SpringBootConfiguration
	@EnableAutoConfiguration
	@Import({ CountJob.class, OnceJob.class, FailingJob.class, SplitJob.class })
	static class App {
		// getTaskCount只是近似值，这里精确计数提交的子任务
		static final AtomicInteger SUBMITTED = new AtomicInteger();

		@Bean
		ScheduledThreadPoolExecutor executor() {
			// Only the submit(Callable) overload is counted, and concurrentTaskHandsEachItemOnce
			// expects every SplitJob sub-task to pass through it.
			return new ScheduledThreadPoolExecutor(3) {
				@Override
				public <V> Future<V> submit(Callable<V> task) {
					SUBMITTED.incrementAndGet();
					return super.submit(task);
				}
			};
		}
	}

	/**
	 * Mutable result object whose public field n the jobs store and read back between runs.
	 */
	public static class Count {
		public int n;
	}

	// 每次执行把上次的结果加一
	public static class CountJob extends AbstractJob<Count, Class<Count>> {
		public CountJob(Scheduler scheduler, ScheduledThreadPoolExecutor executor) {
			super(scheduler, executor);
		}

		@Override
		protected void doJob(JobExecutionContext context) {
			// Mutates the previous run's object and stores it as this run's result, so a start
			// value of 5 becomes 6 after one run and 7 after two.
			Count count = this.getLastResult(context);
			count.n++;
			this.setCurrentResult(count);
		}

		@Override
		protected String getResultKey() {
			return "count";
		}

		@Override
		protected String getJobName() {
			return "count";
		}
	}

	public static class OnceJob extends AbstractJob<Count, Class<Count>> {
		static final AtomicInteger RUNS = new AtomicInteger();

		public OnceJob(Scheduler scheduler, ScheduledThreadPoolExecutor executor) {
			super(scheduler, executor);
		}

		@Override
		protected void doJob(JobExecutionContext context) {
			RUNS.incrementAndGet();
		}

		/**
		 * A negative repeat interval is expected to make the trigger fire once;
		 * negativeRepeatSecondRunsOnce checks that RUNS stays at 1.
		 */
		@Override
		protected int getRepeatSecond() {
			return -1;
		}

		@Override
		protected String getResultKey() {
			return "once";
		}

		@Override
		protected String getJobName() {
			return "once";
		}
	}

	// 存一个不是string的结果，然后抛异常
	public static class FailingJob extends AbstractJob<Count, Class<Count>> {
		static final AtomicInteger RUNS = new AtomicInteger();

		public FailingJob(Scheduler scheduler, ScheduledThreadPoolExecutor executor) {
			super(scheduler, executor);
		}

		@Override
		protected void doJob(JobExecutionContext context) {
			RUNS.incrementAndGet();
			// Bypasses setCurrentResult and puts an Integer straight into the job data map, so
			// errorPaths can read 42 from the scheduler yet get null from getLastResult.
			context.getJobDetail().getJobDataMap().put(this.getResultKey(), 42);
			throw new IllegalStateException("boom in doJob");
		}

		@Override
		protected String getResultKey() {
			return "failing";
		}

		@Override
		protected String getJobName() {
			return "failing";
		}
	}

	// 每个子任务3项，空串和4的倍数处理失败
	public static class SplitJob extends AbstractConcurrentJob<Count, Class<Count>, String> {
		static final Queue<String> SEEN = new ConcurrentLinkedQueue<>();

		public SplitJob(Scheduler scheduler, ScheduledThreadPoolExecutor executor) {
			super(scheduler, executor);
		}

		@Override
		protected void doSubTask(String item) {
			// Recorded before parsing, so SEEN holds every item handed to a sub-task, failing ones
			// included.
			SEEN.add(item);
			// Integer.parseInt("") throws NumberFormatException, a subclass of
			// IllegalArgumentException, so the empty string fails just like "0", "4" and "8".
			if (Integer.parseInt(item) % 4 == 0) {
				throw new IllegalArgumentException("bad item " + item);
			}
		}

		@Override
		protected int getNumJobOfSubTask() {
			return 3;
		}

		@Override
		protected String getResultKey() {
			return "split";
		}

		@Override
		protected String getJobName() {
			return "split";
		}
	}

	@Autowired
	Scheduler scheduler;
	@Autowired
	CountJob countJob;
	@Autowired
	OnceJob onceJob;
	@Autowired
	FailingJob failingJob;
	@Autowired
	SplitJob splitJob;

	@AfterEach
	void deleteJobs() {
		this.countJob.deleteJob();
		this.onceJob.deleteJob();
		this.failingJob.deleteJob();
	}

	// 轮询等待，最多10秒
	static void await(Callable<Boolean> condition) throws Exception {
		// Rechecks every 50 ms and fails the test with "timed out" once 10 000 ms pass; an
		// exception thrown by the condition propagates and fails it at once.
		long deadline = System.currentTimeMillis() + 10_000;
		while (!condition.call()) {
			assertTrue(System.currentTimeMillis() < deadline, "timed out");
			Thread.sleep(50);
		}
	}

	@Test
	void resultIsCarriedBetweenRunsAndReadFromOutside() throws Exception {
		Count start = new Count();
		start.n = 5;
		this.countJob.startJob(start);
		// Starting from 5, reaching 7 needs at least two runs, which proves each run read the
		// previous one's result rather than the seed.
		await(() -> this.countJob.getLastResult().n >= 7);
	}

	@Test
	void negativeRepeatSecondRunsOnce() throws Exception {
		this.onceJob.startJob(null);
		await(() -> OnceJob.RUNS.get() == 1);
		// Leaves time for a second firing, which would push RUNS to 2.
		Thread.sleep(1500);
		assertEquals(1, OnceJob.RUNS.get());
	}

	@Test
	void pauseResumeAndDelete() throws Exception {
		this.countJob.startJob(new Count());
		await(() -> this.countJob.getLastResult().n >= 1);
		this.countJob.pauseJob();
		int paused = this.countJob.getLastResult().n;
		Thread.sleep(1500);
		assertEquals(paused, this.countJob.getLastResult().n);

		this.countJob.resumeJob();
		await(() -> this.countJob.getLastResult().n > paused);

		this.countJob.deleteJob();
		assertFalse(this.countJob.checkExists());
		// After deletion the stored result is gone too, so getLastResult yields null rather than
		// the last count.
		assertNull(this.countJob.getLastResult());
	}

	@Test
	void concurrentTaskHandsEachItemOnce() throws Exception {
		List<String> items = List.of("", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9");
		// The assertions right after this call expect it to return only once every sub-task has
		// finished and each item is sorted into success or failure.
		TaskResult<String> result = this.splitJob.startConcurrentTask(items);

		assertEquals(4, App.SUBMITTED.get()); // ceil(11 / 3)
		// Sorting puts "" first and the digits in order, matching the order of items, so this
		// checks each item was handled exactly once.
		assertEquals(items, SplitJob.SEEN.stream().sorted().toList());
		assertEquals(List.of("", "0", "4", "8"), result.getFail().stream().sorted().toList());
		assertEquals(List.of("1", "2", "3", "5", "6", "7", "9"), result.getSuccess().stream().sorted().toList());
	}

	@Test
	void errorPaths(CapturedOutput output) throws Exception {
		// doJob的异常被记录，调度继续
		this.failingJob.startJob(null);
		// A second run shows the trigger kept firing after doJob threw.
		await(() -> FailingJob.RUNS.get() >= 2);
		assertTrue(output.getAll().contains("boom in doJob"));

		// 存的不是string，读出null
		assertEquals(42, this.scheduler.getJobDetail(this.failingJob.getJobKey()).getJobDataMap().get("failing"));
		assertNull(this.failingJob.getLastResult());

		// 同名任务已存在，发布失败
		assertThrows(RuntimeException.class, () -> this.failingJob.startJob(null));
	}
}
