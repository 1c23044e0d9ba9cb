/*
 * Runs a Spring Boot app in which TallyJob checks the command-line items concurrently on a
 * 4-thread executor and keeps a running Tally between scheduled runs. main seeds the first Tally
 * with the arguments, starts the job, waits for three stored runs, then pauses, waits, resumes and
 * deletes it, printing the stored result on the way.
 */
package com.fenvelin.support.quartz.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

import com.fenvelin.support.quartz.AbstractConcurrentJob;

/**
 * 示例：每秒把命令行的各项并发求和，结果在两次执行之间保存
 * mvn -q spring-boot:test-run -Dspring-boot.run.arguments="3 4 x 5"
 */
@SpringBootApplication
public class ExampleApplication {

	public static class Tally {
		public List<String> items = new ArrayList<>();
		public int runs;
		public long sum;
		public List<String> failed = new ArrayList<>();

		@Override
		public String toString() {
			return "runs=" + this.runs + " sum=" + this.sum + " failed=" + this.failed + " items=" + this.items;
		}
	}

	@Component
	public static class TallyJob extends AbstractConcurrentJob<Tally, Class<Tally>, String> {

		public TallyJob(Scheduler scheduler, ScheduledThreadPoolExecutor executor) {
			super(scheduler, executor);
		}

		@Override
		protected void doJob(JobExecutionContext context) {
			// The previous Tally is only read; each run builds a new one, carrying items forward
			// and adding one to runs. With arguments "3 4 x 5", sum becomes 12 and failed holds x.
			Tally last = this.getLastResult(context);
			try {
				TaskResult<String> result = this.startConcurrentTask(last.items);
				Tally next = new Tally();
				next.items = last.items;
				next.runs = last.runs + 1;
				next.sum = result.getSuccess().stream().mapToLong(Long::parseLong).sum();
				next.failed = new ArrayList<>(result.getFail());
				this.setCurrentResult(next);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		@Override
		protected void doSubTask(String item) {
			// 不是数字的项抛出异常，进入失败列表
			Long.parseLong(item);
		}

		@Override
		protected String getResultKey() {
			return "tally";
		}

		@Override
		protected String getJobName() {
			return "tally";
		}
	}

	@Bean
	public ScheduledThreadPoolExecutor executor() {
		return new ScheduledThreadPoolExecutor(4);
	}

	public static void main(String[] args) throws Exception {
		ConfigurableApplicationContext app = SpringApplication.run(ExampleApplication.class, args);
		TallyJob job = app.getBean(TallyJob.class);
		Tally start = new Tally();
		// Each run passes this same list on through next.items.
		start.items = Arrays.asList(args);
		job.startJob(start);

		// 等几次执行，刚执行完就暂停
		while (job.getLastResult().runs < 3) {
			Thread.sleep(50);
		}
		System.out.println("last result:         " + job.getLastResult());
		job.pauseJob();
		Thread.sleep(2000);
		// Expected to match the first print if pausing stopped the trigger.
		System.out.println("after 2s paused:     " + job.getLastResult());
		job.resumeJob();
		job.deleteJob();
		System.out.println("checkExists deleted: " + job.checkExists());
		app.close();
	}
}
