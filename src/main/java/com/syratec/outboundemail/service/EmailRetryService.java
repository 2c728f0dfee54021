/*
 * Holds outbound emails that are not yet ready to send, with one background thread that resubmits
 * them later. The singleton is created lazily through a holder class, and its constructor starts
 * the thread, so the first getInstance call starts polling. Each loop pass takes at most one email
 * from the head of the queue. If more than retryDelayMS has passed since its last timestamp, it
 * goes back to OESServiceHelper.execute; otherwise it is appended to the tail again. The thread
 * then sleeps 100 ms.
 */
package com.syratec.outboundemail.service;

import com.syratec.outboundemail.email.EmailInfo;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailRetryService {

	private static final Logger LOGGER = LoggerFactory.getLogger(EmailRetryService.class);

	private static final String UNEXPECTED_ERROR = "Unexpected error";
	private static final long PRINT_ET = 3600 * 1000;

	/**
	 * Loop flag for the polling thread; volatile so that a write from another thread is seen by
	 * the loop.
	 */
	private volatile boolean bGo = true;

	private long retryDelayMS = 200;

	// Queue to hold emails that are not sent due to attachments not ready yet.
	private LinkedBlockingQueue<EmailInfo> emailRetryQueue = new LinkedBlockingQueue<EmailInfo>();

	private EmailProcessor processor = null;

	private EmailRetryService() {
		processor = new EmailProcessor("EmailRetryService");
		processor.start();
	}

	private static class SingletonHolder {
		public static final EmailRetryService INSTANCE = new EmailRetryService();
	}

	private class EmailProcessor extends Thread
	{
		private static final int WAIT_TIME = 100;
		private long lastTS = 0;
		private long lastQueueLogTS = 0;

		public EmailProcessor(String name) {
			super(name);
			lastTS = System.currentTimeMillis();
			lastQueueLogTS = System.currentTimeMillis();
		}

		@Override
		public void run() {
			LOGGER.debug("Starting polling email retry queue...");
			while (bGo) {
				try {
					long ts = System.currentTimeMillis();
					if ((ts - lastTS) > PRINT_ET) {
						lastTS = ts;
					}

					processEmailRetryQueue();
					TimeUnit.MILLISECONDS.sleep(WAIT_TIME);
				} catch (InterruptedException e) {
					// sleep clears the interrupt status when it throws, so this is true only if
					// the thread was interrupted again meanwhile; either way the loop carries on
					// while bGo holds.
					if (Thread.interrupted()) {
						LOGGER.error("Interrupted while sleeping", e);
					}
				} catch (Exception ex) {
					LOGGER.error(UNEXPECTED_ERROR, ex);
				}
			}
		}

		// process items that are waiting for attachments
		private final void processEmailRetryQueue() {
			try {
				if (emailRetryQueue == null || emailRetryQueue.isEmpty()) {
					long ts = System.currentTimeMillis();
					if ((ts - lastQueueLogTS) > PRINT_ET) {
						lastQueueLogTS = ts;
						LOGGER.debug("email retry queue is empty");
					}
					return;
				}

				long ts = System.currentTimeMillis();
				if ((ts - lastQueueLogTS) > PRINT_ET) {
					lastQueueLogTS = ts;
					LOGGER.debug("processing email retry queue: {}", emailRetryQueue.size());
				}
				EmailInfo emailInfo = emailRetryQueue.poll();
				if (emailInfo == null) {
					LOGGER.debug("Ignoring null email message");
					return;
				}

				long ts1 = System.currentTimeMillis();
				// Example: with the 200 ms delay, an email whose last timestamp is 1000 is
				// re-queued when now is 1150 and resubmitted when now is 1201.
				if ((ts1 - emailInfo.getLastTS()) > retryDelayMS) {
					OESServiceHelper.execute(emailInfo);
				} else {
					emailRetryQueue.add(emailInfo);
				}

			} catch (Exception ex) {
				LOGGER.error(UNEXPECTED_ERROR, ex);
			}
		}
	}

	public void addEmailForRetry(EmailInfo emailInfo) {
		emailRetryQueue.add(emailInfo);
	}

	public static EmailRetryService getInstance() {
		return SingletonHolder.INSTANCE;
	}
}
