/*
 * Runs a batch of items through a fixed number of pool sub-tasks that share one queue, then waits
 * and merges their per-item results. startConcurrentTask loads the items into a queue and submits
 * sub-tasks that each drain it through doSubTask. The calling thread then polls every 100 ms,
 * first until the queue is empty and then until every future is done. Finally it folds the success
 * and fail lists of all sub-tasks into one TaskResult.
 */
package com.fenvelin.support.quartz;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ObjectUtils;

/**
 * 批量创建子任务并异步执行的job
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public abstract class AbstractConcurrentJob<T, K extends Class<T>, M> extends AbstractJob<T, K> {
	private static final Logger log = LoggerFactory.getLogger(AbstractConcurrentJob.class);
	
	/**
	 * Holds the queue for the calling thread; each sub-task gets the queue object itself, because
	 * the pool threads cannot see this thread-local.
	 */
	private final ThreadLocal<LinkedBlockingQueue<M>> queueLocal = new ThreadLocal<>();

	public AbstractConcurrentJob(Scheduler scheduler, ScheduledThreadPoolExecutor executor) {
		super(scheduler, executor);
	}
	
	/**
	 * The sub-task count is the item count divided by the batch size, rounded up: 25 items with
	 * the default 10 give ceil(2.5) = 3 sub-tasks. An empty collection gives 0 sub-tasks and an
	 * empty result.
	 */
	protected TaskResult<M> startConcurrentTask(Collection<M> all) throws InterruptedException {
		// 分出子任务数 
		int taskCount = Double.valueOf(Math.ceil(all.size()*1.0 / this.getNumJobOfSubTask())).intValue();
		return this.startConcurrentTask(all, taskCount);
	}

	/**
	 * 提交多个异步运行的任务，由参数划分
	 * 
	 * @param all
	 * @param taskCount
	 * @return
	 * @throws InterruptedException
	 */
	protected TaskResult<M> startConcurrentTask(Collection<M> all, int taskCount) throws InterruptedException {
		// Emptying the old queue leaves sub-tasks still polling it with nothing more to take.
		if(!ObjectUtils.isEmpty(queueLocal.get())){
			queueLocal.get().clear();
		}
		queueLocal.set(new LinkedBlockingQueue<>(all));
		
		// All sub-tasks poll the same queue, so each item is handled by exactly one of them,
		// whichever takes it first.
		List<Future<TaskResult<M>>> futureList = Stream
				.iterate(0, item -> item + 1)
				.limit(taskCount)
				.map(i -> this.executor.submit(new SubTask(queueLocal.get())))
				.collect(Collectors.toList());
		
		// An empty queue only means every item has been taken, not finished, so the loop below
		// still waits on the futures.
		while (!queueLocal.get().isEmpty()) {
			Thread.sleep(100L);
		}

		log.info("所有任务分完 {}", this.getJobName());

		while (true) {
			// Maps to false as soon as any future is not done; with no pending future, findFirst
			// is empty and the result is true.
			Boolean finished = futureList.stream()
					.map(Future::isDone)
					.filter(t -> !t)
					.findFirst()
					.orElseGet(() -> true);

			if (finished) {
				log.info("所有任务完成 {}", this.getJobName());
				TaskResult<M> result = new TaskResult<>();
				return futureList.stream()
						.map(f -> {
							try {
								return f.get();
							} catch (Exception e) {
								// A sub-task whose get() throws contributes nothing, so its items
								// are in neither list.
								return null;
							}
						})
						.filter(i -> i != null)
						.reduce(result, (a, item) -> {
							a.success.addAll(item.success);
							a.fail.addAll(item.fail);
							return a;
						});
			} else {
				Thread.sleep(100);
			}
		}
	}

	/**
	 * 子类实现这个方法，就能够实现多线程操作
	 * 
	 * @param item
	 */
	protected abstract void doSubTask(M item);

	/**
	 * 每个子任务分到的item数量
	 * 
	 * @return
	 */
	protected int getNumJobOfSubTask() {
		return 10;
	}

	private ThreadLocal<LinkedBlockingQueue<M>> getQueueLocal() {
		return queueLocal;
	}

	/**
	 * Takes items until poll() returns null, so it never blocks on an empty queue.
	 */
	protected final class SubTask implements Callable<TaskResult<M>> {
		final TaskResult<M> result = new TaskResult<>();
		final LinkedBlockingQueue<M> queue;

		public SubTask(LinkedBlockingQueue<M> queue) {
			this.queue = queue;
		}

		@Override
		public final TaskResult<M> call() throws Exception {
			while (true) {
				M poll = this.queue.poll();
				if (poll == null) {
					log.info("执行完毕 {}", Thread.currentThread().getId());
					break;
				}
				// Catching Throwable records the item as failed and keeps this sub-task taking the
				// remaining items.
				try {
					AbstractConcurrentJob.this.doSubTask(poll);
					this.result.success(poll);
				} catch (Throwable e) {
					log.error("处理失败", e);
					this.result.fail(poll);
				}
			}

			return this.result;
		}
	}
	
	protected final static class TaskResult<Y> {
		final Collection<Y> fail = new ArrayList<>();
		final Collection<Y> success = new ArrayList<>();

		private void success(Y d) {
			this.success.add(d);
		}

		private void fail(Y d) {
			this.fail.add(d);
		}

		public Collection<Y> getFail() {
			return fail;
		}

		public Collection<Y> getSuccess() {
			return success;
		}
	}
}
